package com.dallaza.client.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dallaza.client.lib.view.screens.SplashScreen;
import com.dallaza.client.lib.view.screens.WelcomeScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void launcherSplashRoutesAFreshInstallToTheWelcomeScreen() {
		DallaZaApplication app = DallaZaApplication.getInstance();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

		Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WelcomeScreen.class.getName(), next.getComponent().getClassName());
	}
}
