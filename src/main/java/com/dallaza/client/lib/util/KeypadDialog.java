/*
 * Shows a keypad dialog with no title whose thirteen key views are indexed 0 to 9 for digits, 10
 * for star, 11 for pound and 12 for cancel. Taps go through one KeypadClickListener per key, and
 * hardware digit, star and pound presses go through onKeyDown; both report a KeyEvent key code to
 * keyListener.onValue, which must be set before the first key event.
 */
package com.dallaza.client.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.dallaza.client.uscellular.R;

public final class KeypadDialog extends Dialog {
	/**
	 * Never set inside this class, so the owner assigns it.
	 */
	public IntListener keyListener;

	private final View[] keyViews = new View[13];
	
	public KeypadDialog(final Context context) {
		super(context);
	}

	/**
	 * Hides the specified keys. Ranges must be between 0 and 12
	 * 
	 * @param values Array of values to hide
	 */
	public final void hideKeys(final int[] values) {
		for (int i = 0; i < values.length; i++) {
			int value = values[i];
			// Indexes outside 0 to 12 are ignored, and views exist only after onCreate; e.g. {10,
			// 11} hides star and pound but keeps their layout space, because INVISIBLE is used
			// rather than GONE.
			if(value >= 0 && value <= 12) {
				keyViews[value].setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fill the views and set click listeners for each key
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request just before this must come before setContentView, as Android
		// requires.
		setContentView(R.layout.keypad);

		keyViews[1] = findViewById(R.id.keypad_1);
		keyViews[2] = findViewById(R.id.keypad_2);
		keyViews[3] = findViewById(R.id.keypad_3);
		keyViews[4] = findViewById(R.id.keypad_4);
		keyViews[5] = findViewById(R.id.keypad_5);
		keyViews[6] = findViewById(R.id.keypad_6);
		keyViews[7] = findViewById(R.id.keypad_7);
		keyViews[8] = findViewById(R.id.keypad_8);
		keyViews[9] = findViewById(R.id.keypad_9);
		keyViews[0] = findViewById(R.id.keypad_0);
		keyViews[10] = findViewById(R.id.keypad_Star);
		keyViews[11] = findViewById(R.id.keypad_Pound);
		keyViews[12] = findViewById(R.id.keypad_Cancel);
		
		for (int i = 0; i < keyViews.length; i++) {
			// Each listener carries its array index, which KeypadClickListener turns into a key
			// code.
			keyViews[i].setOnClickListener(new KeypadClickListener(this, i));
		}
		
	}

	/**
	 * On key down event
	 * 
	 * @param keyCode Keycode currently depressed
	 * @param event Event for the depressed key
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
		case KeyEvent.KEYCODE_STAR:
		case KeyEvent.KEYCODE_POUND:
			// The raw key code is passed on unchanged, matching what a tap on the same key sends.
			keyListener.onValue(keyCode);
			break;
		default:
			// Other keys, such as back, keep the dialog's default handling.
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}
}
