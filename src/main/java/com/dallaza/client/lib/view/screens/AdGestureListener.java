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
  
  AdGestureListener(AdScreen paramAdScreen)
  {
    screen = paramAdScreen;
  }
  
  @Override
  public final boolean onDown(MotionEvent paramMotionEvent)
  {
    return true;
  }
  
  @Override
  public final boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    return true;
  }
  
  @Override
  public final void onLongPress(MotionEvent paramMotionEvent)
  {
    screen.toggleDetail();
  }
  
  @Override
  public final boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    if (screen.adView != null) {
      // Only the horizontal distance since the previous scroll callback is used, cut to an int,
      // e.g. a 12.7 pixel move scrolls by 12 and a -3.4 move by -3.
      screen.adView.scrollBy((int)paramFloat1, 0);
    }
    return true;
  }
  
  @Override
  public final void onShowPress(MotionEvent paramMotionEvent) {}
  
  @Override
  public final boolean onSingleTapUp(MotionEvent paramMotionEvent)
  {
    screen.toggleDetail();
    return true;
  }
}
