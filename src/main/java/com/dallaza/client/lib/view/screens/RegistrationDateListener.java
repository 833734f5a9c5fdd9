/*
 * Copies the date picked in the dialog into the registration screen's birth fields, checks it
 * with validateBirthDate, showing any error, and then refreshes the shown birth date text.
 */
package com.dallaza.client.lib.view.screens;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class RegistrationDateListener
  implements DatePickerDialog.OnDateSetListener
{
  private RegistrationScreen screen;
  
  RegistrationDateListener(RegistrationScreen paramRegistrationScreen)
  {
    screen = paramRegistrationScreen;
  }
  
  @Override
  public final void onDateSet(DatePicker paramDatePicker, int paramInt1, int paramInt2, int paramInt3)
  {
    screen.birthYear = paramInt1;
    // DatePickerDialog gives months 0 to 11 and the value is stored unchanged, e.g. March arrives
    // as 2.
    screen.birthMonth = paramInt2;
    screen.birthDay = paramInt3;
    screen.validateBirthDate(new boolean[1], true);
    screen.updateBirthDateText();
  }
}
