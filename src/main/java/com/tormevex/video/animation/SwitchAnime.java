package com.tormevex.video.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 开屏广告的进入动画
 */
public class SwitchAnime {

	public Animation getSwitchInAnime(int adSize) {
		// Fades from invisible to opaque over 500 ms, whatever the adSize.
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(500);
		return animation;
	}
}
