/*
 * Lets the user pick a text-to-speech pitch from a seven-item list and saves it to the
 * "SpeakCallerName" preferences as a float "pitch" plus a display label "pitchName", which the
 * text view at the top shows. On each click it first shows an interstitial ad if one is loaded, or
 * else starts loading one. It then stops the SMS and call services and calls chooseSpeechPitch to
 * write both keys and refresh the label. Pressing back shows a loaded ad and finishes once it
 * closes; otherwise back works as usual.
 */
package com.solnezo.caller.name.talker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solnezo.caller.name.talker.services.CallServices;
import com.solnezo.caller.name.talker.services.SMSServices;

import java.util.ArrayList;

public class SpeechPitch extends Activity {
	
ListView listView;
TextView tvPitchName;
/**
 * Opened in onCreate; chooseSpeechPitch both writes through it and rereads the label from it.
 */
private SharedPreferences sharedPref;
/**
 * Holds a fresh editor taken in each branch of chooseSpeechPitch; it is not used outside that
 * call.
 */
private SharedPreferences.Editor prefEditor;


/**
 * Created in onCreate; both the click handler and onBackPressed check isLoaded before calling
 * show.
 */
private InterstitialAd Interstitial_Adv;
private AdRequest adrequest;
AdView adView;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.speech_pitch);
	
	Interstitial_Adv = new InterstitialAd(this);

	// The ad unit id must be set before requestNewInterstitial calls loadAd on this object.
	Interstitial_Adv.setAdUnitId(getResources().getString(R.string.adid));
	requestNewInterstitial();
	// The banner gets its own plain request and does not depend on the interstitial.
	adView = findViewById(R.id.adView);
    adView.loadAd(new AdRequest.Builder().build());
	
	sharedPref = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
	
	tvPitchName = findViewById(R.id.textView1);
	// Before any choice is saved, this falls back to the normal label, which matches position 3
	// and a pitch of 1.0.
	tvPitchName.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
	
	listView = findViewById(R.id.listView1);
	// The order matters. chooseSpeechPitch maps the clicked index to a value, from 0 for very low
	// to 6 for very high. Reordering or adding items here must be matched there.
	ArrayList<String> speechPitchList = new ArrayList<>();
	speechPitchList.add(getResources().getString(R.string.vlow));
	speechPitchList.add(getResources().getString(R.string.lower));
	speechPitchList.add(getResources().getString(R.string.low));
	speechPitchList.add(getResources().getString(R.string.normal));
	speechPitchList.add(getResources().getString(R.string.high));
	speechPitchList.add(getResources().getString(R.string.higher));
	speechPitchList.add(getResources().getString(R.string.vhigh));
	// Each row inflates text_view_layout and puts its string into the my_text view.
	ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_view_layout, R.id.my_text, speechPitchList);
	listView.setAdapter(adapter);
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Showing the ad does not hold up the rest of the handler, so the pitch is saved in
			// the same click. With no ad ready, a new load starts so that a later click may find
			// one.
			if(Interstitial_Adv.isLoaded() && Interstitial_Adv != null){
				Interstitial_Adv.show();
            } else {
            	requestNewInterstitial();
            }
			// Both services are stopped on every click, even when the user picks the pitch already
			// saved.
			stopService(new Intent(SpeechPitch.this, SMSServices.class));
			stopService(new Intent(SpeechPitch.this, CallServices.class));
			chooseSpeechPitch(position);
		}
	});
}

/**
 * Builds a new request, keeps it in adrequest and starts an asynchronous load. Called once from
 * onCreate and again whenever a click finds no ad ready.
 */
public void requestNewInterstitial() {
	
	adrequest = new AdRequest.Builder().build();
	Interstitial_Adv.loadAd(adrequest);
}

/**
 * Maps a list position to a pitch: 0.25, 0.5 and 0.75 at 0 to 2, then steps of 1.0 from 1.0 at 3
 * to 4.0 at 6, as TextToSpeech refuses a pitch of 0 or below. Any position outside 0..6 changes
 * nothing.
 */
private void chooseSpeechPitch(int position){
	// Each branch puts the float and the label into one commit, so the two keys change together.
	// The label is then read back from preferences, not set directly. For example, position 4
	// stores 2.0f with the high string.
	if (position == 6) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("pitch", 4.0f);
		prefEditor.putString("pitchName", getResources().getString(R.string.vhigh));
		// commit writes synchronously, so the getString on the next line already sees the new
		// label.
		prefEditor.commit(); // commit changes
		tvPitchName.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
	}else if (position == 5) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("pitch", 3.0f);
		prefEditor.putString("pitchName", getResources().getString(R.string.higher));
		prefEditor.commit(); // commit changes
		tvPitchName.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
	}else if (position == 4) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("pitch", 2.0f);
		prefEditor.putString("pitchName", getResources().getString(R.string.high));
		prefEditor.commit(); // commit changes
		tvPitchName.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
	}else if (position == 3) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("pitch", 1.0f);
		prefEditor.putString("pitchName", getResources().getString(R.string.normal));
		prefEditor.commit(); // commit changes
		tvPitchName.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
	}else if (position == 2) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("pitch", 0.75f);
		prefEditor.putString("pitchName", getResources().getString(R.string.low));
		prefEditor.commit(); // commit changes
		tvPitchName.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
	}else if (position == 1) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("pitch", 0.5f);
		prefEditor.putString("pitchName", getResources().getString(R.string.lower));
		prefEditor.commit(); // commit changes
		tvPitchName.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
	}else if (position == 0) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("pitch", 0.25f);
		prefEditor.putString("pitchName", getResources().getString(R.string.vlow));
		prefEditor.commit(); // commit changes
		tvPitchName.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
	}
}

/**
 * The close listener that calls finish is attached only here. An ad shown from a list click closes
 * without ending the activity.
 */
@Override
public void onBackPressed() {
	if(Interstitial_Adv.isLoaded() && Interstitial_Adv != null){
		Interstitial_Adv.show();
		Interstitial_Adv.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                    super.onAdClosed();
                    finish();
            }
        });
	}else{
		super.onBackPressed();
	}
}

}
