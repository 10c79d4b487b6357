package com.tormevex.video.animation;

public class SwitchAnimeFactory {

	/**
	 * 只有淡入一种动画, 所有类型都用它
	 */
	public static SwitchAnime getSwitchAnimation(int type) {
		// type is ignored, and every call returns a new instance.
		return new SwitchAnime();
	}
}
