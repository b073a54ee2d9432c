/*
 * Sets up the game's host activity, which hands itself, its application and a GL-thread queue to
 * the game's bridge classes, starts push, and builds the ads. onCreate runs these steps in order:
 * the bridges are registered, then the video placeholder, then the ads, and finally the message
 * listener, so the ad manager exists before any message can reach it. Game messages then reach
 * onMessageFromClient, which picks an ad by key. Resume, pause and activity results are relayed to
 * the logger, the movie player and the share helper.
 */
package kr.co.sysavan.babysharkrun;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.cocos2dx.lib.Cocos2dxActivity;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.anicommon.MoviePlayerProxy;
import kr.co.sysavan.anicommon.ShareHelper;
import kr.co.sysavan.babysharkrun.ads.AdManager;
import kr.co.sysavan.babysharkrun_android_googlemarket.R;
import kr.co.sysavan.sspatcher.ActivityTracker;
import kr.co.sysavan.sspatcher.WebLogger;
import kr.co.sysavan.sspush.PushConfig;
import kr.co.sysavan.sspush.PushManager;

/**
 * The game's launcher activity: hands itself, the application and the GL queue to every bridge, sets
 * push up, and shows the ads that the game asks for through HostClientProxy.
 */
public class AppActivity extends Cocos2dxActivity implements
		SSGameAppLaunch.SSGameAppLaunchQueueMessage,
		SSGameBoard.SSGameBoardQueueMessage,
		SSGameContentProxy.SSGameContentProxyQueueMessage,
		SSGameCoupon.SSGameCouponQueueMessage,
		SSGameIServiceAPI.SSGameIServiceAPIQueueMessage,
		SSGameMsgBox.SSGameMsgBoxQueueMessage,
		SSGamePatcher.SSGamePatcherQueueMessage,
		HostClientProxy.OnMessageFromClientListener {
	/** Keys of the game's messages that ask for an ad; the value "true" shows it anyway. */
	public static final String MSG_SHOW_INTERSTITIAL = "showInterstitial";
	public static final String MSG_SHOW_REWARDED = "showRewarded";
	public static final String MSG_SHOW_BANNER = "showBanner";

	private AdManager mAdManager;

	@Override
	public void run(Runnable r) {
		runOnGLThread(r);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityTracker.register(getApplication());

		SSGameAppLaunch.setApplication(getApplication());
		SSGameAppLaunch.setQueueMessage(this);
		SSGameBoard.setActivity(this);
		SSGameBoard.setQueueMessage(this);
		SSGameContentProxy.setApplication(getApplication());
		SSGameContentProxy.setQueueMessage(this);
		SSGameCoupon.setActivity(this);
		SSGameCoupon.setQueueMessage(this);
		SSGameIAP.setActivity(this);
		SSGameIAP.setApplication(getApplication());
		SSGameIAP.setQueueMessage(this);
		SSGameIServiceAPI.setActivity(this);
		SSGameIServiceAPI.setQueueMessage(this);
		SSGameMsgBox.setActivity(this);
		SSGameMsgBox.setQueueMessage(this);
		SSGamePatcher.setActivity(this);
		SSGamePatcher.setApplication(getApplication());
		SSGamePatcher.setQueueMessage(this);
		SSGameProperty.setApplication(getApplication());
		SSGamePush.setApplication(getApplication());
		// Push is configured for GCM with the sender id from resources; it is set up after
		// SSGamePush has the application.
		PushManager.init(PushConfig.createGcm(this, getString(R.string.push_sender_id)), null);
		SSGameUtils.setActivity(this);
		SSGameUtils.setApplication(getApplication());
		HostClientProxy.setQueueMessage(this);
		MoviePlayerProxy.setQueueMessage(this);
		ShareHelper.setActivity(this);
		ShareHelper.setQueueMessage(this);

		// The video view sits behind the GL view, which turns translucent while a movie plays.
		FrameLayout placeHolder = new FrameLayout(this);
		// Index 0 puts the placeholder first among mFrameLayout's children, beneath the views
		// super.onCreate already added.
		mFrameLayout.addView(placeHolder, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		MoviePlayerProxy.setPlaceHolder(placeHolder);

		// One AdManager holds the app id and the banner, interstitial and rewarded unit ids;
		// initialize is called before any banner is attached or ad is loaded.
		mAdManager = new AdManager(getString(R.string.ad_app_id), getString(R.string.ad_banner_unit_id),
				getString(R.string.ad_interstitial_unit_id), getString(R.string.ad_reward_unit_id));
		mAdManager.initialize(this);
		AdView bannerView = new AdView(this);
		bannerView.setAdUnitId(getString(R.string.ad_banner_unit_id));
		bannerView.setAdSize(AdSize.BANNER);
		// The banner is added last, so it is drawn above the GL view, centred along the bottom
		// edge at its own size.
		mFrameLayout.addView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mAdManager.setBannerView(bannerView);
		mAdManager.loadInterstitial(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The interstitial is shown from this listener as soon as it has loaded; closing
				// it is reported back to the game.
				mAdManager.getInterstitialAd().show();
			}

			@Override
			public void onAdClosed() {
				HostClientProxy.onCloseInterstitialAd();
			}
		}, this);
		mAdManager.loadRewarded(new RewardedVideoAdListener() {
			@Override
			public void onRewardedVideoAdLoaded() {
				mAdManager.getRewardedAd().show();
			}

			@Override
			public void onRewarded(RewardItem reward) {
				// The reward's type and amount are passed to the game unchanged.
				HostClientProxy.onEndRewardedAd(reward.getType(), reward.getAmount());
			}

			@Override
			public void onRewardedVideoAdClosed() {
				HostClientProxy.onCloseRewardedAd();
			}
		}, this);
		// This comes after mAdManager is assigned, so onMessageFromClient never dereferences a
		// null manager.
		HostClientProxy.setListener(this);
	}

	@Override
	public void onMessageFromClient(String key, String value) {
		// Only the exact string "true" sets the flag: "TRUE", "1" or null all give false. Keys
		// other than the three constants are ignored.
		boolean showAnyway = "true".equals(value);
		if (MSG_SHOW_INTERSTITIAL.equals(key)) {
			mAdManager.showInterstitial(showAnyway);
		} else if (MSG_SHOW_REWARDED.equals(key)) {
			mAdManager.showRewarded(showAnyway);
		} else if (MSG_SHOW_BANNER.equals(key)) {
			mAdManager.showBanner();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// beginActivity here pairs with endActivity in onPause, bracketing the time the activity
		// is in the foreground.
		WebLogger.getInstance().beginActivity(this);
		MoviePlayerProxy.relayOnResume();
		ShareHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		WebLogger.getInstance().endActivity(this);
		MoviePlayerProxy.relayOnPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// super handles the result first; ShareHelper then receives every request code, including
		// ones it did not start.
		ShareHelper.onActivityResult(this, requestCode, resultCode, data);
	}
}
