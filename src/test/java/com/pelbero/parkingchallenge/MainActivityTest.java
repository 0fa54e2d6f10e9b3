/*
 * Launches MainActivity under Robolectric and checks what the launch sets up: the WebView loads
 * the bundled page with JavaScript on and two bridges, the banner hangs directly from the main
 * layout, and both ads load. SoundManagerTest reuses the start and page helpers to reach the sound
 * bridge the page receives.
 */
package com.pelbero.parkingchallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does; the media info stands for the phone's decoder. */
    static MainActivity start() {
        return start(0);
    }

    static MainActivity start(int preparationDelay) {
        // Must come before setup(), because the players made during the launch take a 3000 ms
        // duration and the given prepare delay from this provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, preparationDelay));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView page(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void startLoadsThePageWithBothBridgesAndTheAds() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals("file:///android_asset/park.html", page(activity).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(page(activity).getJavascriptInterface("Android") instanceof JsBridge);
        assertTrue(page(activity).getJavascriptInterface("audioController") instanceof SoundManager);
        assertSame(activity.getMainLayout(), activity.getAdView().getParent());

        // The ad stubs mark themselves loaded in a task posted to the main looper, so isLoaded
        // stays false until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getRewardedAd().isLoaded());
        assertTrue(activity.getInterstitialAd().isLoaded());
    }
}
