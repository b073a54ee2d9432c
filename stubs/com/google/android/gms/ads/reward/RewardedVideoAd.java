/*
 * Stand-in for Google Mobile Ads' RewardedVideoAd (got from MobileAds.getRewardedVideoAdInstance).
 * loadAd loads at once (onRewardedVideoAdLoaded); show plays the video to its end at once: the
 * listener is rewarded with one REWARD_TYPE item, then the ad closes. Once per load.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	public static final String REWARD_TYPE = "reward";
	public static final int REWARD_AMOUNT = 1;

	private RewardedVideoAdListener listener;
	private boolean loaded;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		loaded = true;
		if (listener != null) {
			listener.onRewardedVideoAdLoaded();
		}
	}

	/** Does nothing unless an ad has loaded since the last show. */
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (listener != null) {
			listener.onRewarded(new RewardItem() {
				public String getType() {
					return REWARD_TYPE;
				}

				public int getAmount() {
					return REWARD_AMOUNT;
				}
			});
			listener.onRewardedVideoAdClosed();
		}
	}
}
