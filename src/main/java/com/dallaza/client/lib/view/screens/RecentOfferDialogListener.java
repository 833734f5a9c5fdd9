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
  
  RecentOfferDialogListener(RecentOfferScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    screen.refreshOffers();
    screen.progressDialog.resetCancelled();
  }
}
