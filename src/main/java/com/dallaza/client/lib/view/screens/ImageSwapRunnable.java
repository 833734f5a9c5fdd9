/*
 * Runs from the ad view's message queue after an outgoing animation ends. It hides the ad view,
 * sets the new bitmap and starts the incoming animation, whose listener makes the view visible
 * again when that animation starts.
 */
package com.dallaza.client.lib.view.screens;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;

final class ImageSwapRunnable
  implements Runnable
{
  private final Animation animation;
  private final Bitmap bitmap;
  final AdImageAnimationListener owner;
  
  ImageSwapRunnable(AdImageAnimationListener owner, Bitmap bitmap, Animation animation)
  {
    this.owner = owner;
    this.bitmap = bitmap;
    this.animation = animation;
  }
  
  @Override
  public final void run()
  {
    // Hidden, so the new image is not seen before the incoming animation begins.
    owner.screen.adView.setVisibility(View.GONE);
    owner.screen.adView.setImageBitmap(bitmap);
    animation.setAnimationListener(new ImageSwapAnimationListener(this, bitmap));
    owner.screen.adView.startAnimation(animation);
  }
}
