/*
 * Confirmation dialog for data usage. OK dismisses the dialog, sets FLAG_DATA_USAGE_ACCEPTED in
 * AppSettings and saves if the checkbox is ticked, then runs the onAccept callback. Cancel only
 * dismisses.
 */
package com.dallaza.client.lib.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.uscellular.R;

public final class DataUsageDialog extends AlertDialog implements
		android.view.View.OnClickListener {

	private Runnable onAccept;

	public DataUsageDialog(Context context, Runnable onAccept) {
		super (context);
		this.onAccept = onAccept;
	}

	@Override
	public final void onClick (View v) {
		// Any other clicked view, including the cancel button, dismisses without running onAccept.
		if (v.getId() == R.id.okButton) {
			dismiss();
			final CheckBox check = (CheckBox) findViewById(R.id.checkbox);
			// onAccept runs whether or not the box is ticked; ticking only adds the saved flag.
			if (check.isChecked()) {
				final AppSettings preferences = DallaZaApplication.getInstance().getPreferences();
				preferences.flags |= AppSettings.FLAG_DATA_USAGE_ACCEPTED;
				preferences.save();
			}
			onAccept.run();
		} else {
			dismiss();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.data_usage_screen);
		findViewById(R.id.okButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
	}
}
