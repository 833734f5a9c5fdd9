/*
 * Runs a step-by-step registration screen that collects a five-digit zip code, a birth date and a
 * gender, and stores them in the application's preferences. The state field chooses what the
 * shared message panel and its two buttons show. Every state change is followed by posting message
 * 2 through the application, and handleMessage answers message 2 by redrawing for the current
 * state. Clicks and the back key move between states, validate input, call saveInfo, and then
 * leave through finish, finishWithResult or completeRegistration, depending on whether the screen
 * came from an ad, from the recent-offers screen, or from neither.
 */
package com.dallaza.client.lib.view.screens;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.Scheduler;
import com.dallaza.client.uscellular.R;

import java.util.Calendar;
import java.util.Date;

public class RegistrationScreen extends DallaZaScreen implements View.OnClickListener {
    private final int stateDefault = 0;
    private final int stateEnterInfo = 1;
    private final int stateConfirm = 2;
    private final int stateTooYoung = 3;
    private final int stateNotComplete = 4;
    private final int stateThankYou = 5;
    /**
     * Holds one of the six values above; handleMessage draws the welcome panel for stateDefault
     * and for any value it does not list.
     */
    private int state;
    
    private Button leftButton;
    private Button rightButton;
    private EditText zipCode;
    private Button birthDateButton;
    private EditText birthDate;
    private RadioGroup genderGroup;
    private TextView messageText;
    
    private ViewGroup currentGroup;
    private ViewGroup messageGroup;
    private ViewGroup enterInfoGroup;
    /**
     * String resource shown in stateConfirm; only showMessage sets it.
     */
    private int messageRes;
    
    /**
     * Set once in onCreate; fromRecentOffers is read only when the screen was not opened from an
     * ad, so at most one of the two is true.
     */
    private boolean fromRecentOffers;
    private boolean fromAd;
    /**
     * Ad redirect nodes, read only when fromAd is true; each defaults to -1 when the extra is
     * missing.
     */
    private int parentNodeId;
    private int goodRedirectNodeId;
    private int badRedirectNodeId;

    /**
     * Calendar-style fields, so the month is zero-based (0 is January). onCreate seeds them with
     * the stored birth date, or with today when none is stored; the date picker and
     * updateBirthDateText read them.
     */
    int birthYear;
    int birthMonth;
    int birthDay;

    /**
     * Given this screen so the picker created in onCreateDialog can report the chosen date back to
     * it.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new RegistrationDateListener(this);

    /**
     * Shows a yes/no question by switching to stateConfirm; the text and buttons change only
     * later, when message 2 reaches handleMessage.
     */
    private void showMessage(int messageId) {
        messageRes = messageId;
        state = stateConfirm;
        // the UI is refreshed through the application's message loop
        DallaZaApplication.getInstance().sendEmptyMessage(2);
    }

    /**
     * Keeps exactly one of messageGroup and enterInfoGroup visible; on the first call currentGroup
     * is null, so nothing is hidden.
     */
    private void showGroup(ViewGroup newGroup) {
        if (currentGroup != null) {
            currentGroup.setVisibility(View.GONE);
        }
        
        currentGroup = newGroup;
        currentGroup.setVisibility(View.VISIBLE);
    }

    private boolean validateZip(boolean showError) {
        String zipStr = zipCode.getText().toString();
        // Valid only at exactly five characters, with no digit check, so "1234a" passes. With
        // showError false the method has no side effects, which is how saveInfo calls it.
        boolean valid = zipStr != null && zipStr.length() == 5;
        if (!valid) {
            if (showError) {
                zipCode.requestFocus();
                showMessage(R.string.reg_dont_skip_zip);
            }
        }
        return valid;
    }

    /**
     * Note: boolean array is here because we need to return TWO values from the function:  First is whether the
     * birthday is valid (as a boolean return value), and second whether it is invalid because they are too
     * young (as a value passed in the array argument). Java doesn't let you return more than one value from
     * a method.
     */
    final boolean validateBirthDate(boolean[] tooYoungArray, boolean showError) {
        // Today's fields are the reference point; their month is zero-based like birthMonth, so
        // the two compare directly.
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);
        
        boolean valid = false;
        tooYoungArray[0] = false;
        
        // A birth date equal to today counts as "not entered", because onCreate seeds the fields
        // with today when nothing is stored.
        if (birthYear == year && birthMonth == month && birthDay == day) {
            // birth date not changed from today's date
            valid = false;
        } else {
            // The age is first taken as a difference of calendar years only; the exactly-13 case
            // below then refines it by month and day.
            int years = year - birthYear;

            if (years < 13) {
                valid = false;
                tooYoungArray[0] = true;
            } else if (years == 13) {
                valid = true;
                // Example: today is month 5, day 10. A birth 13 years back at month 5, day 11
                // gives tooYoung true; at day 10 or earlier it stays valid.
                if (birthMonth > month) {
                    tooYoungArray[0] = true;
                } else if (birthMonth == month) {
                    if (birthDay > day) {
                        tooYoungArray[0] = true;
                    }
                }
            } else {
                valid = true;
            }
        }
        
        // Being too young overrides the valid set above, so a 13-year-old before their birthday is
        // reported invalid.
        valid = valid && !tooYoungArray[0];
        if (!valid) {
            if (showError) {
                birthDateButton.requestFocus();
                // Too young gets its own state, whose panel offers only Next. Any other failure
                // asks the yes/no question instead.
                if (tooYoungArray[0]) {
                    state = stateTooYoung;
                    DallaZaApplication.getInstance().sendEmptyMessage(2);
                } else {
                    showMessage(R.string.reg_dont_skip_birthdate);
                }
            }
        }

        return valid;
    }
    
    /**
     * Writes each field that passes validation into the preferences, saves them, and returns true
     * when a stored value changed. Validation runs silently here, so partly filled forms can be
     * saved from the confirm panel.
     */
    private boolean saveInfo() {
        DallaZaApplication app = (DallaZaApplication)getApplication();
        
        boolean modified = false;
        AppSettings userPrefs = app.getPreferences();
        
        boolean zipValid = validateZip(false);
        if (zipValid) {
            String oldZipCode = userPrefs.zipCode;
            userPrefs.zipCode = zipCode.getText().toString();
            // Compares against the previous stored zip, so the stored zip is expected to be
            // non-null here.
            if (!oldZipCode.equals(userPrefs.zipCode)) {
                modified = true;
            }
        }
        else {
            String newZipCode = zipCode.getText().toString();
            // An invalid zip is stored only when the field is empty, which clears the saved one. A
            // non-empty invalid zip leaves the old value in place.
            if (newZipCode.length() == 0) {
                userPrefs.zipCode = newZipCode;
            }
        }
        
        // Only the return value of validateBirthDate matters here; the array just receives its
        // too-young result.
        boolean[] unusedBooleanWrapper = new boolean[1];
        boolean birthValid = validateBirthDate(unusedBooleanWrapper, false);
        if (birthValid) {
            long oldBirth = userPrefs.birthDate;
            
            // Stored as the milliseconds of local midnight on that day, so saving the same date
            // twice gives equal values and does not count as a change.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, birthYear);
            c.set(Calendar.MONTH, birthMonth);
            c.set(Calendar.DAY_OF_MONTH, birthDay);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            
            userPrefs.birthDate = c.getTimeInMillis();
            if (!modified && oldBirth != userPrefs.birthDate) {
                modified = true;
            }
        }
        
        boolean genderValid = validateGender(false);
        if (genderValid) {
            int oldGender = userPrefs.gender;
            int id = genderGroup.getCheckedRadioButtonId();
            // Gender codes 1 and 2 match the ones onCreate reads back to check the radio buttons.
            if (id == R.id.gender_male) {
                userPrefs.gender = 1;
            }
            else if (id == R.id.gender_female) {
                userPrefs.gender = 2;
            }
            else {
                userPrefs.gender = 0;
            }
            if (!modified && oldGender != userPrefs.gender) {
                modified = true;
            }
        }
        
        // Flag 4 is set only when all three fields are valid, and it is never cleared here.
        if (zipValid && birthValid && genderValid) {
            userPrefs.flags |= AppSettings.FLAG_REGISTERED;
        }
        
        // Flag 8 is cleared whenever a stored value changed.
        if (modified) {
            userPrefs.flags &= ~8L;
        }
        
        // Preferences are saved, and state flag 2 is set, on every call, whether or not anything
        // changed.
        app.savePreferences();
        app.setStateFlags(app.getStateFlags() | 2L);
        return modified;
    }
    
    private boolean validateGender(boolean showError) {
        boolean valid = genderGroup.getCheckedRadioButtonId() != -1;
        if (!valid) {
            if (showError) {
                genderGroup.requestFocus();
                showMessage(R.string.reg_dont_skip_gender);
            }
        }

        return valid;
    }
    
    /**
     * A two-step exit used by the back key and the left button. From the welcome or enter-info
     * state it first shows the not-complete panel; from that panel or the thank-you panel it
     * saves. Example: back on the welcome panel shows "not complete", and a second back saves and
     * posts message 4.
     */
    private void proceed() {
        DallaZaApplication app = (DallaZaApplication)getApplication();
        if (state == stateNotComplete || state == stateThankYou) {
            boolean modified = saveInfo();

            if (fromRecentOffers) {
                if (modified) {
                    completeRegistration();
                } else {
                    finish();
                }
            } else {
                app.sendEmptyMessage(4);
            }
        } else {
            state = stateNotComplete;
            app.sendEmptyMessage(2);
        }
    }
    
    /**
     * Hands control back to the ad sequence by running the good or bad redirect node under
     * parentNodeId; with no session or listener it just closes.
     */
    private void finishWithResult(boolean proceed) {
        Scheduler sched = ((DallaZaApplication) getApplication()).getAdSession();
        if (sched != null) {
            AdSequence listener = sched.getListener();
            if (listener != null) {
                listener.executeNode(
                        proceed ? goodRedirectNodeId : badRedirectNodeId,
                        parentNodeId
                );
            }
        }
        
        finish();
    }
    
    /**
     * Sets user mode 7 and refreshes the data manager. It opens screen type 12 only when the
     * recent-offers screen has never been opened (a missing key counts as false), closes this
     * screen, and posts message 1 one second later.
     */
    private void completeRegistration() {
        DallaZaApplication app = (DallaZaApplication)getApplication();
        
        app.setUserMode(7);
        app.getDataManager().refresh();
        
        if (!((Boolean) app.getValueOrDefault("KEY_RO_SCREEN_OPENED_ONCE", Boolean.FALSE)).booleanValue()) {
            app.showRecentOffers(12, -1);
        }
        finish();
        app.sendDelayedMessage(1, 1000L);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The panel is redrawn for the current state after a configuration change.
        DallaZaApplication app = DallaZaApplication.getInstance(); 
        app.sendEmptyMessage(2);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_screen);
        
        DallaZaApplication app = (DallaZaApplication)getApplication(); 
        AppSettings userPrefs = app.getPreferences();

        // Registration mode: -5 by default, -7 when opened from an ad, otherwise taken from the
        // extras; only -6 has an effect below.
        int mode = -5;
        fromAd = false;
        fromRecentOffers = false;
        Bundle initParams = getIntent().getExtras();
        if (initParams != null) {
            fromAd = initParams.getBoolean("registration_from_ad", false);
            if (fromAd) {
                mode = -7;
                parentNodeId = initParams.getInt("parent_node_id", -1);
                goodRedirectNodeId = initParams.getInt("registration_good_redirect_node_id", -1);
                badRedirectNodeId = initParams.getInt("registration_bad_redirect_node_id", -1);
            } else {
                mode = initParams.getInt("registration_mode", -5);
                fromRecentOffers = initParams.getBoolean("KEY_FROM_RECENT_OFFERS", false);
            }
        } 
            
        if (mode == -6) {
            //clear all the user info in this case
            userPrefs.clearUserInfo();
        }

        messageGroup = (ViewGroup)findViewById(R.id.messageGroup);
        messageText = (TextView)findViewById(R.id.messageText);
        
        enterInfoGroup = (ViewGroup)findViewById(R.id.enterInfoGroup);
        
        leftButton = (Button)findViewById(R.id.leftButton);
        rightButton = (Button)findViewById(R.id.rightButton);
        zipCode = (EditText)findViewById(R.id.zipCode);
        birthDate = (EditText)findViewById(R.id.birthDate);
        genderGroup = (RadioGroup)findViewById(R.id.gender_radiogroup);
        
        zipCode.setText(userPrefs.zipCode);

        if (userPrefs.gender == 1) {
            ((RadioButton)findViewById(R.id.gender_male)).setChecked(true);
        } else if (userPrefs.gender == 2) {
            ((RadioButton)findViewById(R.id.gender_female)).setChecked(true);
        }
        
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        birthDateButton = (Button)findViewById(R.id.birthDateButton);
        birthDateButton.setOnClickListener(this);
        birthDate.setOnClickListener(this);
        
        // Screens opened from an ad or from recent offers skip the welcome panel and go straight
        // to the form.
        state = (fromAd || fromRecentOffers) ? stateEnterInfo : stateDefault;
        currentGroup = null;
            
        // Seeds the birth fields from the stored date or from today; validateBirthDate treats
        // today's date as "not entered".
        Calendar today = Calendar.getInstance();
        if (userPrefs.birthDate != 0) {
            today.setTime(new Date(userPrefs.birthDate));
        }
        birthYear = today.get(Calendar.YEAR);
        birthMonth = today.get(Calendar.MONTH);
        birthDay = today.get(Calendar.DAY_OF_MONTH);
        
        // The text box stays empty until a date exists, so a missing date is never shown as today.
        if (userPrefs.birthDate != 0) {
            updateBirthDateText();
        }

        // Each creation counts one display and sets FLAG_WELCOME_DONE;
        // SplashScreen.routeToNextScreen skips its welcome path once this flag is set.
        userPrefs.registrationDisplayCount ++; 
        userPrefs.flags |= AppSettings.FLAG_WELCOME_DONE;
        app.savePreferences();
    }
    
    /**
     * Formats the birth fields as MM/DD/YYYY with zero padding; one is added to the zero-based
     * month. Example: month 0, day 5 gives "01/05/" followed by the year.
     */
    final void updateBirthDateText() {
        int month = birthMonth + 1;
        String dateText = (month < 10 ? "0" : "") + month + "/" + (birthDay < 10 ? "0" : "") + birthDay
                    + "/" + birthYear;  
        birthDate.setText(dateText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 1:
            // Dialog 1 is created once with the current birth fields; onPrepareDialog resyncs it
            // each time it is shown.
            dialog = new DatePickerDialog(this, dateSetListener, birthYear, birthMonth, birthDay);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case 1:
            ((DatePickerDialog) dialog).updateDate(birthYear, birthMonth, birthDay);
            break;
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
        // Back is always consumed. From recent offers it closes without saving, from an ad it
        // reports the bad redirect, and otherwise it goes through the two-step proceed.
        case KeyEvent.KEYCODE_BACK:
            if (fromRecentOffers) {
                finish();
            } else if (fromAd) {
                finishWithResult(false);
            } else {
                proceed();
            }
            consumed = true;
            break;
        default:
            consumed = super.onKeyDown(keyCode, event);
            break;
        }
    
        return consumed;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        
        DallaZaApplication app = DallaZaApplication.getInstance(); 
        // Redraws on every resume, so the panel matches state after returning to the screen.
        app.sendEmptyMessage(2);
    }

    /* (non-Javadoc)
     * @see com.dallaza.client.lib.view.screens.DallaZaScreen#handleMessage(android.os.Message)
     */
    @Override
    public final boolean handleMessage(Message msg) {
        // Only message 2, and only when the base class did not handle it, is drawn here.
        boolean handled = super.handleMessage(msg);
        if (!handled) {
            switch (msg.what) {
                case 2:
                    switch (state) {
                        case stateConfirm:
                            messageText.setText(messageRes);
                            leftButton.setText(R.string.yes);
                            rightButton.setText(R.string.no);
                            
                            leftButton.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            
                            showGroup(messageGroup);
                            break;
                         // Exit and Next here route through onClick to proceed and to the form.
                         case stateNotComplete:
                            messageText.setText(R.string.reg_not_complete);
                            leftButton.setText(R.string.exit);
                            rightButton.setText(R.string.next);
                            leftButton.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            
                            showGroup(messageGroup);
                            break;
                        case stateThankYou:
                            messageText.setText(R.string.reg_thank_you);
                            // The thank-you and too-young panels hide the left button, so only the
                            // right button can act in those states.
                            leftButton.setVisibility(View.INVISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            rightButton.setText(R.string.next);
                            showGroup(messageGroup);
                            break;
                        case stateTooYoung:
                            messageText.setText(R.string.reg_too_young);
                            rightButton.setText(R.string.next);
                            leftButton.setVisibility(View.INVISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            
                            showGroup(messageGroup);
                            break;
                        case stateEnterInfo:
                            // Cancel and Save are used when the screen was opened from an ad or
                            // recent offers; Exit and Next otherwise.
                            leftButton.setText(fromRecentOffers || fromAd ? R.string.cancel : R.string.exit);
                            rightButton.setText(fromRecentOffers || fromAd ? R.string.save : R.string.next);
                            leftButton.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            
                            showGroup(enterInfoGroup);
                            break;
                        default:
                            messageText.setText(R.string.reg_welcome);
                            leftButton.setText(R.string.exit);
                            rightButton.setText(R.string.next);
                            leftButton.setVisibility(View.VISIBLE);
                            rightButton.setVisibility(View.VISIBLE);
                            
                            showGroup(messageGroup);
                    }
                    handled = true;
            }
        }
        
        return handled;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden before any click is handled, so it does not stay over the
        // message panel.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        
        int id = v.getId();
        if (id == R.id.leftButton) {
            switch (state) {
                case stateDefault:
                case stateNotComplete:
                    proceed();
                    break;
                case stateEnterInfo:
                    if (fromRecentOffers) {
                        finish();
                    } else if (fromAd) {
                        finishWithResult(false);
                    } else {
                        proceed();
                    }
                    break;
                // In the confirm state the left button is "Yes" to skipping a field: the partly
                // valid form is saved anyway.
                case stateConfirm:
                    boolean modified = saveInfo();
        
                    if (fromRecentOffers) {
                        if (modified) {
                            completeRegistration();
                        } else {
                            finish();
                        }
                    } else if (fromAd) {
                        finishWithResult(false);
                    } else {
                        state = stateThankYou;
                        DallaZaApplication.getInstance().sendEmptyMessage(2);
                    }
                    break;
            }
        } else if (id == R.id.rightButton) {
            switch (state) {
                case stateThankYou:
                    completeRegistration();
                    break;
                // "No" on the confirm panel, Next on the welcome or too-young panels, or Next on
                // the not-complete panel returns to the form.
                case stateConfirm:
                case stateNotComplete:
                case stateTooYoung:
                case stateDefault:
                    state = stateEnterInfo;
                    DallaZaApplication.getInstance().sendEmptyMessage(2);
                    break;
                case stateEnterInfo:
                    // Fields are checked in the order zip, birth date, gender, and checking stops
                    // at the first failure, so only one error panel is queued.
                    boolean valid = validateZip(true);
                    if (valid) {
                        // here we actually decompose the boolean return value into its
                        // two internal values: valid and too young ...
                        boolean[] underAgeIndicator = new boolean[1];
                        valid = validateBirthDate(underAgeIndicator, true);
                        valid = valid && validateGender(true);
                    
                        if (valid) {
                            boolean modified = saveInfo();
        
                            if (fromRecentOffers) {
                                if (modified) {
                                    completeRegistration();
                                } else {
                                    finish();
                                }
                            } else if (fromAd) {
                                finishWithResult(true);
                            } else {
                                state = stateThankYou;
                                DallaZaApplication.getInstance().sendEmptyMessage(2);
                            }
                        }
                    }
                    break;
            }
        }
        else if (id == R.id.birthDate || id == R.id.birthDateButton) {
            // Both the date text box and its button open picker 1.
            showDialog(1);
        }
    }
}
