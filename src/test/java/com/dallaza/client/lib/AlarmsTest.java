/*
 * Drives the application's alarms, notifications and ad display checks under Robolectric: each
 * test fires an alarm action through AlarmReceiver or calls the application directly, then reads
 * back the scheduled alarms, posted notifications, started activities and services, or saved
 * settings. alarms() and fire() share one naming rule, the action string without its common
 * prefix, so a test names an alarm as WATCHDOG3 or REPORT. LocalTimeRunner starts every test at
 * 10:00 local time, and tests that depend on the hour move the clock with Screens.atLocalTime
 * before scheduling or firing.
 */
package com.dallaza.client.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;

import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.RecordsTest;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.lib.util.PlaybackFlags;
import com.dallaza.client.lib.view.screens.AdScreen;
import com.dallaza.client.lib.view.screens.SplashScreen;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(LocalTimeRunner.class)
public class AlarmsTest {
	private final DallaZaApplication app = DallaZaApplication.getInstance();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** The set alarms by action, as seconds from now. */
	private Map<String, Long> alarms() {
		Map<String, Long> out = new HashMap<String, Long>();
		long now = System.currentTimeMillis();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Adding 500 before dividing rounds to the nearest second: an alarm 179600 ms away
			// reads as 180. Two alarms with the same action would leave only the last one in the
			// map.
			out.put(shadowOf(a.operation).getSavedIntent().getAction().replace("com.dallaza.client.lib.ACTION_", ""), (a.getTriggerAtMs() - now + 500) / 1000);
		}
		return out;
	}

	private void fire(String action) {
		new AlarmReceiver().onReceive(app, new Intent("com.dallaza.client.lib.ACTION_" + action));
		// Ten idle milliseconds let work that the receiver posted to the main looper run before
		// the test looks.
		Screens.idle(10);
	}

	@Test
	public void watchdogsFollowTheDayAndEveryAlarmIsAtLeastThreeMinutesAway() {
		// At 9:44, WATCHDOG1 at 54060 s falls at 0:45 the next day, WATCHDOG3 at 10860 s at 12:45
		// and WATCHDOG4 at 43260 s at 21:45, while WATCHDOG2 is a day and a minute out; each check
		// allows one second either way.
		Screens.atLocalTime(9, 44);
		app.getPreferences().lastRunTime = System.currentTimeMillis() - 3600000L;
		app.scheduleAlarms();
		Map<String, Long> alarms = alarms();
		assertEquals(86400 - 9 * 3600 + 60, alarms.get("WATCHDOG1"), 1);
		assertEquals(86400 + 60, alarms.get("WATCHDOG2"), 1);
		assertEquals(3 * 3600 + 60, alarms.get("WATCHDOG3"), 1);
		assertEquals(12 * 3600 + 60, alarms.get("WATCHDOG4"), 1);
		assertEquals(180, alarms.get("WELCOME"), 1);
		assertTrue(alarms.get("REPORT") >= 180);
	}

	@Test
	public void welcomeWaitsForSevenInTheMorningAndStopsFromNineAtNight() {
		Screens.atLocalTime(5, 30);
		app.scheduleAlarms();
		// From 5:30, 5400 s lands on 7:00.
		assertEquals(90 * 60, alarms().get("WELCOME"), 1);

		Screens.atLocalTime(21, 0);
		app.scheduleAlarms();
		// At 21:00 no welcome alarm is set, and the welcome is marked done instead.
		assertNull(alarms().get("WELCOME"));
		assertEquals(AppSettings.FLAG_WELCOME_DONE, app.getPreferences().flags & AppSettings.FLAG_WELCOME_DONE);
	}

	@Test
	public void welcomeAlarmPostsAReminderThatLeadsToTheSplashAndRetriesLater() throws Exception {
		Screens.atLocalTime(12, 0);
		fire("WELCOME");
		// After firing at noon the welcome alarm is set again an hour on.
		assertEquals(3600, alarms().get("WELCOME"), 1);
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// The notification's tap intent goes back through AlarmReceiver, which starts the splash
		// screen.
		new AlarmReceiver().onReceive(app, tap);
		assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bannerAlarmShowsADueAdOnlyWhenTheLockedPhoneIsIdleAndItsNotificationShowsTheAd() throws Exception {
		RecordsTest.syncWithStandIn();
		// With the keyguard not in restricted input mode the banner posts nothing, though nfpCount
		// still rises to 1.
		fire("BANNER");
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(1, app.getPreferences().nfpCount);

		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		fire("BANNER");
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Half price shoes", n.tickerText.toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.dallaza.client.lib.view.screen.AdScreen", tap.getAction());
		// The tap intent carries only an action, so the test names AdScreen as its class before
		// Screens.start, which needs a component.
		Activity ad = Screens.start(tap.setClass(app, AdScreen.class));
		assertEquals("Half price shoes", Screens.texts(ad).get(0));
	}

	@Test
	public void demoWatchdogAndExitAlarms() throws Exception {
		RecordsTest.syncWithStandIn();
		app.getPreferences().nextDemoAdId = 102;
		fire("DEMO");
		assertEquals("Free dessert", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());

		Screens.atLocalTime(13, 0);
		fire("WATCHDOG3");
		// Fired at 13:00, WATCHDOG3 moves to 85500 s away, 12:45 the next day, the same time of
		// day the first test expects.
		assertEquals(86400 - 15 * 60, alarms().get("WATCHDOG3"), 1);
		fire("EXIT");
		assertTrue(app.isShutDown());
	}

	@Test
	public void reportAlarmStartsAReportOnlyInsideATimeRule() throws Exception {
		fire("REPORT");
		assertEquals("com.dallaza.client.lib.util.ReportService", shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(app).clearStartedServices();

		// Taken before the clock moves to 10:00, so now + 7200 s is 12:00 local, the 12 * 3600
		// second of the day given to the plan; the report is put off to then instead of started.
		long now = DallaZaApplication.currentTimeSeconds();
		Screens.atLocalTime(10, 0);
		app.setScheduler(com.dallaza.client.lib.ads.SchedulerTest.plan(new int[] { 1, 12 * 3600 }));
		fire("REPORT");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(now + 7200, app.getPreferences().nextReportTime, 2);
	}

	@Test
	public void notificationsFollowTheSoundOptionsAndTheRingerAndOnlyOneIsShown() throws Exception {
		app.showNotification("one", 1, true, false, false);
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("android.resource://com.dallaza.client.uscellular/2131099648", n.sound.toString());
		InputStream sound = app.getContentResolver().openInputStream(n.sound);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/notification.wav")), sound.readAllBytes());
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);

		// With flag bit 0x400 set and the ringer on vibrate, the next notification has no sound
		// but vibrates, and it replaces the first, so one notification stays posted.
		app.getPreferences().flags |= 0x400L;
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		app.showNotification("two", 2, true, false, false);
		assertEquals(1, shadowOf(notifications).size());
		n = shadowOf(notifications).getAllNotifications().get(0);
		assertNull(n.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void playbackFlagsDecideFromStatusBitsAndStateOverrides() {
		// One-element arrays serve as out parameters; each call writes both, as the third call
		// turning sound back on shows.
		boolean[] sound = new boolean[1], vibrate = new boolean[1];
		PlaybackFlags.resolveFlags(0x10L, false, false, sound, vibrate);
		assertTrue(sound[0] && vibrate[0]);
		PlaybackFlags.resolveFlags(0x11L, false, false, sound, vibrate);
		assertTrue(!sound[0] && vibrate[0]);
		PlaybackFlags.resolveFlags(0x400L, false, true, sound, vibrate);
		assertTrue(sound[0] && !vibrate[0]);
		// The state flags set on the application here override the status bits: 0x10 alone gave
		// sound and vibration, now it gives neither.
		app.setStateFlags(0x801L);
		PlaybackFlags.resolveFlags(0x10L, false, false, sound, vibrate);
		assertFalse(sound[0] || vibrate[0]);
	}

	@Test
	public void canDisplayAdNeedsAnIdlePhoneNoScreenAndALockedKeyguardExceptForReason1() {
		// Reason 3 fails while the keyguard is not in restricted input mode and reason 1 passes
		// anyway; once locked, reason 3 passes until a screen of the app is open.
		assertFalse(app.canDisplayAd(3));
		assertTrue(app.canDisplayAd(1));
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		assertTrue(app.canDisplayAd(3));
		Activity screen = Screens.start(new Intent(app, SplashScreen.class));
		assertFalse(app.canDisplayAd(3));
		screen.finish();
	}

	@Test
	public void aLocationFixReachesTheEventsAsPosFields() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.startLocationUpdates();
		// The fix sets no bearing, so pos_brng reads 0.0; the next recorded event carries the
		// fix's latitude, longitude and accuracy.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.5);
		fix.setLongitude(-87.25);
		fix.setAccuracy(12f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		StatEvent.recordLoadResult(true);
		assertTrue(app.getDataManager().loadEvents().get(0).toString().contains("pos_lat=41.5&pos_lng=-87.25&pos_acu=12.0&pos_brng=0.0"));
	}
}
