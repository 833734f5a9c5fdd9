/*
 * Options screen for data-usage warnings, which are stored as the FLAG_DATA_USAGE_ACCEPTED bit of
 * the settings flags, where a set bit means warnings are off. onCreate checks warnings_off or
 * warnings_on according to that bit. Save writes the bit back from the radio group, saves the
 * preferences and shows a toast; cancel just closes.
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
import com.dallaza.client.uscellular.R;

public class DataUsageMessageOptionsScreen extends DallaZaScreen implements View.OnClickListener {
	private RadioGroup radioGroup;
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.cancelButton) {
			finish();
		} else if (id == R.id.saveButton) {
			DallaZaApplication app = (DallaZaApplication)getApplication();
			AppSettings settings = app.getPreferences();
			int radioSelection = radioGroup.getCheckedRadioButtonId();
			// Any selection other than warnings_on, including none at all, sets the bit and so
			// turns warnings off.
			if (radioSelection == R.id.warnings_on)
				settings.flags &= (~AppSettings.FLAG_DATA_USAGE_ACCEPTED);
			else 
				settings.flags |= AppSettings.FLAG_DATA_USAGE_ACCEPTED;
			app.savePreferences();
			finish();
			// The toast uses the same test as the bit above, so its text always matches what was
			// saved.
			Toast.makeText(this,  radioSelection == R.id.warnings_on ? R.string.data_usage_warnings_on : R.string.data_usage_warnings_off, Toast.LENGTH_LONG).show();

		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.data_usage_message_options);
    	Button button = (Button)findViewById(R.id.cancelButton);
    	button.setOnClickListener(this);
    	button = (Button)findViewById(R.id.saveButton);
    	button.setOnClickListener(this);
		DallaZaApplication app = (DallaZaApplication) getApplication();
		AppSettings settings = app.getPreferences();
    	radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
    	RadioButton radioButton;
    	if ((settings.flags & AppSettings.FLAG_DATA_USAGE_ACCEPTED) != 0)
    	{
	    	radioButton = (RadioButton)findViewById(R.id.warnings_off);
	    	radioButton.setChecked(true);
    	} else {
	    	radioButton = (RadioButton)findViewById(R.id.warnings_on);
	    	radioButton.setChecked(true);
    	}
    }
}
