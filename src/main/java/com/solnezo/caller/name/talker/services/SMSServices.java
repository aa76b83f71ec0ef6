/*
 * Reads an SMS aloud by reusing CallServices' engine and settings observer, and adds a
 * notification for as long as the service lives. The notification manager is kept in a public
 * static field that onCreate sets and onDestroy uses again to remove the notification.
 */
package com.solnezo.caller.name.talker.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.solnezo.caller.name.talker.R;
import com.solnezo.caller.name.talker.StopSmsSpeakingServices;
import com.solnezo.caller.name.talker.broadcast.SMSReceiver;

/**
 * Reads the last SMS aloud, its sender first, as CallServices speaks a caller's name. While it
 * runs it shows notification 111, whose tap opens StopSmsSpeakingServices to stop the reading.
 */
public class SMSServices extends CallServices {

	public static NotificationManager mNotificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		PendingIntent stopIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, StopSmsSpeakingServices.class), 0);
		mNotificationManager.notify(111, new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.sym_action_chat)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(SMSReceiver.senderName)
				.setContentIntent(stopIntent)
				.build());
	}

	@Override
	protected String textToSpeak() {
		// Both static fields are read when onInit fires, not when the service starts.
		return SMSReceiver.senderName + ". " + SMSReceiver.message;
	}

	@Override
	public void onDestroy() {
		// The id must match the one posted in onCreate.
		mNotificationManager.cancel(111);
		super.onDestroy();
	}
}
