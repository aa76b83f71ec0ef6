// Stand-in for Google's ads SDK, which no registry here serves: the ad events the app listens for.
package com.google.android.gms.ads;

public class AdListener {

	public void onAdClosed() {
	}
}
