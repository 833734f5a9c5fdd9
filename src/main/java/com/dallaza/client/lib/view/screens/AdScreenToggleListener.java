/*
 * Toggles a keypad dialog on an AdScreen with each click; the screen's keypadDialog field, which
 * is null when the dialog is closed, decides whether the click opens or dismisses it.
 */
package com.dallaza.client.lib.view.screens;

import android.view.View;
import com.dallaza.client.lib.util.KeypadDialog;

/** An on-click listener to toggle the keypad display. */
final class AdScreenToggleListener implements View.OnClickListener {
  private AdScreen screen;

  AdScreenToggleListener(AdScreen screen) {
    this.screen = screen;
  }

  @Override
  public final void onClick(View v) {
    if (screen.keypadDialog == null) {
      screen.keypadDialog = new KeypadDialog(screen);
      screen.keypadDialog.keyListener = screen;
      screen.keypadDialog.show();

      // Let the screen finish setting up the dialog it now shows.
      screen.onKeypadShown(screen.keypadDialog);
    } else {
      screen.keypadDialog.dismiss();
      // Clearing the field makes the next click build a fresh dialog rather than reuse the
      // dismissed one.
      screen.keypadDialog = null;
    }
  }
}
