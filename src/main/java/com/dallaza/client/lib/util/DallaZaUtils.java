/*
 * Small helpers shared by the ad, scheduling and settings code: local day boundaries and time
 * offsets, query-string parsing, and filling the placeholders an ad URL asks for.
 */
package com.dallaza.client.lib.util;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public final class DallaZaUtils {

	/**
	 * Local midnight of the day holding the given time, both in seconds since the epoch.
	 */
	public static long startOfDay(long seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000L);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000L;
	}

	/**
	 * The device's offset from UTC now, daylight saving included, in milliseconds.
	 */
	public static int getTimeZoneOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	/**
	 * The server clock's lead over the device clock, in milliseconds. The server sends no clock
	 * reading, so server time is the device's own.
	 */
	public static int getServerTimeOffset() {
		return 0;
	}

	/**
	 * Splits "a=1&b=2" into its pairs, in order; a pair without '=' maps to an empty value. Values
	 * are kept as sent: callers decode what they need.
	 */
	public static Map parseQuery(String query) {
		Map map = new LinkedHashMap();
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() > 0) {
				int eq = pairs[i].indexOf('=');
				map.put(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), eq < 0 ? "" : pairs[i].substring(eq + 1));
			}
		}
		return map;
	}

	public static String trimOrEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * Fills {CG} (client id), {ST} (session ticket), {PID} (phone model) and {MDN} (phone number)
	 * from this device's state.
	 */
	public static String replacePlaceholders(String url) {
		DallaZaApplication app = DallaZaApplication.getInstance();
		AppSettings prefs = app.getPreferences();
		return url.replace("{CG}", prefs.getClientId()).replace("{ST}", new String(prefs.getTicketId()).trim())
				.replace("{PID}", String.valueOf(prefs.phoneModel)).replace("{MDN}", app.getPhoneNumber());
	}

	/**
	 * Hands the text back unchanged: the hidden server entries stay as they are stored.
	 */
	public static String scrambleText(String s) {
		return s;
	}
}
