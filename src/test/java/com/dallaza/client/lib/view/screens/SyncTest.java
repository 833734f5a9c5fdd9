package com.dallaza.client.lib.view.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.util.ReportService;
import com.dallaza.client.lib.util.ResourceConfig;
import com.dallaza.client.uscellular.R;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServiceStub;

@RunWith(LocalTimeRunner.class)
public class SyncTest {
	/**
	 * Fresh for each test; the error test stops it early, and closing an already closed
	 * ServerSocket in tearDown has no effect.
	 */
	private AdServiceStub stub;
	private DallaZaApplication app;

	@Before
	public void setUp() throws Exception {
		stub = standIn();
		app = DallaZaApplication.getInstance();
	}

	/** Starts the stand-in with the ads of stubs/ads.txt and brings the phone's data connection up. */
	public static AdServiceStub standIn() throws Exception {
		DallaZaApplication app = DallaZaApplication.getInstance();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
		return AdServiceStub.start(8765, new File("stubs/ads.txt"));
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	/**
	 * Chooses "check for new offers" on the offers screen and plays Android's part: the report
	 * service is created, bound and started as the screen asks, and the main looper runs until the
	 * service has stopped itself.
	 */
	public static void sync(RecentOfferScreen screen) throws Exception {
		runSync(screen);
		Screens.idle(100);
	}

	/** As sync, but leaves what the report posted to the main looper unrun. */
	static void runSync(RecentOfferScreen screen) throws Exception {
		DallaZaApplication app = DallaZaApplication.getInstance();
		// Created but not started: its binder is registered so that the screen's bindService
		// connects to this very instance.
		ServiceController<ReportService> service = Robolectric.buildService(ReportService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReportService.class), service.get().onBind(null));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_check_for_new_offers));
		// Lets the screen's bind and start requests run, so getNextStartedService below returns
		// the intent the screen sent.
		Screens.idle(10);
		// ServiceController.startCommand would run the main looper after the call, racing the report
		service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Polls up to 400 times 25 ms, ten seconds, for the report to stop the service. It returns
		// after that even if the service has not stopped, leaving any failure to the asserts.
		for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(25);
		}
	}

	public static RecentOfferScreen offers() {
		return (RecentOfferScreen) Screens.start(new Intent(DallaZaApplication.getInstance(), RecentOfferScreen.class));
	}

	/**
	 * Selects the category, runs the looper so the list is rebuilt, and counts the adapter's rows.
	 */
	static int listed(RecentOfferScreen screen, int category) {
		screen.selectCategory(category);
		Screens.idle(10);
		return screen.getListView().getAdapter().getCount();
	}

	static View button(Activity screen, String text) {
		return find(screen.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first over the view tree, returning the first TextView whose whole text equals the
	 * given text, or null if none does.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void syncListsTheAdsByCategoryAndTheNextSyncSendsWhatTheirUseRecorded() throws Exception {
		RecentOfferScreen screen = offers();
		sync(screen);

		// A successful report resets the attempt count and records its time.
		assertEquals(0, app.getPreferences().reportAttempts);
		assertTrue(app.getPreferences().lastSuccessfulReportTime > 0);
		// The server numbers its sessions and formats the ticket as T plus nine digits, so the
		// first sync against a fresh server gets T000000001.
		assertEquals("T000000001", new String(app.getPreferences().getTicketId()));
		// The server's client id is the first 16 bytes of SHA-256 over "client:" followed by the
		// phone number the request carried; here nothing follows "client:".
		byte[] clientId = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("client:".getBytes()), 16);
		assertArrayEquals(clientId, app.getPreferences().getClientIdBytes());
		// The counts per category come from stubs/ads.txt; the title is read after the last
		// selection, category 2.
		assertEquals(2, listed(screen, 0));
		assertEquals(1, listed(screen, 1));
		assertEquals(0, listed(screen, 2));
		assertEquals("Travel", ((TextView) screen.findViewById(R.id.recent_offer_list_title)).getText().toString());

		// the fs=1 ad opened by itself; its "No thanks" records the entry node's slot
		Activity ad = Screens.follow(screen);
		button(ad, "No thanks").performClick();
		Screens.idle(10);
		sync(screen);
		// Skips the first three log lines, those of the first sync, so the matches come from the
		// second sync.
		String second = stub.log().subList(3, stub.log().size()).toString();
		assertTrue(second, second.contains("event ad=102 node=1 parent=-2"));
		assertTrue(second, second.matches(".*event ad=101 node=1 parent=-2 duration=\\d+ payload=bn=6.*")); // the bottom banner
		// Version 2 is the server's default, fetched from the up_update.xml address that mp-lnk
		// announced.
		assertEquals("2", ResourceConfig.getInstance().getSetting("resourceVersion"));
	}

	@Test
	public void withTheStandInDownTheErrorReachesTheDialogAndNothingChanges() throws Exception {
		RecentOfferScreen screen = offers();
		// With the socket closed the connection is refused; runSync leaves the posted tasks queued
		// for the loop below.
		stub.stop();
		runSync(screen);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		java.util.List<String> shown = new java.util.ArrayList<String>();
		// The dialog shows the error and is then dismissed, so running the looper all at once
		// would leave only the final state. Stepping task by task records the message text after
		// each task.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			shown.add(message.isShown() ? message.getText().toString() : "");
		}
		assertTrue(shown.toString(), shown.toString().contains("Error : Connection refused"));
		assertFalse(dialog.isShowing());
		// One failed attempt is counted, and no ads or list rows appear.
		assertEquals(1, app.getPreferences().cfCount);
		assertFalse(app.getAdSession().hasEntries());
		assertEquals(0, screen.getListView().getAdapter().getCount());
	}

	@Test
	public void settingsUpdateIsKeptInResourcesDatUntilAReplyDeletesIt() throws Exception {
		RecentOfferScreen screen = offers();
		sync(screen);
		// Clearing the instance makes ResourceConfig load its settings again, so reading 2 back
		// shows that the update was kept in resources.dat.
		ResourceConfig.clearInstance();
		assertEquals("2", ResourceConfig.getInstance().getSetting("resourceVersion"));
		assertTrue(new File(app.getFilesDir(), "resources.dat").exists());

		// The next reply announces version 1 with delete=true: the client removes resources.dat
		// and the version then reads 1.
		stub.setUpdate(1, true);
		sync(screen);
		assertFalse(new File(app.getFilesDir(), "resources.dat").exists());
		assertEquals("1", ResourceConfig.getInstance().getSetting("resourceVersion"));
	}
}
