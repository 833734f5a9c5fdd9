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
  
  BrowserChromeClient(BrowserScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result)
  {
    AlertDialog dialog = new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new JsDialogListener(this, result)).setCancelable(false).create();
    dialog.show();
    // Returning true tells WebView the alert is handled here, so it shows no dialog of its own and
    // waits for the result.
    return true;
  }
}
