/*
 * In-app web browser, opened by an Intent that carries a URL and display options; non-HTTP links
 * and MP4 videos go to another app instead. onCreate reads the extras, keeps the current ad
 * sequence only if its id matches the one passed in, configures the WebView and attaches a page
 * client and a chrome client chosen by platform level. Back, the close button and the close menu
 * item all lead to closeBrowser. closeBrowser either leaves fullscreen custom-view mode through
 * the chrome client or resets state and finishes. Both clients are built with this screen.
 */
package com.dallaza.client.lib.view.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AdSequence;
import com.dallaza.client.uscellular.R;

public class BrowserScreen extends DallaZaScreen implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String logTag = BrowserScreen.class.getSimpleName();
	
	private WebView webView;
	private WebChromeClient chromeClient; // strong reference
	View normalContainer;
	FrameLayout customContainer;
	ViewGroup webViewContainer;
	private Button closeButton;
	private View logoView;
	ImageView spinner;
	Animation spinnerAnimation;
	/**
	 * Taken from the hide_logo extra and checked again on each orientation change, so the logo
	 * stays hidden when the caller asked for that.
	 */
	private boolean hideLogo;
	
	// These variables maintain the web browser state.
	View customView; // This being non-null indicates fullscreen mode.
	String sessionId = null;
	int navigationDepth = 0;
	/**
	 * The ad sequence that opened this browser, or null when there is none or the ids disagree;
	 * closing shows its node 0 again.
	 */
	AdSequence adSequence;

	/**
	 * In custom-view mode a close only leaves fullscreen through the chrome client and the
	 * activity stays open. Otherwise the ad sequence, if any, is returned to node 0 and dropped,
	 * and the screen finishes. The session id and depth are cleared in both cases.
	 */
	private void closeBrowser() {
		sessionId = null;
		navigationDepth = 0;
		if (customView != null) {
			chromeClient.onHideCustomView();
		} else { // We're in "normal" display mode.
			if (adSequence != null) {
				adSequence.showNode(0);
				adSequence = null;
			}
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browserscreen, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_close_id) {
			closeBrowser();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		
		switch (keyCode) {
		// Space pages through the WebView, up with shift and down without, and the key is always
		// consumed.
		case KeyEvent.KEYCODE_SPACE: {
			if (event.isShiftPressed()) {
				webView.pageUp(false);
			} else {
				webView.pageDown(false);
			}
			return true;
		}
		case KeyEvent.KEYCODE_BACK: {
			// Back is handled in onKeyUp().
			consumed = true;
			break;
		}
		}

		// If nothing matched then propagate keycode to super.
		if (!consumed) {
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back unwinds in order. It leaves fullscreen first, then steps back through history
			// with the spinner running, and closes the browser only when no history is left.
			if (customView != null) {
				chromeClient.onHideCustomView();
			} else if (webView.canGoBack()) {
				spinner.startAnimation(spinnerAnimation);
				spinner.setVisibility(View.VISIBLE);
				webView.goBack();									
			} else {
				closeBrowser();
			}
			consumed = true;
			break;
		}
		}

		// If nothing matched then propagate keycode to super.
		if (!consumed) {
			consumed = super.onKeyUp(keyCode, event);
		}
		return consumed;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.topLogo) {
			// The logo click passes the matched ad id, or the fallback -4 when no sequence
			// matched.
			application.showRecentOffers(0, (adSequence != null ? adSequence.adId : -4));
		} else if (id == R.id.closeButton) {
			closeBrowser();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		if (newConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			// Only show logo when not in landscape mode.
			logoView.setVisibility(hideLogo ? View.GONE : View.VISIBLE);
		} else {
			logoView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_screen);
		normalContainer = findViewById(R.id.normalContentContainer);
		customContainer = (FrameLayout) findViewById(R.id.customContentContainer);
		
		// Retrieve provided values via this activity's Intent.
		Intent intent = getIntent();
		String url = intent.getStringExtra("browser_url");
		hideLogo = intent.getBooleanExtra("hide_logo", false);
		boolean addZoom = intent.getBooleanExtra("add_zoom", true);
		// -1 means no ad id was supplied, which leaves adSequence null.
		int adId = intent.getIntExtra("ad_id", -1);
		
		if (adId != -1) {
			adSequence = DallaZaApplication.getInstance().getAdSession().getListener();
			// The current sequence is kept only when its adId equals the id passed in; for
			// example, passing 7 while sequence 5 is current leaves adSequence null.
			if (adSequence != null && adSequence.adId != adId) {
				adSequence = null;
			}	
		} else {
			adSequence = null;
		}
		
		// Spinner shown while pages load.
		spinner = (ImageView) findViewById(R.id.spinner);
		spinnerAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_forever);
		
		// Init browser widget.
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(addZoom);
		// JavaScript is on and file URLs are off; zoom controls follow add_zoom, which defaults to
		// true.
		webView.getSettings().setAllowFileAccess(false);

		webView.setWebViewClient(new BrowserWebViewClient(this));

		// Build.VERSION.SDK holds the API level as a string. Level 7 and up gets the
		// fullscreen-capable chrome client; lower levels get the basic one.
		chromeClient = (Integer.parseInt(Build.VERSION.SDK) >= 7 ? new BrowserFullscreenChromeClient(this) : new BrowserChromeClient(this));
		
		// Attach the chrome client to the webview
		webView.setWebChromeClient(chromeClient);
		
		webViewContainer = (ViewGroup) findViewById(R.id.webViewContainer);

		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(this);
		
		logoView = findViewById(R.id.topLogo);
		// The logo shows only when the screen size class is not 2 and hide_logo is false.
		logoView.setVisibility((getScreenSizeClass() != 2 && !hideLogo) ? View.VISIBLE : View.GONE);
		logoView.setOnClickListener(this);
		
		// Finally load the page into the web view
		if (url != null) {
			String lowerUrl = url.trim().toLowerCase();
			// Is this an HTTP link or a MP4 video?
			if (!lowerUrl.startsWith("http") || lowerUrl.endsWith(".mp4") || lowerUrl.contains(".mp4?")) {
				// Hand non-HTTP links and MP4 videos to another app; when none takes them the
				// screen stays open.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
			} else {
		        spinner.startAnimation(spinnerAnimation);
		        spinner.setVisibility(View.VISIBLE);
				webView.loadUrl(url);
			}
		}			
	}
	
}
