package com.galrovel.helper;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.ads.BannerAd;

/**
 * 横幅广告: 显示在界面底部, 结果回调 Android_BannerADCallBack
 */
public class GalrovelMZBanner {

    /**
     * Created on the first ShowBanner and reused by later calls. Only HideBanner sets it back to
     * null.
     */
    private static BannerAd banner;

    public static void ShowBanner() {
        final Activity activity = U3dPlugin.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is added to the content only when none exists, so repeated calls reload
                // the same banner instead of stacking views.
                if (banner == null) {
                    banner = new BannerAd(activity);
                    // 50 dp converted to pixels. For example, density 2.0 gives a 100 px high
                    // strip.
                    int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
                    activity.addContentView(banner, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
                }
                // Every call loads again. The result reaches U3dPlugin as the string "true" or
                // "false".
                banner.loadAd(new BannerAd.BannerAdListener() {
                    @Override
                    public void onAdLoaded() {
                        U3dPlugin.Android_BannerADCallBack("true");
                    }

                    @Override
                    public void onAdFailed(String msg) {
                        Logger.LogError("----------------Banner failed:" + msg);
                        U3dPlugin.Android_BannerADCallBack("false");
                    }
                });
            }
        });
    }

    public static void HideBanner() {
        U3dPlugin.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (banner != null) {
                    ((ViewGroup) banner.getParent()).removeView(banner);
                    // Clearing the field lets the next ShowBanner build and attach a fresh view.
                    banner = null;
                }
            }
        });
    }
}
