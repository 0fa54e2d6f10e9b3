/*
 * Robolectric tests start MainActivity through MainActivityTest, take the bridge the page reaches
 * under the name Android, and call its methods as the page script would. Results are observed from
 * outside: the JSON text or error word returned for a car description, the last javascript: URL
 * loaded into the page, the activity's views, ad objects and finishing state, and the intents
 * recorded by the shadow application. Tests that depend on posted work run the main looper
 * explicitly with idle.
 */
package com.pelbero.parkingchallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /** A car in centimetres: width, wheel base, front to wheel, turning circle, front curve. */
    private static final String CAR = "{length: 450, width: %s, widthWithMirrors: 200, wheelBase: %s,"
            + " frontToWheel: %s, minTurningCircle: %s, frontCurve: {startToTop: %s, startToSide: %s,"
            + " apexToTop: %s, apexToSide: %s}, backCurve: {startToTop: 40, startToSide: 40,"
            + " apexToTop: 12, apexToSide: 12}}";
    /**
     * Script the page is sent when the user earns a reward; the rewarded-ad test compares the last
     * loaded URL with it.
     */
    private static final String USER_REWARDED = "javascript:androidInterface.userRewarded();";

    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void start() {
        activity = MainActivityTest.start();
        // Tests reach the bridge the same way the page does, by the interface name Android.
        bridge = (JsBridge) MainActivityTest.page(activity).getJavascriptInterface("Android");
    }

    private String lastLoadedUrl() {
        return MainActivityTest.page(activity).getLastLoadedUrl();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which the ad tests need before checking that a
        // new ad loaded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Arguments fill CAR in order: width 180, wheelBase 270, frontToWheel 90, turning circle 1000,
     * front curve 60, 60, 30, 30; the last two bridge arguments are 1 and 2.
     */
    @Test
    public void carGeometryDerivesTheFieldsAndOutline() throws Exception {
        // Touches at the side start, 360 - 60 = 300 ahead of the back wheels: the far side is
        // sqrt(500² - 300²) = 400 out, the near side 400 - 180 = 220.
        JSONObject geometry = new JSONObject(bridge.calculateCarDerivedProperties(
                String.format(CAR, 180, 270, 90, 1000, 60, 60, 30, 30), 1, 2));

        // 360 = wheelBase 270 + frontToWheel 90; backToWheel = 450 - 360 = 90; mirrorSize = (200 -
        // 180) / 2 = 10.
        assertEquals(360, geometry.getDouble("backWheelToCarFront"), 1e-9);
        assertEquals(90, geometry.getDouble("backToWheel"), 1e-9);
        assertEquals(10, geometry.getDouble("mirrorSize"), 1e-9);
        assertEquals(220, geometry.getDouble("minRotRadius"), 1e-9);
        // The test pins speed and rotRadius for arguments 1 and 2 and expects no moveInterval key.
        assertEquals(0, geometry.getInt("speed"));
        assertEquals(3, geometry.getInt("rotRadius"));
        assertFalse(geometry.has("moveInterval"));
        JSONArray points = geometry.getJSONArray("points");
        // The outline closes on itself: 15 points, with the first repeated as the last.
        assertEquals(15, points.length());
        assertEquals(points.get(0).toString(), points.get(14).toString());
        // x runs along the car up to the front at 450; y runs across it, and the mirror points sit
        // 10 beyond each side, at -10 and 190 for width 180.
        assertPoint(450, 60, points.getJSONObject(3));
        assertPoint(420, 150, points.getJSONObject(6));
        assertPoint(265, -10, geometry.getJSONArray("mirror1Points").getJSONObject(1));
        assertPoint(190, 190, geometry.getJSONArray("mirror2Points").getJSONObject(2));
    }

    private static void assertPoint(double x, double y, JSONObject point) throws Exception {
        assertEquals(x, point.getDouble("x"), 1e-9);
        assertEquals(y, point.getDouble("y"), 1e-9);
    }

    /**
     * Both cars use turning circle 1000, radius 500, and the near-side radius is the outer one
     * minus the width, as in the first test.
     */
    @Test
    public void carGeometryTakesTheRadiusOfTheFrontPointThatTouches() throws Exception {
        // Apex 315 - 15 = 300 ahead touches: 400 out, the side 415 out, the near side 415 - 175.
        assertEquals(240, new JSONObject(bridge.calculateCarDerivedProperties(
                String.format(CAR, 175, 235, 80, 1000, 50, 50, 15, 15), 1, 0)).getDouble("minRotRadius"), 1e-9);
        // Front start 300 ahead touches: 400 out, the side 420 out, the near side 420 - 180.
        assertEquals(240, new JSONObject(bridge.calculateCarDerivedProperties(
                String.format(CAR, 180, 220, 80, 1000, 100, 20, 20, 10), 1, 0)).getDouble("minRotRadius"), 1e-9);
    }

    @Test
    public void carGeometryRejectsBadCircles() {
        // A zero circle and a circle given as the string NaN are rejected with the same word as a
        // car too long for its circle.
        assertEquals("invalidTurningCircle", bridge.calculateCarDerivedProperties(
                String.format(CAR, 180, 270, 90, 0, 60, 60, 30, 30), 1, 0));
        assertEquals("invalidTurningCircle", bridge.calculateCarDerivedProperties(
                String.format(CAR, 180, 270, 90, "'NaN'", 60, 60, 30, 30), 1, 0));
        // Too long for its circle: the front is 360 ahead of the back wheels, the radius 300.
        assertEquals("invalidTurningCircle", bridge.calculateCarDerivedProperties(
                String.format(CAR, 180, 270, 90, 600, 60, 60, 30, 30), 1, 0));
        // Truncated JSON and a valid object whose minTurningCircle key was renamed to x both
        // return jsonError rather than a circle error.
        assertEquals("jsonError", bridge.calculateCarDerivedProperties("{length: ", 1, 0));
        assertEquals("jsonError", bridge.calculateCarDerivedProperties(
                String.format(CAR, 180, 270, 90, 1000, 60, 60, 30, 30).replace("minTurningCircle", "x"), 1, 0));
    }

    @Test
    public void backKeyGoesToThePageAndDefaultBackFinishes() {
        // Both down and up events are sent; the page receives back, and the activity keeps running
        // until the page asks for the default.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:androidInterface.handleBackButton();", lastLoadedUrl());
        assertFalse(activity.isFinishing());

        // defaultBack makes the activity finish.
        bridge.defaultBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void focusChangesReachThePage() {
        activity.onWindowFocusChanged(false);
        // The script wraps the call in try/catch, so a page without the handler ignores it.
        assertEquals("javascript:try{androidInterface.windowFocusChanged(false);}catch(error){}", lastLoadedUrl());
        activity.onWindowFocusChanged(true);
        assertEquals("javascript:try{androidInterface.windowFocusChanged(true);}catch(error){}", lastLoadedUrl());
    }

    @Test
    public void homeBannerLeavesAndReturnsOnce() {
        int children = activity.getMainLayout().getChildCount();
        // Repeated hide and show calls change the layout once: one child fewer after two hides,
        // the count restored after two shows.
        bridge.hideHomeBanner();
        bridge.hideHomeBanner();
        assertNull(activity.getAdView().getParent());
        assertEquals(children - 1, activity.getMainLayout().getChildCount());

        bridge.showHomeBanner();
        bridge.showHomeBanner();
        assertSame(activity.getMainLayout(), activity.getAdView().getParent());
        assertEquals(children, activity.getMainLayout().getChildCount());
    }

    @Test
    public void networkIsAvailableOnlyWithAnActiveNetwork() {
        // Robolectric's default connectivity reports an active network; clearing it makes the
        // check false.
        assertTrue(bridge.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(bridge.isNetworkAvailable());
    }

    @Test
    public void fullScreenAdShowsTheLoadedAdAndLoadsTheNext() {
        assertTrue(activity.getInterstitialAd().isLoaded());
        bridge.showFullScreenAd();
        // Showing consumes the loaded ad; running the looper lets the next one load.
        assertFalse(activity.getInterstitialAd().isLoaded());
        idle();
        assertTrue(activity.getInterstitialAd().isLoaded());
    }

    @Test
    public void rewardedAdRewardsTheUserWhenShownOrWhenItsLoadFails() {
        bridge.showRewardedAd();
        // Showing a loaded rewarded ad rewards at once and starts loading the next one.
        assertEquals(USER_REWARDED, lastLoadedUrl());
        assertFalse(activity.getRewardedAd().isLoaded());
        assertTrue(activity.rewardAdLoading);

        // The SDK reports that the next load failed: the user is rewarded all the same.
        ((WebView) activity.findViewById(R.id.webview)).loadUrl("about:blank");
        // Loading about:blank resets the last URL, so a reward URL seen next must come from this
        // step; the failure callback is driven through a listener built on the activity.
        new RewardAdListener(activity).onRewardedVideoAdFailedToLoad(3);
        assertFalse(activity.rewardAdLoading);
        assertEquals(USER_REWARDED, lastLoadedUrl());

        // Asked for with none loaded: a load starts, and the ad shows and rewards once it ends.
        ((WebView) activity.findViewById(R.id.webview)).loadUrl("about:blank");
        // With no ad loaded, isRewarded stays true while the load is pending; after idle it is
        // false and the reward script has been loaded.
        bridge.showRewardedAd();
        assertTrue(activity.isRewarded());
        assertTrue(activity.rewardAdLoading);
        idle();
        assertFalse(activity.isRewarded());
        assertEquals(USER_REWARDED, lastLoadedUrl());
    }

    @Test
    public void visitLinkOpensIt() {
        bridge.visitLink("https://example.org/music");
        // The shadow application records started intents instead of launching them.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/music"), intent.getData());
    }

    @Test
    public void rateUsOpensTheMarketOrElseTheWebListing() {
        // By default the market intent is the one started.
        bridge.visitRateUs();
        assertEquals("market://details?id=com.example.parkingchallenge",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.example.parkingchallenge";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // checkActivities makes starting an intent that no activity resolves throw; only the web
        // listing resolves, so the bridge falls back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.visitRateUs();
        assertEquals(web, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }
}
