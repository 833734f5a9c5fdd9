package com.dallaza.client.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Plays Android's part for the tests: starts the screens the app asks for, reads and draws them. */
public final class Screens {
	private Screens() {
	}

	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Starts the activity that the given one, or the application, asked for last; null if none. */
	public static Activity follow(Activity from) {
		Intent next = from != null ? shadowOf(from).getNextStartedActivity() : null;
		if (next == null) {
			next = shadowOf(DallaZaApplication.getInstance()).getNextStartedActivity();
		}
		return next == null ? null : start(next);
	}

	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(type, intent).setup().get();
			idle(10);
			return a;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes the local time of day now hour:minute by choosing the default time zone, which is how
	 * the app reads the clock; LocalTimeRunner sets 10:00 again before the next test.
	 */
	public static void atLocalTime(int hour, int minute) {
		long utcOfDay = System.currentTimeMillis() % 86400000L;
		long offset = (hour * 3600000L + minute * 60000L - utcOfDay) % 86400000L;
		if (offset > 43200000L) {
			offset -= 86400000L;
		} else if (offset < -43200000L) {
			offset += 86400000L;
		}
		java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) offset, "test"));
	}

	/** The texts of the shown TextViews and Buttons, in layout order. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Lays the screen out at 480x800 and writes it as a PNG. */
	public static void screenshot(Activity a, File file) throws IOException {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
