/*
 * Drives the BannerWidget app widget through Robolectric. It checks what the widget shows with and
 * without synced ads, the elapsed-realtime alarm it sets for its next update, what a click on its
 * banner or icon starts, and the events it stores while showing banners. Ads come from
 * RecordsTest.syncWithStandIn. clickBanner clicks the current views and reads the next started
 * activity. The update helper takes the first alarm on the ELAPSED_REALTIME clock as the widget's
 * next update, and null means none is scheduled.
 */
package com.dallaza.client.lib.view.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.RecordsTest;
import com.dallaza.client.lib.util.MessageHandler;
import com.dallaza.client.lib.view.screens.AdScreen;
import com.dallaza.client.lib.view.screens.SplashScreen;
import com.dallaza.client.uscellular.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(LocalTimeRunner.class)
public class BannerWidgetTest {
	private final DallaZaApplication app = DallaZaApplication.getInstance();
	/**
	 * Used to create widgets and to read their current views.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() {
		// as on a phone, each full update replaces the widget's views
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// Every test starts with the data state connected.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
	}

	/** The widget's next update: the one alarm on the elapsed-realtime clock, or null. */
	private ShadowAlarmManager.ScheduledAlarm update() {
		// Alarms on other clocks are skipped.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			if (a.getType() == AlarmManager.ELAPSED_REALTIME) {
				return a;
			}
		}
		return null;
	}

	private View banner(View widget) {
		return widget.findViewById(R.id.widget_bannerButton);
	}

	/** Clicks the widget's banner and returns the activity intent that the click started. */
	private Intent clickBanner(int id) {
		// The view is looked up on each call, because views are recreated on every update and an
		// older one would be stale.
		banner(widgets.getViewFor(id)).performClick();
		// Screens.idle is called so the click has been handled before the started activity is
		// taken.
		Screens.idle(10);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void withoutAdsTheWidgetShowsNoContentAndChecksAgainInFiveSeconds() {
		int id = widgets.createWidget(BannerWidget.class, R.layout.banner_widget);
		View widget = widgets.getViewFor(id);
		// With no ads the no-content view shows and the banner button is gone.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_noContent).getVisibility());
		assertEquals(View.GONE, banner(widget).getVisibility());
		// The update must fall 5000 ms after now on the elapsed clock, within 50 ms.
		assertEquals(5000, update().getTriggerAtMs() - android.os.SystemClock.elapsedRealtime(), 50);
	}

	@Test
	public void theWidgetRotatesItsBannersCountsTheirTimeAndAClickOpensTheAd() throws Exception {
		RecordsTest.syncWithStandIn();
		int id = widgets.createWidget(BannerWidget.class, R.layout.banner_widget);
		View widget = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, banner(widget).getVisibility());
		assertNotNull(((ImageButton) banner(widget)).getDrawable());
		// Creating the widget already stores an event for the banner shown, with the duration and
		// payload checked here.
		assertTrue(app.getDataManager().loadEvents().get(0).toString().contains("duration: 5, payLoad: 'wdr=5&bn=5'"));

		Set<Integer> shown = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			// Each USER_PRESENT broadcast gives the widget a chance to move to another banner;
			// over four rounds both ads must appear.
			app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			Screens.idle(10);
			Intent ad = clickBanner(id);
			assertEquals(AdScreen.class.getName(), ad.getComponent().getClassName());
			// A banner click opens AdScreen at node 2 for whichever ad is shown.
			assertEquals(2, ad.getIntExtra("node_id", 0));
			shown.add(ad.getIntExtra("ad_id", 0));
			// The mask isolates FLAG_BLOCKED, which must be set on the session's listener after
			// each click.
			assertEquals(AdSequence.FLAG_BLOCKED, app.getAdSession().getListener().stateFlags & AdSequence.FLAG_BLOCKED);
		}
		// TreeSet sorts the ids, so the check does not depend on the order the banners were shown
		// in.
		assertEquals("[101, 102]", new java.util.TreeSet<Integer>(shown).toString());
	}

	@Test
	public void theWidgetsOwnUpdateAlarmShowsTheNextBannerAndSetsTheNextUpdate() throws Exception {
		RecordsTest.syncWithStandIn();
		int id = widgets.createWidget(BannerWidget.class, R.layout.banner_widget);
		// The first ad shown is kept so the banner after the alarm can be compared with it.
		int first = clickBanner(id).getIntExtra("ad_id", 0);
		// Robolectric hands manifest receivers only their actions, so the test plays Android and
		// gives the fired alarm's intent to the receiver that the manifest's filters choose.
		ShadowAlarmManager.ScheduledAlarm alarm = update();
		// The intent inside the alarm's PendingIntent is taken before the alarm fires.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		shadowOf(alarms).fireAlarm(alarm);
		// Confirms the manifest routes the intent to BannerWidget before it is delivered by hand.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(fired, 0);
		assertEquals(BannerWidget.class.getName(), receivers.get(0).activityInfo.name);
		new BannerWidget().onReceive(app, fired);
		Screens.idle(10);
		// After the alarm, the other of the two ads must be on the banner.
		assertEquals(first == 101 ? 102 : 101, clickBanner(id).getIntExtra("ad_id", 0));
		// Handling the update schedules the next one.
		assertNotNull(update());
	}

	@Test
	public void theIconOpensTheSplashAndNoUpdateIsSetWhileAScreenListens() {
		int id = widgets.createWidget(BannerWidget.class, R.layout.banner_widget);
		// The icon button opens SplashScreen.
		widgets.getViewFor(id).findViewById(R.id.widget_iconButton).performClick();
		Screens.idle(10);
		assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Any registered MessageHandler counts as a listening screen, whatever it returns.
		MessageHandler screen = new MessageHandler() {
			public boolean handleMessage(android.os.Message msg) {
				return false;
			}
		};
		// While this listener is registered, a USER_PRESENT broadcast must not schedule an update;
		// it is removed at the end so it does not stay registered after the test.
		app.addListener(screen);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			Screens.idle(10);
		assertEquals(null, update());
		app.removeListener(screen);
	}
}
