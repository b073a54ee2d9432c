/*
 * Stand-in for Google Mobile Ads' MobileAds (the ad service is not part of this project).
 * Its ads load and close at once, telling their listeners; nothing is fetched from a network.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Map;
import java.util.WeakHashMap;

public class MobileAds {
	private static final Map<Context, RewardedVideoAd> rewardedAds = new WeakHashMap<>();

	/** Nothing to set up: the stand-in serves its ads without an account. */
	public static void initialize(Context context, String appId) {
	}

	/** One rewarded video per context, shared by every caller that passes that context. */
	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		RewardedVideoAd ad = rewardedAds.get(context);
		if (ad == null) {
			ad = new RewardedVideoAd();
			rewardedAds.put(context, ad);
		}
		return ad;
	}
}
