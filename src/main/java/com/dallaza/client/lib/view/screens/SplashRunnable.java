/*
 * Posted task whose run calls SplashScreen.routeToNextScreen to leave the splash screen.
 */
package com.dallaza.client.lib.view.screens;

final class SplashRunnable
  implements Runnable
{
  private SplashScreen screen;
  
  SplashRunnable(SplashScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void run()
  {
    SplashScreen.routeToNextScreen();
  }
}
