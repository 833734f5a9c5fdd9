/*
 * Listens for two broadcasts on behalf of the recent offers screen. A display-node event becomes a
 * report message to the application carrying ad, node and parent node ids, each 0 when missing
 * from the intent. A list-refresh event resets the progress bar, reloads the list, unbinds from
 * and stops ReportService, and then loads the next offer.
 */
package com.dallaza.client.lib.view.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.dallaza.client.lib.util.ReportService;

final class RecentOfferReceiver
  extends BroadcastReceiver
{
  private RecentOfferScreen screen;
  
  RecentOfferReceiver(RecentOfferScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action.equals("EVT_EXECUTE_DISPLAY_NODE"))
    {
      Message message = screen.application.createDisplayNodeMessage();
      Bundle data = new Bundle();
      data.putInt("KEY_AD_ID", intent.getIntExtra("KEY_AD_ID", 0));
      data.putInt("KEY_NODE_ID", intent.getIntExtra("KEY_NODE_ID", 0));
      data.putInt("KEY_PARENT_NODE_ID", intent.getIntExtra("KEY_PARENT_NODE_ID", 0));
      message.setData(data);
      screen.application.sendMessage(message);
    }
    else if (action.equals("EVT_REFRESH_ROLIST"))
    {
      if (screen.progressDialog != null)
      {
        // Reset to 0 out of 100 before the list reloads.
        screen.progressDialog.setProgress(0);
        screen.progressDialog.setMax(100);
      }
      screen.refreshOffers();
      // Unbinding comes before stopService, since a service that is still bound keeps running
      // after a stop request.
      screen.unbindService(screen.reportConnection);
      screen.stopService(new Intent(screen, ReportService.class));
      screen.loadNextOffer();
    }
  }
}
