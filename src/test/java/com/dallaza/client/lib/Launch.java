package com.dallaza.client.lib;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the manifest's launcher activity, the main looper run past the
 * splash timeout. Prints the screen in front with its texts and writes target/screen.png. Run it
 * with: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		DallaZaApplication app = DallaZaApplication.getInstance();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity front = Screens.start(launcher);
		Screens.idle(2500);
		for (Activity next = Screens.follow(front); next != null; next = Screens.follow(front)) {
			front = next;
		}
		File png = new File("target/screen.png");
		Screens.screenshot(front, png);
		System.out.println("Screen in front: " + front.getClass().getSimpleName());
		System.out.println("Texts: " + Screens.texts(front));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
