/*
 * One on/off choice for bonus and carrier messages together. The right button saves a changed
 * choice to both settings the way BonusMessages and CarrierMessages save theirs, clears
 * FLAG_MESSAGES_OFF when both are on and sets it otherwise, records the bm and cm events and shows
 * a toast; either button closes the screen.
 */
package com.dallaza.client.lib.view.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.uscellular.R;

public class BonusCarrierMessages extends DallaZaScreen implements View.OnClickListener {
	private RadioGroup radioGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonuscarriermessages);
		findViewById(R.id.carriermsgsLeftButton).setOnClickListener(this);
		findViewById(R.id.carriermsgsRightButton).setOnClickListener(this);
		radioGroup = (RadioGroup) findViewById(R.id.carriermsgsradiogroup);
		AppSettings settings = application.getPreferences();
		radioGroup.check(settings.bonusMessagesEnabled && settings.carrierMessagesEnabled ? R.id.carriermsgs_on : R.id.carriermsgs_off);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.carriermsgsRightButton) {
			AppSettings settings = application.getPreferences();
			boolean enabled = radioGroup.getCheckedRadioButtonId() == R.id.carriermsgs_on;
			if (enabled != settings.bonusMessagesEnabled || enabled != settings.carrierMessagesEnabled) {
				settings.bonusMessagesEnabled = enabled;
				settings.carrierMessagesEnabled = enabled;
				if (enabled) {
					settings.flags &= ~AppSettings.FLAG_MESSAGES_OFF;
				} else {
					settings.flags |= AppSettings.FLAG_MESSAGES_OFF;
				}
				application.savePreferences();
				StatEvent.recordBmEvent(enabled);
				StatEvent.recordCmEvent(enabled);
				Toast.makeText(this, enabled ? R.string.carrier_messages_enabled : R.string.carrier_messages_disabled, Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}
}
