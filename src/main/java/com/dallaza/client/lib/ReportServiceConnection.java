/*
 * The application's binding to ReportService made by startReport. The report runs without a
 * progress view, so the binding is let go once it is made, which lets the service stop itself when
 * its report is done.
 */
package com.dallaza.client.lib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ReportServiceConnection implements ServiceConnection {
	private final DallaZaApplication app;

	ReportServiceConnection(DallaZaApplication app) {
		this.app = app;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		app.unbindService(this);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
	}
}
