/*
 * The category picker of the recent offers screen: a Gallery of category images. completeSetup
 * makes it report flings to the application, message 16 when one starts and 17 when it has
 * settled, so the screen fades the list in once.
 */
package com.dallaza.client.lib.view.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.dallaza.client.lib.DallaZaApplication;

public class CoverFlow extends Gallery {
	private boolean reportFlings;

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void completeSetup() {
		reportFlings = true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (reportFlings) {
			DallaZaApplication app = DallaZaApplication.getInstance();
			app.sendEmptyMessage(16);
			app.cancelMessage(17);
			app.sendDelayedMessage(17, 1000L);
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
