/*
 * Adds full-screen custom view support, such as video, to the browser's chrome client.
 * onShowCustomView moves the given view into customContainer, hides normalContainer and keeps the
 * callback. onHideCustomView undoes this and tells WebView through that callback. A non-null
 * browser.customView marks that a custom view is showing, and the callback is always stored
 * together with it.
 */
package com.dallaza.client.lib.view.screens;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

final class BrowserFullscreenChromeClient
  extends BrowserChromeClient
{
  private WebChromeClient.CustomViewCallback callback;
  private BrowserScreen browser;
  /**
   * -1 is MATCH_PARENT in both directions and gravity 17 is Gravity.CENTER.
   */
  private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1, 17);
  
  BrowserFullscreenChromeClient(BrowserScreen paramBrowserScreen)
  {
    super(paramBrowserScreen);
    browser = paramBrowserScreen;
  }
  
  @Override
  public final void onHideCustomView()
  {
    // With no custom view showing, a hide call changes nothing.
    if (browser.customView != null)
    {
      browser.customView.setVisibility(8);
      browser.customContainer.removeView(browser.customView);
      browser.customView = null;
      browser.customContainer.setVisibility(8);
      callback.onCustomViewHidden();
      browser.normalContainer.setVisibility(0);
    }
  }
  
  @Override
  public final void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback)
  {
    if (browser.customView != null)
    {
      // Only one custom view at a time: a second request is turned down at once by reporting it
      // hidden.
      paramCustomViewCallback.onCustomViewHidden();
      return;
    }
    browser.customContainer.addView(paramView, layoutParams);
    browser.customView = paramView;
    callback = paramCustomViewCallback;
    browser.normalContainer.setVisibility(8);
    browser.customContainer.setVisibility(0);
    browser.customContainer.bringToFront();
  }
}
