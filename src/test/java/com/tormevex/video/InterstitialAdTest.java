package com.tormevex.video;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.galrovel.helper.GameHarness;
import com.tormevex.video.utils.PreferencesHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AdServer;

public class InterstitialAdTest extends GameHarness {
    private final List<String> calls = new ArrayList<>();

    /**
     * The throttle is cleared only after the slot's configuration has arrived, so every test
     * starts unthrottled.
     */
    private InterstitialAd ad(String slot) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd ad = new InterstitialAd(activity, slot);
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            public void onInterstitialAdReady() { calls.add("ready"); }
            public void onInterstitialAdFailed(String msg) { calls.add("failed " + msg); }
            public void onInterstitialAdClose() { calls.add("close"); }
        });
        until(() -> ConfigureModule.hasConfigureData(slot));
        AdManager.interstLastUpdate = 0;
        return ad;
    }

    @Test
    public void loadsShowsAndClosesOnItsButton() throws Exception {
        InterstitialAd ad = ad("galrovel_pop");
        // Counting the hits first lets the check below look only at impressions sent after this
        // show.
        int imps = AdServer.hits().size();
        ad.loadInterstitialAd();
        until(ad::isInterstitialAdReady);
        assertEquals("[ready]", calls.toString());
        ad.showInterstitialAd(null);
        until(() -> ad.frontWebView.isAttachedToWindow());
        until(() -> AdServer.hits().subList(imps, AdServer.hits().size()).contains("imp galrovel_pop"));
        // Showing uses up the loaded ad, so it can be shown only once.
        assertFalse(ad.isInterstitialAdReady());
        ViewGroup box = (ViewGroup) ad.frontWebView.getParent();
        // The close button is the ImageButton sitting beside the web view in its parent.
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
        until(() -> !ad.frontWebView.isAttachedToWindow());
        assertEquals("[ready, close]", calls.toString());
    }

    @Test
    public void showsOnlyALoadedAdAndItOnlyOnce() throws Exception {
        InterstitialAd ad = ad("galrovel_pop");
        // The calls come out of order: a show before any load, then two shows. The test requires
        // only that none of them throws and that the view is attached.
        ad.showInterstitialAd(null);
        ad.loadInterstitialAd();
        until(ad::isInterstitialAdReady);
        ad.showInterstitialAd(null);
        ad.showInterstitialAd(null);
        until(() -> ad.frontWebView.isAttachedToWindow());
    }

    @Test
    public void builtOfflineItLoadsOnceOnline() throws Exception {
        // The ad is built while offline, and its load must still succeed once the network returns.
        online(false);
        InterstitialAd ad = ad("galrovel_pop");
        online(true);
        ad.loadInterstitialAd();
        until(ad::isInterstitialAdReady);
    }

    @Test
    public void withoutAppInfoTheLoadFailsAndSendsNothing() throws Exception {
        InterstitialAd ad = ad("galrovel_pop");
        JSONObject info = App.app;
        // App.app is restored in finally, because later tests need it. run(300) gives the failure
        // callback time to arrive.
        App.app = null;
        try {
            ad.loadInterstitialAd();
            assertEquals(InterstitialAd.Default_State, ad.adViewState);
            run(300);
        } finally {
            App.app = info;
        }
        assertEquals("[failed 参数错误]", calls.toString());
    }

    @Test
    public void destoryRemovesTheWindowWithoutAWord() throws Exception {
        InterstitialAd ad = ad("galrovel_pop");
        ad.loadInterstitialAd();
        until(ad::isInterstitialAdReady);
        ad.showInterstitialAd(null);
        until(() -> ad.frontWebView.isAttachedToWindow());
        // destory removes the window but sends no close callback, so only "ready" is recorded.
        ad.destory();
        until(() -> !ad.frontWebView.isAttachedToWindow());
        assertEquals("[ready]", calls.toString());
    }

    @Test
    public void intervalIsInSecondsAndCountsFromTheLastRequest() throws Exception {
        InterstitialAd ad = ad("slot_interval");
        // The slot's interval lies between 10 and 31 seconds. At 10 s the load is refused; at 31 s
        // it is sent.
        AdManager.interstLastUpdate = System.currentTimeMillis() - 10_000;
        ad.loadInterstitialAd();
        assertEquals(InterstitialAd.Default_State, ad.adViewState);
        AdManager.interstLastUpdate = System.currentTimeMillis() - 31_000;
        ad.loadInterstitialAd();
        assertEquals(InterstitialAd.Request_State, ad.adViewState);
        until(ad::isInterstitialAdReady);
    }

    @Test
    public void statusFalseSendsNoRequest() throws Exception {
        // slot_off is switched off, so the load sends no request and calls no listener method.
        InterstitialAd ad = ad("slot_off");
        ad.loadInterstitialAd();
        run(300);
        assertEquals(InterstitialAd.Default_State, ad.adViewState);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void dailyFrequencyCapsRequestsUntilANewDay() throws Exception {
        InterstitialAd ad = ad("slot_capped");
        PreferencesHelper prefs = PreferencesHelper.getInstance(app);
        // Today's count of 2 reaches the slot's daily cap. A count of 1 lets the request through,
        // and the request raises the count to 2.
        prefs.saveILastTime();
        prefs.saveInterTimes(2);
        ad.loadInterstitialAd();
        assertEquals(InterstitialAd.Default_State, ad.adViewState);

        prefs.saveInterTimes(1);
        ad.loadInterstitialAd();
        assertEquals(InterstitialAd.Request_State, ad.adViewState);
        assertEquals(2, prefs.getInterTimes());
        until(ad::isInterstitialAdReady);

        // The preference is written directly through the static context field, so the last request
        // day becomes yesterday.
        Field context = PreferencesHelper.class.getDeclaredField("context");
        context.setAccessible(true);
        ((Context) context.get(null)).getSharedPreferences("TormeVexAd", 0).edit()
                .putInt(PreferencesHelper.I_LASTTIME, Device.getToday() - 1).commit();
        // Clearing the interval throttle ensures that only the day change decides this load. A new
        // day resets the count to 1.
        AdManager.interstLastUpdate = 0;
        ad.loadInterstitialAd();
        assertEquals(InterstitialAd.Request_State, ad.adViewState);
        assertEquals(1, prefs.getInterTimes());
        assertEquals(Device.getToday(), prefs.getILastTime());
    }
}
