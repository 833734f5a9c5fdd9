/*
 * Opens the sound, message and data usage settings screens, picks a radio button, presses save and
 * checks the bits and booleans stored in the shared preferences. The message screens are also
 * checked for the events they log. The sound and data usage screens are reopened to check that the
 * stored choice is shown again. The preferences object is fetched once, and the tests change it in
 * place.
 */
package com.dallaza.client.lib.view.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.uscellular.R;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LocalTimeRunner.class)
public class SettingsScreensTest {
	private final DallaZaApplication app = DallaZaApplication.getInstance();
	/**
	 * Held once: the asserts read this reference after each save, so the screens must update this
	 * object rather than replace it.
	 */
	private final AppSettings prefs = app.getPreferences();

	private Activity open(Class<? extends Activity> screen) {
		return Screens.start(new Intent(app, screen));
	}

	/**
	 * Checks the radio button, clicks save, then idles so the save runs before the asserts.
	 */
	private void choose(Activity screen, int radio, int save) {
		((RadioButton) screen.findViewById(radio)).setChecked(true);
		screen.findViewById(save).performClick();
		Screens.idle(10);
	}

	private String events() {
		// The events are matched as text, for entries such as 'bm=1'.
		Vector events = app.getDataManager().loadEvents();
		return events.toString();
	}

	@Test
	public void soundOptionsStoreEachModeAsBitsAndShowItAgain() {
		int[] options = { R.id.soundoptionphonesetting, R.id.soundoptionsound, R.id.soundoptionvibrate, R.id.soundoptionboth, R.id.soundoptionnone };
		// The arrays are parallel, and 0x411 covers every bit used. For example, the vibrate
		// option must leave exactly 0x11, none leaves 1, and sound leaves 0.
		long[] bits = { 0x401L, 0L, 0x11L, 0x10L, 1L };
		for (int i = 0; i < options.length; i++) {
			choose(open(SoundOptions.class), options[i], R.id.soundoptionsRightButton);
			assertEquals(bits[i], prefs.flags & 0x411L);
			// The same pattern must also reach the application's state flags, not only the
			// preferences.
			assertEquals(bits[i], app.getStateFlags() & 0x411L);
			// A freshly opened screen must check the radio button that matches the stored bits.
			RadioGroup group = (RadioGroup) open(SoundOptions.class).findViewById(R.id.soundoptionradiogroup);
			assertEquals(options[i], group.getCheckedRadioButtonId());
		}
	}

	@Test
	public void bonusMessagesAskForTheTermsBeforeTheFirstEnableAndFlag128KFollowsBothChoices() {
		prefs.bonusMessagesEnabled = false;
		// Starting with bonus messages off and FLAG_MESSAGES_OFF set makes the first enable go
		// through the terms.
		prefs.flags = AppSettings.FLAG_MESSAGES_OFF;
		Activity bonus = open(BonusMessages.class);
		choose(bonus, R.id.bonusmsgs_on, R.id.bonusmsgsRightButton);
		// The first save only reveals the terms group; bonus messages stay off until the second
		// click accepts.
		assertEquals(View.VISIBLE, bonus.findViewById(R.id.tosGroupA).getVisibility());
		assertFalse(prefs.bonusMessagesEnabled);
		bonus.findViewById(R.id.bonusmsgsRightButton).performClick();
		assertTrue(prefs.bonusMessagesEnabled);
		// After accepting, both bits of 0x82 are set and FLAG_MESSAGES_OFF is cleared.
		assertEquals(0x82L, prefs.flags & (0x82L | AppSettings.FLAG_MESSAGES_OFF));
		assertTrue(events(), events().contains("'bm=1'"));

		choose(open(CarrierMessages.class), R.id.carriermsgs_off, R.id.carriermsgsRightButton);
		assertFalse(prefs.carrierMessagesEnabled);
		assertEquals(AppSettings.FLAG_MESSAGES_OFF, prefs.flags & AppSettings.FLAG_MESSAGES_OFF);
		assertTrue(events().contains("'cm=0'"));

		// The combined screen switches both kinds together: on clears FLAG_MESSAGES_OFF, off sets
		// it again and logs bm=0.
		choose(open(BonusCarrierMessages.class), R.id.carriermsgs_on, R.id.carriermsgsRightButton);
		assertTrue(prefs.bonusMessagesEnabled && prefs.carrierMessagesEnabled);
		assertEquals(0, prefs.flags & AppSettings.FLAG_MESSAGES_OFF);
		choose(open(BonusCarrierMessages.class), R.id.carriermsgs_off, R.id.carriermsgsRightButton);
		assertFalse(prefs.bonusMessagesEnabled || prefs.carrierMessagesEnabled);
		assertEquals(AppSettings.FLAG_MESSAGES_OFF, prefs.flags & AppSettings.FLAG_MESSAGES_OFF);
		assertTrue(events().contains("'bm=0'"));
	}

	@Test
	public void dataUsageOptionsStoreWarningsOffAsFlag256K() {
		// Turning the warnings off sets FLAG_DATA_USAGE_ACCEPTED, the reopened screen shows it
		// checked, and turning them back on clears the flag.
		choose(open(DataUsageMessageOptionsScreen.class), R.id.warnings_off, R.id.saveButton);
		assertEquals(AppSettings.FLAG_DATA_USAGE_ACCEPTED, prefs.flags & AppSettings.FLAG_DATA_USAGE_ACCEPTED);
		Activity again = open(DataUsageMessageOptionsScreen.class);
		assertTrue(((RadioButton) again.findViewById(R.id.warnings_off)).isChecked());
		choose(again, R.id.warnings_on, R.id.saveButton);
		assertEquals(0, prefs.flags & AppSettings.FLAG_DATA_USAGE_ACCEPTED);
	}
}
