/*
 * Reacts to three ad broadcasts for the ad screen. A dismiss event shows node 0. A banner timeout
 * stops the screen's timeout, resets the sequence to node 0, sets status code 6 and shows the pending node,
 * or node 0. It then clears notifications and shows the ad sequence again. A display-node event
 * shows the node id from the intent, or 0 if it is absent.
 */
package com.dallaza.client.lib.view.screens;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallaza.client.lib.DallaZaApplication;

final class AdReceiver
  extends BroadcastReceiver
{
  private AdScreen screen;
  
  AdReceiver(AdScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    DallaZaApplication app = (DallaZaApplication)screen.getApplication();
    String action = intent.getAction();
    // 1 means node 0 still has to be shown; it is cleared only when the pending node was shown.
    int showDefault = 1;
    if (action.equals("EVT_DISMISS_AD"))
    {
      screen.showNode(0);
      return;
    }
    if (action.equals("EVT_BANNER_TIMEOUT"))
    {
      screen.stopTimeout();
      if (screen.adSequence != null) {
        screen.adSequence.showNode(0);
      }
      app.setLastStatusCode(6);
      // Fall back to the default node when there is no pending node or it cannot be shown
      if (screen.pendingNodeId != 0)
      {
        // Example: pendingNodeId 5 with showNode(5) returning false leaves showDefault at 1, so
        // node 0 is shown next.
        boolean shown = screen.showNode(screen.pendingNodeId);
        if (shown) {
          showDefault = 0;
        }
      }
      if (showDefault != 0) {
        screen.showNode(0);
      }
      ((NotificationManager)screen.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
      app.showAd(screen.adSequence, false, true);
      return;
    }
    if (action.equals("EVT_EXECUTE_DISPLAY_NODE"))
    {
      int nodeId = intent.getIntExtra("KEY_NODE_ID", 0);
      screen.showNode(nodeId);
    }
  }
}
