/*
 * Watches for content changes, and when the music stream volume differs from the last value it
 * recorded, stops both announcement services and cancels the SMS notification with id 111. The
 * volumeUpDown switch, on by default, gates all of this, and a change up acts the same as a change
 * down.
 */
package com.solnezo.caller.name.talker.listener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.solnezo.caller.name.talker.services.CallServices;
import com.solnezo.caller.name.talker.services.SMSServices;

public class VolumeDetecor extends ContentObserver {

	Context context;
	private SharedPreferences sharedPreferences;
	int previousVolume;
	public static boolean stopTalking = false;

	public VolumeDetecor(Context c, Handler handler) {

		super(handler);
		context = c;
		sharedPreferences = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
		// Set the current volume in our previousVolume variable
		previousVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).
				getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		int currentVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).
				getStreamVolume(AudioManager.STREAM_MUSIC);

		// Calculate the delta
		int delta = previousVolume - currentVolume;
		// Any volume change stops the announcement when enabled
		if (sharedPreferences.getBoolean("volumeUpDown", true)) {
			// previousVolume is updated only inside this block, so while the switch is off it
			// keeps its old value, and the first check after re-enabling compares against that.
			if (delta > 0) {

				// Update the previousVolume variable

				previousVolume = currentVolume;
				try {
					// mNotificationManager is static on SMSServices and may still be null if that
					// service never ran; the caught exception covers that.
					SMSServices.mNotificationManager.cancel(111);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				context.stopService(new Intent(context, CallServices.class));
				context.stopService(new Intent(context, SMSServices.class));

			} else if (delta < 0) {

				// Update the previousVolume variable
				previousVolume = currentVolume;
				try {
					SMSServices.mNotificationManager.cancel(111);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				context.stopService(new Intent(context, CallServices.class));
				context.stopService(new Intent(context, SMSServices.class));

			}
		}
	}
}
