package com.tormevex.video;

/**
 * 固定广告尺寸 (dp)
 */
public class AdSize {
	private static final int FIX_INTERSTITIAL = 3;
	private static final int FIX_SPLASH = 4;

	public static int getFixInterstitial() {
		return FIX_INTERSTITIAL;
	}

	public static int getFixSplash() {
		return FIX_SPLASH;
	}

	/**
	 * Any value other than FIX_INTERSTITIAL, including FIX_SPLASH, gets 320 by 480. Interstitial
	 * gets 300 by 250.
	 */
	public static int getAdWidth(int adSize) {
		return adSize == FIX_INTERSTITIAL ? 300 : 320;
	}

	public static int getAdHeight(int adSize) {
		return adSize == FIX_INTERSTITIAL ? 250 : 480;
	}
}
