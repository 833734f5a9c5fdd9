/*
 * When the animation ends, hides the ad view. Unless the screen was dismissed or the application
 * has shut down, it then sets result 1 when resultOnClose asks for it and closes the screen.
 */
package com.dallaza.client.lib.view.screens;

import android.view.View;
import android.view.animation.Animation;

import com.dallaza.client.lib.DallaZaApplication;

final class AdAnimationEndListener
  implements Animation.AnimationListener
{
  private final DallaZaApplication application;
  private AdScreen screen;
  
  AdAnimationEndListener(AdScreen screen, DallaZaApplication application)
  {
    this.screen = screen;
    this.application = application;
  }
  
  @Override
  public final void onAnimationEnd(Animation animation)
  {
    screen.adView.setVisibility(View.GONE);
    if ((!screen.dismissed) && (!application.isShutDown()))
    {
      if (screen.resultOnClose) {
        screen.setResult(1);
      }
      // Any Throwable from closeScreen is caught and dropped, so the view stays hidden and the
      // callback returns normally.
      try
      {
        screen.closeScreen();
      }
      catch (Throwable ignored) {}
    }
  }
  
  @Override
  public final void onAnimationRepeat(Animation animation) {}
  
  @Override
  public final void onAnimationStart(Animation animation) {}
}
