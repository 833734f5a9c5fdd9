/*
 * Lets the user turn bonus messages on or off with a two-option radio group, and puts a
 * terms-of-service step in front of the save when messages are turned on while flag bit 0x80 is
 * still clear. onCreate loads the shared settings and checks the radio button that matches
 * settings.bonusMessagesEnabled. onClick runs a two-step state machine held in step. readSelection
 * copies the checked button into bonusEnabled and bonusChoice. applySelection writes a changed
 * value back to settings, recomputes FLAG_MESSAGES_OFF, saves, records a stat event and shows a
 * toast.
 */
package com.dallaza.client.lib.view.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.uscellular.R;

public class BonusMessages extends DallaZaScreen implements View.OnClickListener {
	private Button leftButton;
	private Button rightButton;
	private RadioGroup radioGroup;
	private TextView tosText;
	private View radioSelection;
	private View messageText;
	private View tosGroup;
	private final int firstStep = 0;
	private final int secondStep = 1;
	/**
	 * Either firstStep, where the radio choice is shown, or secondStep, where the terms text is
	 * shown; the right button's action depends on it.
	 */
	private int step;
	/**
	 * Starts as the stored setting and is overwritten by readSelection; comparing it with
	 * settings.bonusMessagesEnabled tells whether the user changed anything.
	 */
	private boolean bonusEnabled;
	private DallaZaApplication application;
	private AppSettings settings;
	private boolean bonusChoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonusmessages);
		step = firstStep;
		leftButton = (Button)findViewById(R.id.bonusmsgsLeftButton);
		leftButton.setOnClickListener(this);
		rightButton = (Button)findViewById(R.id.bonusmsgsRightButton);
		rightButton.setOnClickListener(this);
		radioSelection = findViewById(R.id.bonusmsgsRadioSelection);
		messageText = findViewById(R.id.bonusmsgsText);
		tosGroup = findViewById(R.id.tosGroupA);
		tosText = (TextView)findViewById(R.id.tosTextA);
		
		application = (DallaZaApplication) getApplication();
		settings = application.getPreferences();
	     radioGroup = (RadioGroup)findViewById(R.id.bonusmsgsradiogroup);
	     	
	     // The radio group is seeded from the stored value, so pressing the right button without
	     // touching it leads to no change and just finishes.
	     bonusEnabled = settings.bonusMessagesEnabled;
		   	if (bonusEnabled == true) {
		     	RadioButton bonusmsgs_on = (RadioButton)findViewById(R.id.bonusmsgs_on);
		     	bonusmsgs_on.setChecked(true);
		     	bonusChoice = true;
		     } else {
		     	RadioButton bonusmsgs_off = (RadioButton)findViewById(R.id.bonusmsgs_off);
		     	bonusmsgs_off.setChecked(true);
		     	bonusChoice = false;
		     }

	}

	public void onClick(View v) {
		int id = v.getId();
		
		// The left button leaves in either step without writing anything to settings.
		if (id == R.id.bonusmsgsLeftButton) {
			switch (step) {			
			default:
				break;
			case firstStep:
				finish();
				break;
			case secondStep:
				finish();
				break;
			}
			return;
		} 		

		if (id == R.id.bonusmsgsRightButton) {
				
			switch (step) {			
			default:
				break;
			case firstStep:
				readSelection();
				// Work is done only when the choice differs from the stored value; otherwise the
				// screen simply finishes.
				if (bonusEnabled != settings.bonusMessagesEnabled) {
					// Turning bonus messages on shows the terms of service first.
					if ((settings.flags & 0x80L) == 0 && bonusChoice == true) {
						// The step changes first, so the inner switch takes the secondStep branch:
						// the layout swaps to the terms text, the buttons become dismiss and next,
						// and the early return keeps the screen open so the next right press
						// reaches the outer secondStep case.
						step = secondStep;
						switch (step) {
						case firstStep:
							messageText.setVisibility(View.VISIBLE);
							radioSelection.setVisibility(View.VISIBLE);
							tosGroup.setVisibility(View.GONE);
							leftButton.setText(R.string.cancel);
							rightButton.setText(R.string.save);
							return;
						case secondStep:
							messageText.setVisibility(View.GONE);
							radioSelection.setVisibility(View.GONE);
							tosGroup.setVisibility(View.VISIBLE);
							tosText.setText(R.string.tos1);
							leftButton.setText(R.string.dismiss);
							rightButton.setText(R.string.next);
							return;
						default:
							return;
						}
					}
					// Turning messages off, or turning them on when bit 0x80 is already set, is
					// applied at once without the terms step.
					applySelection();
				}
				finish();
				break;
			case secondStep:
				// Accepting the terms: applySelection re-reads the radio group, which is hidden
				// but still holds the choice. Then the 0x82 bits are set and saved; since they
				// include 0x80, later visits skip the terms step.
				applySelection();
				if (settings != null) {
					settings.flags |= 0x82L;
					application.savePreferences();
					StatEvent.recordLoadResult(true);
				}
				finish();
				break;
			}
			return;
		} 		
	}
	
	/**
	 * Leaves both fields untouched when nothing is checked (id -1) or when the checked id is
	 * neither option.
	 */
	private void readSelection() {
		  int index = radioGroup.getCheckedRadioButtonId();
		  if (index >= 0) {
		     	if (index == R.id.bonusmsgs_on) {
		     		bonusEnabled = true;
		     		bonusChoice = true;
		     	} else if (index == R.id.bonusmsgs_off) {
		     		bonusEnabled = false;
		     		bonusChoice = false;
		     	}
		  }	
	}
	
	/**
	 * Does nothing without settings. FLAG_MESSAGES_OFF ends up clear only when bonus and carrier
	 * messages are both enabled, and set otherwise; for example, enabling bonus while carrier is
	 * off still sets it. The save, stat event and toast happen only on an actual change.
	 */
	private void applySelection() {
		if (settings != null) {
			readSelection();
			if (bonusEnabled != settings.bonusMessagesEnabled) {
				settings.bonusMessagesEnabled = bonusEnabled;
				if (settings.bonusMessagesEnabled == true && settings.carrierMessagesEnabled == true) {
					settings.flags &= ~AppSettings.FLAG_MESSAGES_OFF;
				} else {
					settings.flags |= AppSettings.FLAG_MESSAGES_OFF;
				}
				application.savePreferences();
				StatEvent.recordBmEvent(bonusChoice);
				Toast.makeText(this, bonusEnabled ? R.string.bonus_messages_enabled : R.string.bonus_messages_disabled, Toast.LENGTH_LONG).show();
			}
		}
	}
}
