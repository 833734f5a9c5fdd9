/*
 * Picks the slide and fade animations for an ad change from the sequence flags and starts the
 * transition with the new bitmap: with FLAG_STARTED set it uses slideIn and fadeIn, otherwise
 * slideOut and fadeOut.
 */
package com.dallaza.client.lib.view.screens;

import android.graphics.Bitmap;
import android.view.animation.Animation;

import com.dallaza.client.lib.ads.AdSequence;

final class AdTransitionRunnable
  implements Runnable
{
  private final long flags;
  private final Bitmap bitmap;
  private AdScreen screen;
  
  AdTransitionRunnable(AdScreen paramAdScreen, long paramLong, Bitmap paramBitmap)
  {
    screen = paramAdScreen;
    flags = paramLong;
    bitmap = paramBitmap;
  }
  
  @Override
  public final void run()
  {
    Animation localAnimation1;
    Animation localAnimation2;
    if ((flags & AdSequence.FLAG_STARTED) != 0L)
    {
      localAnimation1 = screen.slideIn;
      localAnimation2 = screen.fadeIn;
    }
    else
    {
      localAnimation1 = screen.slideOut;
      localAnimation2 = screen.fadeOut;
    }
    // startTransition takes the fade animation first and the slide second.
    screen.startTransition(localAnimation2, localAnimation1, bitmap);
  }
}
