/*
 * Walks the user through terms-of-service pages using a step counter: 0 and 1 show the first two
 * pages, 2 is the declined page and 3 means accepted. The left button and the back key both move
 * the step from 0 to 1 to 2, and after that they send what 4 to the application. The right button
 * jumps straight to 3 and closes the screen. Every press ends with a what 2 message to the
 * application, and handleMessage redraws text and buttons for the current step when it receives
 * what 2. finish saves the outcome only when the step ended at 2 or 3.
 */
package com.dallaza.client.lib.view.screens;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallaza.client.lib.DallaZaApplication;
import com.dallaza.client.lib.ads.AppSettings;
import com.dallaza.client.lib.ads.Scheduler;
import com.dallaza.client.lib.ads.StatEvent;
import com.dallaza.client.uscellular.R;

public class TOSScreen
  extends DallaZaScreen
  implements View.OnClickListener
{
  private Button leftButton;
  private Button rightButton;
  private TextView tosText;
  /**
   * The current page; reset to 0 in onCreate and only ever moved forward, by onClick and
   * onKeyDown.
   */
  private int step = 0;
  private final int stepFirst = 0;
  private final int stepSecond = 1;
  private final int stepDeclined = 2;
  private final int stepAccepted = 3;
  
  @Override
  public final boolean handleMessage(Message paramMessage)
  {
    // The base screen sees the message first; this screen acts on what 2 only when the base left
    // it unhandled.
    boolean bool = super.handleMessage(paramMessage);
    if (!bool) {
      switch (paramMessage.what)
      {
      case 2: 
      {
        int i;
        int j;
        int k;
        // Picks left label i, page text j and right label k for the step, with k = -1 marking a
        // page with no right button; step 3 falls into default and maps to the first page.
        switch (step)
        {
        case 1: 
          i = R.string.decline;
          j = R.string.tos2;
          k = R.string.next;
          break;
        case 2: 
          i = R.string.exit;
          j = R.string.tos3;
          k = -1;
          break;
        default: 
          i = R.string.decline;
          j = R.string.tos1;
          k = R.string.next;
          break;
        }
        tosText.setText(j);
        leftButton.setText(i);
        if (k != -1) {
          rightButton.setText(R.string.next);
        }
        // The last page hides the right button
        rightButton.setVisibility(k != -1 ? 0 : 4);
        bool = true;
        break;
      }
      default: 
        break;
      }
    }
    return bool;
  }
  
  @Override
  public void finish()
  {
    // Only a finished decision is written; leaving from step 0 or 1 changes no settings.
    if ((step == 3) || (step == 2))
    {
      DallaZaApplication localDallaZaApplication = (DallaZaApplication)getApplication();
      AppSettings localAppSettings = localDallaZaApplication.getPreferences();
      localDallaZaApplication.getAdSession();
      // Reports true for accepted (3) and false for declined (2).
      StatEvent.recordLoadResult(step == 3);
      if (step == 3) {
        // Only acceptance adds the 0x82 bits; FLAG_32K below is set for both outcomes.
        localAppSettings.flags |= 0x82;
      }
      localAppSettings.flags |= AppSettings.FLAG_32K;
      // The retry count is cleared and the scheduler started before savePreferences, so the new
      // flags and the zero count are stored in one save.
      localAppSettings.reportAttempts = 0;
      Scheduler.scheduleInOneMinute();
      localDallaZaApplication.savePreferences();
    }
    super.finish();
  }
  
  @Override
  public void onClick(View paramView)
  {
    int i = paramView.getId();
    // The left button declines one page at a time, 0 to 1 to 2; on step 2 or 3 it sends what 4
    // instead of moving.
    if (i == R.id.leftButton)
    {
      DallaZaApplication localDallaZaApplication2 = (DallaZaApplication)getApplication();
      switch (step)
      {
      case 0: 
        step = 1;
        break;
      case 1: 
        step = 2;
        break;
      default: 
        localDallaZaApplication2.sendEmptyMessage(4);
        break;
      }
      // Sent for every left press, including the what 4 case.
      localDallaZaApplication2.sendEmptyMessage(2);
    }
    else if (i == R.id.rightButton)
    {
      // The step must be 3 before finish runs so that finish records the acceptance.
      step = 3;
      DallaZaApplication.getInstance().showRecentOffers(12, -1);
      finish();
    }
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.tos_screen);
    ((DallaZaApplication)getApplication()).startLocationUpdates();
    tosText = ((TextView)findViewById(R.id.tosText));
    leftButton = ((Button)findViewById(R.id.leftButton));
    rightButton = ((Button)findViewById(R.id.rightButton));
    leftButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    // A recreated activity starts over on the first page.
    step = 0;
  }
  
  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool;
    switch (paramInt)
    {
    // Key code 4 is the back key; it behaves exactly like the left button and is always consumed,
    // so super.onKeyDown never sees it.
    case 4: 
    {
      DallaZaApplication localDallaZaApplication = (DallaZaApplication)getApplication();
      switch (step)
      {
      case 0: 
        step = 1;
        break;
      case 1: 
        step = 2;
        break;
      default: 
        localDallaZaApplication.sendEmptyMessage(4);
        break;
      }
      localDallaZaApplication.sendEmptyMessage(2);
      bool = true;
      break;
    }
    default: 
      bool = super.onKeyDown(paramInt, paramKeyEvent);
      break;
    }
    return bool;
  }
  
  @Override
  public void onResume()
  {
    // Sends what 2 on every resume, including the first one right after onCreate.
    super.onResume();
    ((DallaZaApplication)getApplication()).sendEmptyMessage(2);
  }
}
