package com.galrovel.helper;

import android.app.Activity;

import com.tormevex.video.InterstitialAd;
import com.tormevex.video.InterstitialAdListener;

/**
 * 视频广告: 插屏广告的第二个广告位
 */
public class GalrovelMZMediaAD {

    private static final String MAGIC_KEY = "galrovel_video";
    private static InterstitialAd mediaAd;

    public static void onCreate() {
        mediaAd = new InterstitialAd(U3dPlugin.getActivity(), MAGIC_KEY);
        mediaAd.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialAdReady() {
                Logger.LogError("----------------MediaAD ready");
            }

            @Override
            public void onInterstitialAdFailed(String msg) {
                Logger.LogError("----------------MediaAD failed:" + msg);
            }

            @Override
            public void onInterstitialAdClose() {
                // Closing the video counts as finished playback and reports "true".
                U3dPlugin.Android_PlayVideoADEndCallBack("true");
            }
        });
        mediaAd.loadInterstitialAd();
    }

    public static void OpenVideoIsLoad() {
        // The reported readiness is the state before any reload. A false answer starts a load that
        // a later call may see.
        boolean ready = mediaAd.isInterstitialAdReady();
        if (!ready) {
            mediaAd.loadInterstitialAd();
        }
        U3dPlugin.Android_GetVideoADCallBack(String.valueOf(ready));
    }

    public static void ShowMedia() {
        final Activity activity = U3dPlugin.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaAd.isInterstitialAdReady()) {
                    mediaAd.showInterstitialAd(activity);
                } else {
                    // When not ready, this reports "false" at once through the same end callback.
                    // Unlike OpenVideoIsLoad, it starts no load.
                    U3dPlugin.Android_PlayVideoADEndCallBack("false");
                }
            }
        });
    }
}
