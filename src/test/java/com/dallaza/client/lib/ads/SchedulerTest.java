/*
 * Checks how a Scheduler chooses its active time slot and its next alarm time. The plan helper
 * writes a plan in the binary form Scheduler.read accepts and reads it back, so each test sets the
 * rules directly. nextAlarmTime also reads and resets the report attempt counter held in the app's
 * preferences, so tests set that counter first.
 */
package com.dallaza.client.lib.ads;

import static org.junit.Assert.assertEquals;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.LocalTimeRunner;
import com.dallaza.client.lib.Screens;
import com.dallaza.client.lib.util.DallaZaUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LocalTimeRunner.class)
public class SchedulerTest {

	/**
	 * A plan as the server sends it: maxAttempts 3, a 600 s retry delay and the given rules {type,
	 * seconds of day[, time-zone mode, days value]}, mode and value 1 unless given.
	 */
	public static Scheduler plan(int[]... rules) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeShort(20);
		out.write(new byte[] { 1, 3, 0, 0 });
		out.writeShort(3);
		out.writeShort(600);
		out.write(new byte[27]);
		out.writeInt(0);
		out.writeShort(0);
		// After the count, each rule takes twelve bytes and a short.
		out.writeShort(rules.length);
		for (int[] r : rules) {
			// The seconds of day are split into hour, minute and second; 7384 gives 2, 3 and 4.
			byte h = (byte) (r[1] / 3600), m = (byte) (r[1] / 60 % 60), s = (byte) (r[1] % 60);
			out.write(new byte[] { (byte) r[0], (byte) (r.length > 2 ? r[2] : 1), h, m, s, 0, 0, 0, h, m, s, 1 });
			out.writeShort(r.length > 3 ? r[3] : 1);
		}
		out.writeShort(0);
		Scheduler plan = new Scheduler();
		plan.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
		return plan;
	}

	@Test
	public void activeSlotPrefersType1ThenType3ThenType2() throws Exception {
		// With all three types at the same time, type 1 wins; without type 1, type 3 beats type 2.
		assertEquals(1, plan(new int[] { 2, 0 }, new int[] { 3, 0 }, new int[] { 1, 0 }).findActiveSlot().getType());
		assertEquals(3, plan(new int[] { 2, 0 }, new int[] { 3, 0 }).findActiveSlot().getType());
	}

	@Test
	public void nextAlarmRetriesAfterTheDelayUntilMaxAttemptsThenTakesTheSlot() throws Exception {
		AppSettings prefs = DallaZaApplication.getInstance().getPreferences();
		long now = DallaZaApplication.currentTimeSeconds();
		// A slot two hours from now in seconds of day, wrapped at 86400 so it stays valid late in
		// the evening.
		int slot = (int) ((now - DallaZaUtils.startOfDay(now) + 7200) % 86400);
		Scheduler plan = plan(new int[] { 1, slot });

		// One attempt made just now is under maxAttempts 3, so the alarm is the 600 s retry.
		prefs.reportAttempts = 1;
		prefs.lastAttemptedReportTime = now;
		assertEquals(now + 600, plan.nextAlarmTime(), 2);

		// At maxAttempts the scheduler stops retrying, resets the counter to 0 and aims at the
		// slot; a second call must give the same time.
		prefs.reportAttempts = 3;
		assertEquals(now + 7200, plan.nextAlarmTime(), 2);
		assertEquals(0, prefs.reportAttempts);
		assertEquals(now + 7200, plan.nextAlarmTime(), 2);
	}

	@Test
	public void aRuleEveryFewDaysRunsBeforeTheFirstReportAndAWholeDayGmtRuleAtEveryHour() throws Exception {
		assertEquals(0, DallaZaApplication.getInstance().getPreferences().lastSuccessfulReportTime);
		// A rule with mode 1 and days value 3 must be active while lastSuccessfulReportTime is
		// still 0.
		assertEquals(1, plan(new int[] { 1, 0, 1, 3 }).findActiveSlot().getType());
		for (int hour = 0; hour < 24; hour++) {
			// A mode 2 rule must be active at every local hour; the message names the hour that
			// fails.
			Screens.atLocalTime(hour, 30);
			assertEquals("at " + hour + ":30", 1, plan(new int[] { 1, 0, 2, 1 }).findActiveSlot().getType());
		}
	}
}
