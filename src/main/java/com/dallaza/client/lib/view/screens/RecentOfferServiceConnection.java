/*
 * Once the bind to ReportService completes, hands the screen's progress view to the service
 * through setProgressView; disconnects do nothing. The binder is cast to ReportServiceBinder, so
 * this connection fits only that service.
 */
package com.dallaza.client.lib.view.screens;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dallaza.client.lib.util.ReportServiceBinder;

final class RecentOfferServiceConnection
  implements ServiceConnection
{
  private RecentOfferScreen screen;
  
  RecentOfferServiceConnection(RecentOfferScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    ((ReportServiceBinder)binder).getService().setProgressView(screen.progressDialog);
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name) {}
}
