/*
 * Holds the data for one ad: a status code and message, display flags, the target app's name and
 * package, a landing page, HTML or video content, and per-event lists of strings such as imp,
 * click, down_start and active. The fields are package-private, so code in the same package fills
 * and reads them directly. toString prints only the landing page, the package, the app name and
 * the download, install and active lists.
 */
package com.tormevex.video;

import java.util.ArrayList;

public class Ad {

	int code;
	String msg;
	int adtype;
	int hide_logo;
	int notify;
	String app_name;
	String pkg;
	String lpg;

	String html;
	
	String deep_link;

	/**
	 * Each list starts out empty rather than null, so code that fills it can append without a null
	 * check.
	 */
	ArrayList<String> imp = new ArrayList<String>();
	ArrayList<String> click = new ArrayList<String>();
	ArrayList<String> video_start = new ArrayList<String>();
	ArrayList<String> video_imp = new ArrayList<String>();
	ArrayList<String> video_click = new ArrayList<String>();
	ArrayList<String> down_start = new ArrayList<String>();
	ArrayList<String> install_start = new ArrayList<String>();
	ArrayList<String> down_succ = new ArrayList<String>();
	ArrayList<String> install_succ = new ArrayList<String>();
	ArrayList<String> active = new ArrayList<String>();

	int is_touch;
	String video_url;
	String video_hurl;
	String video_html;
	int duration;


	@Override
	public String toString() {
		return "Ad{" +
				"lpg='" + lpg + '\'' +
				", pkg='" + pkg + '\'' +
				", app_name='" + app_name + '\'' +
				", down_start=" + down_start +
				", install_start=" + install_start +
				", down_succ=" + down_succ +
				", install_succ=" + install_succ +
				", active=" + active +
				'}';
	}
}
