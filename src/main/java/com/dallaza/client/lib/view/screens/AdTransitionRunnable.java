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
  
  AdTransitionRunnable(AdScreen screen, long flags, Bitmap bitmap)
  {
    this.screen = screen;
    this.flags = flags;
    this.bitmap = bitmap;
  }
  
  @Override
  public final void run()
  {
    Animation slide;
    Animation fade;
    if ((flags & AdSequence.FLAG_STARTED) != 0L)
    {
      slide = screen.slideIn;
      fade = screen.fadeIn;
    }
    else
    {
      slide = screen.slideOut;
      fade = screen.fadeOut;
    }
    // startTransition takes the fade animation first and the slide second.
    screen.startTransition(fade, slide, bitmap);
  }
}
