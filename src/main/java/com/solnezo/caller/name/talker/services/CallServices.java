/*
 * Runs speech as a started service: onCreate registers a settings observer and creates a
 * TextToSpeech engine with the service as its init listener, and only onInit speaks, once the
 * engine reports success. textToSpeak() is therefore read when the engine is ready, not when the
 * service starts, and SMSServices changes only that text.
 */
package com.solnezo.caller.name.talker.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.solnezo.caller.name.talker.broadcast.CallReceiver;
import com.solnezo.caller.name.talker.listener.VolumeDetecor;

/**
 * Speaks the caller's name once each time it is created, at the rate and pitch stored in the
 * "SpeakCallerName" preferences. A start while it runs speaks nothing more; stopping it silences it.
 * While it runs, a VolumeDetecor watches the system settings so that a volume key stops it.
 */
public class CallServices extends Service implements TextToSpeech.OnInitListener {

	private TextToSpeech textToSpeech;
	private VolumeDetecor volumeDetecor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		volumeDetecor = new VolumeDetecor(this, new Handler());
		// The true flag also delivers changes to any row under Settings.System; onDestroy must
		// unregister it, or the observer outlives the service.
		getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeDetecor);
		textToSpeech = new TextToSpeech(this, this);
	}

	@Override
	public void onInit(int status) {
		// On any other status nothing is spoken and the service keeps running.
		if (status == TextToSpeech.SUCCESS) {
			SharedPreferences sharedPref = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
			textToSpeech.setSpeechRate(sharedPref.getFloat("rate", 1.0f));
			textToSpeech.setPitch(sharedPref.getFloat("pitch", 1.0f));
			// QUEUE_FLUSH drops anything still queued on the engine before speaking.
			textToSpeech.speak(textToSpeak(), TextToSpeech.QUEUE_FLUSH, null, null);
		}
	}

	/** What this service speaks: the caller's name, or "Unknown". */
	protected String textToSpeak() {
		return CallReceiver.incomingCallerName;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(volumeDetecor);
		textToSpeech.stop();
		textToSpeech.shutdown();
		super.onDestroy();
	}
}
