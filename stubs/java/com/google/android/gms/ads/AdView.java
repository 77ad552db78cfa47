// Stand-in for the Google Mobile Ads (AdMob) library's AdView: a plain "Ad" placeholder that
// loads no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends TextView here, whereas the library's AdView is a ViewGroup.
 */
public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("Ad");
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
	}
}
