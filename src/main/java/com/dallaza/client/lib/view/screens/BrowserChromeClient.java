/*
 * Replaces the WebView's JavaScript alert with a native dialog that has only an OK button and
 * cannot be cancelled. The page's alert is released only when JsDialogListener confirms the
 * JsResult.
 */
package com.dallaza.client.lib.view.screens;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class BrowserChromeClient
  extends WebChromeClient
{
  private BrowserScreen screen;
  
  BrowserChromeClient(BrowserScreen paramBrowserScreen)
  {
    screen = paramBrowserScreen;
  }
  
  @Override
  public boolean onJsAlert(WebView paramWebView, String paramString1, String paramString2, JsResult paramJsResult)
  {
    AlertDialog localAlertDialog = new AlertDialog.Builder(paramWebView.getContext()).setMessage(paramString2).setPositiveButton(android.R.string.ok, new JsDialogListener(this, paramJsResult)).setCancelable(false).create();
    localAlertDialog.show();
    // Returning true tells WebView the alert is handled here, so it shows no dialog of its own and
    // waits for the result.
    return true;
  }
}
