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
  
  JsDialogListener(BrowserChromeClient client, JsResult result)
  {
    this.client = client;
    this.result = result;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    result.confirm();
  }
}
