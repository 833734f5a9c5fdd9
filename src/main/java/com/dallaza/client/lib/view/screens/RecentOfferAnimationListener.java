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
  
  RecentOfferAnimationListener(RecentOfferScreen screen, int position)
  {
    this.screen = screen;
    this.position = position;
  }
  
  @Override
  public final void onAnimationEnd(Animation animation)
  {
    screen.animateViews(screen.fadeInAnimation, null);
    screen.selectCategory(position);
  }
  
  @Override
  public final void onAnimationRepeat(Animation animation) {}
  
  @Override
  public final void onAnimationStart(Animation animation) {}
}
