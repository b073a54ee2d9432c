/*
 * Holds the ad unit ids and drives the Google Mobile Ads SDK's banner, interstitial and rewarded
 * video ads for one screen. The call order matters. Call initialize first. Call loadInterstitial,
 * loadRewarded and setBannerView next, because they only create the ad objects and attach
 * listeners. The show methods come last and are what actually issue a load request. Calling a show
 * method before its setup step dereferences a null field.
 */
package kr.co.sysavan.babysharkrun.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdManager
{
    /**
     * Unit ids live in static fields, so each new AdManager overwrites the ids seen by every other
     * instance.
     */
    private static String appId = "";
    private static String bannerUnitId = "";
    private static String interstitialUnitId = "";
    private static String rewardUnitId = "";

    private InterstitialAd interstitialAd;
    private AdView bannerView;
    private RewardedVideoAd rewardedAd;

    public AdManager(String appId, String bannerUnitId, String interstitialUnitId, String rewardUnitId)
    {
        this.appId = appId;
        this.bannerUnitId = bannerUnitId;
        this.interstitialUnitId = interstitialUnitId;
        this.rewardUnitId = rewardUnitId;
    }

    /**
     * Each load uses a fresh request with default targeting. No test devices or extras are set
     * here.
     */
    private AdRequest buildRequest()
    {
        return new AdRequest.Builder().build();
    }

    public InterstitialAd getInterstitialAd(){
        return interstitialAd;
    }

    public void initialize(Activity activity)
    {
        MobileAds.initialize(activity, appId);
    }

    public void setBannerView(AdView bannerView){
        this.bannerView = bannerView;
    }

    public void loadInterstitial(AdListener adListener, Activity activity)
    {
        // A new InterstitialAd replaces any earlier one on every call, so only the latest listener
        // receives events.
        this.interstitialAd = new InterstitialAd(activity);
        this.interstitialAd.setAdUnitId(interstitialUnitId);
        this.interstitialAd.setAdListener(adListener);
    }

    public void loadRewarded(RewardedVideoAdListener adListener, Activity activity)
    {
        // The SDK hands back a rewarded-video instance bound to this activity, and the listener is
        // attached to it here.
        this.rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
        this.rewardedAd.setRewardedVideoAdListener(adListener);
    }

    /**
     * This only starts loading. The showAnyway flag is not read.
     */
    public void showInterstitial(boolean showAnyway){
        interstitialAd.loadAd(buildRequest());
    }

    public void onDestroy()
    {
    }

    public RewardedVideoAd getRewardedAd(){
        return rewardedAd;
    }

    public void showRewarded(boolean showAnyway){
        // The rewarded unit id is passed with the load request here, not set on the ad object
        // beforehand.
        rewardedAd.loadAd(rewardUnitId, buildRequest());
    }

    public void showBanner(){
        bannerView.loadAd(buildRequest());
    }
}
