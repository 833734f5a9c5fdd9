/*
 * The application's Handler. Each message is first offered to the listening screens, newest first,
 * until one handles it; then the application does its own part: 4 shuts down, 5 and 7 start the
 * Intent in obj (in a new task when no screen started it), 6 shows the text in obj as a Toast when
 * no screen showed it, 10 ends the location session, 13 hands the Runnable in obj to
 * DataUsageScreen and opens it when no screen showed the data-usage dialog, and 20 broadcasts
 * EVT_EXECUTE_DISPLAY_NODE with the message's bundle when no screen handled it.
 */
package com.dallaza.client.lib;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dallaza.client.lib.util.MessageHandler;
import com.dallaza.client.lib.view.screens.DataUsageScreen;

final class AppMessageHandler extends Handler {
	private final DallaZaApplication app;

	AppMessageHandler(DallaZaApplication app) {
		this.app = app;
	}

	@Override
	public final void handleMessage(Message msg) {
		Object[] listeners;
		synchronized (app.listeners) {
			listeners = app.listeners.toArray();
		}
		boolean handled = false;
		for (int i = 0; !handled && i < listeners.length; i++) {
			handled = ((MessageHandler) listeners[i]).handleMessage(msg);
		}

		switch (msg.what) {
		case 4:
			app.shutdown();
			break;
		case 5:
		case 7:
			if (!handled) {
				Intent intent = (Intent) msg.obj;
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
			}
			break;
		case 6:
			if (!handled) {
				Toast.makeText(app, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
			}
			break;
		case 10:
			app.stopLocationUpdates();
			break;
		case 13:
			if (!handled) {
				DataUsageScreen.setPendingAction((Runnable) msg.obj);
				app.startActivity(new Intent(app, DataUsageScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			break;
		case 20:
			if (!handled) {
				Intent intent = new Intent("EVT_EXECUTE_DISPLAY_NODE");
				intent.putExtras(msg.getData());
				app.sendBroadcast(intent);
			}
			break;
		}
	}
}
