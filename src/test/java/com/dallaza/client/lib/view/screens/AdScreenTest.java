/*
 * Checks AdScreen as opened from the offer list: its texts and buttons, moving between nodes, menu
 * and keypad nodes, the data-usage dialog before a browser link, and the timeout that turns an
 * entry node into a notification. setUp uses SyncTest helpers to start the AdServiceStub, open
 * RecentOfferScreen, sync it and close the ad the sync opened by itself. tearDown stops the stub
 * so port 8765 is free again. The open helper lists the first category, taps an offer and follows
 * the activity it starts.
 */
package com.dallaza.client.lib.view.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.uscellular.R;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServiceStub;

@RunWith(LocalTimeRunner.class)
public class AdScreenTest {
	private AdServiceStub stub;
	private DallaZaApplication app;
	private RecentOfferScreen offers;

	@Before
	public void setUp() throws Exception {
		stub = SyncTest.standIn();
		app = DallaZaApplication.getInstance();
		offers = SyncTest.offers();
		SyncTest.sync(offers);
		Screens.follow(offers).finish(); // the pending ad that opened by itself
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	/** Taps the offer at the position of the first category and returns the ad screen it opens. */
	private AdScreen open(int position) {
		// Category 0 is listed first so the tapped position refers to its offers.
		SyncTest.listed(offers, 0);
		offers.getListView().performItemClick(null, position, position);
		Screens.idle(10);
		// Screens.follow gives the activity the offer list started, here an AdScreen.
		return (AdScreen) Screens.follow(offers);
	}

	@Test
	public void anOfferTappedInTheListShowsItsAdWhoseButtonsLeadOn() throws Exception {
		AdScreen ad = open(0);
		// The ad's texts and buttons in screen order.
		assertEquals("[Half price shoes, Today only, See the styles, Visit the shop, No thanks, Keypad]", Screens.texts(ad).toString());
		assertNotNull(ad.adView.getDrawable());

		SyncTest.button(ad, "See the styles").performClick();
		Screens.idle(1000);
		// See the styles leads to the node showing Spring styles, and Back to the offer returns
		// from it.
		assertTrue(Screens.texts(ad).contains("Spring styles"));
		SyncTest.button(ad, "Back to the offer").performClick();
		Screens.idle(1000);

		// This link first asks about data usage; ticking the box and pressing OK stores
		// FLAG_DATA_USAGE_ACCEPTED, and the browser then starts with the offer URL for ad 101.
		SyncTest.button(ad, "Visit the shop").performClick();
		Screens.idle(10);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
		Screens.idle(10);
		assertTrue((app.getPreferences().flags & AppSettings.FLAG_DATA_USAGE_ACCEPTED) != 0);
		Intent browser = shadowOf(ad).getNextStartedActivity();
		assertEquals("http://127.0.0.1:8765/offer?ad=101", browser.getStringExtra("browser_url"));

		// No thanks ends the ad and finishes the screen.
		SyncTest.button(ad, "No thanks").performClick();
		Screens.idle(1000);
		assertTrue(ad.isFinishing());
	}

	@Test
	public void aMenuNodeOpensAContextMenuWhoseItemsRunTheirNodes() {
		// Position 1 is the phone case ad, which has the Colours menu node.
		AdScreen ad = open(1);
		View colours = SyncTest.button(ad, "Colours");
		colours.performClick();
		Screens.idle(10);
		assertEquals("Phone case deal", Screens.texts(ad).get(0));

		// The context menu is built directly with null menu info; its second item, Red, must run
		// its own node.
		ContextMenuBuilder menu = new ContextMenuBuilder(ad);
		ad.onCreateContextMenu(menu, colours, null);
		assertEquals(2, menu.size());
		assertEquals("Red", menu.getItem(1).getTitle());
		ad.onContextItemSelected(menu.getItem(1));
		Screens.idle(1000);
		assertEquals("Red case", Screens.texts(ad).get(0));
	}

	@Test
	public void theKeypadShowsTheKeysTheNodeAnswersAndAKeyRunsItsButton() {
		AdScreen ad = open(0);
		SyncTest.button(ad, "Keypad").performClick();
		// Only the keys the current node answers are visible: 1 and Cancel show, 4 and Pound are
		// invisible.
		View one = ad.keypadDialog.findViewById(R.id.keypad_1);
		assertEquals(View.VISIBLE, one.getVisibility());
		assertEquals(View.INVISIBLE, ad.keypadDialog.findViewById(R.id.keypad_4).getVisibility());
		assertEquals(View.INVISIBLE, ad.keypadDialog.findViewById(R.id.keypad_Pound).getVisibility());
		assertEquals(View.VISIBLE, ad.keypadDialog.findViewById(R.id.keypad_Cancel).getVisibility());
		one.performClick();
		Screens.idle(1000);
		assertTrue(Screens.texts(ad).contains("Spring styles"));

		// A hardware key 3 on this node runs its button, which finishes the screen.
		ad.onKeyDown(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
		Screens.idle(1000);
		assertTrue(ad.isFinishing());
	}

	@Test
	public void aKeyWhoseRecordLeadsToAMenuNodeOpensThatMenu() {
		AdScreen ad = open(1);
		// Key code 1 on this ad leads to a menu node, shown as an AlertDialog list whose second
		// item is Red.
		ad.onValue(KeyEvent.KEYCODE_1);
		Screens.idle(10);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Red", ((MenuItem) menu.getAdapter().getItem(1)).getTitle());
		menu.performItemClick(null, 1, 1);
		Screens.idle(1000);
		assertEquals("Red case", Screens.texts(ad).get(0));
	}

	@Test
	public void anEntryNodeTimesOutIntoANotificationAndItsActionShowsTheAdAgain() {
		AdScreen ad = open(0);
		// After 31000 of idle time with no input, the entry node times out, the screen finishes
		// and one notification is posted.
		Screens.idle(31000);
		assertTrue(ad.isFinishing());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		// Starting AdScreen with this action must show the ad again from its first text, with
		// fromStatus set.
		Activity again = Screens.start(new Intent("com.dallaza.client.lib.view.screen.AdScreen").setClass(app, AdScreen.class));
		List<String> texts = Screens.texts(again);
		assertEquals("Half price shoes", texts.get(0));
		assertTrue(((AdScreen) again).fromStatus);
	}
}
