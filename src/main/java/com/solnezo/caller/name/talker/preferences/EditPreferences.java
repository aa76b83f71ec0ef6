/*
 * Shows the preference screen from R.xml.preferences, stored in the SpeakCallerName file. Each
 * time the screen resumes or pauses, it copies the saved ringtone, notification and alarm sound
 * URIs into the system default sounds.
 */
package com.solnezo.caller.name.talker.preferences;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.solnezo.caller.name.talker.R;

public class EditPreferences extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receivers and speech screens read "SpeakCallerName", so the boxes are saved there.
		getPreferenceManager().setSharedPreferencesName("SpeakCallerName");
		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	protected void onResume(){
	    super.onResume();
	    SharedPreferences prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
	    // Copies the stored ringtone, notification and alarm choices into the system defaults.
	    // A sound that was never chosen keeps its system default. Writing system ringtones needs
	    // the WRITE_SETTINGS permission.
	    Uri path = Uri.parse(prefs.getString("ringtone", "<unset>"));
	    // Each sound type is checked on its own, so choosing only a ringtone writes only the
	    // ringtone default.
	    if (prefs.contains("ringtone"))
	    	RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, path);

	    path = Uri.parse(prefs.getString("notification", "<unset>"));
	    if (prefs.contains("notification"))
	    	RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, path);

	    path = Uri.parse(prefs.getString("alarm", "<unset>"));
	    if (prefs.contains("alarm"))
	    	RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, path);
	}

	@Override
	protected void onPause(){
	    super.onPause();
	    SharedPreferences prefs = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
	    // Repeats the onResume copy when leaving the screen, so a sound picked while the screen
	    // was open reaches the system defaults then, rather than on the next visit.
	    Uri path = Uri.parse(prefs.getString("ringtone", "<unset>"));
	    if (prefs.contains("ringtone"))
	    	RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, path);

	    path = Uri.parse(prefs.getString("notification", "<unset>"));
	    if (prefs.contains("notification"))
	    	RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, path);

	    path = Uri.parse(prefs.getString("alarm", "<unset>"));
	    if (prefs.contains("alarm"))
	    	RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, path);
	}
	
}
