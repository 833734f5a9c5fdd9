/*
 * Acts as the process-wide singleton that connects ad scheduling, status-bar notifications,
 * alarms, location fixes and device status readings. A Handler created in the constructor receives
 * numbered messages (4, 5, 7, 10, 13, 20) that the other methods post, so screens are launched and
 * location sessions are ended through its queue rather than inline. Settings come from
 * ResourceConfig, persisted preferences from AppSettings, and the ad plan (Scheduler) and stored
 * ads (EventStorage) are loaded lazily through getAdSession and getDataManager. onCreate schedules
 * alarms and starts the battery, signal and storage readings. shutdown saves the plan and
 * preferences, reschedules alarms and empties the cache, and runs only once until
 * clearShutDownFlag or scheduleExitAlarm(true) clears the flag.
 */
package com.dallaza.client.lib;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.RecordBundle;
import com.dallaza.client.lib.ads.Scheduler;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.lib.ads.TimeRule;
import com.dallaza.client.lib.content.ContentItem;
import com.dallaza.client.lib.content.EventStorage;
import com.dallaza.client.lib.content.ScheduledEvent;
import com.dallaza.client.lib.util.MessageHandler;
import com.dallaza.client.lib.util.DallaZaUtils;
import com.dallaza.client.lib.util.PendingAd;
import com.dallaza.client.lib.util.PlaybackFlags;
import com.dallaza.client.lib.util.ReportService;
import com.dallaza.client.lib.util.ResourceConfig;
import com.dallaza.client.lib.view.screens.AdScreen;
import com.dallaza.client.lib.view.screens.BrowserScreen;
import com.dallaza.client.lib.view.screens.RecentOfferScreen;
import com.dallaza.client.lib.view.screens.RegistrationScreen;
import com.dallaza.client.lib.view.screens.SplashScreen;
import com.dallaza.client.uscellular.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Application object holding shared state, scheduling and location handling.
 */
public class DallaZaApplication extends Application implements LocationListener {

	/**
	 * Equals 1,200,000 ms. It sets both the ACTION_EXIT alarm delay in scheduleExitAlarm and the
	 * background gap that canDisplayAd tolerates before posting message 4.
	 */
	private final long exitDelay = 20 * 60 * 1000; /* exit after 20 min */

	/**
	 * Wall-clock milliseconds recorded when scheduleExitAlarm(false) runs. A value of 0 means no
	 * background time is being tracked, and cancelExitAlarm resets it to 0.
	 */
	private long exitTime = 0;

	/**
	 * Built in the constructor, before onCreate, so every send and cancel method below can rely on
	 * it being non-null.
	 */
	private final Handler handler;

	/**
	 * Assigned in the constructor, so getInstance returns null only before the platform has
	 * constructed the Application.
	 */
	private static DallaZaApplication instance;

	private static final String logTag = DallaZaApplication.class
			.getSimpleName();

	/**
	 * Becomes true once onLocationChanged has written latitude, longitude, accuracy and bearing
	 * into the cache. startLocationUpdates resets it, and getLocationData trusts the cached values
	 * only while it is set.
	 */
	private boolean hasFix = false;

	/**
	 * Location manager used for location updates.
	 */
	private LocationManager locationManager;

	/**
	 * Holds the MessageHandler objects added by addListener, with the newest at index 0.
	 * canDisplayAd refuses to show an ad while this list is non-empty. addListener and
	 * removeListener both lock on the list itself.
	 */
	ArrayList listeners = new ArrayList();

	/**
	 * Stays null until getAdSession loads the plan from the data manager or setScheduler replaces
	 * it. shutdown writes it back only when it is non-null.
	 */
	private Scheduler adSession;

	/**
	 * Bit flags encoding application state.
	 */
	private long stateFlags;

	/**
	 * Cache used for short term storage of data.
	 */
	private Hashtable cache;

	/**
	 * Holds the SystemClock uptime of the last GPS fix. It is reset to 0 on every network fix and
	 * when GPS goes out of service.
	 */
	private long lastGpsFixTime = 0;

	/**
	 * Starts at -3 and returns to -3 in onCreate and shutdown. startReport treats 10 as the
	 * server-onboarding state, and in that state userMode becomes 12.
	 */
	private int onboardingState = -3;

	/**
	 * Set by startReport to 12, 2 or 1, or directly by setUserMode.
	 */
	private int userMode;

	/**
	 * showNextScheduledOffer sets this to 6 before it shows a delayed entry node. Otherwise it
	 * changes only through setLastStatusCode.
	 */
	private int lastStatusCode;

	/**
	 * Both flags are written together by setEnabledFlags and are combined in isLocationEnabled.
	 */
	private boolean enabledFlag, secondaryEnabled;
	/**
	 * Written only by onStatusChanged for the GPS provider.
	 */
	private boolean gpsAvailable;
	/**
	 * Written by onStatusChanged for the network provider. While GPS is unavailable, it decides
	 * whether lastLocation is replayed.
	 */
	private boolean networkAvailable;
	/**
	 * A private copy of the latest network-provider fix. It is kept separate from the platform's
	 * Location object so that it can be replayed when GPS drops out.
	 */
	private Location lastLocation;

	/**
	 * Each acquire method releases the previous lock first, so at most one wake lock and one wifi
	 * lock are held at a time. releaseLocks, which shutdown calls, drops both.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * showNotification recomputes both on every call. Both stay false unless preference bit 0x400
	 * is set and the ringer is in vibrate or normal mode.
	 */
	private boolean vibrateMode, normalMode;

	/**
	 * Alarm manager, used to schedule report downloads and other events.
	 */
	private AlarmManager alarmManager;

	/**
	 * Loaded once by the first getPreferences call and never reset afterwards, so all later reads
	 * and saves share this one object.
	 */
	private AppSettings preferences;

	/**
	 * Created by the first addPendingAd call. Until then, getPendingAds returns null rather than
	 * an empty Vector.
	 */
	private Vector pendingAds = null;

	/**
	 * A new connection is created on every startReport call that reaches bindService.
	 */
	ReportServiceConnection reportConnection; /* a connection to the report service */

	/**
	 * Makes shutdown run only once. clearShutDownFlag and scheduleExitAlarm(true) set it back to
	 * false.
	 */
	private boolean shutDown = false;

	/**
	 * Holds the flags of the time rule that was found when startReport last ran.
	 */
	private byte serverFlag;

	public int statusFlags;

	/**
	 * The help page that HelpMenu picked: 0 info, 1 privacy, 2 support, 3 about. Help reads it.
	 */
	public int helpPage;

	/**
	 * Current battery level reported by the OS.
	 */
	public String batteryLevel;
	/**
	 * Registered in onCreate for ACTION_BATTERY_CHANGED, and unregistered and set to null in
	 * shutdown.
	 */
	BroadcastReceiver batteryReceiver;

	/**
	 * Signal strength as reported by the OS.
	 */
	public String signalStrength;

	/**
	 * Free space available in data partition, in bytes.
	 */
	public String freeStorage;

	/**
	 * Total space available in data partition, in bytes.
	 */
	public String totalStorage;

	/**
	 * Created on the first getDataManager call and never replaced afterwards.
	 */
	private EventStorage adManager;

	public DallaZaApplication() {
		// Creating the handler here ties it to the thread that constructs the Application.
		this.handler = new AppMessageHandler(this);

		// Publishing the instance here means static helpers can reach it before onCreate has run.
		instance = this;
	}

	/**
	 * resetCache - rebuilds the cache used to store transient state.
	 */
	private void resetCache() {
		// A new Hashtable replaces the old one, so any cached location values are discarded along
		// with every other entry.
		cache = new Hashtable();

		// The returned config is not used; the call is made only for its own effect.
		ResourceConfig.getInstance();
	}

	/**
	 * getInstance - gets a reference to the singleton instance of this
	 * class.
	 * 
	 * @return a reference to the singleton instance of this class.
	 */
	public static DallaZaApplication getInstance() {
		return instance;
	}

	/**
	 * Any failure is logged and swallowed, so callers never see an exception and wakeLock may be
	 * left null.
	 */
	private synchronized void acquireWakeLock() {
		try {
			releaseWakeLock();

			PowerManager pm = (PowerManager) DallaZaApplication.this.getSystemService(
					Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen may be off. The log tag
			// is used as the lock's name.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
			wakeLock.acquire();
		} catch (Throwable t) {
			Log.e(logTag, Log.getStackTraceString(t));
		}
	}

	/**
	 * Works like acquireWakeLock, but for a full-mode wifi lock on the manager that the caller
	 * passes in.
	 */
	private synchronized void acquireWifiLock(WifiManager wifiManager) {
		try {
			releaseWifiLock();

			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, logTag);
			wifiLock.acquire();
		} catch (Throwable t) {
			Log.e(logTag, Log.getStackTraceString(t));
		}
	}

	/**
	 * Maps each action string to a broadcast PendingIntent with request code 0 and flags 0. The
	 * platform matches PendingIntents by action and request code, so a table built later still
	 * refers to alarms set with an earlier table, and cancelAlarms depends on that.
	 */
	private Hashtable createAlarmIntents() {
		Hashtable table = new Hashtable();

		table.put("com.dallaza.client.lib.ACTION_WELCOME", PendingIntent.getBroadcast(this, 0, new Intent(
				"com.dallaza.client.lib.ACTION_WELCOME"), 0));
		table.put("com.dallaza.client.lib.ACTION_REPORT", PendingIntent.getBroadcast(this, 0, new Intent(
				"com.dallaza.client.lib.ACTION_REPORT"), 0));
		table.put("com.dallaza.client.lib.ACTION_BANNER", PendingIntent.getBroadcast(this, 0, new Intent(
				"com.dallaza.client.lib.ACTION_BANNER"), 0));
		table.put("com.dallaza.client.lib.ACTION_DEMO", PendingIntent.getBroadcast(this, 0, new Intent(
				"com.dallaza.client.lib.ACTION_DEMO"), 0));
		table.put("com.dallaza.client.lib.ACTION_WATCHDOG1", PendingIntent.getBroadcast(this, 0, new Intent(
				"com.dallaza.client.lib.ACTION_WATCHDOG1"), 0));
		table.put("com.dallaza.client.lib.ACTION_WATCHDOG2", PendingIntent.getBroadcast(this, 0, new Intent(
				"com.dallaza.client.lib.ACTION_WATCHDOG2"), 0));
		table.put("com.dallaza.client.lib.ACTION_WATCHDOG3", PendingIntent.getBroadcast(this, 0, new Intent(
				"com.dallaza.client.lib.ACTION_WATCHDOG3"), 0));
		table.put("com.dallaza.client.lib.ACTION_WATCHDOG4", PendingIntent.getBroadcast(this, 0, new Intent(
				"com.dallaza.client.lib.ACTION_WATCHDOG4"), 0));
		return table;
	}

	/**
	 * The stored lastRunTime is in milliseconds. scheduleAlarms adds initialWelcomeDelay to it
	 * when it times the first welcome alarm.
	 */
	private void recordLaunchTime() {
		getPreferences();
		preferences.lastRunTime = Calendar.getInstance().getTimeInMillis();
		savePreferences();
	}

	/**
	 * Cancels the pending exit alarm and resets the exit time.
	 */
	private void cancelExitAlarm() {
		exitTime = 0;

		// This intent matches the one scheduleExitAlarm sets, so the cancel removes that pending
		// alarm.
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0,
				new Intent("com.dallaza.client.lib.ACTION_EXIT"), 0);
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pIntent);
	}

	/**
	 * The alarm manager is fetched lazily, because this can run from onCreate before any other
	 * alarm code has fetched it.
	 */
	private void cancelAlarms(Enumeration table) {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}

		while (table.hasMoreElements()) {
			PendingIntent pi = (PendingIntent) (table.nextElement());
			alarmManager.cancel(pi);
		}
	}

	/**
	 * RecentOfferScreen receives the ad ID and the parent node ID as extras.
	 */
	private Intent createRecentOfferIntent(int adId, int nodeId) {
		Intent intent = new Intent(this, RecentOfferScreen.class);
		intent.putExtra("ad_id", adId);
		intent.putExtra("parent_node_id", nodeId);
		return intent;
	}

	/**
	 * getStringSetting - retrieves the value of a string setting from the
	 * resource config.
	 *
	 * @param name - the name of the setting to retrieve
	 */
	public static String getStringSetting(String name) {
		return ResourceConfig.getInstance().getSetting(name);
	}

	/**
	 * getBooleanSetting - retrieves the value of a boolean setting from the
	 * resource config.
	 * 
	 * @param name - the name of the setting to retrieve
	 * 
	 * @return the boolean value of the setting, or false if no setting was
	 *         found.
	 */
	public static boolean getBooleanSetting(String name) {
		boolean flag = false;
		Object o = ResourceConfig.getInstance().getSetting(name);

		if (o != null) {
			// Only the word true, in any case and with surrounding whitespace trimmed, gives true.
			// For example, " TRUE " gives true, while "yes" or "1" gives false.
			flag = o.toString().trim().equalsIgnoreCase("true");
		}

		return flag;
	}

	/**
	 * getIntSetting - retrieves the value of an integer setting from the
	 * resource config.
	 * 
	 * @param name - the name of the setting to retrieve
	 * 
	 * @return the integer value of the setting, or -1 if no setting was found.
	 */
	public static int getIntSetting(String name) {
		// Returns -1 both when the setting is missing and when it cannot be parsed. For example, "
		// 30 " gives 30 but "30s" gives -1, so a setting whose value really is -1 cannot be told
		// apart from a missing one.
		int value = -1;
		String s = ResourceConfig.getInstance().getSetting(name);

		try {
			if (s != null) {
				value = Integer.parseInt(s.trim());
			}
		} catch (Throwable t) {
		}
		return value;
	}

	/**
	 * getServerAddress - determines the base address of the server.
	 */
	public static String getServerAddress() {
		String newUrl = null;

		// The raw value of setting "Ob1" is passed through DallaZaUtils.scrambleText, and the
		// result is returned. Both the raw and the converted forms are written to the debug log.
		String addr = getStringSetting("Ob1");
		Log.d(logTag, "address= '" + addr + "'");

		if (addr != null) {
			newUrl = DallaZaUtils.scrambleText(addr);
		}

		Log.d(logTag, "serverAddress= '" + newUrl + "'");

		return newUrl;
	}

	/**
	 * getSecondServerAddress - decodes the address stored in setting "Ob2".
	 */
	public static String getSecondServerAddress() {
		// Handled the same way as getServerAddress, but nothing is logged.
		String addr = getStringSetting("Ob2");
		return addr != null ? DallaZaUtils.scrambleText(addr) : null;
	}

	/**
	 * getThirdServerAddress - decodes the address stored in setting "Ob3".
	 */
	public static String getThirdServerAddress() {
		String addr = getStringSetting("Ob3");
		return addr != null ? DallaZaUtils.scrambleText(addr) : null;
	}

	/**
	 * currentTimeSeconds - the local time, in seconds.
	 */
	public static long currentTimeSeconds() {
		// Integer division truncates, so epoch milliseconds ending in 999 round down to the whole
		// second.
		return Calendar.getInstance().getTime().getTime() / 1000L;
	}

	/**
	 * getServerTimeSeconds - the local time adjusted by the server offset, in
	 * seconds.
	 */
	public static long getServerTimeSeconds() {
		int offset = DallaZaUtils.getServerTimeOffset();
		// The offset is added to milliseconds before dividing, so it is treated as milliseconds.
		// For example, an offset of 5000 moves the result 5 seconds later.
		return (Calendar.getInstance().getTime().getTime() + offset) / 1000L;
	}

	/**
	 * getValue - retrieves a shared value from the cache.
	 *
	 * @param key - the name of the value to look up.
	 *
	 * @return the value corresponding to the key, or null if the key was not
	 * found.
	 */
	public final Object getValue(String key) {
		// A missing key and any stored value both behave as expected, because a Hashtable cannot
		// hold null values.
		return (getValueOrDefault(key, null));
	}

	/**
	 * getValueOrDefault - retrieves a shared value from the cache. If the key
	 * does not exist, then the default value is returned instead.
	 * 
	 * @param key - the name of the value to look up.
	 * @param defaultValue - the value to return if the key is not found.
	 * 
	 * @return the value corresponding to the key, or defaultValue if the key
	 *         was not found.
	 */
	public final Object getValueOrDefault(String key, Object defaultValue) {
		Object val;

		// Reads and writes lock on the cache table, because location callbacks and other callers
		// may use it from different threads.
		synchronized (cache) {
			val = cache.get(key);

			if (val == null) {
				val = defaultValue;
			}
		}
		return val;
	}

	/**
	 * putValue - stores a shared value into the cache.
	 *
	 * @param key - the name to associate with the value.
	 * @param value - the shared value to store.
	 *
	 * @return the previous value for the key, or null.
	 */
	public final Object putValue(String key, Object value) {
		synchronized (cache) {
			// Hashtable throws NullPointerException for a null key or value, so a cached entry
			// cannot be removed by storing null; removeCachedValue is needed for that.
			return cache.put(key, value);
		}
	}

	/**
	 * Used by startLocationUpdates to discard a stale fix before a new location session starts.
	 */
	private Object removeCachedValue(String key) {
		Object val;

		synchronized (cache) {
			val = cache.remove(key);
		}
		return val;
	}

	/**
	 * Clears all cached data values and messages. Should be called before any
	 * scheduling events occur.
	 */
	public final synchronized void clearAllState() {
		// The order of these steps matters. The shutdown flag is cleared, every state bit is
		// zeroed (including the bits getPreferences mirrored on first load, which are not restored
		// afterwards), the cache is rebuilt, expired events are cancelled, and every notification
		// is removed.
		clearShutDownFlag();
		stateFlags = 0;

		resetCache();

		EventStorage dm = getDataManager();
		dm.cancelExpired();

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	/**
	 * Clears the shutdown flag.
	 */
	public final synchronized void clearShutDownFlag() {
		shutDown = false;
	}

	/**
	 * returns true if the application has been shut down
	 *
	 * @return a boolean indicating whether the application has been shut down.
	 */
	public final boolean isShutDown() {
		return (shutDown);
	}

	/**
	 * Perform cleanup and flush data to disk. Should be called before exiting,
	 * or when it is likely that the app may be killed
	 */
	public final void shutdown() {
		// The whole sequence runs while holding this object's lock. After the first run sets
		// shutDown, later calls do nothing until the flag is cleared.
		synchronized (this) {
			if (!shutDown) {
				releaseLocks();
				stopLocationUpdates();

				shutDown = true;

				// Drops any queued message 4 so it is not handled after shutdown.
				handler.removeMessages(4);

				try {
					synchronized (this) {
						// unregisterReceiver throws if the receiver is not registered. The finally
						// block sets the field to null in either case, so a second attempt is
						// never made.
						if (batteryReceiver != null) {
							unregisterReceiver(batteryReceiver);
							batteryReceiver = null;
						}
					}
				} catch (Throwable ignored) {
				} 
				finally {
					batteryReceiver = null;
				}

				try {
					onServicesStopped();

					try {
						dismissAdBroadcast();
					} catch (Throwable ignored) {
					}

					// The plan is saved only if it was already loaded; getAdSession does no
					// loading here. Expired events are cancelled and a default slot is ensured
					// before savePlan, so the saved plan reflects both.
					if (adSession != null) {
						try {
							getAdSession();
							EventStorage dm = getDataManager();
							dm.cancelExpired();
							adSession.ensureDefaultSlot();
							dm.savePlan(adSession);
						} catch (Throwable ignored) {
						}
					}

					// Preferences are saved even if the plan save fails, because that failure is
					// caught inside the inner try.
					savePreferences();
				} catch (Throwable ignored) {
				}

				try {
					EventStorage dm = getDataManager();
					dm.purgeStaleAds();
				} catch (Throwable ignored) {
				} 
				finally {
					// These steps are in a finally block, so onboarding is reset, the launch time
					// is recorded and alarms are rescheduled even when purging stale ads fails.
					// scheduleAlarms must run before the config is cleared, because it reads
					// settings.
					onboardingState = -3;

					recordLaunchTime();
					scheduleAlarms();

					ResourceConfig.getInstance();
					ResourceConfig.clearInstance();
					// Unlike resetCache, this empties the same table in place rather than
					// replacing it.
					cache.clear();
				}
			}
		}
	}

	/**
	 * Schedules alarm events.
	 */
	public final void scheduleAlarms() {
		// Cancels all eight alarm actions, then sets the four daily watchdogs. It then sets either
		// the welcome alarm or the next banner alarm. The report alarm is always set, in the
		// finally block.
		getPreferences();

		getAdSession();

		EventStorage dm = getDataManager();
		dm.cancelExpired();

		if (alarmManager == null) {
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}

		// This table is used first for cancelling, and later for looking up the banner and report
		// intents. The matching rule for PendingIntents means it still refers to alarms that were
		// set through a table built later.
		Hashtable table = createAlarmIntents();
		cancelAlarms(table.elements());

		Hashtable intents = createAlarmIntents();

		long now = currentTimeSeconds();
		long startOfDay = DallaZaUtils.startOfDay(now);
		// Sets a threshold three minutes from now. Any watchdog time earlier than this moves to
		// the next day. For example, at 10:00 the 00:45 and 09:45 watchdogs move to tomorrow,
		// while 12:45 and 21:45 stay today.
		long lt = now + 3 * 60;
		long triggerSeconds;
		PendingIntent pi;

		// Watchdog alarm 45 minutes after the start of the day.
		triggerSeconds = startOfDay + 45 * 60;

		if (alarmManager == null) {
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		}

		if (triggerSeconds < lt) {
			triggerSeconds += 86400;
		}

		pi = (PendingIntent) intents.get("com.dallaza.client.lib.ACTION_WATCHDOG1");
		// Trigger times are kept in seconds, so they are multiplied by 1000 to give the
		// milliseconds that RTC_WAKEUP expects.
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerSeconds * 1000, pi);

		// Watchdog alarm 9 hours 45 minutes after the start of the day.
		triggerSeconds = startOfDay + 9 * 3600 + 45 * 60;

		if (triggerSeconds < lt) {
			triggerSeconds += 86400;
		}

		pi = (PendingIntent) intents.get("com.dallaza.client.lib.ACTION_WATCHDOG2");
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerSeconds * 1000, pi);

		// Watchdog alarm 12 hours 45 minutes after the start of the day.
		triggerSeconds = startOfDay + 12 * 3600 + 45 * 60;

		if (triggerSeconds < lt) {
			triggerSeconds += 86400;
		}

		pi = (PendingIntent) intents.get("com.dallaza.client.lib.ACTION_WATCHDOG3");
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerSeconds * 1000, pi);

		// Watchdog alarm 21 hours 45 minutes after the start of the day.
		triggerSeconds = startOfDay + 21 * 3600 + 45 * 60;

		if (triggerSeconds < lt) {
			triggerSeconds += 86400;
		}

		pi = (PendingIntent) intents.get("com.dallaza.client.lib.ACTION_WATCHDOG4");
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerSeconds * 1000, pi);

		long runTime;
		long triggerAt;

		runTime = currentTimeSeconds();
		try {
			dm.cancelExpired();

			boolean welcomeScheduled = false;

			// The welcome alarm is considered only when the doWelcomeCycle setting is true.
			if (DallaZaApplication.getBooleanSetting("doWelcomeCycle")) {
				boolean welcomeDone = false;
				long nextTime = -1;
				getPreferences();
				// If welcomeDisplayAttempts is missing, this gives -1. Any non-negative display
				// count then meets the limit and ends the cycle.
				int maxWelcomeDisplays = getIntSetting("welcomeDisplayAttempts");

				// FLAG_WELCOME_DONE marks the welcome cycle as finished. The branch below sets it
				// permanently, so later runs go straight to the finished path.
				if (preferences.welcomeDisplayCount >= maxWelcomeDisplays
						|| (preferences.flags & AppSettings.FLAG_WELCOME_DONE) != 0) {
					welcomeDone = true;
				} else {
					boolean isAfterHours;

					Calendar calendar = Calendar.getInstance();
					Date curDate = calendar.getTime();
					long curTime = curDate.getTime();
					
					int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

					// A reservedValue of 0 means no retry has happened yet. A non-zero value is
					// used as a millisecond timestamp, and welcomeRetryDelay seconds are added to
					// it.
					if (0 == preferences.reservedValue) {
						if (0 == preferences.lastRunTime) {
							preferences.lastRunTime = curTime;
						}

						if (hourOfDay >= 7) {
							// if the current time is after 7:00 AM, set a
							// standard delay
							int ms = getIntSetting("initialWelcomeDelay");
							ms *= 1000;
							// For example, an initialWelcomeDelay of 600 puts the welcome alarm
							// 600,000 ms after the last recorded launch.
							nextTime = preferences.lastRunTime + ms;
						} else {
							// if the current time is before 7:00 AM, delay
							// until 7 AM
							Calendar morning = Calendar.getInstance();
							morning.set(Calendar.HOUR_OF_DAY, 7);
							morning.set(Calendar.MINUTE, 0);
							morning.set(Calendar.SECOND, 0);
							Date nextDate = morning.getTime();
							// This is 07:00:00 today. For example, a call at 05:30 targets 07:00
							// the same day.
							nextTime = nextDate.getTime();
						}
					} else {
						// set a delay value based on the previous retry
						// attempt
						int ms = getIntSetting("welcomeRetryDelay");
						ms *= 1000;
						nextTime = preferences.reservedValue + ms;
					}

					// Keeps the welcome alarm at least three minutes away. For example, a launch
					// 10 minutes ago with a 600-second delay gives now, which is raised to now
					// plus 180 s.
					if ((nextTime - curTime) < 180 * 1000) {
						nextTime = curTime + (180 * 1000);
					}

					hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

					// From 21:00 local time onward, no welcome alarm is set, and the cycle is
					// marked finished through FLAG_WELCOME_DONE instead.
					if (hourOfDay >= 21) {
						isAfterHours = true;
					} else {
						isAfterHours = false;
					}

					welcomeDone = isAfterHours;
				}

				if (welcomeDone) {
					preferences.flags |= AppSettings.FLAG_WELCOME_DONE;
					savePreferences();
				} else {
					// Set the alarm.
					if (alarmManager == null) {
						alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					}

					// A freshly built PendingIntent for ACTION_WELCOME is equivalent to the one
					// that was cancelled earlier, so it replaces that alarm.
					pi = (PendingIntent) createAlarmIntents().get("com.dallaza.client.lib.ACTION_WELCOME");
					alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pi);

					welcomeScheduled = true;
				}
			}

			if (!welcomeScheduled) {
				// The value is in seconds, because it is multiplied by 1000 below. A value of 0 or
				// less means there is no upcoming entry, and no banner alarm is set.
				lt = adSession.getNextEntryTime();

				if (lt > 0) {
					// Clamps the banner alarm to at least three minutes after runTime. For
					// example, an entry due 30 seconds from now fires at runTime plus 180 s.
					if (lt - runTime < 3 * 60) {
						lt = runTime + (3 * 60);
					}

					lt *= 1000;

					pi = (PendingIntent) table.get("com.dallaza.client.lib.ACTION_BANNER");
					alarmManager.set(AlarmManager.RTC_WAKEUP, lt, pi);
				}
			}
		} catch (Throwable ignored) {
		} finally {
			// This runs in a finally block, so the report alarm is set even when the welcome or
			// banner code throws.
			pi = (PendingIntent) table.get("com.dallaza.client.lib.ACTION_REPORT");

			triggerAt = adSession.nextAlarmTime();

			// Follows the same rule as the banner. For example, a nextAlarmTime of runTime plus 60
			// becomes runTime plus 180 before it is converted to milliseconds.
			if (triggerAt - runTime < (3 * 60)) {
				triggerAt = runTime + (3 * 60);
			}

			triggerAt *= 1000;

			// Schedule the alarm.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt,
					pi);
		}
	}

	/**
	 * onServicesStopped - called during shutdown once services are no longer
	 * needed.
	 */
	public final synchronized void onServicesStopped() {
	}

	/**
	 * isNetworkAvailable - determines whether a data connection is available.
	 * 
	 * @return true if a connection is available, or false if not.
	 */
	public final boolean isNetworkAvailable() {
		// Counts as connected either when wifi is enabled with a non-zero IP address, or when
		// mobile data is connected.
		boolean flag = false;
		boolean useAlt = false;

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {
			if (wifiManager.isWifiEnabled()) {
				WifiInfo info = wifiManager.getConnectionInfo();

				if (info != null) {
					int ipAddress = info.getIpAddress();

					if (ipAddress != 0) {
						flag = true;
						useAlt = true;
					}
				}
			}
		}

		// Mobile data is checked only when wifi did not qualify. An enabled wifi radio with an IP
		// of 0 (not associated) falls through to this check.
		if (!useAlt) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			if (tm != null) {
				int dataState;

				dataState = tm.getDataState();

				if (dataState == TelephonyManager.DATA_CONNECTED) {
					flag = true;
				}
			}
		}
		return (flag);
	}

	/**
	 * sendEmptyMessage - sends a message to the application's handler.
	 * 
	 * @param messageType - the type of message to be sent.
	 */
	public final void sendEmptyMessage(int messageType) {
		// Messages with no payload are sent this way. What each message type does is decided by
		// the handler's own dispatch.
		handler.sendEmptyMessage(messageType);
	}

	public final Message createDisplayNodeMessage() {
		// Returns a message with what = 20 but does not send it; the caller fills it in and sends
		// it.
		return handler.obtainMessage(20);
	}

	/**
	 * obtainMessage - creates a Message object.
	 * 
	 * @param extra - the object carried by the message.
	 * 
	 * @return - a Message object.
	 */
	public final Message obtainMessage(Object extra) {
		// Returns a message with what = 13 carrying the given object, without sending it.
		return handler.obtainMessage(13, extra);
	}

	/**
	 * sendDelayedMessage - sends a message to the application's handler after
	 * a delay.
	 *
	 * @param messageType - the type of message to be sent.
	 * @param msInterval - the time delay for the message, in milliseconds.
	 */
	public final void sendDelayedMessage(int messageType, long msInterval) {
		handler.sendEmptyMessageDelayed(messageType, msInterval);
	}

	/**
	 * sendMessageWhat - sends a message to the application's handler.
	 * 
	 * @param msg - the type of message to be sent.
	 * @param data - extra data for the message.
	 */
	public final void sendMessageWhat(int msg, Object data) {
		// The data object becomes the message's obj.
		Message mess = handler.obtainMessage(msg, data);
		handler.sendMessage(mess);
	}

	/**
	 * sendMessage - sends a message to the application's handler.
	 * 
	 * @param msg - the Message to be processed.
	 */
	public final void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	/**
	 * broadcastIntent - sends a broadcast with the given intent.
	 */
	public final void broadcastIntent(Intent intent) {
		sendBroadcast(intent);
	}

	/**
	 * showAdScreen - shows the main ad display screen.
	 * 
	 * @param adSq - the ad to display.
	 * @param nodeId - The last node visited.
	 * @param parentNodeId - The parent of nodeId.
	 */
	public final boolean showAdScreen(AdSequence adSq, int nodeId, int parentNodeId) {
		boolean flag;

		if (adSq != null) {
			Intent intent = (new Intent(this, AdScreen.class));

			intent.putExtra("ad_id", adSq.adId);
			intent.putExtra("node_id", nodeId);
			intent.putExtra("parent_node_id", parentNodeId);
			// The AdScreen intent is delivered as message 7 and launched from the handler rather
			// than directly.
			sendMessageWhat(7, intent);
			flag = true;
		} else {
			// Posts message 4, the same message that every path that ends up without an ad to show
			// posts here.
			sendEmptyMessage(4);
			flag = false;
		}
		return (flag);
	}

	/**
	 * Shows the notification for the currently selected ad, if any.
	 */
	public final void showNextOffer() {
		EventStorage dm;
		AdSequence adSeq = null;

		getAdSession();

		dm = getDataManager();

		getPreferences();
		// An ID of 0 or less means nothing is selected, and the method ends with message 4.
		int id = Scheduler.getSelectedId();

		if (id > 0) {
			adSeq = dm.loadAd(id);
		}

		if (adSeq != null) {
			// The selection advances only after the ad has loaded, so an ID that fails to load
			// stays selected.
			adSession.advanceSelection();

			RecordBundle node = adSeq.findNode(adSeq.entryNodeId);

			// A notification is posted only when the entry node exists, its delay is non-zero and
			// FLAG_MESSAGES_OFF is clear. The node is executed first, and then showAd posts the
			// status-bar icon with sound allowed.
			if (node != null && node.delay != 0
					&& (preferences.flags & AppSettings.FLAG_MESSAGES_OFF) == 0) {
				tryShowAdDefault(adSeq.adId, adSeq.entryNodeId, -1);

				showAd(adSeq, true, false);
			} else {
				sendEmptyMessage(4);
			}
		} else {
			sendEmptyMessage(4);
		}
	}

	public final void showNextScheduledOffer() {
		AdSequence adq;

		getAdSession(); /* load ad scheduler */
		EventStorage dm = getDataManager();

		AppSettings prefs = getPreferences();
		ScheduledEvent entry = adSession.nextEntry();
		adq = null;

		if (entry != null) {
			long now = currentTimeSeconds();

			// The entry is used only when startTime, in seconds, is already in the past. A future
			// entry leaves adq null and the method ends with message 4.
			if (entry.startTime < now) {
				entry.enabled = true;
				adq = dm.loadAd(entry.adId);
			}
		}

		if (adq != null) {
			RecordBundle node = adq.findNode(adq.entryNodeId);

			if (node == null) {
				sendEmptyMessage(4);
				return;
			}

			// Works like showNextOffer's check, but also records status code 6 before executing
			// the node and posting the notification.
			if (node.delay != 0
					&& (prefs.flags & AppSettings.FLAG_MESSAGES_OFF) == 0) {
				lastStatusCode = 6;

				tryShowAdDefault(adq.adId, adq.entryNodeId, -1);

				showAd(adq, true, false);
				return;
			}

			// An entry node with zero delay is not shown. Instead, it is logged as a StatEvent
			// stamped with server time, and the node is activated silently before message 4 is
			// posted.
			StatEvent se = new StatEvent(adq.adId, adq.variant,
					adq.entryNodeId, -1, (int) getServerTimeSeconds());
			adq.activateNode(adq.entryNodeId);
			dm.appendEvent(se);
		}

		sendEmptyMessage(4);
	}

	/**
	 * showRecentOffers - shows the recent offers screen, or the registration
	 * screen if on-phone registration is still pending.
	 *
	 * @param adId - the ID of the ad.
	 * @param parentNodeId - the parent node ID.
	 */
	public final void showRecentOffers(int adId, int parentNodeId) {
		getPreferences();

		// With server onboarding off, the registration screen in mode -5 is shown while attempts
		// are below the limit and both FLAG_REGISTERED and bit 2 of the state are clear.
		// If the limit setting is missing, it is -1, and recent offers are always shown.
		if (!getBooleanSetting("doServerOnboarding")) {
			if (preferences.registrationDisplayCount < getIntSetting("onPhoneRegistrationAttempts")
					&& (preferences.flags & AppSettings.FLAG_REGISTERED) == 0
					&& (stateFlags & 2L) == 0) {
				showRegistration(-5, false);
			} else {
				sendMessageWhat(5, createRecentOfferIntent(adId, parentNodeId));
			}
		} else {
			sendMessageWhat(5, createRecentOfferIntent(adId, parentNodeId));
		}
	}

	/**
	 * addPendingAd - queues an ad for later handling.
	 */
	public final void addPendingAd(int adId, int nodeId, long time) {
		// Entries are appended in call order, and duplicates are not filtered out.
		if (pendingAds == null) {
			pendingAds = new Vector();
		}

		PendingAd pending = new PendingAd(adId, nodeId, time);
		pendingAds.addElement(pending);
	}

	/**
	 * showBrowser - shows the web browser.
	 * 
	 * @param url - the URL to be browsed.
	 * @param modalFlag - flag indicating a modal dialog, which should hide the
	 *            logo.
	 */
	public final void showBrowser(String url, boolean modalFlag, AdSequence seq) {
		// Like the other screens, the browser is launched through message 5. The ad ID extra is
		// added only when a sequence is given.
		Intent intent = new Intent(this, BrowserScreen.class);
		intent.putExtra("browser_url", url);
		intent.putExtra("hide_logo", modalFlag);
		intent.putExtra("add_zoom", false); /* no zoom controls */

		if (seq != null) {
			intent.putExtra("ad_id", seq.adId);
		}

		sendMessageWhat(5, intent);
	}

	/**
	 * isKeyguardLocked - returns whether the keyguard restricts input.
	 */
	public final boolean isKeyguardLocked() {
		KeyguardManager km;

		// Returns whether the lock screen currently restricts input. canDisplayAd requires this to
		// be true for every reason except 1.
		km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

		return (km.inKeyguardRestrictedInputMode());
	}

	/**
	 * showNotification - displays a notification for the current ad.
	 * 
	 * @param text - Text description of the ad, to be displayed in the status
	 *            bar.
	 * @param adId - the ID of the ad.
	 * @param soundFlag - indicates whether the user prefers playing sound.
	 * @param redirectFlag - true if clicking on the notification should display
	 *            the splash screen first
	 */
	public final void showNotification(String text, int adId,
			boolean soundFlag, boolean redirectFlag,
			boolean suppressVibrate) {
		Intent intent;
		Notification n;
		PendingIntent contentIntent;

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification 1234 is cancelled and then every other notification too, so at most one ad
		// notification is ever visible.
		nm.cancel(1234);
		nm.cancelAll(); /* clear any existing notifications */

		if (text != null) {
			n = new Notification(R.drawable.status_bar_icon, // ICON
					text, System.currentTimeMillis());
		} else {
			// When text is null, the no-argument constructor is used, so no status-bar icon or
			// ticker text is set.
			n = new Notification();
		}

		// With redirectFlag set, a tap goes either to SplashScreen or to an
		// ACTION_NOTIFICATION_CLICK broadcast carrying the ad ID, depending on the
		// launchSplashFromAndroidNotification setting. Without it, a tap opens the AdScreen
		// action.
		if (redirectFlag) {
			if (DallaZaApplication.getBooleanSetting(
					"launchSplashFromAndroidNotification")) {
				intent = (new Intent(this, SplashScreen.class));
				intent.setAction(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				contentIntent = PendingIntent.getActivity(this, Intent.FLAG_ACTIVITY_NEW_TASK,
						intent, PendingIntent.FLAG_ONE_SHOT);
			} else {
				intent = (new Intent(
						"com.dallaza.client.lib.ACTION_NOTIFICATION_CLICK"));
				intent.putExtra("ad_id", adId);
				contentIntent = PendingIntent.getBroadcast(this, 0, intent,
						PendingIntent.FLAG_ONE_SHOT);
			}
		} else {
			String tag = "com.dallaza.client.lib.view.screen.AdScreen";

			intent = new Intent(tag);
			contentIntent = PendingIntent.getActivity(this, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
					intent, PendingIntent.FLAG_ONE_SHOT);
		}

		// The notification title always comes from the string resource, while text is used as the
		// body.
		CharSequence name = getText(R.string.notification_title);

		n.setLatestEventInfo(this, name, text, contentIntent);

		if (soundFlag) {
			// One-element arrays act as output parameters that PlaybackFlags.resolveFlags fills
			// in.
			boolean[] playSound = new boolean[1];
			boolean[] vibrate = new boolean[1];

			getPreferences();

			vibrateMode = false;
			normalMode = false;

			// the ringer mode is only consulted when enabled in the settings
			if ((preferences.flags & 0x400L) != 0) {
				AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

				switch (am.getRingerMode()) {
					case AudioManager.RINGER_MODE_VIBRATE:
						vibrateMode = true;
						break;
					case AudioManager.RINGER_MODE_NORMAL:
						normalMode = true;
						break;
				}
			}

			// The decision is made from the preference flags and the two ringer modes. In silent
			// mode, or when bit 0x400 is clear, both modes are passed as false.
			PlaybackFlags.resolveFlags(preferences.flags, vibrateMode, normalMode, playSound, vibrate);

			if (playSound[0]) {
				// The sound is an android.resource URI inside this package.
				Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);

				n.sound = uri;
			}

			// suppressVibrate overrides the resolved vibrate choice. showAd always passes false.
			if (!suppressVibrate) {
				if (vibrate[0]) {
					n.defaults |= Notification.DEFAULT_VIBRATE;
				}
			}
		} else {
			// With soundFlag false, the default sound and vibrate bits are explicitly cleared.
			n.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}

		// Lights are always requested, and FLAG_AUTO_CANCEL removes the notification once it is
		// tapped.
		n.defaults |= Notification.DEFAULT_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL; // clear after user clicks on it

		nm.notify(1234, n); // Send the notification.
	}

	/**
	 * Returns true only when the phone is idle, no listeners are registered and, for any reason
	 * other than 1, the keyguard is locked. For example, with reason 2 during a call, it returns
	 * false, and nfpCount is incremented and saved.
	 */
	public final boolean canDisplayAd(int reason) {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int state = tm.getCallState();

		boolean flag = state == TelephonyManager.CALL_STATE_IDLE;

		if (flag) {
			flag = (listeners.size() == 0);

			// exit if listeners remain long after the app was backgrounded
			if (!flag && exitTime > 0) {
				long gap = System.currentTimeMillis() - exitTime;

				// Message 4 is posted only after more than 20 minutes have passed since exitTime.
				// Even then, this call still returns false.
				if (gap > exitDelay) {
					handler.sendEmptyMessage(4);
				}
			}

			if (flag) {
				if (reason != 1) {
					flag = isKeyguardLocked();
				}
			}
		}

		if (!flag) {
			if (reason == 2) {
				getPreferences();
				preferences.nfpCount++;
				preferences.save();
			}
		}

		return flag;
	}

	/**
	 * tryShowAdWithFlags - retrieves and displays the requested ad, and sets
	 * control flags.
	 * 
	 * @param adId - the ID of the ad to display.
	 * @param nodeId - the node ID of the next node to be shown.
	 * @param parentNodeId - the parent of nodeId.
	 * @param mask - flags to be passed to the AdSequence.
	 * 
	 * @return true if the ad was successfully displayed, otherwise false.
	 */
	public final boolean tryShowAdWithFlags(int adId, int nodeId,
			int parentNodeId, long mask) {
		AdSequence adq = null;
		boolean flag = false;

		getAdSession();

		if (adSession != null) {
			// The listener that the scheduler already holds is reused only if it is for the same
			// adId. Otherwise it is cleared and the ad is loaded fresh from storage.
			adq = adSession.getListener();

			if (adq != null) {
				if (adq.adId != adId) {
					adSession.setListener(null);
					adq = null;
				}
			}

			if (adq == null) {
				adq = getDataManager().loadAd(adId);

				if (adq != null) {
					adSession.setListener(adq);
					// The mask is applied only to a freshly loaded sequence, not to a reused one.
					adq.stateFlags |= mask;
				}
			}

			if (adq != null) {
				if (adq.entryNodeId == nodeId) {
					RecordBundle node = adq.findNode(nodeId);

					// An entry node that is missing or has zero delay is not executed. The method
					// then posts message 4 and returns false.
					if (node == null || node.delay == 0) {
						adq = null;
					}
				}
			}

			if (adq != null) {
				flag = adq.executeNode(nodeId, parentNodeId);

				// A node that fails to execute detaches the sequence, so the next call reloads the
				// ad. If adSession is null, the method returns false without posting anything.
				if (!flag) {
					adSession.setListener(null);
				}
			} else {
				sendEmptyMessage(4);
			}
		}
		return (flag);
	}

	/**
	 * tryShowAdDefault - retrieves and displays the requested ad using current
	 * state.
	 *
	 * @param adId - the ID of the ad to display.
	 * @param nodeId - the node ID of the next node to be shown.
	 * @param parentNodeId - the parent of nodeId.
	 *
	 * @return true if the ad was successfully displayed, otherwise false.
	 */
	public final boolean tryShowAdDefault(int adId, int nodeId,
			int parentNodeId) {
		return (tryShowAdWithFlags(adId, nodeId, parentNodeId, 0));
	}

	/**
	 * tryShowAd - retrieves and displays the requested ad without setting any
	 * control flags.
	 * 
	 * @param adId - the ID of the ad to display.
	 * @param nodeId - the node ID of the next node to be shown.
	 * @param parentNodeId - the parent of nodeId.
	 * 
	 * @return true if the ad was successfully displayed, otherwise false.
	 */
	public final boolean tryShowAd(int adId, int nodeId, int parentNodeId) {
		AdSequence adSq;
		boolean flag = false;

		getAdSession();

		if (adSession != null) {
			// Bypasses the scheduler's listener. showAdScreen then posts message 7 with the screen
			// intent, or message 4 if the ad could not be loaded.
			adSq = getDataManager().loadAd(adId);
			flag = showAdScreen(adSq, nodeId, parentNodeId);
		}
		return (flag);
	}

	/**
	 * tryShowNode retrieves the requested node and calls its executeNode()
	 * method.
	 * 
	 * @param adSeq - the ad containing the node.
	 * @param nodeId - the node ID of the next node to be shown.
	 * @param parentNodeId - the parent of nodeId.
	 * 
	 * @return true if the node was successfully displayed, otherwise false.
	 */
	public final boolean tryShowNode(AdSequence adSeq, int nodeId, int parentNodeId) {
		boolean flag = false;

		if (adSeq != null) {
			// Executes the node on the given sequence directly, without loading anything or going
			// through the scheduler.
			flag = adSeq.executeNode(nodeId, parentNodeId);
		} else {
			sendEmptyMessage(4);
		}

		return (flag);
	}

	/**
	 * showAd - displays the specified ad by posting a status bar icon via a
	 * notification. The ad contents will not be rendered until the user clicks
	 * on the notification icon.
	 * 
	 * @param adSeq - the ad to be displayed.
	 * @param soundFlag - indicates whether the user prefers playing sound.
	 * @param redirectFlag - true if clicking on the notification should display
	 *            the splash screen first
	 */
	public final void showAd(AdSequence adSeq, boolean soundFlag, boolean redirectFlag) {
		String text = "";
		ContentItem item;

		// The notification text is the ad's title. It stays empty when buildAdData returns null,
		// and if the title itself is null, the notification is built without a ticker.
		item = adSeq.buildAdData();

		if (item != null) {
			text = item.title;
		}

		showNotification(text, adSeq.adId, soundFlag, redirectFlag, false);
	}

	public final void cancelMessage(int msg) {
		// Removes every queued message of this type, for example message 10 in
		// stopLocationUpdates.
		handler.removeMessages(msg);
	}

	/**
	 * scheduleExitAlarm - schedules or cancels the delayed exit alarm.
	 * 
	 * @param enabled - true when the app returns to the foreground
	 */
	public final void scheduleExitAlarm(boolean enabled) {
		if (!enabled) {
			// Any earlier exit alarm is cancelled first, so only one is ever pending.
			cancelExitAlarm();

			if (!shutDown) {
				// State bit 0x10 prevents exitTime from being recorded, so canDisplayAd does not
				// count background time, although the exit alarm is still set.
				boolean bgSession = ((stateFlags & 0x10L) != 0);

				if (!bgSession) {
					exitTime = System.currentTimeMillis();
				}

				PendingIntent pIntent = PendingIntent.getBroadcast(this, 0,
						new Intent("com.dallaza.client.lib.ACTION_EXIT"), 0);

				Calendar cal = Calendar.getInstance();
				// The 1,200,000 ms delay fits in an int, so the cast does not change it.
				cal.add(Calendar.MILLISECOND, (int) exitDelay);
				long ms = cal.getTimeInMillis();

				((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, ms, pIntent);
			}
		} else {
			cancelExitAlarm();

			// Returning to the foreground also clears the shutdown flag, so a later shutdown runs
			// in full again.
			shutDown = false;
		}
	}

	/**
	 * addListener - adds a listener for activity results.
	 */
	public final void addListener(MessageHandler handler) {
		synchronized (listeners) {
			// Adding at index 0 puts the newest listener first. The same handler added twice
			// appears twice.
			listeners.add(0, handler);
		}
	}

	public final void removeListener(MessageHandler handler) {
		synchronized (listeners) {
			// Removes only the first matching entry, so a handler added twice needs to be removed
			// twice.
			listeners.remove(handler);
		}
	}

	public final void startLocationUpdates() {
		if (isLocationEnabled()) {
			synchronized (this) {
				if (locationManager == null) {
					locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				}

				// The old fix is dropped before updates are requested, so getLocationData does not
				// return it while a new fix is pending.
				hasFix = false;

				removeCachedValue("latitude");
				removeCachedValue("longitude");
				removeCachedValue("accuracy");
				removeCachedValue("bearing");

				// Removes any earlier registrations and cancels the earlier 30-second message 10
				// before the new session starts.
				stopLocationUpdates();

				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// Both providers use a minimum of 10,000 ms and 1600 m between updates. A
					// provider that is disabled is skipped.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							10000, 1600, this);
				}

				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							10000, 1600, this);
				}

				// stop the updates after 30 seconds
				sendDelayedMessage(10, 30 * 1000);
			}
		}
	}

	public final void stopLocationUpdates() {
		synchronized (this) {
			// The lock is reentrant, so onLocationChanged can call this while it already holds the
			// same lock.
			cancelMessage(10);

			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		}
	}

	public final void setUserMode(int mode) {
		userMode = mode;
	}

	public final void showRegistrationFromAd(int parentNodeId, int goodRedirectNodeId,
			int badRedirectNodeId) {
		// The good and bad redirect node IDs are passed as extras, and the screen is launched
		// through message 5.
		Intent intent = new Intent(this, RegistrationScreen.class);
		intent.putExtra("registration_from_ad", true);
		intent.putExtra("parent_node_id", parentNodeId);
		intent.putExtra("registration_good_redirect_node_id", goodRedirectNodeId);
		intent.putExtra("registration_bad_redirect_node_id", badRedirectNodeId);

		sendMessageWhat(5, intent);
	}

	public final Hashtable getLocationData() {
		Double bearing, accuracy, latitude = null, longitude = null;

		Location gpsFix, networkFix, newest;

		long gpsTime, networkTime;

		Hashtable result = null;

		// Returns null when location is disabled, or when neither a cached fix nor a recent
		// last-known location provides latitude, longitude and accuracy.
		if (isLocationEnabled()) {
			synchronized (this) {
				accuracy = null;
				bearing = null;

				if (hasFix) {
					latitude = (Double) getValueOrDefault("latitude", null);
					longitude = (Double) getValueOrDefault("longitude", null);

					accuracy = (Double) getValueOrDefault("accuracy", null);

					bearing = (Double) getValueOrDefault("bearing", null);
				}

				if (latitude == null || longitude == null || accuracy == null) {
					gpsFix = networkFix = newest = null;
					gpsTime = networkTime = 0;

					if (locationManager == null) {
						locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
					}

					try {
						gpsFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					} catch (Throwable ignored) {
					}

					try {
						networkFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					} catch (Throwable ignored) {
					}

					if (gpsFix != null) {
						gpsTime = gpsFix.getTime();
					}

					if (networkFix != null) {
						networkTime = networkFix.getTime();
					}

					// use the newer of the two last known locations
					newest = gpsFix;

					// The newer of the two fixes is chosen, and ties go to the network provider.
					// For example, GPS at 10:00:00 and network at 10:00:30 picks the network fix.
					if (gpsFix == null || gpsTime <= networkTime) {
						newest = networkFix;
					}

					if (newest != null) {
						long remainder = System.currentTimeMillis() - newest.getTime();

						// Only a fix less than 180 s old is used. For example, the network fix
						// above is 90 s old at 10:02:00 and is accepted. It is passed through
						// onLocationChanged, which caches it and also stops any running location
						// updates.
						if (remainder < 180 * 1000) {
							hasFix = false;
							onLocationChanged(newest);

							if (hasFix) {
								latitude = (Double) getValueOrDefault("latitude", null);
								longitude = (Double) getValueOrDefault("longitude", null);

								accuracy = (Double) getValueOrDefault("accuracy", null);

								bearing = (Double) getValueOrDefault("bearing", null);
							}
						}
					}
				}

				if (latitude != null && longitude != null && accuracy != null) {
					if (bearing == null) {
						// A missing bearing becomes 0, so the returned table always has all four
						// keys.
						bearing = Double.valueOf(0);
					}

					result = new Hashtable();

					result.put("latitude", latitude);
					result.put("longitude", longitude);
					result.put("accuracy", accuracy);
					result.put("bearing", bearing);
				}
			}
		}
		return result;
	}

	public final void setLastStatusCode(int code) {
		lastStatusCode = code;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(logTag, "onStatusChanged(): provider= '" + provider + "' status= " + status);

		// When GPS goes out of service, the last network fix is replayed through
		// onLocationChanged, but only if the network provider is still marked available.
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					gpsAvailable = false;

					if (lastLocation != null && networkAvailable) { /* fall back on the network-based location */
						lastGpsFixTime = 0;
						onLocationChanged(lastLocation);
					}
					break;
				case LocationProvider.AVAILABLE:
					gpsAvailable = true;
					break;
			}
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					networkAvailable = false;
					break;
				case LocationProvider.AVAILABLE:
					networkAvailable = true;
					break;
			}
		}
	}

	@Override
    public void onCreate() {
		super.onCreate();

		// Alarms are scheduled before resetCache creates the cache. This is possible because
		// scheduleAlarms reads preferences and the plan, not the cache.
		onboardingState = -3;

		cancelAlarms(createAlarmIntents().elements());
		scheduleAlarms();
		resetCache();

		// The value -1 stands until BatteryLevelReceiver reports a level. signalStrength starts at
		// -1 below for the same reason.
		batteryLevel = "-1";

		batteryReceiver = new BatteryLevelReceiver(this);
		IntentFilter batteryLevelFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, batteryLevelFilter);

		signalStrength = "-1";
		SignalStrengthListener listener;

		TelephonyManager tm = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		listener = new SignalStrengthListener(this);
		int typeFlags = PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
		// Only signal-strength changes are requested from the telephony service.
		tm.listen(listener, typeFlags);

		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free space is computed once, at creation, as available blocks times block size. For
		// example, 250,000 blocks of 4096 bytes gives 1,024,000,000.
		freeStorage = Long.toString(availableBlocks * blockSize);

		path = Environment.getDataDirectory();
		stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Total space is the total block count times block size, also computed once here.
		totalStorage = Long.toString(totalBlocks * blockSize);

		StatEvent.recordPreLoad();
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized (this) {
			boolean processed = false;

			long now;
			Log.d(logTag, "onLocationChanged()");

			now = SystemClock.uptimeMillis();

			String provider = location.getProvider();

			// Only GPS and network fixes are processed. A fix from any other provider changes
			// nothing.
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				lastGpsFixTime = SystemClock.uptimeMillis();
				processed = true;
			} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				if (lastLocation == null) {
					// The network fix is copied, so lastLocation does not depend on the object
					// passed in.
					lastLocation = new Location(location);
				} else {
					lastLocation.set(location);
				}

				lastGpsFixTime = 0;

				processed = true;
			}

			if (processed) {
				double lat, lon, acc, brg;

				lat = location.getLatitude();
				lon = location.getLongitude();
				acc = location.getAccuracy();
				brg = location.getBearing();

				putValue("latitude", Double.valueOf(lat));
				putValue("longitude", Double.valueOf(lon));
				putValue("accuracy", Double.valueOf(acc));
				putValue("bearing", Double.valueOf(brg));

				// The first accepted fix sets hasFix and ends the update session, so a session
				// yields at most one fix unless it is restarted.
				hasFix = true;
			
				stopLocationUpdates();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onTerminate() {
		// Shuts down first, then cancels the exit alarm, because shutdown does not cancel it.
		shutdown();
		cancelExitAlarm();
		super.onTerminate();
	}

	public final String getAppVersion() {
		String result = "";

		try {
			// Returns the versionName of this package, or an empty string if the package cannot be
			// found.
			result = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}

	/**
	 * getDataManager - returns the active ad manager.
	 *
	 * @return the active ad manager, which is used to manage ads and stat
	 * events.
	 */
	public final synchronized EventStorage getDataManager() {
		// This method is synchronized, so concurrent first calls create only one EventStorage.
		if (adManager == null) {
			adManager = new EventStorage(this);
		}
		return (adManager);
	}

	/**
	 * getPhoneNumber - attempts to retrieve the device's phone number.
	 * 
	 * @return the last ten digits of the phone number, or an empty string if
	 *         a phone number could not be retrieved.
	 */
	public final String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();

		if (phoneNumber == null) {
			phoneNumber = "";
		}

		int len = phoneNumber.length();

		// Keeps the last 10 characters. For example, a 12-character number keeps its final 10, and
		// a shorter or empty one is returned unchanged.
		if (len > 10) {
			phoneNumber = phoneNumber.substring(len - 10, len);
		}

		return (phoneNumber);
	}

	public final String getTelephonyDeviceId() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);

		// Returns whatever the telephony service reports, which may be null.
		return (tm.getDeviceId());
	}

	/**
	 * getAdSession - returns the ad scheduler, loading it if needed.
	 *
	 * @return the ad scheduler.
	 */
	public final Scheduler getAdSession() {
		if (adSession == null) {
			// The plan is loaded only once. setScheduler can replace it afterwards.
			adSession = getDataManager().loadPlan();
		}
		return (adSession);
	}

	/**
	 * getStateFlags - returns a bit string that encodes application state.
	 * 
	 * @return a bit string that encodes application state.
	 */
	public final long getStateFlags() {
		return (stateFlags);
	}

	/**
	 * setStateFlags - sets a bit string that encodes application state.
	 * 
	 * @param f - the bit string to be set.
	 */
	public final void setStateFlags(long f) {
		// Overwrites every bit, including the 0x1 and 0x10 bits that getPreferences mirrored from
		// the stored preferences.
		stateFlags = f;
	}

	public final int getOnboardingState() {
		return (onboardingState);
	}

	public final synchronized AppSettings getPreferences() {
		if (preferences == null) {
			preferences = new AppSettings();

			try {
				// A load failure is ignored, so the preferences keep their defaults.
				preferences.load();
			} catch (Throwable ignored) {
			}

			// mirror the persisted bits 0x1 and 0x10 into the state flags
			stateFlags &= ~1L;
			stateFlags &= ~0x10L;

			// Mirroring happens only on first load, because preferences is never set back to null.
			// Later changes to preferences.flags do not reach stateFlags.
			if ((preferences.flags & 1L) > 0) {
				stateFlags |= 1L;
			}

			if ((preferences.flags & 0x10L) > 0) {
				stateFlags |= 0x10L;
			}
		}
		return (preferences);
	}

	public final synchronized void savePreferences() {
		// Loads the preferences first if needed, so calling save never hits a null object.
		getPreferences();
		preferences.save();
	}

	public final void recordAppOpen(boolean ignoreLimit) {
		getPreferences();

		if (!ignoreLimit) {
			// With ignoreLimit true, the attempt time is still updated, but reportAttempts is not
			// incremented.
			preferences.reportAttempts++;
		}

		// The attempt time is stored in seconds, unlike lastRunTime, which is stored in
		// milliseconds.
		preferences.lastAttemptedReportTime = currentTimeSeconds();
		savePreferences();

		Intent serviceIntent = new Intent(this, ReportService.class);
		startService(serviceIntent); /* start the Service */
	}

	/**
	 * startReport - starts and binds the report service, unless no time rule
	 * is available outside server onboarding.
	 */
	public final void startReport() {
		getPreferences();
		getAdSession();

		TimeRule rule = null;
		boolean serverOnboarding;

		if (getBooleanSetting("doServerOnboarding")) {
			// The time rule is skipped only when server onboarding is enabled and onboardingState
			// is 10.
			serverOnboarding = (onboardingState == 10);
		} else {
			serverOnboarding = false;
		}

		if (!serverOnboarding) {
			rule = adSession.findActiveSlot();
		}

		// Without a time rule, and outside server onboarding, the rules are refreshed and nothing
		// else happens. The report is neither recorded nor bound.
		if (!serverOnboarding && rule == null) {
			adSession.rescheduleNow();
		} else {
			if (rule != null) {
				serverFlag = rule.getType();
			}

			// Chooses the user mode: 12 during server onboarding, 2 when FLAG_REGISTERED is set,
			// and 1 otherwise.
			if (onboardingState == 10) {
				userMode = 12;
			} else if ((preferences.flags & AppSettings.FLAG_REGISTERED) != 0) {
				userMode = 2;
			} else {
				userMode = 1;
			}

			recordAppOpen(false);

			// The service is started by recordAppOpen and also bound here with BIND_AUTO_CREATE.
			reportConnection = new ReportServiceConnection(this);
			bindService(new Intent(this, ReportService.class), reportConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	public final Vector getPendingAds() {
		return (pendingAds);
	}

	public final int getUserMode() {
		return (userMode);
	}

	public final int getLastStatusCode() {
		return (lastStatusCode);
	}

	/**
	 * releaseWakeLock  releases a wake lock held by the application.
	 */
	private synchronized void releaseWakeLock() {
		try {
			if (wakeLock != null) {
				// The field is set to null only after a successful release. If release throws, the
				// error is logged and the field keeps the old lock.
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Throwable t) {
			Log.e(logTag, Log.getStackTraceString(t));
		}
	}

	private synchronized void releaseWifiLock() {
		try {
			if (wifiLock != null) {
				wifiLock.release();
				wifiLock = null;
			}
		} catch (Throwable t) {
			Log.e(logTag, Log.getStackTraceString(t));
		}
	}

	public final synchronized void releaseLocks() {
		// Releases the wifi lock before the wake lock. Both methods log errors instead of
		// throwing.
		releaseWifiLock();
		releaseWakeLock();
	}

	public final synchronized void reconnectWifi() {
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			boolean isEnabled = wifiManager.isWifiEnabled();

			// Acts only when wifi is enabled and connection info exists. The wake and wifi locks
			// acquired here stay held until releaseLocks runs.
			if (isEnabled) {
				WifiInfo info = wifiManager.getConnectionInfo();

				if (info != null) {
					acquireWakeLock();
					acquireWifiLock(wifiManager);
					wifiManager.reconnect();
				}
			}
		} catch (Throwable t) {
			Log.e(logTag, Log.getStackTraceString(t));
		}
	}

	public final synchronized void dismissAdBroadcast() {
		// Sends a plain EVT_DISMISS_AD broadcast that any receiver for that action can handle.
		sendBroadcast(new Intent("EVT_DISMISS_AD"));
	}

	public final void showRegistration(int regStatus, boolean fromRecentOfferFlag) {
		Intent intent = new Intent(this, RegistrationScreen.class);
		// regStatus is passed as the registration_mode extra. showRecentOffers passes -5.
		intent.putExtra("registration_mode", regStatus);
		intent.putExtra("KEY_FROM_RECENT_OFFERS", fromRecentOfferFlag);

		sendMessageWhat(5, intent);
	}

	public final void showToast(String message) {
		Context context = DallaZaApplication.this;
		int duration = Toast.LENGTH_LONG;

		// Uses the application context and the long display duration.
		Toast toast = Toast.makeText(context, message, duration);
		toast.show();
	}

	public final boolean isLocationEnabled() {
		boolean enabled = false;

		// The primary flag alone decides the result unless the secondary flag is also set.
		enabled = enabledFlag;

		if (enabled) {
			if (secondaryEnabled) {
				// With the secondary flag set, bit 1 of the scheduler's startOffset must also be
				// set. For example, 3 enables location and 2 disables it.
				enabled = (getAdSession().startOffset & 1) > 0;
			}
		}
		return enabled;
	}

	/**
	 * True while one of the app's screens is listening: the app is in front and the widget is not
	 * seen, so BannerWidget does not schedule its next update.
	 */
	public final boolean isRefreshPaused() {
		synchronized (listeners) {
			return listeners.size() > 0;
		}
	}

	public final void setEnabledFlags(boolean primaryEnabled, boolean secEnabled) {
		enabledFlag = primaryEnabled;
		secondaryEnabled = secEnabled;
	}

	public final void setScheduler(Scheduler session) {
		// Replaces the plan that getAdSession returns. shutdown saves whichever plan is current.
		this.adSession = session;
	}

	public final void setOnboardingState(int state) {
		// startReport and shutdown read or reset this value. Setting it to 10 switches startReport
		// to the server-onboarding path.
		this.onboardingState = state;
	}
}
