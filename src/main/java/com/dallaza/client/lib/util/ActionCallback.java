/*
 * Callback with one method that takes and returns nothing; UpdateListener receives one through
 * onAction.
 */
package com.dallaza.client.lib.util;

public interface ActionCallback {
	public void cancel();
}
