/*
 * Decides whether a message alert plays sound and vibrates, from the message's status bits, the
 * caller's vibrate and mute arguments and override bits in the application's state flags,
 * returning both answers through one-element arrays.
 */
package com.dallaza.client.lib.util;

import android.media.MediaPlayer;

import com.dallaza.client.lib.DallaZaApplication;

public class PlaybackFlags {
	private static final String TAG = PlaybackFlags.class.getSimpleName();

	// media player state flags
	private static MediaPlayer player = null;
	private static int state = -1;

	public static void resolveFlags(final long messageStatus, final boolean vibrate, final boolean mute, final boolean[] playSound, final boolean[] vibrateMode) {
		boolean tmpPlaySound = false;
		boolean tmpVibrateMode = false;

		// determine the play sound and vibrate flags
		if((0x400L & messageStatus) > 0) {
			// With bit 0x400 set, the vibrate argument decides vibration, and sound plays only
			// when not vibrating and mute is true; otherwise bits 0x10 and 0x1 decide, e.g. 0x10
			// alone gives both, 0x11 gives vibrate only and 0 gives sound only.
			tmpVibrateMode = vibrate;

			if(!vibrate && mute) {
				tmpPlaySound = true;
			}
		} else {
			// with only 0x1 set neither flag is turned on
			if((0x10L & messageStatus) > 0 && (1L & messageStatus) == 0) {
				tmpPlaySound = true;
				tmpVibrateMode = true;
			} else if((0x10L & messageStatus) > 0 && (1L & messageStatus) > 0) {
				tmpVibrateMode = true;
			} else if((0x10L & messageStatus) == 0 && (1L & messageStatus) == 0) {
				tmpPlaySound = true;
			}
		}

		// get the state flags and determine if there's a forced override flag
		DallaZaApplication myApp = DallaZaApplication.getInstance();
		long stateFlags = myApp.getStateFlags();

		// State bits override the result: 0x800 forces vibration off and 0x1 forces sound off,
		// e.g. status 0x10 with state 0x1 gives vibrate only.
		if((0x800L & stateFlags) != 0) {
			tmpVibrateMode = false;
		}

		if((1L & stateFlags) != 0) {
			tmpPlaySound = false;
		}

		// set parameters for return
		playSound[0] = tmpPlaySound;
		vibrateMode[0] = tmpVibrateMode;
	}
}
