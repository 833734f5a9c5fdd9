/*
 * Receives the application's numbered messages; returns true when the message was handled.
 */
package com.dallaza.client.lib.util;

import android.os.Message;

public interface MessageHandler {
	public boolean handleMessage(Message msg);
}
