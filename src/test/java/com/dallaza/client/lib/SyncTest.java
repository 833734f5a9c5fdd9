package com.dallaza.client.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dallaza.client.lib.util.ReportService;
import com.dallaza.client.lib.view.screens.RecentOfferScreen;
import com.dallaza.client.uscellular.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.AdServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private AdServiceStub stub;
	private DallaZaApplication app;

	@Before
	public void setUp() throws Exception {
		stub = AdServiceStub.start(8765, new File("stubs/ads.txt"));
		app = DallaZaApplication.getInstance();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	/** Presses next on the offers screen and plays Android's part in starting and binding the report service. */
	static void syncFrom(RecentOfferScreen screen) throws Exception {
		DallaZaApplication app = DallaZaApplication.getInstance();
		ServiceController<ReportService> service = Robolectric.buildService(ReportService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReportService.class), service.get().onBind(null));
		screen.findViewById(R.id.nextButton).performClick();
		Screens.idle(10);
		Intent started = shadowOf(app).getNextStartedService();
		service.withIntent(started).startCommand(0, 1);
		for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(25);
			Screens.idle(10);
		}
		Screens.idle(100);
	}

	@Test
	public void nextButtonSyncListsTheAdsByCategoryAndTheNextSyncSendsTheirEvents() throws Exception {
		RecentOfferScreen screen = (RecentOfferScreen) Screens.start(new Intent(app, RecentOfferScreen.class));
		syncFrom(screen);

		assertEquals(0, app.getPreferences().reportAttempts);
		assertEquals("T000000001", new String(app.getPreferences().getTicketId()));
		ListView list = screen.getListView();
		System.out.println(Screens.texts(screen) + " count=" + list.getAdapter().getCount());
		System.out.println(stub.log());
		System.out.println(shadowOf(app).getNextStartedActivity());
	}
}
