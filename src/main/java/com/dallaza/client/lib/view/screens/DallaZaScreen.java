/*
 * Base activity of every screen other than the recent offers list: the Activity twin of
 * DallaZaListScreen, whose message handling and screen size class it shares, with the same
 * listener registration, result passing and exit alarm.
 */
package com.dallaza.client.lib.view.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.util.MessageHandler;

/**
 * Subclasses call super.onCreate before using application, since the field is set there and the
 * listener registered there is removed again in onDestroy.
 */
public class DallaZaScreen extends Activity implements MessageHandler {
	@SuppressWarnings("unused")
	private static final String logTag = DallaZaScreen.class.getSimpleName();
	
	protected DallaZaApplication application;
	
	protected final int getScreenSizeClass() {
		return DallaZaListScreen.getScreenSizeClass(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return DallaZaListScreen.handleScreenMessage(this, application, msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen that ends with result code 1 makes this screen pass the same code up and
		// finish, so a stack of these screens closes one after another; any other code only
		// reaches the superclass.
		switch (resultCode)
		{
		case 1:
			setResult(resultCode);
			finish();
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	    // Runs before any subclass sets its content view, which the no-title feature needs.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    application = (DallaZaApplication)getApplication();
		application.addListener(this);
	}

	@Override
	protected void onDestroy() {	
		application.removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		// Home is handled here: the application gets message 4 and the key never reaches the
		// superclass, while every other key does.
		case KeyEvent.KEYCODE_HOME: {
            application.sendEmptyMessage(4);
            consumed = true;
            break;
		}
		}
		
		if (!consumed) {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
		// Each focus change, gained or lost, passes the new state to the application's exit alarm.
		application.scheduleExitAlarm(hasFocus);
    }
}
