// Stand-in for Google's ads SDK, which no registry here serves: an empty banner view. There is no
// ad network here, so no ad ever loads into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads nothing, unlike the SDK's AdView, which requests an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
