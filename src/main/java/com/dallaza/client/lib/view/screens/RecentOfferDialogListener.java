/*
 * Dialog button handler that reloads the recent offers list and restarts its progress view,
 * whichever button was pressed.
 */
package com.dallaza.client.lib.view.screens;

import android.content.DialogInterface;

final class RecentOfferDialogListener
  implements DialogInterface.OnClickListener
{
  private RecentOfferScreen screen;
  
  RecentOfferDialogListener(RecentOfferScreen paramRecentOfferScreen)
  {
    screen = paramRecentOfferScreen;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    screen.refreshOffers();
    screen.progressDialog.resetCancelled();
  }
}
