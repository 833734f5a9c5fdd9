/*
 * Checks RecentOfferScreen before and after a sync: the category cover flow and offer list, the
 * bottom banner, the options menu and the screens its items open, dialog messages sent through the
 * app, queued pending ads, and a typed key sequence that resets the stored ads. setUp starts the
 * AdServiceStub and opens the screen through SyncTest, and tearDown stops the stub. synced runs a
 * sync, closes the ad that opened on its own and calls loadNextOffer. Screens render with native
 * graphics so a screenshot can be written to target/offers.png.
 */
package com.dallaza.client.lib.view.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.lib.view.coverflow.CoverFlow;
import com.dallaza.client.lib.view.dialogs.ServerPickerDialog;
import com.dallaza.client.uscellular.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AdServiceStub;

@RunWith(LocalTimeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentOfferScreenTest {
	private AdServiceStub stub;
	private DallaZaApplication app;
	private RecentOfferScreen screen;

	@Before
	public void setUp() throws Exception {
		stub = SyncTest.standIn();
		app = DallaZaApplication.getInstance();
		screen = SyncTest.offers();
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	private void synced() throws Exception {
		SyncTest.sync(screen);
		Screens.follow(screen).finish(); // the pending ad that opened by itself
		screen.loadNextOffer();
	}

	private String title() {
		return ((TextView) screen.findViewById(R.id.recent_offer_list_title)).getText().toString();
	}

	private Menu menu() {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Selects a menu item by id alone and returns the activity it started, or null if none.
	 */
	private Intent choose(int item) {
		screen.onOptionsItemSelected(new RoboMenuItem(item));
		Screens.idle(10);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void afterASyncEachCategoryListsItsOffersAndTheBannerOpensItsAd() throws Exception {
		// Before any sync the empty view asks the user to press Next.
		assertEquals("No recent offers are available. Press Next to check for new offers.", ((TextView) screen.findViewById(R.id.noContent)).getText().toString());
		synced();
		// The screenshot is only written out; nothing is asserted on it.
		Screens.screenshot(screen, new File("target/offers.png"));
		assertEquals("Dining", title());
		assertEquals("Free dessert", ((ContentItem) screen.getListView().getAdapter().getItem(0)).title);

		CoverFlow categories = (CoverFlow) screen.findViewById(R.id.coverFlow);
		// Selecting position 1001 on the cover flow must show Travel, a category with no offers.
		categories.setSelection(1001);
		Screens.idle(1000);
		assertEquals("Travel", title());
		assertEquals("There are no offers in this category.", ((TextView) screen.findViewById(R.id.noContent)).getText().toString());
		// Category 0 lists two offers.
		assertEquals(2, SyncTest.listed(screen, 0));

		View banner = screen.findViewById(R.id.bottom_adimage_container);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		Screens.idle(10);
		Intent ad = shadowOf(screen).getNextStartedActivity();
		assertEquals(AdScreen.class.getName(), ad.getComponent().getClassName());
		// The banner opens AdScreen at node 2, as the widget's banner does.
		assertEquals(2, ad.getIntExtra("node_id", 0));
	}

	@Test
	public void nextWithoutADataConnectionSaysSoAndDownloadsNothing() {
		// With data disconnected, Next shows a toast and opens no dialog.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_DISCONNECTED);
		screen.findViewById(R.id.nextButton).performClick();
		Screens.idle(10);
		assertEquals("No data connection is available.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aDialogMessageShowsOnlyThePartsItNamesAndNothingWithoutThem() {
		// Message 12 with no data must show no dialog; with arg2 naming R.string.ok the dialog's
		// positive button reads OK.
		app.sendMessageWhat(12, null);
		Screens.idle(10);
		assertEquals(null, ShadowDialog.getLatestDialog());
		Message named = Message.obtain();
		named.what = 12;
		named.getData().putInt("arg2", R.string.ok);
		app.sendMessage(named);
		Screens.idle(10);
		assertEquals("OK", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void queuedPendingAdsOpenEarliestFirstAndTheListShowsWhenNoneIsLeft() throws Exception {
		synced();
		// Queued out of order, with 2000 first and 1000 second; loadNextOffer must open the
		// earlier one, ad 101, first.
		app.addPendingAd(102, 1, 2000);
		app.addPendingAd(101, 1, 1000);
		assertTrue(screen.loadNextOffer());
		Screens.idle(10);
		assertEquals(101, shadowOf(screen).getNextStartedActivity().getIntExtra("ad_id", 0));
		// The second call opens the other ad and the third finds none left, returns false and
		// leaves the offer list visible.
		assertTrue(screen.loadNextOffer());
		assertFalse(screen.loadNextOffer());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.recentOfferList).getVisibility());
	}

	@Test
	public void menuShowsCheckForOffersUntilThereAreEntriesAndContentPreferencesOnceThereIsATicket() throws Exception {
		// Check for new offers shows until the plan has entries; content preferences shows only
		// after the sync.
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.menu_check_for_new_offers).isVisible());
		assertFalse(menu.findItem(R.id.menu_content_preferences_id).isVisible());
		assertFalse(menu.findItem(R.id.menu_bonuscarriermsg_id).isVisible());
		assertTrue(menu.findItem(R.id.menu_bonusmsg_id).isVisible());
		assertTrue(menu.findItem(R.id.menu_data_usage_messages_options_id).isVisible());
		assertFalse(menu.findItem(R.id.menu_view).isVisible());
		synced();
		menu = menu();
		assertFalse(menu.findItem(R.id.menu_check_for_new_offers).isVisible());
		assertTrue(menu.findItem(R.id.menu_content_preferences_id).isVisible());
	}

	@Test
	public void eachMenuItemOpensItsScreen() throws Exception {
		synced();
		assertEquals(HelpMenu.class.getName(), choose(R.id.menu_help_id).getComponent().getClassName());
		assertEquals(BonusMessages.class.getName(), choose(R.id.menu_bonusmsg_id).getComponent().getClassName());
		assertEquals(CarrierMessages.class.getName(), choose(R.id.menu_carriermsg_id).getComponent().getClassName());
		assertEquals(BonusCarrierMessages.class.getName(), choose(R.id.menu_bonuscarriermsg_id).getComponent().getClassName());
		assertEquals(SoundOptions.class.getName(), choose(R.id.menu_sound_id).getComponent().getClassName());
		assertEquals(DataUsageMessageOptionsScreen.class.getName(), choose(R.id.menu_data_usage_messages_options_id).getComponent().getClassName());
		// Preferences opens with KEY_FROM_RECENT_OFFERS set.
		assertTrue(choose(R.id.menu_preferences_id).getBooleanExtra("KEY_FROM_RECENT_OFFERS", false));
		String url = choose(R.id.menu_content_preferences_id).getStringExtra("browser_url");
		// The content preferences URL carries the client id, ticket T000000001 and PID 42 as the
		// sync left them.
		assertEquals("http://127.0.0.1:8765/prefs?CG=" + app.getPreferences().getClientId() + "&ST=T000000001&PID=42", url);
		// Set server opens a ServerPickerDialog.
		choose(R.id.menu_set_server);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ServerPickerDialog);

		// Demo mode toggles bit 0x100 of the preference flags on and then off again.
		choose(R.id.menu_toggle_demo_mode);
		assertEquals("Demo Mode ON", ShadowToast.getTextOfLatestToast());
		assertEquals(0x100L, app.getPreferences().flags & 0x100L);
		choose(R.id.menu_toggle_demo_mode);
		assertEquals(0, app.getPreferences().flags & 0x100L);
	}

	@Test
	public void helpPagesShowTheChosenTopicAndAboutItsVersionBuildAndTicket() throws Exception {
		synced();
		// The help menu lists four topics, and the fourth opens About.
		Activity menu = Screens.start(choose(R.id.menu_help_id));
		ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, list.getCount());
		list.performItemClick(null, 3, 3);
		Activity help = Screens.follow(menu);
		// About shows the version, the build and the ticket on separate lines.
		assertEquals("[ABOUT, Version 1.0\nBuild 4554\nTicket T000000001, OK]", Screens.texts(help).toString());
	}

	@Test
	public void typingHash669ResetsTheStoredAdsAndDownloadsAgain() throws Exception {
		synced();
		// Keys 1, 6, 6 do not reset anything, so the plan keeps its entries.
		for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_6 }) {
			screen.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		assertTrue(app.getAdSession().hasEntries());
		// Keys 3, 6, 6, 9 clear the plan, set user mode 4 and show a dialog for the new download.
		for (int key : new int[] { KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9 }) {
			screen.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		assertFalse(app.getAdSession().hasEntries());
		assertEquals(4, app.getUserMode());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
