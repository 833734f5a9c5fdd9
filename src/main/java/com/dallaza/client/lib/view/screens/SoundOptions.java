/*
 * Lets the user pick one of five sound modes and stores the choice as a pattern of three bits,
 * 0x400, 1 and 0x10, in both the preference flags and the application's state flags. onCreate
 * decodes the stored bits into an index from 0 to 4 and checks the radio button at that index. The
 * right button encodes the checked button back into the bits, saves the preferences and closes the
 * screen. The left button closes without saving, and tapping a radio button only shows a toast for
 * that mode.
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

public class SoundOptions extends DallaZaScreen implements View.OnClickListener {
    private Button leftButton;
    private Button rightButton;
    private RadioGroup soundOptionsGroup;
    private int selectedOption;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.soundoptionphonesetting) {
            Toast.makeText(this, R.string.soundoptions_phonesetting_toast, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.soundoptionsound) {
            Toast.makeText(this, R.string.soundoptions_soundon_toast, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.soundoptionvibrate) {
            Toast.makeText(this, R.string.soundoptions_soundvibrate_toast, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.soundoptionboth) {
            Toast.makeText(this, R.string.soundoptions_soundboth_toast, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.soundoptionnone) {
            Toast.makeText(this, R.string.soundoptions_soundnone_toast, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.soundoptionsLeftButton) {
            finish();
        } else if (id == R.id.soundoptionsRightButton) {
            
            // An unrecognized checked id falls back to option 4.
            int option = 4;
        	
        	int checkedRadioButtonId = soundOptionsGroup.getCheckedRadioButtonId();
        	// When nothing is checked (id -1), nothing is saved and the screen just closes.
        	if (checkedRadioButtonId >= 0) {
        	    if (checkedRadioButtonId == R.id.soundoptionphonesetting) {
                    option = 0;
                } else if (checkedRadioButtonId == R.id.soundoptionsound) {
                    option = 1;
                } else if (checkedRadioButtonId == R.id.soundoptionvibrate) {
                    option = 2;
                } else if (checkedRadioButtonId == R.id.soundoptionboth) {
                    option = 3;
                } else if (checkedRadioButtonId == R.id.soundoptionnone) {
                    option = 4;
                }
        	
			if (option >= 0 && option <= 4) { // option index of the selected radio button
	            DallaZaApplication app = (DallaZaApplication)getApplication();
	            AppSettings userPrefs = app.getPreferences();
				long appStateFlags = app.getStateFlags();
				// The bit patterns are: 0 sets 0x400 and 1; 1 clears all three; 2 sets 1 and 0x10;
				// 3 sets 0x10 alone; 4 sets 1 alone. onCreate's decoding turns each pattern back
				// into the same index.
				switch (option) {
					case 0:
						// Without preferences, only the application state flags are changed.
						if (userPrefs != null) {
	            			userPrefs.flags |= 0x400L;	        			
	            			userPrefs.flags |= 1L;
	            			userPrefs.flags &= ~0x10L;
	            		}
						appStateFlags |= 0x400L;
						appStateFlags |= 1L;
						appStateFlags &= ~0x10L;
						break;
					case 3:
						if (userPrefs != null) {
	            			userPrefs.flags &= ~0x400L;
	            			userPrefs.flags &= ~1L;
	            			userPrefs.flags |= 0x10L;
	            		}
						appStateFlags &= ~0x400L;
						appStateFlags &= ~1L;
						appStateFlags |= 0x10L; 
						break;
					case 1:
						if (userPrefs != null) {
	            			userPrefs.flags &= ~0x400L;	        			
	            			userPrefs.flags &= ~1L;
	            			userPrefs.flags &= ~0x10L;
	            		}
						appStateFlags &= ~0x400L;
						appStateFlags &= ~1L;
						appStateFlags &= ~0x10L;
						break;
					case 2:
						if (userPrefs != null) {
	            			userPrefs.flags &= ~0x400L;	        			
	            			userPrefs.flags |= 1L;
	            			userPrefs.flags |= 0x10L;
	            		}
						appStateFlags &= ~0x400L;
						appStateFlags |= 1L;
						appStateFlags |= 0x10L;
						break;
					case 4:
						if (userPrefs != null) {
	            			userPrefs.flags &= ~0x400L;	        			
	            			userPrefs.flags |= 1L;
	            			userPrefs.flags &= ~0x10L;
	            		}
						appStateFlags &= ~0x400L;
						appStateFlags |= 1L;
						appStateFlags &= ~0x10L;
						break;
				}
				// State flags are written before saving, so both copies hold the same three bits.
				app.setStateFlags(appStateFlags);
				app.savePreferences();	            
			}
        	}
        	
	        finish();
        }
    }

    /* (non-Javadoc)
     * @see com.dallaza.client.lib.view.screens.DallaZaScreen#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soundoptions);
        
        leftButton = (Button)findViewById(R.id.soundoptionsLeftButton);
        leftButton.setOnClickListener(this);
        
        rightButton = (Button)findViewById(R.id.soundoptionsRightButton);
        rightButton.setOnClickListener(this);
        
        AppSettings userPrefs = ((DallaZaApplication) getApplication()).getPreferences();
        	        
        soundOptionsGroup = (RadioGroup) findViewById(R.id.soundoptionradiogroup);
        soundOptionsGroup.setOnClickListener(this);
        
        selectedOption = 4;
        if (userPrefs != null) {
	        // The order of tests matters: 0x400 wins regardless of the other bits, and 0x10 with
	        // bit 1 clear is checked before bit 1 alone. Example: bits 1 and 0x10 both set fall
	        // through to option 2.
	        if ((userPrefs.flags & 0x400L) > 0) {
	            selectedOption = 0;
	        } else if ((userPrefs.flags & 0x10L) > 0
	                    && (userPrefs.flags & 1L) == 0) {
	            selectedOption = 3;
	        } else if ((userPrefs.flags & 1L) == 0) {
	            selectedOption = 1;
	        } else if ((userPrefs.flags & 0x10L) > 0) {
	            selectedOption = 2;
	        }
        }
        
        ((RadioButton) soundOptionsGroup.getChildAt(selectedOption)).setChecked(true);

        for (int i = 0; i < 5; i++) {
            ((RadioButton) soundOptionsGroup.getChildAt(i)).setOnClickListener(this);
        }
    }
}
