/*
 * Checks that the binary records the client stores and exchanges read back and write out the same
 * bytes, and tests the logic around them: accumulated StatEvents, plan expiry, settings replies,
 * hidden ads and category rotation. Many tests first call syncWithStandIn. It starts an
 * AdServiceStub on port 8765 from a text file of ads, runs one ServerSession to completion on the
 * test thread, and stops the stub even if the session throws. Other test classes reuse it to get a
 * synced plan and ad files. The rewrite helper reads a record from bytes and returns what that
 * record writes back, so comparing its result with its input shows a lossless round trip.
 */
package com.dallaza.client.lib.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.content.DataRecord;
import com.dallaza.client.lib.content.EventStorage;
import com.dallaza.client.lib.content.ScheduledEvent;
import com.dallaza.client.lib.util.ActionCallback;
import com.dallaza.client.lib.util.ResourceConfig;
import com.dallaza.client.lib.util.UpdateListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.AdServiceStub;

@RunWith(LocalTimeRunner.class)
public class RecordsTest {
	/**
	 * Tests read and change state reached through this instance, such as files under getFilesDir
	 * and the ad session.
	 */
	private final DallaZaApplication app = DallaZaApplication.getInstance();

	/** Runs one exchange with the stand-in on this thread, as ReportService does with a progress view. */
	public static void syncWithStandIn() throws Exception {
		// The default ads file yields the plan the tests below rely on: three entries, holding ads
		// 101, 102 and 103.
		syncWithStandIn(new File("stubs/ads.txt"));
	}

	public static void syncWithStandIn(File ads) throws Exception {
		// The stub listens on port 8765, the same port that the URLs asserted in the screen tests
		// use.
		AdServiceStub stub = AdServiceStub.start(8765, ads);
		try {
			ServerSession session = new ServerSession();
			// A listener is always set here, even though it ignores every callback, because the
			// note in aSyncInterruptedBeforeItConnectsStillFinishes says a session without one
			// sleeps before it connects.
			session.setListener(new UpdateListener() {
				public void onMessage(String message) {
				}

				public void onComplete() {
				}

				public void onProgress(int value) {
				}

				public void onAction(ActionCallback action) {
				}

				public void onCancel() {
				}

				public void onError(int errorType) {
				}
			});
			// run is called directly on this thread, so the plan and ad files are in place when
			// this method returns.
			session.run();
		} finally {
			// Stopping in finally frees port 8765 for the next test even when the session throws.
			stub.stop();
		}
	}

	/**
	 * Passes null as read's second argument; any bytes after what read consumes are ignored, which
	 * lets the plan test compare only the part Scheduler handles.
	 */
	private static byte[] rewrite(StreamRecord record, byte[] bytes) throws Exception {
		record.read(new DataInputStream(new ByteArrayInputStream(bytes)), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		record.write(new DataOutputStream(out));
		return out.toByteArray();
	}

	@Test
	public void storedPlanAndAdsReadBackAndWriteTheSameBytes() throws Exception {
		syncWithStandIn();
		byte[] ad = Files.readAllBytes(new File(app.getFilesDir(), "ad_101.dat").toPath());
		// An ad file must come back byte for byte.
		assertArrayEquals(ad, rewrite(new AdSequence(), ad));
		byte[] plan = Files.readAllBytes(new File(app.getFilesDir(), "plan.dat").toPath());
		Scheduler scheduler = new Scheduler();
		// The plan file may hold more bytes than Scheduler reads and writes, so only the rewritten
		// prefix is compared with the file's first header.length bytes.
		byte[] header = rewrite(scheduler, plan);
		assertArrayEquals(header, java.util.Arrays.copyOf(plan, header.length));
		assertEquals(3, scheduler.adCount);

		// EventStorage must rebuild the same plan from disk, with three entries and ad 101 first,
		// and load ad 101 with the title given in the ads file.
		Scheduler restored = new EventStorage(app).loadPlan();
		assertEquals(3, restored.entries.size());
		assertEquals(101, ((ScheduledEvent) restored.entries.elementAt(0)).adId);
		assertEquals("Half price shoes", new EventStorage(app).loadAd(101).buildAdData().title);
	}

	@Test
	public void statEventRoundTripKeepsThePayloadAndAnEmptyOneReadsBackAsNone() throws Exception {
		// The payload is built in two steps, with the constructor and then appendPayload, so the
		// copy must keep both; toString compares all fields at once.
		StatEvent e = new StatEvent(7, (short) 2, 3, -1, 1000, "bn=5");
		e.appendPayload("sl=3");
		StatEvent copy = new StatEvent();
		rewrite(copy, toBytes(e));
		assertEquals(e.toString(), copy.toString());
		StatEvent empty = new StatEvent();
		// The five-argument constructor sets no payload, and after a round trip the payload must
		// still print as null.
		rewrite(empty, toBytes(new StatEvent(7, (short) 2, 3, -1, 1000)));
		assertTrue(empty.toString().endsWith("payLoad: 'null'"));
	}

	private static byte[] toBytes(StreamRecord r) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.write(new DataOutputStream(out));
		return out.toByteArray();
	}

	@Test
	public void accumulatedEventsGrowOnePerAdSurviveARestartAndLeaveWithTheNextSync() throws Exception {
		// Two calls per ad must fold into one stored event each; with the three single record
		// calls that makes the five events checked below.
		StatEvent.accumulateDuration(101, (short) 1, 1, 30);
		StatEvent.accumulateDuration(101, (short) 1, 1, 32750);
		StatEvent.accumulateEvent(102, (short) 1, 1, -2, 12);
		StatEvent.accumulateEvent(102, (short) 1, 1, -2, 8);
		StatEvent.recordCmEvent(true);
		StatEvent.recordBmEvent(false);
		StatEvent.recordLoadResult(true);

		// The events are read back through EventStorage. The stored order puts the three
		// single-record events before the accumulated ones.
		Vector events = new EventStorage(app).loadEvents();
		assertEquals(5, events.size());
		assertTrue(events.get(0).toString().contains("payLoad: 'cm=1'"));
		assertTrue(events.get(1).toString().contains("payLoad: 'bm=0'"));
		assertEquals(-2, ((StatEvent) events.get(2)).adId);
		StatEvent widget = (StatEvent) events.get(3);
		// 30 + 32750 = 32780 is over 32767, the largest short, and the stored duration must stop
		// at that limit.
		assertEquals(32767, widget.duration);
		assertTrue(widget.toString().contains("wdr=30&bn=5"));
		// 12 + 8 accumulated for ad 102.
		assertEquals(20, ((StatEvent) events.get(4)).duration);

		// A successful sync takes the stored events with it and leaves none behind.
		syncWithStandIn();
		assertEquals(0, new EventStorage(app).loadEvents().size());
	}

	@Test
	public void expiredEntriesAreCancelledAndStaleOnesSkipped() throws Exception {
		syncWithStandIn();
		Scheduler plan = app.getAdSession();
		ScheduledEvent shoes = plan.findEntryById(101);
		// An expiry one second in the past makes ad 101 due for cancelExpired.
		shoes.expiresAt = DallaZaApplication.currentTimeSeconds() - 1;
		ScheduledEvent dessert = plan.findEntryById(102);
		// Ad 102 is moved to a start 7200 s earlier; expireIfStale leaves it enabled, yet
		// nextEntry below passes over it to 103.
		dessert.startTime -= 7200;
		Scheduler.expireIfStale(dessert);
		assertTrue(dessert.enabled);

		// cancelExpired must both drop ad 101 from the plan and delete its ad_101.dat file.
		app.getDataManager().cancelExpired();
		assertNull(plan.findEntryById(101));
		assertFalse(new File(app.getFilesDir(), "ad_101.dat").exists());
		assertEquals(103, plan.nextEntry().adId);
	}

	@Test
	public void settingsRepliesOtherThanAResourceOrWithoutAVersionChangeNothing() {
		ResourceConfig config = ResourceConfig.getInstance();
		// A reply whose type is not resource, and a resource reply with no version, must both
		// leave resourceVersion at 1 and no payload.
		config.applyUpdate("type=image&version=9&url=x", null);
		config.applyUpdate("type=resource&url=x", null);
		assertEquals("1", config.getSetting("resourceVersion"));
		assertNull(config.getPayload());
	}

	@Test
	public void recordsWriteWhatTheyHoldSoTheNextRecordStillLinesUp() throws Exception {
		// TypedMessage must write back these nine bytes exactly as it read them, so a record that
		// follows in the stream starts where the reader expects.
		byte[] other = { 0, 0, 0, 1, 8, 0, 2, 'a', 'b' };
		assertArrayEquals(other, rewrite(new TypedMessage(), other));

		TextRecord longText = new TextRecord();
		// 300 characters, more than one byte can count, so the int 77 written after the text only
		// reads back if read consumes exactly what write produced.
		longText.text = new String(new char[300]).replace('\0', 'x');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write returns the stream, which lets the trailing int be chained onto it.
		longText.write(new DataOutputStream(out)).writeInt(77);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
		new TextRecord().read(in, null);
		assertEquals(77, in.readInt());

		RecordBundle bundle = new RecordBundle();
		// After these nine bytes are read, one empty TextRecord is added; the bundle must write it
		// so that the copy reads back exactly one.
		rewrite(bundle, new byte[] { 0, 0, 0, 1, 1, 0, 0, 0, 0 });
		bundle.textRecords.add(new TextRecord());
		RecordBundle copy = new RecordBundle();
		rewrite(copy, toBytes(bundle));
		assertEquals(1, copy.textRecords.size());
	}

	@Test
	public void anAdWhoseWidgetParameterIs2IsHiddenFromThePendingList() throws Exception {
		File ads = File.createTempFile("hidden", ".txt");
		ads.deleteOnExit();
		// Two lines for the stub: ad 104 with a single node whose params carry wid=2.
		Files.write(ads.toPath(), "ad|id=104|variant=1\nnode|id=1|type=1|params=wid=2|image=000000|title=Hidden\n".getBytes("UTF-8"));
		syncWithStandIn(ads);
		assertTrue(app.getDataManager().loadAd(104).isHidden());
		// A hidden ad is not offered, so the plan has no next entry.
		assertNull(app.getAdSession().nextEntry());
	}

	@Test
	public void aSyncInterruptedBeforeItConnectsStillFinishes() {
		// without a listener the session sleeps first, and that sleep is cut short
		Thread.currentThread().interrupt();
		new ServerSession().run();
		assertFalse(Thread.interrupted());
	}

	@Test
	public void categoriesWithoutAPrimaryStartAtTheFirstAndCanBeSerialized() throws Exception {
		Vector records = new Vector();
		// With these two records WidgetRotation must start at the first one added, Shopping.
		records.add(new DataRecord(5, "Shopping", AdServiceStub.png("2e7d32"), 0, AdItem.FLAG_ENABLED));
		records.add(new DataRecord(0, "Other", AdServiceStub.png("c62828"), 1, AdItem.FLAG_ENABLED));
		AdItem first = new WidgetRotation(records).selectEntry();
		assertEquals("Shopping", first.getLabel());
		// ObjectOutputStream throws NotSerializableException unless the selected item and
		// everything it references can be serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(first);
	}
}
