/*
 * Stops SMSServices as soon as it is created and finishes at once without setting a layout, so
 * launching it only ends SMS speaking.
 */
package com.solnezo.caller.name.talker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solnezo.caller.name.talker.services.SMSServices;

public class StopSmsSpeakingServices extends Activity {
Context context;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	context = this;
	context.stopService(new Intent(context, SMSServices.class));
	finish();
}

@Override
protected void onDestroy() {
	super.onDestroy();
}

}
