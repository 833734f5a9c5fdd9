/*
 * Keeps DallaZaApplication.batteryLevel at the level that ACTION_BATTERY_CHANGED reports.
 */
package com.dallaza.client.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryLevelReceiver extends BroadcastReceiver {
	/**
	 * The application whose batteryLevel field each broadcast overwrites.
	 */
	private final DallaZaApplication app;

	BatteryLevelReceiver(DallaZaApplication app) {
		this.app = app;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Stores the raw level as text, not divided by EXTRA_SCALE; an intent without EXTRA_LEVEL
		// stores "-1".
		app.batteryLevel = String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
	}
}
