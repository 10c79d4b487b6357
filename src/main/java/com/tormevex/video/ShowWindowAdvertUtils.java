package com.tormevex.video;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * 插屏广告悬浮窗
 */
public class ShowWindowAdvertUtils {
	private static WindowManager windowManager;
	private static View view;
	private static WindowManager.LayoutParams params;
	private static InterstitialAdListener listener;
	/**
	 * True while the view is attached. It guards against adding twice or removing an unattached
	 * view.
	 */
	private static boolean isShow;

	public static void init(Context context, View contentView, WindowManager.LayoutParams lp,
			InterstitialAdListener adListener) {
		// 换上新窗口前先移除正在显示的旧窗口
		remove(false);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		view = contentView;
		params = lp;
		listener = adListener;
	}

	public static void show() {
		// Does nothing before init or while already shown.
		if (!isShow && view != null) {
			windowManager.addView(view, params);
			isShow = true;
		}
	}

	/**
	 * @param isClick 用户点击关闭时为 true, 并通知 listener
	 */
	public static void remove(boolean isClick) {
		// When nothing is shown, the call does nothing and the listener is not notified.
		if (isShow) {
			windowManager.removeView(view);
			isShow = false;
			if (isClick && listener != null)
				listener.onInterstitialAdClose();
		}
	}
}
