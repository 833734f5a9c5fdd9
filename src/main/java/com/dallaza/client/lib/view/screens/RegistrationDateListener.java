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
  
  RegistrationDateListener(RegistrationScreen screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onDateSet(DatePicker view, int year, int month, int day)
  {
    screen.birthYear = year;
    // DatePickerDialog gives months 0 to 11 and the value is stored unchanged, e.g. March arrives
    // as 2.
    screen.birthMonth = month;
    screen.birthDay = day;
    screen.validateBirthDate(new boolean[1], true);
    screen.updateBirthDateText();
  }
}
