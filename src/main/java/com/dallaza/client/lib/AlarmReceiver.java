/*
 * Receives the broadcasts that DallaZaApplication.scheduleAlarms, scheduleExitAlarm and
 * showNotification set: a report, the next scheduled banner, the welcome reminder, the demo ad,
 * the four daily watchdogs that set the alarms again, the exit after 20 minutes in the background,
 * and a tapped ad notification.
 */
package com.dallaza.client.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.lib.view.screens.SplashScreen;
import com.dallaza.client.uscellular.R;

public final class AlarmReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		DallaZaApplication app = DallaZaApplication.getInstance();
		String action = intent.getAction();

		if ("com.dallaza.client.lib.ACTION_REPORT".equals(action)) {
			app.startReport();
		} else if ("com.dallaza.client.lib.ACTION_BANNER".equals(action)) {
			if (app.canDisplayAd(2)) {
				app.showNextScheduledOffer();
			}
		} else if ("com.dallaza.client.lib.ACTION_WELCOME".equals(action)) {
			// the reminder leads to the splash screen, and the next one follows welcomeRetryDelay later
			app.showNotification(context.getString(R.string.notification_title), 0, true, true, false);
			app.getPreferences().reservedValue = System.currentTimeMillis();
			app.scheduleAlarms();
		} else if ("com.dallaza.client.lib.ACTION_DEMO".equals(action)) {
			app.showNextOffer();
		} else if (action != null && action.startsWith("com.dallaza.client.lib.ACTION_WATCHDOG")) {
			app.scheduleAlarms();
		} else if ("com.dallaza.client.lib.ACTION_EXIT".equals(action)) {
			app.shutdown();
		} else if ("com.dallaza.client.lib.ACTION_NOTIFICATION_CLICK".equals(action)) {
			// the welcome reminder carries no ad, and leads to the splash screen
			AdSequence ad = app.getDataManager().loadAd(intent.getIntExtra("ad_id", 0));
			app.clearShutDownFlag();
			if (ad != null) {
				app.showAdScreen(ad, ad.entryNodeId, -1);
			} else {
				app.startActivity(new Intent(app, SplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}
}
