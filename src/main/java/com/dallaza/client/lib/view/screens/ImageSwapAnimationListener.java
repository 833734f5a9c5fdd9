/*
 * Last stage of an ad image swap: as soon as the incoming animation starts, hands the bitmap to
 * the ad screen through setAdBitmap and makes the ad view visible again after ImageSwapRunnable set
 * it to GONE.
 */
package com.dallaza.client.lib.view.screens;

import android.graphics.Bitmap;
import android.view.animation.Animation;

final class ImageSwapAnimationListener
  implements Animation.AnimationListener
{
  private final Bitmap bitmap;
  private ImageSwapRunnable owner;
  
  ImageSwapAnimationListener(ImageSwapRunnable paramImageSwapRunnable, Bitmap paramBitmap)
  {
    owner = paramImageSwapRunnable;
    bitmap = paramBitmap;
  }
  
  @Override
  public final void onAnimationEnd(Animation paramAnimation) {}
  
  @Override
  public final void onAnimationRepeat(Animation paramAnimation) {}
  
  @Override
  public final void onAnimationStart(Animation paramAnimation)
  {
    owner.owner.screen.setAdBitmap(bitmap);
    // 0 is View.VISIBLE.
    owner.owner.screen.adView.setVisibility(0);
  }
}
