package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 给安装 Intent 设置文件 uri 和类型. targetSdkVersion 为 23, file:// uri 可以交给安装器
 */
public class FileProvider7 {

	public static void setIntentDataAndType(Context context, Intent intent, String type, File file,
			boolean writeAble) {
		intent.setDataAndType(Uri.fromFile(file), type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (writeAble)
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}
}
