/*
 * Handles a tap on an ad's ActionButton. It clears all notifications, then opens the button's
 * context menu if it has one. Otherwise it passes the button's position, action type and group to
 * tryShowAdDefault. When the ad screen came from the status bar, it first sets status code 2 and,
 * for action type 0 unless removeStatusNotificationOnDismiss is set, shows the ad sequence again.
 */
package com.dallaza.client.lib.view.screens;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.view.ActionButton;

final class AdClickListener
  implements View.OnClickListener
{
  private AdScreen screen;
  
  AdClickListener(AdScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onClick(View view)
  {
    ((NotificationManager)screen.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    ActionButton button = (ActionButton)view;
    if (button.hasEntries())
    {
      screen.openContextMenu(view);
      // Buttons with a context menu stop here, without touching status codes or calling
      // tryShowAdDefault.
      return;
    }
    int nodeId = button.getItem().value;
    if (screen.fromStatus)
    {
      DallaZaApplication.getInstance().setLastStatusCode(2);
      if ((!DallaZaApplication.getBooleanSetting("removeStatusNotificationOnDismiss")) && (nodeId == 0)) {
        ((DallaZaApplication)screen.getApplication()).showAd(screen.adSequence, false, true);
      }
    }
    DallaZaApplication.getInstance().tryShowAdDefault(button.getPosition(), nodeId, button.getGroupId());
  }
}
