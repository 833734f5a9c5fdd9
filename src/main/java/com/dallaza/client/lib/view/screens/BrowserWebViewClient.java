/*
 * Drives the browser screen's loading spinner and decides where links open. A page start shows and
 * animates the spinner, and a page finish stops and hides it and paints the container white. Each
 * link is first reported to adSequence, when there is one, with a time-based key and a depth
 * counter. It is then either loaded in this WebView or handed to an external VIEW intent.
 */
package com.dallaza.client.lib.view.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallaza.client.lib.DallaZaApplication;

final class BrowserWebViewClient
  extends WebViewClient
{
  private BrowserScreen screen;
  
  BrowserWebViewClient(BrowserScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onLoadResource(WebView view, String url)
  {
    super.onLoadResource(view, url);
  }
  
  @Override
  public final void onPageFinished(WebView view, String url)
  {
    screen.spinner.setAnimation(null);
    screen.spinner.setVisibility(View.GONE);
    screen.webViewContainer.setBackgroundColor(Color.WHITE);
    super.onPageFinished(view, url);
  }
  
  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    screen.spinner.startAnimation(screen.spinnerAnimation);
    screen.spinner.setVisibility(View.VISIBLE);
    super.onPageStarted(view, url, favicon);
  }
  
  @Override
  public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    super.onReceivedError(view, errorCode, description, failingUrl);
  }
  
  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    if (screen.adSequence != null)
    {
      // Set only while null, so every later link reuses the same time-in-seconds value.
      if (screen.sessionId == null) {
        screen.sessionId = (DallaZaApplication.currentTimeSeconds() + "");
      }
      screen.adSequence.recordBrowserLink(screen.sessionId, screen.navigationDepth + "", url);
      // The depth reported is the value before the increment, e.g. depth 2 is sent as "2" and then
      // becomes 3.
      screen.navigationDepth++;
    }
    String lowerUrl = url.trim().toLowerCase();
    boolean handled;
    // Web pages load in place; video files and other schemes go to an external viewer
    if ((lowerUrl.startsWith("http")) && (!lowerUrl.endsWith(".mp4")) && (!lowerUrl.contains(".mp4?")))
    {
      screen.spinner.startAnimation(screen.spinnerAnimation);
      screen.spinner.setVisibility(View.VISIBLE);
      view.loadUrl(url);
      handled = false;
    }
    else
    {
      Uri uri = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      try {
        screen.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // no installed app opens it, and the page stays as it is
      }
      // Returning true tells WebView not to load this URL itself, because an external activity was
      // asked to open it.
      handled = true;
    }
    return handled;
  }
}
