/*
 * Walks the first-run screens the way a user would: the launcher intent starts the splash, and
 * after its delay each next screen is found by following the activity that the current screen or
 * the application last started. launch(), press() and look() hold the steps, with a 2500 ms idle
 * for the splash and a 10 ms idle after each click so posted work runs; look() also draws each
 * screen to a file under target/first-run. Other tests drive the terms screen and
 * SplashScreen.routeToNextScreen directly and check the routing against the saved welcome count,
 * flags and registration count.
 */
package com.dallaza.client.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.util.ResourceConfig;
import com.dallaza.client.lib.view.screens.RecentOfferScreen;
import com.dallaza.client.lib.view.screens.RegistrationScreen;
import com.dallaza.client.lib.view.screens.SplashScreen;
import com.dallaza.client.lib.view.screens.TOSScreen;
import com.dallaza.client.lib.view.screens.WelcomeScreen;
import com.dallaza.client.uscellular.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(LocalTimeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {
	private final DallaZaApplication app = DallaZaApplication.getInstance();

	private Activity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
		Activity splash = Screens.start(launcher);
		// 2500 ms of main-looper time carries the splash past its delay, so it has asked for the
		// next screen by the time it is followed.
		Screens.idle(2500);
		return Screens.follow(splash);
	}

	private Activity press(Activity screen, int button) {
		screen.findViewById(button).performClick();
		Screens.idle(10);
		return screen;
	}

	private List<String> look(Activity screen) throws Exception {
		// The picture is named after the screen's class, so a later look at the same class
		// overwrites it, as the two registration looks do.
		Screens.screenshot(screen, new File("target/first-run/" + screen.getClass().getSimpleName() + ".png"));
		return Screens.texts(screen);
	}

	@Test
	public void aFreshInstallGoesThroughWelcomeTermsAndRegistrationToTheOffersAndASecondStartStraightThere() throws Exception {
		Activity welcome = launch();
		assertEquals(WelcomeScreen.class, welcome.getClass());
		assertEquals("[Exit, Next]", look(welcome).toString());
		assertEquals(1, app.getPreferences().welcomeDisplayCount);

		Activity terms = Screens.follow(press(welcome, R.id.nextButton));
		assertEquals(TOSScreen.class, terms.getClass());
		assertTrue(look(terms).get(0).startsWith("Terms of service, page 1"));
		Activity registration = Screens.follow(press(terms, R.id.rightButton));
		// Accepting the terms sets bits 0x82 and marks the welcome done in the same step.
		assertEquals(0x82L | AppSettings.FLAG_WELCOME_DONE, app.getPreferences().flags & (0x82L | AppSettings.FLAG_WELCOME_DONE));
		assertEquals(RegistrationScreen.class, registration.getClass());
		assertEquals("[Tell us a little about yourself to get offers that suit you., Exit, Next]", look(registration).toString());

		press(registration, R.id.rightButton);
		((EditText) registration.findViewById(R.id.zipCode)).setText("12345");
		press(registration, R.id.birthDateButton);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 0 and day 5 show as 01/05/1990.
		picker.updateDate(1990, 0, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(10);
		assertEquals("01/05/1990", ((EditText) registration.findViewById(R.id.birthDate)).getText().toString());
		((RadioButton) registration.findViewById(R.id.gender_female)).setChecked(true);
		look(registration);
		press(registration, R.id.rightButton);
		// Still the same activity, now showing the thank-you text in place of the form.
		assertEquals("[Thank you for registering!, Next]", Screens.texts(registration).toString());
		assertTrue((app.getPreferences().flags & AppSettings.FLAG_REGISTERED) != 0);
		assertEquals("12345", app.getPreferences().zipCode);

		Activity offers = Screens.follow(press(registration, R.id.rightButton));
		assertEquals(RecentOfferScreen.class, offers.getClass());
		assertEquals(7, app.getUserMode());
		assertTrue(registration.isFinishing());

		// After a shutdown a second launch skips welcome, terms and registration and opens the
		// offers.
		app.shutdown();
		assertEquals(RecentOfferScreen.class, launch().getClass());
	}

	@Test
	public void welcomeExitShutsTheAppDown() {
		Activity welcome = launch();
		press(welcome, R.id.exitButton);
		assertTrue(welcome.isFinishing());
		assertTrue(app.isShutDown());
	}

	@Test
	public void termsDeclineWalksThePagesAndExitsOnTheLast() {
		Activity terms = Screens.start(new Intent(app, TOSScreen.class));
		press(terms, R.id.leftButton);
		assertTrue(Screens.texts(terms).get(0).startsWith("Terms of service, page 2"));
		press(terms, R.id.leftButton);
		assertEquals("[You declined the terms of service. No offers will be sent., Exit]", Screens.texts(terms).toString());
		// The third decline, on the message page, closes the screen; the terms bits stay clear,
		// the welcome still counts as done and an event with adId -3 is the first one saved.
		press(terms, R.id.leftButton);
		assertTrue(terms.isFinishing());
		assertEquals(0, app.getPreferences().flags & 0x82L);
		assertTrue((app.getPreferences().flags & AppSettings.FLAG_WELCOME_DONE) != 0);
		assertTrue(app.getDataManager().loadEvents().get(0).toString().startsWith("adId: -3"));
	}

	@Test
	public void aSplashThatPausesRoutesOnlyOnceItIsBackAndThenOnce() {
		// setup() runs the splash through resume, so pause takes it out of the foreground before
		// its delay runs out.
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		splash.pause();
		Screens.idle(2500);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		splash.resume();
		Screens.idle(2500);
		assertEquals(WelcomeScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity removes the intent it returns, so this null shows the splash
		// started the welcome only once.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	private String routed() {
		SplashScreen.routeToNextScreen();
		Screens.idle(10);
		Intent next = shadowOf(app).getNextStartedActivity();
		// getShortClassName gives the full name here because the screens' package differs from the
		// app's package, and a missing registration_mode extra reads as 0.
		return next.getComponent().getShortClassName() + " " + next.getIntExtra("registration_mode", 0);
	}

	@Test
	public void splashRoutesByWelcomeCountTermsAndRegistration() {
		AppSettings prefs = app.getPreferences();
		assertEquals("com.dallaza.client.lib.view.screens.WelcomeScreen 0", routed());
		// Each step keeps the earlier settings: 3 welcome displays send the user to terms, then
		// bits 0x82 send to registration in mode -5, then 3 registration displays send to the
		// offers.
		prefs.welcomeDisplayCount = 3;
		assertEquals("com.dallaza.client.lib.view.screens.TOSScreen 0", routed());
		prefs.flags |= 0x82L;
		assertEquals("com.dallaza.client.lib.view.screens.RegistrationScreen -5", routed());
		prefs.registrationDisplayCount = 3;
		assertEquals("com.dallaza.client.lib.view.screens.RecentOfferScreen 0", routed());

		// With doServerOnboarding set, a zero welcome count still routes to the offers, user mode
		// becomes 3 and the app keeps running; bits 0x82 and the registration count from above are
		// still set at this point.
		app.getPreferences().welcomeDisplayCount = 0;
		ResourceConfig.getInstance().loadFromXml("<resources><setting name=\"doServerOnboarding\">true</setting></resources>");
		assertEquals("com.dallaza.client.lib.view.screens.RecentOfferScreen 0", routed());
		assertEquals(3, app.getUserMode());
		assertFalse(app.isShutDown());
	}
}
