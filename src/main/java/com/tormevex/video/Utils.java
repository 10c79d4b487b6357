package com.tormevex.video;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;

public class Utils {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Record 中以 JSON 数组保存的监测链接
	 */
	public static ArrayList<String> string2List(String urls) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// Bad JSON or a null element stops the loop. Items read before that are kept and the
			// error is only printed.
			JSONArray array = new JSONArray(urls);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
