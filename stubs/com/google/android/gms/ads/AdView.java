/*
 * Stand-in for Google Mobile Ads' AdView, the banner. It stays hidden until loadAd, which, like the
 * SDK, refuses a banner without its ad unit id and size, and otherwise loads at once and shows the
 * (empty) banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		if (adUnitId == null || adSize == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		setVisibility(VISIBLE);
	}
}
