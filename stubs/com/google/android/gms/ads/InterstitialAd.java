/*
 * Stand-in for Google Mobile Ads' InterstitialAd. loadAd loads at once (onAdLoaded); show opens
 * and closes the ad at once (onAdOpened, onAdClosed), once per load.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		// This loads even when no ad unit id is set, unlike Google Mobile Ads, which throws
		// IllegalStateException.
		loaded = true;
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}

	/** Does nothing unless an ad has loaded since the last show. */
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (adListener != null) {
			adListener.onAdOpened();
			adListener.onAdClosed();
		}
	}
}
