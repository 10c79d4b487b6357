package com.galrovel.helper;

import android.app.Activity;

import com.tormevex.video.InterstitialAd;
import com.tormevex.video.InterstitialAdListener;

/**
 * 插屏广告: onCreate 时加载, 关闭后加载下一条
 */
public class GalrovelMZInterstitialAD {

    private static final String MAGIC_KEY = "galrovel_pop";
    private static InterstitialAd interstitialAd;

    public static void onCreate() {
        // onCreate must run before ShowPopAD, because the field stays null until then.
        interstitialAd = new InterstitialAd(U3dPlugin.getActivity(), MAGIC_KEY);
        interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialAdReady() {
                Logger.LogError("----------------PopAD ready");
            }

            @Override
            public void onInterstitialAdFailed(String msg) {
                Logger.LogError("----------------PopAD failed:" + msg);
            }

            @Override
            public void onInterstitialAdClose() {
                // The next ad starts loading as soon as one is closed, so a later ShowPopAD can
                // find one ready.
                interstitialAd.loadInterstitialAd();
            }
        });
        interstitialAd.loadInterstitialAd();
    }

    public static void ShowPopAD() {
        final Activity activity = U3dPlugin.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd.isInterstitialAdReady()) {
                    interstitialAd.showInterstitialAd(activity);
                } else {
                    // When nothing is ready, this only starts a load. Nothing is shown and no
                    // result is reported.
                    interstitialAd.loadInterstitialAd();
                }
            }
        });
    }
}
