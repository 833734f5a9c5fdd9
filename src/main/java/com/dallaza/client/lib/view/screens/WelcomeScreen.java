/*
 * Shows a welcome page with exit and next buttons and counts how often it has been created. Next
 * opens TOSScreen unless server onboarding is enabled or bit 2 of the stored flags is set. In that
 * case it skips the terms: it shows offers or registration, sets user mode 3 and sends what 1 one second later.
 * Exit and the back key both send what 4 to the application.
 */
package com.dallaza.client.lib.view.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.uscellular.R;

public class WelcomeScreen
  extends DallaZaScreen
  implements View.OnClickListener
{
  private Button exitButton;
  private Button nextButton;
  
  @Override
  public final boolean handleMessage(Message msg)
  {
    return super.handleMessage(msg);
  }
  
  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    if (id == R.id.exitButton)
    {
      ((DallaZaApplication)getApplication()).sendEmptyMessage(4);
    }
    else if (id == R.id.nextButton)
    {
      DallaZaApplication app = DallaZaApplication.getInstance();
      AppSettings settings = app.getPreferences();
      // Example: with doServerOnboarding off and flags 0x80, 0x80 & 2 is 0, so TOSScreen opens; an
      // acceptance there ORs in 0x82, which carries bit 2, so later presses take the else branch.
      if ((!DallaZaApplication.getBooleanSetting("doServerOnboarding")) && ((settings.flags & 2L) == 0L))
      {
        startActivity(new Intent(app, TOSScreen.class));
      }
      else
      {
        app.showRecentOffers(12, -1);
        app.setUserMode(3);
        // The what 1 message is delayed by 1000 ms after the mode change rather than sent at once.
        app.sendDelayedMessage(1, 1000L);
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.welcome_screen);
    exitButton = ((Button)findViewById(R.id.exitButton));
    nextButton = ((Button)findViewById(R.id.nextButton));
    exitButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    DallaZaApplication app = (DallaZaApplication)getApplication();
    app.startLocationUpdates();
    // Incremented and saved on every onCreate, so a recreation of the activity also counts as a
    // display.
    app.getPreferences().welcomeDisplayCount++;
    app.savePreferences();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled;
    switch (keyCode)
    {
    // The back key does the same as the exit button and is always consumed.
    case KeyEvent.KEYCODE_BACK: 
      ((DallaZaApplication)getApplication()).sendEmptyMessage(4);
      handled = true;
      break;
    default: 
      handled = super.onKeyDown(keyCode, event);
      break;
    }
    return handled;
  }
}
