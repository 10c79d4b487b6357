/*
 * Answers three device questions: whether a package is installed, whether any activity can resolve
 * an intent, and what a file's MD5 digest is as hex text. Each method is static, keeps no state,
 * and reports failure as false or null rather than throwing.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

/**
 * <ul>
 * <li><strong>类名：</strong>AppUtils</li>
 * <li><strong>描述：</strong>App工具类</li>
 * </ul>
 */
public class AppUtils {


	/**
	 * 检查App是否安装在当前设备中
	 *
	 * @param context  上下文
	 * @param packname 包名
	 * @return true:表示已安装 ，false : 未安装
	 */
	public static boolean isPackageInstalled(Context context, String packname) {
		try {
			// An unknown package makes getPackageInfo throw NameNotFoundException, which the catch
			// below turns into false.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packname, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}



	/**
	 * 根据Intent，检查当前设备是否有App能处理该Intent
	 *
	 * @param context 上下文
	 * @param intent  意图
	 * @return true:表示当前手机可以完成所传的Intent,false:不可以
	 */
	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		try {
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			// An empty result means no activity on the device resolves the intent.
			return !activities.isEmpty();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * 获取指定文件的文件指纹md5
	 */
	public static String getFileMD5(File file) {
		// Directories and missing paths return null before any stream is opened.
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Only the len bytes actually read are fed to the digest, so a short final chunk adds
			// no leftover bytes from the previous read.
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		// Signum 1 keeps the 16 digest bytes non-negative, and %032x pads with zeros, so a digest
		// whose first byte is 0x0A still prints as 32 characters starting with "0a".
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return String.format("%032x", bigInt);
	}

}
