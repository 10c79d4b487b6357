package com.tormevex.video;

import com.tormevex.video.net.TaskEntity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 广告请求的响应 -> Ad
 */
public class AdParser implements TaskEntity.Parser {

	@Override
	public Object parse(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		Ad ad = new Ad();
		// A missing code becomes -1. The other missing ints become 0 and missing strings become
		// empty.
		ad.code = json.optInt("code", -1);
		ad.msg = json.optString("msg");
		ad.adtype = json.optInt("adtype");
		ad.hide_logo = json.optInt("hide_logo");
		ad.notify = json.optInt("notify");
		ad.app_name = json.optString("app_name");
		ad.pkg = json.optString("pkg");
		ad.lpg = json.optString("lpg");
		ad.html = json.optString("html");
		ad.deep_link = json.optString("deep_link");
		// The tracking lists are appended to the lists the new Ad already holds, so those lists
		// must be non-null.
		list(json, "imp", ad.imp);
		list(json, "click", ad.click);
		list(json, "video_start", ad.video_start);
		list(json, "video_imp", ad.video_imp);
		list(json, "video_click", ad.video_click);
		list(json, "down_start", ad.down_start);
		list(json, "install_start", ad.install_start);
		list(json, "down_succ", ad.down_succ);
		list(json, "install_succ", ad.install_succ);
		list(json, "active", ad.active);
		ad.is_touch = json.optInt("is_touch");
		ad.video_url = json.optString("video_url");
		ad.video_hurl = json.optString("video_hurl");
		ad.video_html = json.optString("video_html");
		ad.duration = json.optInt("duration");
		return ad;
	}

	private static void list(JSONObject json, String name, ArrayList<String> into) {
		JSONArray array = json.optJSONArray(name);
		// A missing or non-array field adds nothing.
		for (int i = 0; array != null && i < array.length(); i++) {
			into.add(array.optString(i));
		}
	}
}
