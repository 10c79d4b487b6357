package com.tormevex.video;

import org.json.JSONObject;

/**
 * 随广告请求发送的 app 信息, 由 AdManager 填写
 */
public class App {
	/**
	 * Null until the first initAdManager call. AdManager sets it only while it is null.
	 */
	public static JSONObject app;
}
