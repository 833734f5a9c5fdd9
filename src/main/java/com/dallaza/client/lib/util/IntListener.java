/*
 * Callback that receives one int value, such as a key code from KeypadDialog.
 */
package com.dallaza.client.lib.util;

public interface IntListener {
	public void onValue(int value);
}
