/*
 * OK handler for the alert dialog built in BrowserChromeClient; confirming the JsResult lets the
 * page's JavaScript continue past its alert call.
 */
package com.dallaza.client.lib.view.screens;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsDialogListener
  implements DialogInterface.OnClickListener
{
  private BrowserChromeClient client;
  private final JsResult result;
  
  JsDialogListener(BrowserChromeClient paramBrowserChromeClient, JsResult paramJsResult)
  {
    client = paramBrowserChromeClient;
    result = paramJsResult;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    result.confirm();
  }
}
