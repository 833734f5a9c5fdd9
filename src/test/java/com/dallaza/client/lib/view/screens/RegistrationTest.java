/*
 * Drives RegistrationScreen under Robolectric and checks what a save leaves in the shared
 * application preferences and which screen starts next. Each test opens the screen with an intent
 * whose extras choose how it was reached. It then fills the zip field, the birth date fields and
 * the male radio button through fill. It presses the right (save or "No") or left (cancel or
 * "Yes") button through press, which runs the main looper so dialogs and saves finish before the
 * asserts.
 */
package com.dallaza.client.lib.view.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.RecordsTest;
import com.dallaza.client.uscellular.R;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LocalTimeRunner.class)
public class RegistrationTest {
	private final DallaZaApplication app = DallaZaApplication.getInstance();

	/**
	 * setClass is applied to the caller's intent, so its extras reach the screen; the intent
	 * itself is changed, which is why the ad test copies its template before each open.
	 */
	private RegistrationScreen open(Intent extras) {
		return (RegistrationScreen) Screens.start(extras.setClass(app, RegistrationScreen.class));
	}

	/**
	 * The birth date is today minus yearsAgo years, written straight into the screen's fields:
	 * yearsAgo 13 puts the thirteenth birthday on today. Passing false for gender leaves male
	 * unchecked, and the skip test treats that as no gender chosen.
	 */
	private void fill(RegistrationScreen screen, String zip, int yearsAgo, boolean gender) {
		((EditText) screen.findViewById(R.id.zipCode)).setText(zip);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -yearsAgo);
		screen.birthYear = c.get(Calendar.YEAR);
		screen.birthMonth = c.get(Calendar.MONTH);
		screen.birthDay = c.get(Calendar.DAY_OF_MONTH);
		((RadioButton) screen.findViewById(R.id.gender_male)).setChecked(gender);
	}

	private void press(RegistrationScreen screen, int button) {
		screen.findViewById(button).performClick();
		Screens.idle(10);
	}

	@Test
	public void birthDateMustBeSetAndThirteenYearsAgoOrEarlier() {
		RegistrationScreen screen = open(new Intent());
		boolean[] tooYoung = new boolean[1];
		// A birth date of today is refused without tooYoung being set.
		fill(screen, "", 0, false);
		assertFalse(screen.validateBirthDate(tooYoung, false));
		assertFalse(tooYoung[0]);
		fill(screen, "", 13, false);
		assertTrue(screen.validateBirthDate(tooYoung, false));
		// One day after the date thirteen years ago is just too young: it fails, sets tooYoung[0],
		// and with the second argument true a message appears once the looper runs.
		Calendar dayLater = Calendar.getInstance();
		dayLater.add(Calendar.YEAR, -13);
		dayLater.add(Calendar.DAY_OF_MONTH, 1);
		screen.birthYear = dayLater.get(Calendar.YEAR);
		screen.birthMonth = dayLater.get(Calendar.MONTH);
		screen.birthDay = dayLater.get(Calendar.DAY_OF_MONTH);
		assertFalse(screen.validateBirthDate(tooYoung, true));
		assertTrue(tooYoung[0]);
		Screens.idle(10);
		assertTrue(Screens.texts(screen).contains("You must be 13 or older to register."));
	}

	@Test
	public void aShortZipOrMissingGenderAsksToSkipAndSkippingSavesTheRestWithoutFlag4() {
		RegistrationScreen screen = open(new Intent());
		press(screen, R.id.rightButton);
		// A four-digit zip is short enough to raise the skip question for the zip code.
		fill(screen, "1234", 30, false);
		press(screen, R.id.rightButton);
		assertTrue(Screens.texts(screen).contains("Skip the zip code?"));
		press(screen, R.id.rightButton); // No: back to the form
		fill(screen, "12345", 30, false);
		press(screen, R.id.rightButton);
		assertTrue(Screens.texts(screen).contains("Skip the gender?"));
		press(screen, R.id.leftButton); // Yes
		assertTrue(Screens.texts(screen).contains("Thank you for registering!"));
		// The zip is still saved when the gender is skipped, but FLAG_REGISTERED stays clear.
		assertEquals("12345", app.getPreferences().zipCode);
		assertEquals(0, app.getPreferences().flags & AppSettings.FLAG_REGISTERED);
	}

	@Test
	public void fromTheOffersMenuAChangeIsSavedClearsFlag8AndDownloadsAgain() {
		// Flag 8 is set beforehand so the assert below shows that this save clears it.
		app.getPreferences().flags |= 8L;
		RegistrationScreen screen = open(new Intent().putExtra("KEY_FROM_RECENT_OFFERS", true));
		fill(screen, "54321", 20, true);
		press(screen, R.id.rightButton);
		AppSettings prefs = app.getPreferences();
		// The mask keeps only the two bits: FLAG_REGISTERED must be set and 8 clear.
		assertEquals(AppSettings.FLAG_REGISTERED, prefs.flags & (AppSettings.FLAG_REGISTERED | 8L));
		assertEquals(1, prefs.gender);
		assertEquals(7, app.getUserMode());
		assertTrue(screen.isFinishing());

		// Reopened from the offers menu with nothing changed, save still finishes the screen and
		// the zip saved before is kept.
		RegistrationScreen again = open(new Intent().putExtra("KEY_FROM_RECENT_OFFERS", true));
		press(again, R.id.rightButton);
		assertTrue(again.isFinishing());
		assertEquals("54321", prefs.zipCode);
	}

	@Test
	public void fromAnAdSaveRunsTheGoodRedirectAndCancelTheBadOne() throws Exception {
		RecordsTest.syncWithStandIn(new File("src/test/resources/nodes.txt"));
		// Ad 201, loaded from the nodes file synced above, becomes the session's listener so the
		// screen can follow its redirect nodes.
		app.getAdSession().setListener(app.getDataManager().loadAd(201));
		Intent fromAd = new Intent().putExtra("registration_from_ad", true).putExtra("parent_node_id", 15)
				.putExtra("registration_good_redirect_node_id", 1).putExtra("registration_bad_redirect_node_id", 10);
		RegistrationScreen screen = open(new Intent(fromAd));
		fill(screen, "12345", 30, true);
		press(screen, R.id.rightButton);
		// Save starts the activity for the good redirect node (1); cancel below starts the bad one
		// (10).
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("node_id", 0));

		screen = open(new Intent(fromAd));
		press(screen, R.id.leftButton);
		assertEquals(10, shadowOf(app).getNextStartedActivity().getIntExtra("node_id", 0));
	}
}
