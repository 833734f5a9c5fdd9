/*
 * Callback that receives text status messages and a completion signal.
 */
package com.dallaza.client.lib.util;

public interface StatusListener {
	public void onMessage(final String message);
	public void onComplete();
}
