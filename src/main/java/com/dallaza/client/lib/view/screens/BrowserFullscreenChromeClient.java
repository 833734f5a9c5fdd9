/*
 * Adds full-screen custom view support, such as video, to the browser's chrome client.
 * onShowCustomView moves the given view into customContainer, hides normalContainer and keeps the
 * callback. onHideCustomView undoes this and tells WebView through that callback. A non-null
 * browser.customView marks that a custom view is showing, and the callback is always stored
 * together with it.
 */
package com.dallaza.client.lib.view.screens;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

final class BrowserFullscreenChromeClient
  extends BrowserChromeClient
{
  private WebChromeClient.CustomViewCallback callback;
  private BrowserScreen browser;
  private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
  
  BrowserFullscreenChromeClient(BrowserScreen screen)
  {
    super(screen);
    browser = screen;
  }
  
  @Override
  public final void onHideCustomView()
  {
    // With no custom view showing, a hide call changes nothing.
    if (browser.customView != null)
    {
      browser.customView.setVisibility(View.GONE);
      browser.customContainer.removeView(browser.customView);
      browser.customView = null;
      browser.customContainer.setVisibility(View.GONE);
      callback.onCustomViewHidden();
      browser.normalContainer.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback)
  {
    if (browser.customView != null)
    {
      // Only one custom view at a time: a second request is turned down at once by reporting it
      // hidden.
      customViewCallback.onCustomViewHidden();
      return;
    }
    browser.customContainer.addView(view, layoutParams);
    browser.customView = view;
    callback = customViewCallback;
    browser.normalContainer.setVisibility(View.GONE);
    browser.customContainer.setVisibility(View.VISIBLE);
    browser.customContainer.bringToFront();
  }
}
