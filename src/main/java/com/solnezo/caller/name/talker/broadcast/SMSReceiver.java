/*
 * Handles incoming SMS broadcasts. It joins the message's PDUs into the static message string,
 * puts the sender's contact name in the static senderName, and then restarts SMSServices according
 * to the ringer mode and the SpeakCallerName switches. It then replaces a single static call-state
 * listener that starts or stops SMSServices according to announceWhenCallReceived when a call goes
 * off hook. An exception while parsing or starting is printed and skips the service start, but the
 * listener is still replaced.
 */
package com.solnezo.caller.name.talker.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.solnezo.caller.name.talker.services.CallServices;
import com.solnezo.caller.name.talker.services.SMSServices;

public class SMSReceiver extends BroadcastReceiver {
	Context mContext;
	AudioManager am;
	Intent smsServices;
	Intent callServices;
	final SmsManager sms = SmsManager.getDefault();
	/**
	 * Both are written on each SMS before SMSServices is restarted; message is reset to empty
	 * first, so parts from an earlier SMS are not kept.
	 */
	public static String message = "", senderName = null;
	private SharedPreferences sharedPref;
	/**
	 * The one call-state listener. Each SMS replaces it, so listeners do not pile up.
	 */
	private static PhoneStateListener callStateListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		callServices = new Intent(context, CallServices.class);
		smsServices = new Intent(context, SMSServices.class);
		mContext = context;
		Bundle extras = intent.getExtras();
		sharedPref = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
		String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (extras != null) {

			try {
				Object[] pdusObj = (Object[]) extras.get("pdus");
				SmsMessage[] currentMessage = new SmsMessage[pdusObj.length]; // currentMessage[i]
				// represents
				// current
				// message
				message = "";
				// Parts are appended in PDU order as they came, so whitespace at part boundaries
				// is kept.
				for (int i = 0; i < currentMessage.length; i++) {

					// to support android 6.x
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// From Android 6.0 each PDU is decoded with the format extra (3gpp or
						// 3gpp2) sent alongside it.
						String format = extras.getString("format");
						currentMessage[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i], format);
					} else {
						currentMessage[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					}

					// the sender is taken from the first part of the message
					if (i == 0) {
						// A sender with no matching contact gives "Unknown".
						senderName = getContactName(currentMessage[i].getDisplayOriginatingAddress());
					}
					message += currentMessage[i].getDisplayMessageBody();
					// get just message using getDisplayMessageBody()
				}

				// Normal mode always announces; silent and vibrate need their switch, which
				// defaults to off. Any other ringer mode starts nothing.
				switch (am.getRingerMode()) {
					case AudioManager.RINGER_MODE_SILENT:

						boolean whileSilentMode = sharedPref.getBoolean("AnnouncewhileSilentMode", false);
						if (whileSilentMode) {
							// Stopping first means a service still speaking an earlier message is
							// destroyed and created afresh, rather than only receiving another
							// start command.
							context.stopService(new Intent(context, SMSServices.class));
							context.startService(new Intent(context, SMSServices.class));

						}
						break;

					case AudioManager.RINGER_MODE_VIBRATE:

						boolean whileVibrateMode = sharedPref.getBoolean("AnnouncewhileVibrationMode", false);
						if (whileVibrateMode) {

							context.stopService(new Intent(context, SMSServices.class));
							context.startService(new Intent(context, SMSServices.class));

						}
						break;

					case AudioManager.RINGER_MODE_NORMAL:
						context.stopService(new Intent(context, SMSServices.class));
						context.startService(new Intent(context, SMSServices.class));
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		TelephonyManager mtelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (callStateListener != null) {
			mtelephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// The listener captures this receiver's context, preferences and smsServices intent, and
		// keeps using them after onReceive returns until the next SMS replaces it.
		callStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);

				switch (state) {
					// Only OFFHOOK acts: with announceWhenCallReceived on, the SMS announcement is
					// started, otherwise it is stopped; RINGING and IDLE are ignored.
					case TelephonyManager.CALL_STATE_OFFHOOK:
						boolean whileWaiting = sharedPref.getBoolean(
								"announceWhenCallReceived", false);
						if (whileWaiting) {
							context.startService(smsServices);
						} else {
							context.stopService(smsServices);
						}
						break;
					default:
						break;
				}
			}
		};
		// Registering delivers the current call state at once, so if a call is already off hook,
		// the listener acts right after the SMS arrives.
		mtelephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public String getContactName(String numberName) {
		// Returns the first PhoneLookup match's display name, or "Unknown" when none matches; it
		// relies on mContext having been set in onReceive.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(numberName));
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
