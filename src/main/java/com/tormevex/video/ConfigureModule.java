package com.tormevex.video;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告位配置 (interval 秒, status, frequency), 由 AdManager 从广告服务器取得
 */
public class ConfigureModule {
	/**
	 * Keyed by the trimmed, lower-cased magic key. Every access is synchronized on the class.
	 */
	private static final Map<String, JSONObject> configs = new HashMap<String, JSONObject>();

	static synchronized void setConfigureData(String magicKey, JSONObject data) {
		configs.put(magicKey, data);
	}

	static synchronized boolean hasConfigureData(String magicKey) {
		return configs.containsKey(magicKey);
	}

	public static synchronized Object getConfigureData(String magicKey, String name) {
		JSONObject data = configs.get(magicKey);
		// Null when the key has no config yet or lacks the field.
		return data == null ? null : data.opt(name);
	}
}
