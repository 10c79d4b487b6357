package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

import org.json.JSONArray;

/**
 * 页面加载回调给 callback; 页面内的跳转即广告点击
 */
public class AdWebClient extends WebViewClient {
	public AdWebViewCallback callback;
	private final Context context;
	private Ad ad;

	public AdWebClient(Context context) {
		this.context = context;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (callback != null)
			callback.onPageStarted();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (callback != null)
			callback.onWebViewLoadFinish(view);
	}

	/**
	 * Every navigation inside the page counts as a click. Returning true keeps the WebView from
	 * loading the URL itself.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (callback != null)
			callback.onWebViewClick(view);
		// Without an ad, only the callback is told and nothing else happens.
		if (ad != null) {
			for (String clickUrl : ad.click) {
				// Click trackers jump ahead of queued requests. With no listener, their replies
				// are dropped.
				HttpUtil.AddTaskToQueueHead(clickUrl, null, 262, new TrackParser(), null);
			}
			// The trackers are stored as JSON array strings, which Utils.string2List turns back
			// into lists.
			Record record = new Record();
			record.setUrl(ad.lpg);
			record.setPkgName(ad.pkg);
			record.setAppname(ad.app_name);
			record.setDownstart(new JSONArray(ad.down_start).toString());
			record.setDownsucc(new JSONArray(ad.down_succ).toString());
			record.setInstallstart(new JSONArray(ad.install_start).toString());
			record.setInstallsucc(new JSONArray(ad.install_succ).toString());
			record.setAppactive(new JSONArray(ad.active).toString());
			record.setNotify(ad.notify);
			DatabaseUtils.insertRecord(context, record);

			Intent intent = new Intent(context, AdActivity.class);
			intent.putExtra("url", ad.lpg);
			intent.putExtra(ParserTags.pkg, ad.pkg);
			// NEW_TASK is needed because the context may not be an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return true;
	}
}
