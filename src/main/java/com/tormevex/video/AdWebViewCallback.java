package com.tormevex.video;

import android.webkit.WebView;

/**
 * Page events forwarded by AdWebClient, which skips the calls when no callback is set.
 */
public interface AdWebViewCallback {
	void onWebViewLoadFinish(WebView view);

	void onWebViewClick(WebView view);

	void onPageStarted();
}
