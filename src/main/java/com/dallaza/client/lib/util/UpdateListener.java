/*
 * Status listener extended with progress, action, cancel and numeric error callbacks.
 */
package com.dallaza.client.lib.util;

public interface UpdateListener extends StatusListener {
	public void onProgress(final int value);
	public void onAction(final ActionCallback action);
	public void onCancel();
	public void onError(final int errorType);
}
