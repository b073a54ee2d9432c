/*
 * Stand-in for Google Mobile Ads' AdView, the banner. It stays hidden until loadAd, which loads
 * at once and shows the (empty) banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
		setVisibility(VISIBLE);
	}
}
