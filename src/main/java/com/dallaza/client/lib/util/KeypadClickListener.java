/*
 * Turns a tap on one keypad view into a key code for the dialog's keyListener: indexes 0 to 9 give
 * KEYCODE_0 to KEYCODE_9, 10 gives KEYCODE_STAR, 11 gives KEYCODE_POUND and 12 gives 257.
 */
package com.dallaza.client.lib.util;

import android.view.KeyEvent;
import android.view.View;

final class KeypadClickListener implements View.OnClickListener {
	private final int keyIndex;

	private KeypadDialog dialog;
	
	KeypadClickListener(final KeypadDialog dialog, final int keyIndex) {
		this.dialog = dialog;
		this.keyIndex = keyIndex;
	}

	@Override
	public final void onClick(View view) {
		int value = 0;
		
		switch (keyIndex) {
			case 0:
				value = KeyEvent.KEYCODE_0;
				break;
			case 1:
				value = KeyEvent.KEYCODE_1;
				break;
			case 2:
				value = KeyEvent.KEYCODE_2;
				break;
			case 3:
				value = KeyEvent.KEYCODE_3;
				break;
			case 4:
				value = KeyEvent.KEYCODE_4;
				break;
			case 5:
				value = KeyEvent.KEYCODE_5;
				break;
			case 6:
				value = KeyEvent.KEYCODE_6;
				break;
			case 7:
				value = KeyEvent.KEYCODE_7;
				break;
			case 8:
				value = KeyEvent.KEYCODE_8;
				break;
			case 9:
				value = KeyEvent.KEYCODE_9;
				break;
			case 10:
				value = KeyEvent.KEYCODE_STAR;
				break;
			case 11:
				value = KeyEvent.KEYCODE_POUND;
				break;
			case 12:
				// cancel key
				value = 257;
				break;
			default:
				value = -1;
				break;
		}

		// Any other index leaves -1 and nothing is reported.
		if (value >= 0) {
			dialog.keyListener.onValue(value);
		}
	}

}
