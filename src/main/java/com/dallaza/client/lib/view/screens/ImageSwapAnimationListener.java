/*
 * Last stage of an ad image swap: as soon as the incoming animation starts, hands the bitmap to
 * the ad screen through setAdBitmap and makes the ad view visible again after ImageSwapRunnable set
 * it to GONE.
 */
package com.dallaza.client.lib.view.screens;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;

final class ImageSwapAnimationListener
  implements Animation.AnimationListener
{
  private final Bitmap bitmap;
  private ImageSwapRunnable owner;
  
  ImageSwapAnimationListener(ImageSwapRunnable owner, Bitmap bitmap)
  {
    this.owner = owner;
    this.bitmap = bitmap;
  }
  
  @Override
  public final void onAnimationEnd(Animation incoming) {}
  
  @Override
  public final void onAnimationRepeat(Animation incoming) {}
  
  @Override
  public final void onAnimationStart(Animation incoming)
  {
    owner.owner.screen.setAdBitmap(bitmap);
    owner.owner.screen.adView.setVisibility(View.VISIBLE);
  }
}
