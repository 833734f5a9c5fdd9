/*
 * Loads ad 201 from nodes.txt and runs its nodes one at a time through executeNode, checking for
 * each the activity started, the broadcast sent, the SMS sent or the events saved. setUp makes the
 * ad the listener of the application's ad session and marks data usage accepted, so browser nodes
 * go straight to their page unless a test clears the flag. started() idles the main looper and
 * takes the next started activity, which removes it from the queue, so each check sees only the
 * latest node's result.
 */
package com.dallaza.client.lib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.view.screens.AdScreen;
import com.dallaza.client.lib.view.screens.DataUsageScreen;
import com.dallaza.client.lib.view.screens.RegistrationScreen;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LocalTimeRunner.class)
public class NodeTypesTest {
	private final DallaZaApplication app = DallaZaApplication.getInstance();
	private AdSequence ad;

	@Before
	public void setUp() throws Exception {
		RecordsTest.syncWithStandIn(new File("src/test/resources/nodes.txt"));
		ad = app.getDataManager().loadAd(201);
		app.getAdSession().setListener(ad);
		app.getPreferences().flags |= AppSettings.FLAG_DATA_USAGE_ACCEPTED; // no data-usage prompt unless a test asks
	}

	private Intent started() {
		Screens.idle(10);
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertAdScreenAt(int node) {
		Intent i = started();
		assertEquals(AdScreen.class.getName(), i.getComponent().getClassName());
		// A missing node_id extra reads -1, so an AdScreen opened without one fails here.
		assertEquals(node, i.getIntExtra("node_id", -1));
	}

	@Test
	public void eachNodeTypeReachesItsResult() {
		assertTrue(ad.executeNode(2, 1));
		Screens.idle(10);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The last broadcast is the one this node sent.
		Intent report = broadcasts.get(broadcasts.size() - 1);
		assertEquals("EVT_EXECUTE_DISPLAY_NODE", report.getAction());
		assertEquals(2, report.getIntExtra("KEY_NODE_ID", 0));

		ad.executeNode(3, 1);
		assertAdScreenAt(10);
		ad.executeNode(4, 1);
		assertAdScreenAt(10);

		ad.executeNode(5, 1);
		assertEquals("http://127.0.0.1:8765/page", started().getDataString());
		ad.executeNode(6, 1);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:8765/view", view.getDataString());
		assertTrue(ad.executeNode(7, 1));
		assertEquals("tel:5551234", started().getDataString());

		// The SMS node sends STOP and then moves on to node 10.
		ad.executeNode(13, 1);
		assertEquals("STOP", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertAdScreenAt(10);

		ad.executeNode(15, 1);
		Intent registration = started();
		assertEquals(RegistrationScreen.class.getName(), registration.getComponent().getClassName());
		assertEquals(1, registration.getIntExtra("registration_good_redirect_node_id", 0));
		assertEquals(10, registration.getIntExtra("registration_bad_redirect_node_id", 0));

		ad.executeNode(-2, 1); // the offers, behind the registration while it is not done
		assertEquals(-5, started().getIntExtra("registration_mode", 0));
		ad.executeNode(-6, 1);
		assertEquals(-6, started().getIntExtra("registration_mode", 0));
		ad.executeNode(0, 1);
		Screens.idle(10);
		broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("EVT_DISMISS_AD", broadcasts.get(broadcasts.size() - 1).getAction());

		// Node 14 empties the ad session and puts the application in user mode 11.
		ad.executeNode(14, 1);
		assertFalse(app.getAdSession().hasEntries());
		assertEquals(11, app.getUserMode());
	}

	@Test
	public void aBrowserNodeAsksAboutDataFirstOnTheDataUsageScreenWhenNoScreenIsOpen() {
		app.getPreferences().flags &= ~AppSettings.FLAG_DATA_USAGE_ACCEPTED;
		ad.executeNode(5, 1);
		assertEquals(DataUsageScreen.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void goingOnFromDisplayNodesLeavesEachSlotEventAndAdvanceDismisses() {
		ad.executeNode(1, -1);
		assertAdScreenAt(1);
		ad.executeNode(10, 1);
		assertAdScreenAt(10);
		// Advancing from the last display node starts no screen and dismisses the ad instead.
		ad.advance();
		Screens.idle(10);
		assertNull(shadowOf(app).getNextStartedActivity());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("EVT_DISMISS_AD", broadcasts.get(broadcasts.size() - 1).getAction());

		// Two events are saved, one per display node; the first holds bn=2&bd=0 and the second
		// names node 1 as its parent.
		Vector events = app.getDataManager().loadEvents();
		assertEquals(2, events.size());
		assertEquals(1, ((StatEvent) events.get(0)).nodeId);
		assertTrue(events.get(0).toString().contains("bn=2&bd=0"));
		assertEquals(10, ((StatEvent) events.get(1)).nodeId);
		assertEquals(1, ((StatEvent) events.get(1)).parentNodeId);
	}

	@Test
	public void keypadCodesMapDigitsStarAndPoundAndNothingElse() {
		TextRecord r = new TextRecord();
		r.code = 14;
		// Code 14 matches 17 but not 18, code -1 matches nothing, and node 99 is not part of the
		// ad.
		assertTrue(r.matchesCode(17));
		assertFalse(r.matchesCode(18));
		r.code = -1;
		assertFalse(r.matchesCode(19));
		assertNull(ad.findNode(99));
	}
}
