/*
 * A WebView that calls its onPause by reflection when its window turns GONE and onResume when it
 * turns VISIBLE. Any lookup or call exception is ignored, so the view simply keeps running, and
 * INVISIBLE changes nothing.
 */
package com.dallaza.client.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BrowserWebView extends WebView {

	public BrowserWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// pause the page while hidden and resume it when shown again
		if (visibility == GONE) {
			try {
				WebView.class.getMethod("onPause").invoke(this);
			} catch (Exception ex) {
				// ignore
			}
		} else if (visibility == VISIBLE) {
			try {
				WebView.class.getMethod("onResume").invoke(this);

			} catch (Exception ex) {
				// ignore
			}
		}
	}
}
