/*
 * Drives a home-screen banner app widget that rotates through scheduled ads, shows the chosen ad's
 * image and schedules its own next update. Each onUpdate cancels the widget's pending alarms,
 * picks the next eligible banner with selectBanner from the shared rotationIndex, and draws it or
 * a no-content view. It then attaches the icon click handler and sets an elapsed-realtime alarm
 * for the banner's refresh interval, or 5 seconds when none is shown. Clicks come back as
 * broadcasts through onReceive: the icon opens the splash screen and refreshes, while the banner
 * opens its ad through handleBannerClick and a BannerDisplayReceiver. onUpdate and
 * handleBannerClick synchronize on the provider instance.
 */
package com.dallaza.client.lib.view.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.ads.RecordBundle;
import com.dallaza.client.lib.ads.Scheduler;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.lib.ads.TextRecord;
import com.dallaza.client.lib.ads.TypedMessage;
import com.dallaza.client.lib.content.EventStorage;
import com.dallaza.client.lib.content.ScheduledEvent;
import com.dallaza.client.lib.view.screens.SplashScreen;
import com.dallaza.client.uscellular.R;

import java.util.Vector;

public class BannerWidget extends AppWidgetProvider {
    private static final String TAG = BannerWidget.class.getSimpleName();
	/**
	 * Static, so it persists across calls and instances for the process; the loop in selectBanner
	 * leaves it one past the chosen entry, so the next selection starts with the following banner.
	 */
	private static int rotationIndex = 0;
	/**
	 * Counts scheduleAlarms calls, capped at 3, for the life of the process.
	 */
	private static int attemptCount = 0;

    /* ************************************************************************
     * Private helpers
     */
	private static BannerAdState selectBanner() {
        // Returns the first eligible banner, scanning at most one full lap of the schedule from
        // rotationIndex, or null when none qualifies. Example: with 3 entries and rotationIndex 2,
        // an ineligible entry 2 moves it to 3, the next pass wraps it to 0, and if entry 0
        // qualifies the loop's increment leaves it at 1.
        DallaZaApplication app = DallaZaApplication.getInstance();
        EventStorage db = app.getDataManager();
        db.cancelExpired();
	    BannerAdState result = null;
	    Vector schedule = app.getAdSession().entries;
        // A null schedule counts as empty, so the loop never runs, null is returned and the modulo
        // below never divides by zero.
        final int scheduleLength = schedule != null ? schedule.size() : 0;
        // Rotate through the schedule, starting after the banner that was shown last.
        for (int i = 0; result == null && i < scheduleLength; i++, rotationIndex++) {
    		// Wrapping before each use keeps the index in range even if the schedule shrank since
    		// the last call.
    		rotationIndex = rotationIndex % scheduleLength;
            ScheduledEvent se = (ScheduledEvent) schedule.elementAt(rotationIndex);
            Scheduler.expireIfStale(se);
            AdSequence ad = db.loadAd(se.adId);
            if (ad != null) {
                BannerAdState state = ad.getWidgetState();
                if (state != null) {
                    long flags = state.getFlags();
                    // Flag 1 must be set; flag 4 additionally requires the scheduled event to be enabled.
                    if ((flags & 1L) != 0 && ((flags & 4L) == 0 || se.enabled)) {
                        result = state;
                    }
                }
            }
        }
	    return result;
	}

	/**
	 * Runs a full onUpdate over every placed instance of this provider and does nothing when none
	 * is placed.
	 */
	private void refreshWidgets(Context context) {
		try {
	        ComponentName compName = new ComponentName(context, BannerWidget.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        int[] widgetIds = manager.getAppWidgetIds(compName);
	        if (widgetIds != null && widgetIds.length > 0) {
	        	onUpdate(context, manager, widgetIds);
	        }
		} catch (Throwable t) {
			// We want to make sure that any exception here doesn't interfere
			// with the usual operation of the program.
			// ignore.
		}
	}

    /**
     * Rebuilds, per widget, the same broadcast intent scheduleAlarms uses, so getBroadcast returns
     * a PendingIntent that matches the pending alarm and cancel removes it. Extras don't count
     * when PendingIntents are matched but the data URI does, which is why each widget id gets its
     * own URI.
     */
    private static void cancelAlarms(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent();
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // add the widget ID to the intent
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            // when making it unique  as a pending intent, we must differentiate by the data
            intent.setData(Uri.withAppendedPath(Uri.parse("dallaza_banner_widget" + "://widget/id/"), String.valueOf(appWidgetId)));
            // Cancel the pending update
            PendingIntent updateIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alm.cancel(updateIntent);
        }
    }

    /**
     * Sets one ELAPSED_REALTIME alarm per widget, delayMillis from now, only when a cellular data
     * connection or a Wi-Fi connection with an address exists and refresh isn't paused. Otherwise
     * no alarm is set, and the widget waits for another trigger such as an unlock or a click.
     */
    private static void scheduleAlarms(Context context, int[] appWidgetIds, int delayMillis) {
        boolean networkAvailable = false;
        // Check for a data connection, first.
        {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager != null) {
                // Only DATA_CONNECTED counts; connecting or suspended states leave
                // networkAvailable false.
                networkAvailable = tManager.getDataState() == TelephonyManager.DATA_CONNECTED;
            }
        }
        // See if we're logged in on a Wifi network, too.
        if (!networkAvailable) {
            WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wManager != null && wManager.isWifiEnabled()) {
                WifiInfo wInfo = wManager.getConnectionInfo();
                if (wInfo != null) {
                    int address = wInfo.getIpAddress();
                    // getIpAddress returns 0 when no address is assigned, so a nonzero value means
                    // the Wi-Fi link is usable.
                    networkAvailable = address != 0;
                }
            }
        }
        // Count the attempts, up to three.
        if (attemptCount < 3) {
        	attemptCount++;
        }
        // Only schedule the next update when there is a connection.
        if (networkAvailable) {
            boolean paused = DallaZaApplication.getInstance().isRefreshPaused();
            if (!paused) {
            	for (int appWidgetId : appWidgetIds) {
                    Intent intent = new Intent();
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    // add the widget ID to the intent
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                    // when making it unique  as a pending intent, we must differentiate by the data
                    intent.setData(Uri.withAppendedPath(Uri.parse("dallaza_banner_widget" + "://widget/id/"), String.valueOf(appWidgetId)));
                    // Schedule the next update
                    PendingIntent updateIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // ELAPSED_REALTIME doesn't wake the device, so the alarm fires when the device
                    // next wakes. With the per-widget data URI and FLAG_UPDATE_CURRENT, each
                    // widget keeps at most one pending update.
                    alm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis, updateIntent);
            	}
            }
        }
    }
    
    /**
     * Loads the ad named by the ad_id extra (0 if absent) and follows its entry node's text
     * records in order until one names an existing node. Only then does it reset onboarding, clear
     * the shutdown flag, start location updates, listen for the display events and request the ad
     * with FLAG_BLOCKED, passing the target and entry node ids. A missing extra, ad, entry node
     * or target ends silently.
     */
    private void handleBannerClick(Intent intent) {
        synchronized (this) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int adId = extras.getInt("ad_id", 0);
                DallaZaApplication app = DallaZaApplication.getInstance();
                AdSequence ad = app.getDataManager().loadAd(adId);
                if (ad != null) {
                    // Just use the entry point of the sequence.
                    RecordBundle entryPoint = ad.findNode(ad.entryNodeId);
                    if (entryPoint != null) {
                        // Take the first node referenced by the entry point that exists.
                        RecordBundle target = null;
                        for (int i = 0, n = entryPoint.textRecords.size(); target == null && i < n; i++) {
                            TextRecord record = (TextRecord) entryPoint.textRecords.elementAt(i);
                            // A record value is treated as a node id; if findNode returns null the
                            // loop tries the next record.
                            target = ad.findNode(record.value);
                        }
                        if (target != null) {
                            app.setOnboardingState(0);
                            app.clearShutDownFlag();
                            app.startLocationUpdates();
                            IntentFilter filter = new IntentFilter("EVT_DISMISS_AD");
                            filter.addAction("EVT_EXECUTE_DISPLAY_NODE");
                            filter.addAction("EVT_BANNER_TIMEOUT");
                            // Registered before the show request so a display event broadcast in
                            // response has a listener; the receiver unregisters itself on the
                            // first matching action.
                            BannerDisplayReceiver receiver = new BannerDisplayReceiver(this);
                            app.registerReceiver(receiver, filter);
                            app.tryShowAdWithFlags(ad.adId, target.nodeId, entryPoint.nodeId, AdSequence.FLAG_BLOCKED);
                        }
                    }
                }
            }
        }
    }

    /* ************************************************************************
     * Android life-cycle
     */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Alarms are cancelled first so a deleted widget gets no further scheduled updates.
		cancelAlarms(context, appWidgetIds);
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		// Dispatches on the action; scheduled updates, icon clicks, banner clicks and unlocks each
		// lead back into onUpdate or handleBannerClick.
		final String action = intent.getAction();
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// A delete broadcast without a valid id is ignored.
			if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { widgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			this.onEnabled(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			this.onDisabled(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			String scheme = intent.getScheme();
			if ("dallaza_banner_widget".equals(scheme)) {
				// Updates scheduled by this widget need no extra handling.
			}
			// The base provider reads EXTRA_APPWIDGET_IDS and calls onUpdate; an alarm intent
			// carries one id, so only that widget is updated.
			super.onReceive(context, intent);
		} else if ("com.dallaza.client.lib.widget_iconButtonClick".equals(action)) {
			/*
			 * This triggers the in-app splash screen.
			 */
	        Intent launchIntent = new Intent(context, SplashScreen.class);
	        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
	        // reuses an existing splash screen and drops activities above it.
	        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        context.startActivity(launchIntent);
            refreshWidgets(context);
		} else if (action.startsWith("com.dallaza.client.lib.widget_bannerButtonClick")) {
			/*
			 * This opens the ad of the clicked banner.
			 */
            handleBannerClick(intent);
		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			/*
			 * This refreshes the widget whenever the phone is unlocked.
			 */
            refreshWidgets(context);
        } else {
			// Any other action goes to the base provider's default handling.
			super.onReceive(context, intent);
		}
    }

	@Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        synchronized(this) {
	        // Stays 0 unless an image banner is drawn, which selects the 5-second fallback below.
	        int interval = 0;
	        // One set of views carries the banner and the icon's click handler, because each
	        // full update replaces all of a widget's views.
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.banner_widget);
			try {
				// Cancel all prior pending intents
				cancelAlarms(context, appWidgetIds);

		        // First of all, update the current banner, if any
		        // Advances the shared rotation, so every update, including ones caused by unlocks
		        // or clicks, moves to the next banner.
		        BannerAdState state = selectBanner();
		        if (state != null) {
		        	// Refresh the banner.
			        AdSequence ad = state.getAd();
			        RecordBundle entryPoint = ad.findNode(ad.entryNodeId);
			        if (entryPoint != null) {
			        	Bitmap bmp = null;
				        // Only the entry node's first item record is shown; if elementAt throws,
				        // the catch below absorbs it and the visibility updates are skipped.
				        TypedMessage message = (TypedMessage) entryPoint.itemRecords.elementAt(0);
				        if (message != null) {
				    		switch (message.type) {
				    			case 2: // image data
				    				// Decodes the first message.length bytes of the payload;
				    				// BitmapFactory returns null when the data can't be decoded.
				    				bmp = BitmapFactory.decodeByteArray(message.payload, 0, message.length);
					        		for (int widgetId : appWidgetIds) {
					        			updateViews.setImageViewBitmap(R.id.widget_bannerButton, bmp);
					                    Intent clickIntent = new Intent(context, BannerWidget.class);
					                    clickIntent.setAction("com.dallaza.client.lib.widget_bannerButtonClick");
					                    // Read back by handleBannerClick. All banner click intents
					                    // share request code 0, the action and no data, so
					                    // FLAG_UPDATE_CURRENT replaces the extras of one shared
					                    // PendingIntent and the most recent ad id wins.
					                    clickIntent.putExtra("ad_id", ad.adId);
					                    updateViews.setOnClickPendingIntent(R.id.widget_bannerButton,
					                            PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					        			manager.updateAppWidget(widgetId, updateViews);
					        			
					        			// getRefreshSeconds never returns less than 1; the
					        			// duration is accumulated once for each widget id in this
					        			// loop.
					        			interval = state.getRefreshSeconds();
				                        StatEvent.accumulateDuration(ad.adId, ad.variant, entryPoint.nodeId, interval);
				        			}
				    			// Case 2 falls through to here, which only breaks.
				    			default:
		    						// Other data types are not shown.
		    						break;
				        	}
				        }
			        }
		        }

		        // Visibility depends only on whether a banner was selected, not on whether an
		        // image was drawn.
		        updateViews.setViewVisibility(R.id.widget_bannerButton, state == null ? View.GONE : View.VISIBLE);
		        updateViews.setViewVisibility(R.id.widget_noContent, state == null ? View.VISIBLE : View.GONE);
		        
		        // Pushes the visibility changes to every widget, including the no-content case
		        // when no banner was selected.
		        for (int widgetId : appWidgetIds) {
	    			manager.updateAppWidget(widgetId, updateViews);
		        }
			} catch (Throwable t) {
				// We want to make sure that any exception here doesn't interfere
				// with the usual operation of the program; the click handler and
				// the next update are still set up below.
			}

			// Runs even when the banner block above failed, so the icon stays clickable.
			try {
		        // Finally, put a click handler on the widget icon that will invoke the application.
		        for (int widgetId : appWidgetIds) {
		            Intent clickIntent = new Intent(context, BannerWidget.class);
		            clickIntent.setAction("com.dallaza.client.lib.widget_iconButtonClick");
		            PendingIntent pending = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		            updateViews.setOnClickPendingIntent(R.id.widget_iconButton, pending);
		            manager.updateAppWidget(widgetId, updateViews);
		        }
			} catch (Throwable t) {
				// ignore.
			}
        	// Update again after the banner's interval; "interval" is zero if no banner was shown,
        	// which makes it 5 seconds.
	        if (interval <= 0) {
	        	interval = 5;
	        }
	        // Example: a banner with refreshSeconds 30 schedules the next update 30000 ms from
	        // now; no banner gives 5000 ms.
	        scheduleAlarms(context, appWidgetIds, interval * 1000);
        }
    }
}
