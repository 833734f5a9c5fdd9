/*
 * When the animation ends, starts the screen's fade-in animation through animateViews and then
 * selects the category at the position given when this listener was built.
 */
package com.dallaza.client.lib.view.screens;

import android.view.animation.Animation;

final class RecentOfferAnimationListener
  implements Animation.AnimationListener
{
  /**
   * Category index fixed at construction; later taps need a new listener to change it.
   */
  private final int position;
  private RecentOfferScreen screen;
  
  RecentOfferAnimationListener(RecentOfferScreen paramRecentOfferScreen, int paramInt)
  {
    screen = paramRecentOfferScreen;
    position = paramInt;
  }
  
  @Override
  public final void onAnimationEnd(Animation paramAnimation)
  {
    screen.animateViews(screen.fadeInAnimation, null);
    screen.selectCategory(position);
  }
  
  @Override
  public final void onAnimationRepeat(Animation paramAnimation) {}
  
  @Override
  public final void onAnimationStart(Animation paramAnimation) {}
}
