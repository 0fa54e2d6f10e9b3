/*
 * Hosts the game as a local HTML page in a WebView and connects it to native features. JavaScript
 * objects named "Android" and "audioController" are exposed to the page. Native events such as
 * back presses, focus changes and rewards are pushed into the page by loading javascript: URLs
 * that call functions on androidInterface. It also sets up a banner, an interstitial and a
 * rewarded video ad and hands them out through getters. onCreate runs the ad setup before the
 * WebView setup, so webView is null until setupWebView has run.
 */
package com.pelbero.parkingchallenge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    private WebView webView;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private RelativeLayout mainLayout;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    /**
     * True from the start of a rewarded load until resetRewardLoading clears it, so overlapping
     * loads are not started.
     */
    boolean rewardAdLoading = false;
    private RewardAdListener rewardListener;

    /**
     * Changed only through setRewarded and read through isRewarded.
     */
    boolean rewarded = false;

    private void setupWebView() {
        webView = findViewById(R.id.webview);
        // Returning true cancels every navigation the page starts, so the WebView stays on
        // park.html; openUrl opens links through an intent instead.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("file:///android_asset/park.html");
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.addJavascriptInterface(new SoundManager(this), "audioController");
        WebSettings settings = webView.getSettings();
        // The page script and the exposed bridge objects only work with JavaScript enabled.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
    }

    private void setupAds() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        adView = findViewById(R.id.bannerView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest interstitialRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(interstitialRequest);

        setupRewardedAds();
    }

    private void setupRewardedAds() {
        rewardedAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(this);
        rewardListener = new RewardAdListener(this);
        rewardedAd.setRewardedVideoAdListener(rewardListener);

        loadRewardedAd();
    }

    public void openUrl(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }


    public void setRewarded(boolean rewarded){
        this.rewarded = rewarded;
    }

    /**
     * Both reward callbacks notify the page through the same JavaScript function.
     */
    public void onRewardEarned(){
        webView.loadUrl("javascript:androidInterface.userRewarded();");
    }

    public void onRewardClaimed(){
        webView.loadUrl("javascript:androidInterface.userRewarded();");
    }

    /**
     * Runs the default back handling, such as finishing the activity, which onBackPressed
     * overrides.
     */
    public void callBaseBackPressed(){
        super.onBackPressed();
    }

    /**
     * Synchronized with resetRewardLoading. Starts a load only when no ad is ready and none is in
     * flight; the flag stays set until resetRewardLoading is called.
     */
    public synchronized void loadRewardedAd(){
        if (!rewardedAd.isLoaded() && !rewardAdLoading) {
            rewardAdLoading = true;
            rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",new AdRequest.Builder().build());
        }
    }

    public synchronized void resetRewardLoading() {
        rewardAdLoading = false;
    }

    @Override
    public void onBackPressed(){
        webView.loadUrl("javascript:androidInterface.handleBackButton();");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A RuntimeException during setup is printed and swallowed, so the activity still opens
        // with whatever was set up before the failure.
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            mainLayout = findViewById(R.id.mainActivity);
            setupAds();
            setupWebView();
        } catch (RuntimeException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The call is wrapped in a JavaScript try/catch, so a page that has not yet defined
        // androidInterface raises no script error.
        webView.loadUrl("javascript:try{androidInterface.windowFocusChanged(" + hasFocus + ");}catch(error){}");
        super.onWindowFocusChanged(hasFocus);
    }

    public void openStoreListing() {
        try{
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.parkingchallenge")));
        } catch (RuntimeException ex){
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.parkingchallenge")));
        }
    }

    public AdView getAdView() {
        return adView;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public com.google.android.gms.ads.reward.RewardedVideoAd getRewardedAd() {
        return rewardedAd;
    }

    public boolean isRewarded() {
        return rewarded;
    }
}
