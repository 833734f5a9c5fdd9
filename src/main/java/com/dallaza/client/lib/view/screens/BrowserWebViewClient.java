/*
 * Drives the browser screen's loading spinner and decides where links open. A page start shows and
 * animates the spinner, and a page finish stops and hides it and paints the container white (-1 is
 * 0xFFFFFFFF). Each link is first reported to adSlot, when there is one, with a time-based key and
 * a depth counter. It is then either loaded in this WebView or handed to an external VIEW intent.
 */
package com.dallaza.client.lib.view.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallaza.client.lib.DallaZaApplication;

final class BrowserWebViewClient
  extends WebViewClient
{
  private BrowserScreen screen;
  
  BrowserWebViewClient(BrowserScreen paramBrowserScreen)
  {
    screen = paramBrowserScreen;
  }
  
  @Override
  public final void onLoadResource(WebView paramWebView, String paramString)
  {
    super.onLoadResource(paramWebView, paramString);
  }
  
  @Override
  public final void onPageFinished(WebView paramWebView, String paramString)
  {
    screen.spinner.setAnimation(null);
    screen.spinner.setVisibility(8);
    screen.webViewContainer.setBackgroundColor(-1);
    super.onPageFinished(paramWebView, paramString);
  }
  
  @Override
  public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
  {
    screen.spinner.startAnimation(screen.spinnerAnimation);
    screen.spinner.setVisibility(0);
    super.onPageStarted(paramWebView, paramString, paramBitmap);
  }
  
  @Override
  public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
  {
    super.onReceivedError(paramWebView, paramInt, paramString1, paramString2);
  }
  
  @Override
  public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
  {
    if (screen.adSlot != null)
    {
      // Set only while null, so every later link reuses the same time-in-seconds value.
      if (screen.currentUrl == null) {
        screen.currentUrl = (DallaZaApplication.currentTimeSeconds() + "");
      }
      screen.adSlot.showDialogSlot(screen.currentUrl, screen.navigationDepth + "", paramString);
      BrowserScreen localBrowserScreen2 = screen;
      // The depth reported is the value before the increment, e.g. depth 2 is sent as "2" and then
      // becomes 3.
      localBrowserScreen2.navigationDepth = (1 + localBrowserScreen2.navigationDepth);
    }
    String str = paramString.trim().toLowerCase();
    boolean bool;
    // Web pages load in place; video files and other schemes go to an external viewer
    if ((str.startsWith("http")) && (!str.endsWith(".mp4")) && (!str.contains(".mp4?")))
    {
      screen.spinner.startAnimation(screen.spinnerAnimation);
      screen.spinner.setVisibility(0);
      paramWebView.loadUrl(paramString);
      bool = false;
    }
    else
    {
      Uri localUri = Uri.parse(paramString);
      Intent localIntent = new Intent("android.intent.action.VIEW", localUri);
      try {
        screen.startActivity(localIntent);
      } catch (ActivityNotFoundException e) {
        // no installed app opens it, and the page stays as it is
      }
      // Returning true tells WebView not to load this URL itself, because an external activity was
      // asked to open it.
      bool = true;
    }
    return bool;
  }
}
