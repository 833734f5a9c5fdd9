/*
 * Keeps DallaZaApplication.signalStrength at the strength, in ASU, that the telephony service
 * reports.
 */
package com.dallaza.client.lib;

import android.telephony.PhoneStateListener;

final class SignalStrengthListener extends PhoneStateListener {
	private final DallaZaApplication app;

	SignalStrengthListener(DallaZaApplication app) {
		this.app = app;
	}

	@Override
	public final void onSignalStrengthChanged(int asu) {
		app.signalStrength = String.valueOf(asu);
	}
}
