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
  public final boolean handleMessage(Message msg)
  {
    // The base screen sees the message first; this screen acts on what 2 only when the base left
    // it unhandled.
    boolean handled = super.handleMessage(msg);
    if (!handled) {
      switch (msg.what)
      {
      case 2: 
      {
        int leftLabel;
        int pageText;
        int rightLabel;
        // Picks the left label, page text and right label for the step, with rightLabel = -1
        // marking a page with no right button; step 3 falls into default and maps to the first
        // page.
        switch (step)
        {
        case stepSecond: 
          leftLabel = R.string.decline;
          pageText = R.string.tos2;
          rightLabel = R.string.next;
          break;
        case stepDeclined: 
          leftLabel = R.string.exit;
          pageText = R.string.tos3;
          rightLabel = -1;
          break;
        default: 
          leftLabel = R.string.decline;
          pageText = R.string.tos1;
          rightLabel = R.string.next;
          break;
        }
        tosText.setText(pageText);
        leftButton.setText(leftLabel);
        if (rightLabel != -1) {
          rightButton.setText(R.string.next);
        }
        // The last page hides the right button
        rightButton.setVisibility(rightLabel != -1 ? View.VISIBLE : View.INVISIBLE);
        handled = true;
        break;
      }
      default: 
        break;
      }
    }
    return handled;
  }
  
  @Override
  public void finish()
  {
    // Only a finished decision is written; leaving from step 0 or 1 changes no settings.
    if ((step == stepAccepted) || (step == stepDeclined))
    {
      DallaZaApplication app = (DallaZaApplication)getApplication();
      AppSettings settings = app.getPreferences();
      app.getAdSession();
      // Reports true for accepted (3) and false for declined (2).
      StatEvent.recordLoadResult(step == stepAccepted);
      if (step == stepAccepted) {
        // Only acceptance adds the 0x82 bits; FLAG_WELCOME_DONE below is set for both outcomes.
        settings.flags |= 0x82;
      }
      settings.flags |= AppSettings.FLAG_WELCOME_DONE;
      // The retry count is cleared and the scheduler started before savePreferences, so the new
      // flags and the zero count are stored in one save.
      settings.reportAttempts = 0;
      Scheduler.scheduleInOneMinute();
      app.savePreferences();
    }
    super.finish();
  }
  
  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    // The left button declines one page at a time, 0 to 1 to 2; on step 2 or 3 it sends what 4
    // instead of moving.
    if (id == R.id.leftButton)
    {
      DallaZaApplication app = (DallaZaApplication)getApplication();
      switch (step)
      {
      case stepFirst: 
        step = stepSecond;
        break;
      case stepSecond: 
        step = stepDeclined;
        break;
      default: 
        app.sendEmptyMessage(4);
        break;
      }
      // Sent for every left press, including the what 4 case.
      app.sendEmptyMessage(2);
    }
    else if (id == R.id.rightButton)
    {
      // The step must be 3 before finish runs so that finish records the acceptance.
      step = stepAccepted;
      DallaZaApplication.getInstance().showRecentOffers(12, -1);
      finish();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tos_screen);
    ((DallaZaApplication)getApplication()).startLocationUpdates();
    tosText = ((TextView)findViewById(R.id.tosText));
    leftButton = ((Button)findViewById(R.id.leftButton));
    rightButton = ((Button)findViewById(R.id.rightButton));
    leftButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    // A recreated activity starts over on the first page.
    step = stepFirst;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled;
    switch (keyCode)
    {
    // The back key behaves exactly like the left button and is always consumed, so
    // super.onKeyDown never sees it.
    case KeyEvent.KEYCODE_BACK: 
    {
      DallaZaApplication app = (DallaZaApplication)getApplication();
      switch (step)
      {
      case stepFirst: 
        step = stepSecond;
        break;
      case stepSecond: 
        step = stepDeclined;
        break;
      default: 
        app.sendEmptyMessage(4);
        break;
      }
      app.sendEmptyMessage(2);
      handled = true;
      break;
    }
    default: 
      handled = super.onKeyDown(keyCode, event);
      break;
    }
    return handled;
  }
  
  @Override
  public void onResume()
  {
    // Sends what 2 on every resume, including the first one right after onCreate.
    super.onResume();
    ((DallaZaApplication)getApplication()).sendEmptyMessage(2);
  }
}
