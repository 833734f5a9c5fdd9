/*
 * Base list activity that joins the application's message dispatch: it registers as a listener in
 * onCreate and unregisters in onDestroy, and handleMessage acts on the codes posted to it. Codes
 * 4, 5, 7, 12 and 13 shut the app down, start activities, build an alert dialog from resource ids,
 * or show the data-usage dialog. Result code 1 is passed upward, so a child that finishes with 1
 * makes this screen finish with 1 as well. Window focus changes drive the application's exit
 * alarm.
 */
package com.dallaza.client.lib.view.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.util.MessageHandler;
import com.dallaza.client.lib.view.dialogs.DataUsageDialog;

public class DallaZaListScreen extends ListActivity implements MessageHandler {
	@SuppressWarnings("unused")
	private static final String logTag = DallaZaListScreen.class.getSimpleName();
	
	protected DallaZaApplication application;
	
	protected final int getScreenSizeClass() {
		return getScreenSizeClass(this);
	}

	// Returns 1 for a portrait screen, 2 for a landscape screen and 3 for a square one. DallaZaScreen
	// uses it too.
	static int getScreenSizeClass(Activity screen) {
		int screenSizeClass;
		Display display = screen.getWindowManager().getDefaultDisplay();
		int rotation = display.getOrientation();
	     
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
     
		if (rotation == 0 && screen.getResources().getConfiguration().orientation == 0 &&
			display.getWidth() != display.getHeight())
		{
			// The raw display size is read here but the metrics below decide the result.
			display.getWidth();
			display.getHeight();
		}

		// Only the metrics decide the result: 480x800 gives 1, 800x480 gives 2 and 600x600 gives
		// 3.
		if (metrics.widthPixels < metrics.heightPixels)
		{
			screenSizeClass = 1;
		}
		else
		if (metrics.widthPixels == metrics.heightPixels)
		{
			screenSizeClass = 3;
		}
		else
			screenSizeClass = 2;
		
		return screenSizeClass;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		return handleScreenMessage(this, application, msg);
	}

	// The message handling of every screen; DallaZaScreen uses it too.
	static boolean handleScreenMessage(Activity screen, DallaZaApplication application, Message msg) {
		boolean handled = false;

		switch (msg.what) {
		// Shutdown: services stop, the application shuts down, and result 1 tells the parent to
		// finish too; handled stays false for this code.
		case 4: {
			application.onServicesStopped();
			application.shutdown();
			screen.setResult(1);
			screen.finish();
			
			break;
		}
			
		case 5: {
			// msg.obj must be an Intent, and CLEAR_TOP drops activities above an existing instance
			// of the target. Code 5 starts it for a result so onActivityResult can catch result 1;
			// code 7 does not.
			Intent intent = (Intent) msg.obj;
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			screen.startActivityForResult(intent, 0);
			handled = true;
			break;
		}
			
		case 7: {
			Intent intent = (Intent) msg.obj;
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			screen.startActivity(intent);
			handled = true;
			break;
		}

		case 12: {
			// The dialog is described by resource ids in the bundle: arg1 message, arg2 positive,
			// arg3 negative, arg4 title and arg5 icon, with msg.obj as the listener for both
			// buttons. A zero id leaves that part out, and a missing bundle shows nothing but
			// still counts as handled.
			Bundle data = msg.peekData();
			if (data != null) {
				DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) msg.obj;
				
				int message = data.getInt("arg1");
				int pos = data.getInt("arg2");
				int neg = data.getInt("arg3");
				int title = data.getInt("arg4");
				int icon = data.getInt("arg5");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(screen);
				if (message != 0)
					builder = builder.setMessage(message);
				if (pos != 0)
					builder = builder.setPositiveButton(pos, listener);
				if (neg != 0)
					builder = builder.setNegativeButton(neg, listener);
				if (title != 0)
					builder = builder.setTitle(title);
				if (icon != 0)
					builder = builder.setIcon(icon);
				builder.show();
			}
			handled = true;
			
			break;
		}
		
		case 13: {
			handled = true;
			// msg.obj must be a Runnable, and it is handed to the data-usage dialog.
			Runnable action = (Runnable)msg.obj;
			new DataUsageDialog(screen, action).show();
			break;
		}
		}
		
	return handled;
	
 	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is the return code from the new activity
		switch (resultCode)
		{
		// Result 1 from a child is set as this screen's own result before finishing, so each
		// screen in the chain closes in turn.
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
		case KeyEvent.KEYCODE_HOME: {
            // Home posts message 4, the code handleMessage treats as shutdown, to the application,
            // and the key is consumed.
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
		// Gaining or losing focus is passed to the application's exit alarm as the new focus
		// state.
		application.scheduleExitAlarm(hasFocus);
    }
}
