package com.tormevex.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 应用安装完成后通知 DownloadService ("d")
 */
public class PackageAddedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only package-added broadcasts with a data uri pass. For example, "package:com.x" yields
		// "com.x".
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
			Bundle params = new Bundle();
			params.putString(ParserTags.pkg, intent.getData().getSchemeSpecificPart());
			DownloadService.actionDownloadService(context, DownloadService.ACTION_PKG_ADD, params);
		}
	}
}
