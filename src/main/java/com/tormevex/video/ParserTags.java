package com.tormevex.video;

/**
 * 请求/响应及 Intent extra 的键名
 */
public class ParserTags {
	/**
	 * These names are shared by JSON payloads and Intent extras, so renaming one changes both.
	 */
	public static final String pkg = "pkg";
	public static final String lpg = "lpg";
	public static final String magic_key = "magic_key";
	public static final String ad_type = "ad_type";
	public static final String ad = "ad";
	public static final String app = "app";
	public static final String device = "device";
	public static final String pv = "pv";
}
