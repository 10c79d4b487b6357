package com.tormevex.video;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * 随广告请求发送的设备信息, 由 AdManager 填写
 */
public class Device {
	public static JSONObject device;

	/**
	 * 今天是一年中的第几天
	 */
	public static int getToday() {
		// A value from 1 to 366 in the device time zone, starting again at 1 each new year.
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}
}
