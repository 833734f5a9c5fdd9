/*
 * Confirmation screen shown before an action: a static pendingAction holds what to run when the
 * user presses OK. OK also sets FLAG_DATA_USAGE_ACCEPTED when the checkbox is ticked, the bit the
 * options screen reads as warnings off, then saves and runs the action; any other click just
 * closes.
 */
package com.dallaza.client.lib.view.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.uscellular.R;

public class DataUsageScreen extends DallaZaScreen implements View.OnClickListener {
	private static Runnable pendingAction; // Action to do if the user wishes to proceed

	/**
	 * Replaces any earlier action. The lock on the application instance is the same one onClick
	 * takes, so setting and running the action never overlap.
	 */
	public static void setPendingAction(Runnable action) {
		// We only allow one pending action at a time
		DallaZaApplication app = DallaZaApplication.getInstance();
		synchronized (app) {
			pendingAction = action;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okButton) {
			DallaZaApplication app = DallaZaApplication.getInstance();
			synchronized (app) {
				finish();
				CheckBox box = (CheckBox) findViewById(R.id.checkbox);
				if (box.isChecked()) {
					AppSettings settings = app.getPreferences();
					settings.flags |= AppSettings.FLAG_DATA_USAGE_ACCEPTED;
					settings.save();
				}
				// The action is not cleared after it runs, so it stays set until it is replaced.
				if (pendingAction != null) {
					pendingAction.run();
				}
			}
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_usage_screen);
		findViewById(R.id.okButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
	}
}
