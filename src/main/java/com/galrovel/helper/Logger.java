/*
 * Writes messages at error level, tag "Android", only while Debug is true.
 */
package com.galrovel.helper;

import android.util.Log;

public class Logger {
	public static Boolean Debug = true;

	public static void LogError(String strinfo) {
		if (Logger.Debug)
			Log.e("Android", strinfo);
	}
}
