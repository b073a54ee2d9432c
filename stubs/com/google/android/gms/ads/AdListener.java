/*
 * Stand-in for Google Mobile Ads' AdListener: the events of a banner or interstitial ad. Override
 * the ones of interest.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
