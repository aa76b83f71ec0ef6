/*
 * Reacts to phone-state broadcasts by starting or stopping CallServices. On RINGING it stores the
 * caller's contact name in the static incomingCallerName. It then starts the service at most once,
 * depending on the ringer mode, the switches in the SpeakCallerName preferences, and whether a
 * call is already active. It tracks that last fact itself: OFFHOOK writes CALL_STATUS true and
 * IDLE writes it false, so a RINGING seen while CALL_STATUS is true is a second call arriving
 * during a live one. Any other state clears the name and stops the service.
 */
package com.solnezo.caller.name.talker.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.solnezo.caller.name.talker.services.CallServices;
import com.solnezo.caller.name.talker.services.SMSServices;

import java.util.List;

public class CallReceiver extends BroadcastReceiver {

	Intent service_intent, smsServices;
	public static String incomingCallerName;
	private AudioManager audioManager;
	private List<ActivityManager.RunningServiceInfo> serviceInfos;
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor prefEditor;
	/**
	 * Static, and reset to 1 on every broadcast; nothing in this class reads it.
	 */
	static int countRepeatSpeakingName = 1;

	Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		sharedPref = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
		service_intent = new Intent(mContext, CallServices.class);
		smsServices = new Intent(mContext, SMSServices.class);

	/* get the phone state and the incoming number */
		
		countRepeatSpeakingName = 1;
		String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
		String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

		if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			incomingCallerName = getContactName(number);
			
			// With no call in progress, a normal ringer always announces, while silent and vibrate
			// announce only if their switch is on, and both switches default to off.
			if(!getCallStatus(context)){
				
				/* it tell you that in which mode your phone is like vibrate, ringing and silent */
				
				switch (audioManager.getRingerMode()) {
				
					case AudioManager.RINGER_MODE_SILENT:
						
						boolean	whileSilentMode = sharedPref.getBoolean("AnnouncewhileSilentMode", false);
						if (whileSilentMode) {
							startCallService(context);
						}
						break;

					case AudioManager.RINGER_MODE_VIBRATE:
						
						boolean	whileVibrateMode = sharedPref.getBoolean("AnnouncewhileVibrationMode", false);
						if (whileVibrateMode) {
							startCallService(context);
						}
						break;

					case AudioManager.RINGER_MODE_NORMAL:
						
						startCallService(context);
						break;
				}
			}
			else if(getCallStatus(context)) {
				
				// A call is already active, so this RINGING is a waiting call; it is announced
				// only when announceWhenCallReceived is on.
				boolean	whileWaiting = sharedPref.getBoolean("announceWhenCallReceived", false);
				if (whileWaiting) {
					startCallService(context);
				}
			}
		}
		
		 else if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			
			// Clearing CALL_STATUS here makes the next RINGING count as a fresh call.
			stopCallService(mContext);
			setCallStatus(false, context);
			
		} else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			
			// Answering or dialling ends the announcement and marks a call as active until IDLE
			// arrives.
			stopCallService(mContext);
			setCallStatus(true, context);

			
		}else{
			incomingCallerName = "";
			stopCallService(mContext);
		}
	
	}

/* getting the call status weather call is ongoing or not */
	
	
	private boolean getCallStatus(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences
				("SpeakCallerName", Context.MODE_PRIVATE);
		
		// Defaults to false, so before any OFFHOOK has been seen, a ringing call is treated as the
		// only call.
		return sharedPref.getBoolean("CALL_STATUS", false);
	}

/* setting the call status weather call is ongoing or not */
	
	private void setCallStatus(boolean Status, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences
				("SpeakCallerName", Context.MODE_PRIVATE);
		prefEditor = sharedPref.edit();
		prefEditor.putBoolean("CALL_STATUS", Status);
		// commit() writes synchronously, so the new status is stored before onReceive returns and
		// the next broadcast can read it.
		prefEditor.commit();
		
	}

/* check weather service is already running or not. */
	public boolean isTextToSpeechRunning(Context context) {
		try {
			String myServiceName = "com.solnezo.caller.name.talker.services.CallServices";
			ActivityManager manager = (ActivityManager) context.getSystemService(
					Context.ACTIVITY_SERVICE);
			// Matches by fully qualified class name across all running services; any exception
			// during the query is printed and reported as not running.
			serviceInfos = manager.getRunningServices(Integer.MAX_VALUE);

			for (ActivityManager.RunningServiceInfo service : serviceInfos) {
				if (myServiceName.equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/* start the service only ONCE at a time */
	public void startCallService(Context context) {
		if (!isTextToSpeechRunning(context)) {
			context.startService(new Intent(context, CallServices.class));
		}
	}

	/* stop the service only if it is running */
	
	public void stopCallService(Context context) {
		if (isTextToSpeechRunning(context))
			context.stopService(new Intent(context, CallServices.class));
	}
	
	/* 
	 * Getting the contact name using phone number
	 */
	public String getContactName(String numberName) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(numberName));
		// Looks the number up through PhoneLookup and returns the first match's display name, or
		// "Unknown" when no contact matches; it uses mContext, so it only works after onReceive
		// has set it.
		Cursor c = mContext.getContentResolver().query(uri,
				new String[]{ContactsContract.Data.DISPLAY_NAME},
				null, null, null);
		String display_name = "Unknown";
		if (c.getCount() > 0) {
			c.moveToFirst();
			display_name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
		}
		c.close();
		return display_name;
	}
}
