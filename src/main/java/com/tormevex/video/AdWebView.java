package com.tormevex.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * 展示广告 html 的 WebView
 */
@SuppressLint("SetJavaScriptEnabled")
public class AdWebView extends WebView {
	private Ad ad;
	private FullScreenAdListener fullScreenAdListener;
	private InterstitialAdListener interstitialAdListener;

	public AdWebView(Context context) {
		super(context);
		// JavaScript is enabled so the ad html can run its scripts. The matching lint warning is
		// suppressed on the class.
		getSettings().setJavaScriptEnabled(true);
		// Scroll bars are hidden so the ad area shows no bars.
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	public void setFullScreenAdListener(FullScreenAdListener fullScreenAdListener) {
		this.fullScreenAdListener = fullScreenAdListener;
	}

	public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
		this.interstitialAdListener = interstitialAdListener;
	}
}
