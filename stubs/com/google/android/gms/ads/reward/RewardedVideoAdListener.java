/*
 * Stand-in for Google Mobile Ads' RewardedVideoAdListener: the rewarded video events the app
 * listens for.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
	void onRewardedVideoAdLoaded();

	void onRewarded(RewardItem reward);

	void onRewardedVideoAdClosed();
}
