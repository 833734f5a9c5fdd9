/*
 * Applies updates to a ProcessingDialog on the looper of the thread that created the handler. what
 * 1 carries a String message, 2 an Integer maximum and 3 an Integer progress; other codes are
 * ignored.
 */
package com.dallaza.client.lib.view.dialogs;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {
			
	private ProcessingDialog dialog;
	
	ProgressHandler (ProcessingDialog dlg) {
		this.dialog = dlg;
	}
	
	@Override
	public final void handleMessage (Message msg) {
		// The casts assume each code arrives with the matching object type. A mismatched obj
		// throws ClassCastException on the handler thread.
		switch (msg.what) {
			case 1 : {
				// message text
				String txt = (String) msg.obj;
				this.dialog.setMessage(txt);
				break;
			}
			case 2 : {
				// maximum
				Integer count = (Integer) msg.obj;
				this.dialog.setMax(count);
				break;
			}
			case 3 : {
				// progress
				Integer count = (Integer) msg.obj;
				this.dialog.setProgress(count);
				break;
			}
		}
	}
}
