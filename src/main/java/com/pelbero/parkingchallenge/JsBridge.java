/*
 * Exposes methods to the page's JavaScript, letting the game ask native code for car geometry,
 * network state, back navigation, store and link opening, and ad display. JavaScript calls arrive
 * off the UI thread, so every method that touches views, ads or activity navigation posts its work
 * through runOnUiThread. The hide and show banner methods share the homeBannerVisible flag. The
 * rewarded-ad path shares MainActivity's rewarded flag with RewardAdListener.
 */
package com.pelbero.parkingchallenge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;

import com.google.android.gms.ads.AdRequest;

public class JsBridge {

    private final MainActivity activity;
    /**
     * Starts true, so the first hideHomeBanner call removes the banner; it is read and written
     * only inside UI-thread runnables, so repeated hide or show calls do nothing after the first.
     */
    boolean homeBannerVisible = true;

    // constructor
    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String calculateCarDerivedProperties(String car, double distanceSize, int level) {
        // Returns whatever string CarGeometry builds, passing all three arguments through
        // unchanged.
        return CarGeometry.computeTurningCircle(car, distanceSize, level);
    }

    @JavascriptInterface
    public void defaultBack() {
        // Posted to the UI thread because back handling must not run on the JavaScript bridge
        // thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.callBaseBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void hideHomeBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (homeBannerVisible) {
                    // The banner is paused before it is detached, then the flag records its
                    // removal so showHomeBanner knows to re-add it.
                    activity.getAdView().pause();
                    activity.getMainLayout().removeView(activity.getAdView());
                    homeBannerVisible = false;
                }
            }
        });
    }

    // checking if an Internet connection is established
    @JavascriptInterface
    public boolean isNetworkAvailable() {
        // Needs no UI thread, so the result is returned synchronously; no active network yields
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @JavascriptInterface
    public void showFullScreenAd() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows only an ad already loaded, then always requests a new load, so the next
                // call may have one ready.
                if (activity.getInterstitialAd().isLoaded()) {
                    activity.getInterstitialAd().show();
                }
                activity.getInterstitialAd().loadAd(new AdRequest.Builder().build());
            }
        });
    }

    @JavascriptInterface
    public void showHomeBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!homeBannerVisible) {
                    // Re-attaching the view is paired with a fresh load request.
                    activity.getMainLayout().addView(activity.getAdView());
                    AdRequest adRequest = new AdRequest.Builder().build();
                    activity.getAdView().loadAd(adRequest);
                    homeBannerVisible = true;
                }
            }
        });
    }

    // calling method to show an ad
    @JavascriptInterface
    public void showRewardedAd() {
        // A load is requested on every call. If the check fails, setRewarded(true) leaves the call
        // to RewardAdListener.onRewardedVideoAdLoaded(), which calls show() and clears the flag.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // requesting a rewarded ad load
                activity.loadRewardedAd();
                // checking if an ad is loaded
                if (activity.getRewardedAd().isLoaded()) {
                    // showing an ad
                    activity.getRewardedAd().show();
                }
                else {
                    // flagging that the ad should be shown once it is loaded
                    activity.setRewarded(true);
                }
            }
        });
    }

    @JavascriptInterface
    public void visitLink(String link) {
        // The link string goes to openUrl unchanged.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openUrl(link);
            }
        });
    }

    @JavascriptInterface
    public void visitRateUs() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openStoreListing();
            }
        });
    }
}
