/*
 * Lets the user turn carrier messages on or off with a radio group; the right button saves a
 * changed choice, and either button closes the screen. onCreate checks the radio button that
 * matches the stored settings.carrierMessagesEnabled. onClick reads the checked button back and
 * writes it only if it differs, then recomputes FLAG_MESSAGES_OFF from both message settings,
 * saves, records a stat event and shows a toast.
 */
package com.dallaza.client.lib.view.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.uscellular.R;

public class CarrierMessages extends DallaZaScreen implements View.OnClickListener {
	private Button leftButton;
	private Button rightButton;
	private RadioGroup radioGroup;
	private boolean carrierEnabled;
	private boolean carrierChoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carriermessages);
		leftButton = (Button)findViewById(R.id.carriermsgsLeftButton);
		leftButton.setOnClickListener(this);
		rightButton = (Button)findViewById(R.id.carriermsgsRightButton);
		rightButton.setOnClickListener(this);
		
		DallaZaApplication app = (DallaZaApplication) getApplication();
		AppSettings settings = app.getPreferences();
	     radioGroup = (RadioGroup)findViewById(R.id.carriermsgsradiogroup);
	     	
	     carrierEnabled = settings.carrierMessagesEnabled;
		   	if (carrierEnabled == true) {
		     	RadioButton carriermsgs_on = (RadioButton)findViewById(R.id.carriermsgs_on);
		     	carriermsgs_on.setChecked(true);
		     	carrierChoice = true;
		     } else {
		     	RadioButton carriermsgs_off = (RadioButton)findViewById(R.id.carriermsgs_off);
		     	carriermsgs_off.setChecked(true);
		     	carrierChoice = false;
		     }

	}
	
	public void onClick(View v) {
		int id = v.getId();
		
		// Clicks from any other view are ignored and leave the screen open; the left button falls
		// through to finish without saving.
		if (id != R.id.carriermsgsLeftButton && id != R.id.carriermsgsRightButton) {
			return;
		} 		

		if (id == R.id.carriermsgsRightButton) {
			DallaZaApplication app = (DallaZaApplication) getApplication();
			AppSettings settings = app.getPreferences();
			int index = radioGroup.getCheckedRadioButtonId();
			// With no checked button (-1) or an unknown id, carrierEnabled keeps the stored value,
			// so nothing is written.
			if (index >= 0) {
			     	if (index == R.id.carriermsgs_on) {
			     		carrierEnabled = true;
			     		carrierChoice = true;
			     	} else if (index == R.id.carriermsgs_off) {
			     		carrierEnabled = false;
			     		carrierChoice = false;
			     	}
			}		
			if (carrierEnabled != settings.carrierMessagesEnabled) {
				settings.carrierMessagesEnabled = carrierEnabled;
				// FLAG_MESSAGES_OFF is clear only when bonus and carrier messages are both on. For
				// example, turning carrier on while bonus is off still sets it; the bonus screen
				// applies the same rule.
				if (settings.bonusMessagesEnabled == true && settings.carrierMessagesEnabled == true) {
					settings.flags &= ~AppSettings.FLAG_MESSAGES_OFF;
				} else {
					settings.flags |= AppSettings.FLAG_MESSAGES_OFF;
				}
				app.savePreferences();
				StatEvent.recordCmEvent(carrierChoice);
				Toast.makeText(this, carrierEnabled ? R.string.carrier_messages_enabled : R.string.carrier_messages_disabled, Toast.LENGTH_LONG).show();
			}
		}
		this.finish();
	}
}
