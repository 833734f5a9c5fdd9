/*
 * First stage of an ad image swap. When the outgoing animation ends, it posts an ImageSwapRunnable
 * to the ad view with the new bitmap and the incoming animation, instead of changing the view
 * inside the animation callback.
 */
package com.dallaza.client.lib.view.screens;

import android.graphics.Bitmap;
import android.view.animation.Animation;

final class AdImageAnimationListener
  implements Animation.AnimationListener
{
  private final Animation animation;
  private final Bitmap bitmap;
  final AdScreen screen;
  
  AdImageAnimationListener(AdScreen screen, Bitmap bitmap, Animation animation)
  {
    this.screen = screen;
    this.bitmap = bitmap;
    this.animation = animation;
  }
  
  @Override
  public final void onAnimationEnd(Animation outgoing)
  {
    // post queues the swap on the ad view's UI thread, to run after this callback returns.
    screen.adView.post(new ImageSwapRunnable(this, bitmap, animation));
  }
  
  @Override
  public final void onAnimationRepeat(Animation outgoing) {}
  
  @Override
  public final void onAnimationStart(Animation outgoing) {}
}
