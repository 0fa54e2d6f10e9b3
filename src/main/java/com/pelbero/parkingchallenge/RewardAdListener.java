package com.pelbero.parkingchallenge;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Passes ad events to MainActivity. The rewarded flag set in JsBridge.showRewardedAd decides
 * whether onRewardedVideoAdLoaded() calls show() immediately.
 */
public class RewardAdListener implements RewardedVideoAdListener {
    private MainActivity activity;

    // dedicated constructor with param to access MainActivity methods
    public RewardAdListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Loading state is cleared first, whether or not a show is pending.
        activity.resetRewardLoading();
        // check if the ad was requested by the user
        if(activity.isRewarded()) {
            // showing the requested ad
            activity.getRewardedAd().show();
            // resetting flag to boolean initial state
            activity.setRewarded(false);
        }
    }

    // rewarded ad fails to load
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // unsetting flag for rewarded ad that is now loading
        activity.resetRewardLoading();
        // handling rewarded ad failed to load
        activity.onRewardClaimed();
    }

    // user earned the reward
    @Override
    public void onRewarded(RewardItem reward) {
        // granting the reward
        activity.onRewardEarned();
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {}

    /**
     * Each call to onRewardedVideoAdClosed() requests another load through MainActivity.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        // loading the next rewarded ad
        activity.loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {}

    @Override
    public void onRewardedVideoCompleted() {}
}
