/*
 * Base activity of every screen other than the recent offers list: the Activity twin of
 * DallaZaListScreen, with the same message handling, listener registration, result passing and
 * exit alarm.
 */
package com.dallaza.client.lib.view.screens;

import android.app.AlertDialog;
import android.app.Activity;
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

public class DallaZaScreen extends Activity implements MessageHandler {
	@SuppressWarnings("unused")
	private static final String logTag = DallaZaScreen.class.getSimpleName();
	
	protected DallaZaApplication application;
	
	protected final int getScreenSizeClass() {
		int screenSizeClass;
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getOrientation();
	     
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
     
		if (rotation == 0 && getResources().getConfiguration().orientation == 0 &&
			display.getWidth() != display.getHeight())
		{
			display.getWidth();
			display.getHeight();
		}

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
		boolean handled = false;

		switch (msg.what) {
		case 4: {
			application.onServicesStopped();
			application.shutdown();
			setResult(1);
			finish();
			
			break;
		}
			
		case 5: {
			Intent intent = (Intent) msg.obj;
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
			handled = true;
			break;
		}
			
		case 7: {
			Intent intent = (Intent) msg.obj;
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
			break;
		}

		case 12: {
			Bundle data = msg.getData();
			if (data != null) {
				DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) msg.obj;
				
				int message = data.getInt("arg1");
				int pos = data.getInt("arg2");
				int neg = data.getInt("arg3");
				int title = data.getInt("arg4");
				int icon = data.getInt("arg5");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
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
			Runnable action = (Runnable)msg.obj;
			new DataUsageDialog(this, action).show();
			break;
		}
		}
		
	return handled;
	
 	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
		application.scheduleExitAlarm(hasFocus);
    }
}
