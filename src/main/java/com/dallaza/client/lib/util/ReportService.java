/*
 * Runs one ServerSession, the exchange with the ad server, on a worker thread for each start, and
 * stops itself when the last one is done. A bound screen hands over its ProcessingDialog through
 * setProgressView: the running session and every later one report to it, and it can cancel them.
 */
package com.dallaza.client.lib.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dallaza.client.lib.ads.ServerSession;
import com.dallaza.client.lib.view.dialogs.ProcessingDialog;

public class ReportService extends Service {
	private final IBinder binder = new ReportServiceBinder(this);
	private ProcessingDialog progressView;
	private ServerSession session;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final ServerSession current = new ServerSession();
		synchronized (this) {
			session = current;
			attach(current);
		}
		new Thread(new Runnable() {
			public void run() {
				current.run();
				stopSelf(startId);
			}
		}, "ReportService").start();
		return START_NOT_STICKY;
	}

	private void attach(ServerSession current) {
		if (progressView != null) {
			current.setListener(progressView);
			progressView.onAction(current);
		}
	}

	public final synchronized void setProgressView(ProcessingDialog dialog) {
		progressView = dialog;
		if (session != null) {
			attach(session);
		}
	}
}
