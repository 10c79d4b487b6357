package com.tormevex.video;

/**
 * GalrovelMZInterstitialAD reloads on close. GalrovelMZMediaAD reports the end of the video on
 * close.
 */
public interface InterstitialAdListener {
	void onInterstitialAdReady();

	void onInterstitialAdFailed(String msg);

	/**
	 * 用户点击关闭按钮
	 */
	void onInterstitialAdClose();
}
