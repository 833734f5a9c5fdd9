/*
 * Runs from the ad view's message queue after an outgoing animation ends. It hides the ad view,
 * sets the new bitmap and starts the incoming animation, whose listener makes the view visible
 * again when that animation starts.
 */
package com.dallaza.client.lib.view.screens;

import android.graphics.Bitmap;
import android.view.animation.Animation;

final class ImageSwapRunnable
  implements Runnable
{
  private final Animation animation;
  private final Bitmap bitmap;
  final AdImageAnimationListener owner;
  
  ImageSwapRunnable(AdImageAnimationListener paramAdImageAnimationListener, Bitmap paramBitmap, Animation paramAnimation)
  {
    owner = paramAdImageAnimationListener;
    bitmap = paramBitmap;
    animation = paramAnimation;
  }
  
  @Override
  public final void run()
  {
    // 8 is View.GONE, so the new image is not seen before the incoming animation begins.
    owner.screen.adView.setVisibility(8);
    owner.screen.adView.setImageBitmap(bitmap);
    animation.setAnimationListener(new ImageSwapAnimationListener(this, bitmap));
    owner.screen.adView.startAnimation(animation);
  }
}
