package com.tormevex.video;

/**
 * Lifecycle of a full screen ad: shown, dismissed, or failed with a message.
 */
public interface FullScreenAdListener {
	void onFullScreenAdShow();

	void onFullScreenAdDismiss();

	void onFullScreenAdFailed(String msg);
}
