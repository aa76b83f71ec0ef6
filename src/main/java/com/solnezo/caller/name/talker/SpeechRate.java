/*
 * Lets the user pick a text-to-speech rate from a five-item list and saves it to the
 * "SpeakCallerName" preferences as a float "rate" and a label "rateName", which the top text view
 * shows. List clicks follow the same steps as the pitch screen: show a loaded interstitial or
 * request a new one, stop the SMS and call services, then call chooseSpeechRate. The action bar is
 * given a custom color and a menu whose two items open store pages. Back has no override here, so
 * it simply closes the screen.
 */
package com.solnezo.caller.name.talker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solnezo.caller.name.talker.services.CallServices;
import com.solnezo.caller.name.talker.services.SMSServices;

import java.util.ArrayList;

public class SpeechRate extends Activity {
	
ListView listView;
TextView tvRateName;
private SharedPreferences sharedPref;
private SharedPreferences.Editor prefEditor;


private InterstitialAd Interstitial_Adv;
private AdRequest adrequest;
AdView adView;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.speech_rate);
	
	ActionBar ab = getActionBar();
	// The background comes from a hex string parsed by Color.parseColor.
	ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#fe7b08")));
	
	Interstitial_Adv = new InterstitialAd(this);

	// The id must be in place before requestNewInterstitial starts the first load.
	Interstitial_Adv.setAdUnitId(getResources().getString(R.string.adid));
	requestNewInterstitial();
	adView = findViewById(R.id.adView);
    adView.loadAd(new AdRequest.Builder().build());
	
	sharedPref = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
	
	tvRateName = findViewById(R.id.textView1);
	// With nothing saved yet, the normal label is shown, which matches position 2 and a rate of
	// 1.0.
	tvRateName.setText(sharedPref.getString("rateName", getResources().getString(R.string.normal)));
	
	listView = findViewById(R.id.listView1);
	// The order defines the positions that chooseSpeechRate maps: very slow at 0 up to very fast
	// at 4. Reordering or adding items must be matched there.
	ArrayList<String> speechRateList = new ArrayList<>();
	speechRateList.add(getResources().getString(R.string.vslow));
	speechRateList.add(getResources().getString(R.string.slow));
	speechRateList.add(getResources().getString(R.string.normal));
	speechRateList.add(getResources().getString(R.string.fast));
	speechRateList.add(getResources().getString(R.string.vfast));
	
	ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_view_layout, R.id.my_text, speechRateList);
	listView.setAdapter(adapter);
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The ad does not delay saving. When none is ready, a reload starts for a later click.
			if(Interstitial_Adv.isLoaded() && Interstitial_Adv != null){
				Interstitial_Adv.show();
            } else {
            	requestNewInterstitial();
            }
			// Both services are stopped before every save, even when the same rate is picked
			// again.
			stopService(new Intent(SpeechRate.this, SMSServices.class));
			stopService(new Intent(SpeechRate.this, CallServices.class));
			chooseSpeechRate(position);
		}
	});
}

public void requestNewInterstitial() {
	
	adrequest = new AdRequest.Builder().build();
	Interstitial_Adv.loadAd(adrequest);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Returning true makes the inflated items appear in the action bar.
    inflater.inflate(R.menu.actionbar_menu, menu);
	return true; 
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	
	// Each case first tries a market: URI for the store app. If no activity can handle it,
	// ActivityNotFoundException leads to the same page as a web URL. Every item, known or not,
	// returns true and is never passed to super.
	switch (item.getItemId()) {
	case R.id.action_like:
		// Using the running package's own name makes the link open this app's listing.
		final String appPackageName = getPackageName();
        try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
		break;
	case R.id.action_more_apps:
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub%3AExampleDev&hl=en")));
	    }catch (ActivityNotFoundException anfe){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/search?q=pub%3AExampleDev&hl=en")));
		}
		break;
	}
	return true;
}

/**
 * Maps positions 0 to 4 to rates 0.5, 0.75, 1.0, 1.5 and 2.0, with 1.0 as normal at position 2.
 * Any other position changes nothing. Each branch writes rate and label in one commit and then
 * rereads the label; for example, position 3 stores 1.5f with the fast string.
 */
private void chooseSpeechRate(int position){
	if (position == 4) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("rate", 2.0f);
		prefEditor.putString("rateName", getResources().getString(R.string.vfast));
		// commit is synchronous, so the reread on the next line returns the label just written.
		prefEditor.commit(); // commit changes
		tvRateName.setText(sharedPref.getString("rateName", getResources().getString(R.string.normal)));
	}else if (position == 3) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("rate", 1.5f);
		prefEditor.putString("rateName", getResources().getString(R.string.fast));
		prefEditor.commit(); // commit changes
		tvRateName.setText(sharedPref.getString("rateName", getResources().getString(R.string.normal)));
	}else if (position == 2) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("rate", 1.0f);
		prefEditor.putString("rateName", getResources().getString(R.string.normal));
		prefEditor.commit(); // commit changes
		tvRateName.setText(sharedPref.getString("rateName", getResources().getString(R.string.normal)));
	}else if (position == 1) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("rate", 0.75f);
		prefEditor.putString("rateName", getResources().getString(R.string.slow));
		prefEditor.commit(); // commit changes
		tvRateName.setText(sharedPref.getString("rateName", getResources().getString(R.string.normal)));
	}else if (position == 0) {
		prefEditor = sharedPref.edit();
		prefEditor.putFloat("rate", 0.5f);
		prefEditor.putString("rateName", getResources().getString(R.string.vslow));
		prefEditor.commit(); // commit changes
		tvRateName.setText(sharedPref.getString("rateName", getResources().getString(R.string.normal)));
	}
}

}
