/*
 * Shows a splash layout with the app version, posts a timeout task 2000 ms after each resume, and
 * cancels it when back is pressed. routeToNextScreen chooses the screen that follows. While the
 * welcome screen has been shown fewer times than the welcomeDisplayAttempts setting and
 * FLAG_WELCOME_DONE is unset, it goes to recent offers (server onboarding) or to the welcome
 * screen. Otherwise it goes to the terms screen when there is no server onboarding and flag 2 is
 * unset, and to showRecentOffers in every other case.
 */
package com.dallaza.client.lib.view.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.uscellular.R;

public class SplashScreen extends DallaZaScreen {
    private static final int SPLASH_TIMEOUT = 2000;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private View splashView;
    private Handler handler;
    private final boolean started;

    private SplashRunnable timeoutTask;
    
    public SplashScreen() {
        // Built in the constructor, so the handler is bound to the thread creating the activity.
        handler = new Handler();
        timeoutTask = new SplashRunnable(this);
        started = false;
    }

    public static void routeToNextScreen() {
        DallaZaApplication app = DallaZaApplication.getInstance();
        AppSettings userPrefs = app.getPreferences();

		int welcomeDisplayAttempts = DallaZaApplication.getIntSetting("welcomeDisplayAttempts");
		
		// FLAG_WELCOME_DONE is set by RegistrationScreen.onCreate, so once the registration screen
		// has opened, the welcome path is never taken again.
		if (userPrefs.welcomeDisplayCount < welcomeDisplayAttempts && (userPrefs.flags & AppSettings.FLAG_WELCOME_DONE) == 0) {
			if (DallaZaApplication.getBooleanSetting("doServerOnboarding")) {
	        	// Display no welcome screen with server side onboarding, go to Recent Offers screen
            	Intent goOnboarded = new Intent(app, RecentOfferScreen.class);

        		// With server onboarding the user goes straight to recent offers in user mode 3,
        		// and message 1 follows one second later.
        		app.setUserMode(3);
        		app.sendMessageWhat(5, goOnboarded);
        		app.sendDelayedMessage(1, 1000L);
           } else {
				// jump to Welcome screen.						
            	app.sendMessageWhat(5, new Intent(app, WelcomeScreen.class));
			}
		} else { // welcome screen already shown often enough, or the flag is set
           if (!DallaZaApplication.getBooleanSetting("doServerOnboarding") && (userPrefs.flags & 2L) == 0) {
            	app.sendMessageWhat(5, new Intent(app, TOSScreen.class));        	
            } else {
        		app.showRecentOffers(0, -1);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dallaza.client.lib.view.screens.DallaZaScreen#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		DallaZaApplication app = DallaZaApplication.getInstance();
        // Onboarding and stored state are reset, and location updates are started, before the
        // layout is shown.
        app.setOnboardingState(0);
        app.clearAllState();
		app.startLocationUpdates();
        
        setContentView(R.layout.splash);
        splashView = findViewById(R.id.splash);

        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        TextView version = (TextView)findViewById(R.id.splash_text);
        version.setText(getResources().getString(R.string.splash_text, app.getAppVersion()));
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Removing the pending timeout keeps the screen from navigating after the user
                // backs out; the key still goes to the default handler.
                handler.removeCallbacks(timeoutTask);
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // The timeout task is posted again when the screen resumes.
        handler.removeCallbacks(timeoutTask);
        ((DallaZaApplication)getApplication()).onServicesStopped();
        
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        DallaZaApplication app = (DallaZaApplication)getApplication();
        
    	// The timeout task runs 2000 ms after each resume unless the back key removes it first.
    	handler.postDelayed(timeoutTask, SPLASH_TIMEOUT);

    	app.showNotification(null, 1, true, false, true);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((DallaZaApplication)getApplication()).clearShutDownFlag();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
