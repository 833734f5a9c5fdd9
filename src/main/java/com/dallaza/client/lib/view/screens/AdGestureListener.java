/*
 * Turns touches on the ad screen into actions: a single tap or a long press toggles the detail
 * view, and a drag scrolls the ad image sideways. onDown returns true so the detector keeps
 * receiving the rest of the gesture, and flings are consumed without any effect.
 */
package com.dallaza.client.lib.view.screens;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class AdGestureListener
  extends GestureDetector.SimpleOnGestureListener
{
  private AdScreen screen;
  
  AdGestureListener(AdScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final boolean onDown(MotionEvent event)
  {
    return true;
  }
  
  @Override
  public final boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY)
  {
    return true;
  }
  
  @Override
  public final void onLongPress(MotionEvent event)
  {
    screen.toggleDetail();
  }
  
  @Override
  public final boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY)
  {
    if (screen.adView != null) {
      // Only the horizontal distance since the previous scroll callback is used, cut to an int,
      // e.g. a 12.7 pixel move scrolls by 12 and a -3.4 move by -3.
      screen.adView.scrollBy((int)distanceX, 0);
    }
    return true;
  }
  
  @Override
  public final void onShowPress(MotionEvent event) {}
  
  @Override
  public final boolean onSingleTapUp(MotionEvent event)
  {
    screen.toggleDetail();
    return true;
  }
}
