/*
 * The binder ReportService hands to the screens that bind to it, leading back to the service.
 */
package com.dallaza.client.lib.util;

import android.os.Binder;

public final class ReportServiceBinder extends Binder {
	private final ReportService service;

	ReportServiceBinder(ReportService service) {
		this.service = service;
	}

	public final ReportService getService() {
		return service;
	}
}
