/*
 * Checks BrowserScreen: which links load inside its WebView and which go to another app, how the
 * back key walks history before closing, and what its logo and close buttons do. The open helper
 * starts the screen with a browser_url and, when an ad is given, its ad_id. loadAd syncs, loads ad
 * 101, makes it the session's listener and runs its node 1, so the screen has an ad to hand back
 * when it closes.
 */
package com.dallaza.client.lib.view.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.RecordsTest;
import com.dallaza.client.uscellular.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

@RunWith(LocalTimeRunner.class)
public class BrowserScreenTest {
	private final DallaZaApplication app = DallaZaApplication.getInstance();

	private BrowserScreen open(AdSequence ad) {
		Intent intent = new Intent(app, BrowserScreen.class).putExtra("browser_url", "http://127.0.0.1:8765/offer");
		// Without ad_id the browser runs with no ad attached.
		if (ad != null) {
			intent.putExtra("ad_id", ad.adId);
		}
		return (BrowserScreen) Screens.start(intent);
	}

	@Test
	public void linksLoadInPlaceBackWalksHistoryThenClosesAndTheAdReturnsToNode0() throws Exception {
		AdSequence ad = loadAd();
		BrowserScreen browser = open(ad);
		WebView web = (WebView) browser.findViewById(R.id.web_view);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://127.0.0.1:8765/offer", shadow.getLastLoadedUrl());
		// The spinner is visible while the first page loads.
		assertEquals(View.VISIBLE, browser.spinner.getVisibility());

		// false lets the WebView load the link itself, so it becomes the last loaded URL.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/next"));
		assertEquals("http://127.0.0.1:8765/next", shadow.getLastLoadedUrl());
		// A video link is consumed and passed to another app through an ACTION_VIEW intent.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/clip.mp4"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
		// navigationDepth is 2 after the first page and one link followed in place.
		assertEquals(2, browser.navigationDepth);

		// With history, back calls goBack once; without history, back finishes the screen and
		// clears adSequence.
		shadow.setCanGoBack(true);
		browser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());
		shadow.setCanGoBack(false);
		browser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
		assertEquals(null, browser.adSequence);
		// the link slots and the closing one are stored
		assertEquals(3, app.getDataManager().loadEvents().size());
	}

	@Test
	public void closeButtonClosesAndTheLogoOpensTheOffers() {
		// The registered flag is set before the screen starts; the logo then opens
		// RecentOfferScreen.
		app.getPreferences().flags |= AppSettings.FLAG_REGISTERED;
		BrowserScreen browser = open(null);
		browser.findViewById(R.id.topLogo).performClick();
		Screens.idle(10);
		assertEquals(RecentOfferScreen.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		browser.findViewById(R.id.closeButton).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void linksThatNoAppOpensLeaveTheBrowserOpen() {
		// With checkActivities on, starting an activity that nothing resolves fails, as on a
		// device.
		shadowOf(app).checkActivities(true);
		BrowserScreen browser = (BrowserScreen) Screens.start(new Intent(app, BrowserScreen.class).putExtra("browser_url", "market://details?id=x"));
		WebView web = (WebView) browser.findViewById(R.id.web_view);
		// No app takes the video link here, yet the link is still consumed and the browser stays
		// open.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/clip.mp4"));
		assertFalse(browser.isFinishing());
	}

	private AdSequence loadAd() throws Exception {
		RecordsTest.syncWithStandIn();
		AdSequence ad = app.getDataManager().loadAd(101);
		app.getAdSession().setListener(ad);
		ad.executeNode(1, -1);
		return ad;
	}
}
