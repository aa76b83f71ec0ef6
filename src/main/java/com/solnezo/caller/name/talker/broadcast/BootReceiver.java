/*
 * Starts SMSServices and then CallServices with explicit intents carrying no extras, whenever this
 * receiver gets any broadcast, without checking the intent's action.
 */
package com.solnezo.caller.name.talker.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnezo.caller.name.talker.services.CallServices;
import com.solnezo.caller.name.talker.services.SMSServices;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent SMSIntent = new Intent(context, SMSServices.class);
		context.startService(SMSIntent);
		Intent CallIntent = new Intent(context, CallServices.class);
		context.startService(CallIntent);
	}
}
