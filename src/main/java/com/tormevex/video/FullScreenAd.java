/*
 * Requests one splash ad as soon as it is constructed, renders the returned HTML in a full-size
 * web view and swaps that view into the caller's ViewGroup once the page finishes loading. The
 * request goes through the shared HTTP queue, and the response comes back through onResult or
 * onError. The page-load callbacks arrive through AdViewCallback. A single Handler runs two
 * timers: a 5000 ms display timer that reports a dismiss, and an optional request timer that
 * reports a failure. Whichever terminal failure or dismiss fires first sets the listener to null,
 * so any later timer or callback does nothing.
 */
package com.tormevex.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.tormevex.video.animation.SwitchAnime;
import com.tormevex.video.animation.SwitchAnimeFactory;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.SDKLog;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 开屏广告封装类
 * @description：封装开屏广告请求及加载逻辑
 */
public class FullScreenAd implements TaskEntity.OnResultListener {
	private String magic_key;
	private Context context;
	/**
	 * 广告对象
	 */
	private Ad adEntity;
	/**
	 * 广告数据加载完成后显示的对象
	 */
	protected AdWebView frontWebView;

	private AdWebClient adWebClient;
	/**
	 * 开屏广告尺寸
	 */
	private int adSize;
	/**
	 * 开屏广告监听器
	 */
	private FullScreenAdListener fullScreenAdListener;
	/**
	 * 开屏广告所在viewGroup
	 */
	private ViewGroup viewGroup;


	/**
	 * Request timeout in milliseconds. Only values of 2000 or more start the request timer;
	 * smaller values leave the request with only the display timer.
	 */
	private long	requestTimeout;
	public FullScreenAd(Context context, ViewGroup viewGroup,
			String magic_key, FullScreenAdListener listener, long requestTimeout) {
		super();
		this.context = context;
		this.viewGroup = viewGroup;
		this.magic_key = magic_key;
		this.fullScreenAdListener = listener;
		// -1 marks the size as unset, so initAdView picks the fixed splash size.
		this.adSize = -1;
		this.requestTimeout = requestTimeout;
		// The request starts here, so callers never need to call loadFullScreenAd themselves after
		// construction.
		initAdView(context);
	}

	private void initAdView(Context context) {
		this.context = context;

		AdManager.getInstance().initAdManager(context, magic_key);

		if (adSize == -1) {
			adSize = AdSize.getFixSplash();
		}

		adWebClient = new AdWebClient(context);
		adWebClient.callback = new AdViewCallback();

		loadFullScreenAd();
	}

	public void loadFullScreenAd() {

		try {
			// Display timer of 5000 ms. If the page neither starts nor finishes loading in time,
			// the handler reports a dismiss. It is posted before the throttle check, so a call
			// that fails early removes it again.
			mHandler.sendEmptyMessageDelayed(DELAY_FULLSCREEN_CANCEL, 5000);
			// AdManager.splashLastUpdate is static, so this throttle is shared by every splash
			// instance. For example, a request 5000 ms after the previous one fails here, while
			// one 9000 ms later goes ahead. abs also rejects a stamp that lies in the future.
			if (Math.abs(AdManager.splashLastUpdate
					- System.currentTimeMillis()) < 8000) {
				if (fullScreenAdListener != null)
					fullScreenAdListener.onFullScreenAdFailed("请求过于频繁!");
				mHandler.removeMessages(DELAY_FULLSCREEN_CANCEL);
				return;
			}
			// The stamp is set before the request body is built, so a later parameter error or
			// exception still blocks retries for 8000 ms. Only a non-zero response code clears it.
			AdManager.splashLastUpdate = System.currentTimeMillis();

			JSONObject requestObj = new JSONObject();

			JSONObject adJSON = new JSONObject();
			adJSON.put(ParserTags.magic_key, magic_key);
			adJSON.put(ParserTags.ad_type, 4);
			requestObj.put(ParserTags.ad, adJSON);
			if (App.app == null || Device.device == null) {
				if (fullScreenAdListener != null)
					fullScreenAdListener.onFullScreenAdFailed("参数错误");
				mHandler.removeMessages(DELAY_FULLSCREEN_CANCEL);
				return;
			} else {
				requestObj.put(ParserTags.app, App.app);
				requestObj.put(ParserTags.device, Device.device);
			}
			requestObj.put("adwidth", AdSize.getAdWidth(adSize));
			requestObj.put("adheight", AdSize.getAdHeight(adSize));
			requestObj.put(ParserTags.pv, 3);

			SDKLog.e("interstitialAd", requestObj.toString());
			StringEntity stringEntity = new StringEntity(requestObj.toString(),
					"utf-8");
			// Task id 256 routes the response to onResult and onError. The same number is also the
			// Handler message for the request timeout.
			HttpUtil.AddTaskToQueueHead("https://ads.example/Api/AdTrack/index", stringEntity, null,
					256, new AdParser(), this);
			if(requestTimeout >= 2000){
				mHandler.sendEmptyMessageDelayed(256, requestTimeout);
			}
		} catch (Exception e) {
			if (fullScreenAdListener != null)
				fullScreenAdListener.onFullScreenAdFailed("AdView Error"); 
			mHandler.removeMessages(DELAY_FULLSCREEN_CANCEL);
		}
	}


	    @Override
		public void onResult(TaskEntity taskEntity) {
		// Impression tracking tasks use id 261 and reach this listener too, but only 256 is acted
		// on, so tracking results are ignored.
		if (taskEntity.taskId == 256) {
			Ad adEntity = (Ad) taskEntity.outObject;
			if (adEntity.code == 0) {
				// A successful response cancels the request timer. The display timer keeps running
				// until the page starts.
				mHandler.removeMessages(256);
				// If a timer already fired and set the listener to null, no view is built, but the
				// ad is still stored below.
				if(fullScreenAdListener!=null)
				{
					String html = adEntity.html;
					frontWebView = new AdWebView(context); 
					frontWebView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					frontWebView.setAd(adEntity);
					frontWebView.setFullScreenAdListener(fullScreenAdListener);
					frontWebView.getSettings().setSupportZoom(false);
					frontWebView.setBackgroundColor(0);
					frontWebView.setWebViewClient(adWebClient);
					
					adWebClient.setAd(adEntity);
					
					frontWebView.loadDataWithBaseURL("", html, "text/html",
							"UTF-8", "");
					// Impressions are sent as soon as the HTML load begins, before the page is
					// shown.
					showTrack(adEntity.imp);
				}
				this.adEntity = adEntity;
			} else {
				// Resetting the stamp to 0 lets a new request pass the 8000 ms throttle right
				// after a server-side failure.
				AdManager.splashLastUpdate = 0;
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdFailed(adEntity.msg);
					fullScreenAdListener = null;
				}
			}
		} 
	}

	private void showTrack(ArrayList<String> effectiveUrls) {
			try {
				for (final String effectiveUrl : effectiveUrls) {
					HttpUtil.AddTaskToQueueHead(effectiveUrl, null, 261, new TrackParser(), this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	    @Override
		public void onError(TaskEntity taskEntity) {
		// A transport error does not cancel the request timer. Because the listener is set to null
		// here, that timer later does nothing.
		if (taskEntity.taskId == 256) {
			if (fullScreenAdListener != null) {
				fullScreenAdListener
						.onFullScreenAdFailed(taskEntity.errorMsg.errorMessage);
				fullScreenAdListener = null;
			}
		}
	}

	/**
	 * 处理显示超时及请求超时事件
	 */
	Handler mHandler = new Handler() {

		// A Handler built with no arguments uses the looper of the thread that constructs this
		// object, so both timers run on that thread.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DELAY_FULLSCREEN_CANCEL:
				if (fullScreenAdListener != null) {
					fullScreenAdListener.onFullScreenAdDismiss();
					fullScreenAdListener = null;
				}
				break;
			case 256:
				if (fullScreenAdListener != null) {
					fullScreenAdListener
							.onFullScreenAdFailed("request >= "+requestTimeout);
					fullScreenAdListener = null;
				}
				break;
			}
		}
	};

	/**
	 * Runs only after frontWebView has been added to viewGroup in onLoadAdFinish.
	 */
	private void generateSwitchAnime() {
		SwitchAnime switchAnime = SwitchAnimeFactory
				.getSwitchAnimation(68);
		Animation animation = switchAnime.getSwitchInAnime(adSize);
		animation.setAnimationListener(new SwitchAnimeListener());
		frontWebView.setAnimation(switchAnime.getSwitchInAnime(adSize));
	}

	/**
	 * Reached from the web client when the page finishes. It replaces every child of viewGroup
	 * with the ad view and then reports the show. Any exception turns into a single failure
	 * callback.
	 */
	private void onLoadAdFinish() {

		try {

			mHandler.removeMessages(DELAY_FULLSCREEN_CANCEL);

			viewGroup.removeAllViews();
			viewGroup.addView(frontWebView);

			generateSwitchAnime();
			
			viewGroup.requestFocus();
			
			if (fullScreenAdListener != null)
				fullScreenAdListener.onFullScreenAdShow();


		} catch (Exception e) {
			e.printStackTrace();
			if (fullScreenAdListener != null) {
				fullScreenAdListener.onFullScreenAdFailed("AdView Error");
				fullScreenAdListener = null;
			}
		}
	}

	private class SwitchAnimeListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

	private class AdViewCallback implements AdWebViewCallback {
		@Override
		public void onWebViewLoadFinish(WebView view) {
			onLoadAdFinish();
		}

		@Override
		public void onWebViewClick(WebView view) {
			
		}

		@Override
		public void onPageStarted() {
			// Page start is enough to stop the display timer. After that, only onLoadAdFinish or
			// its exception path reports an outcome.
			mHandler.removeMessages(DELAY_FULLSCREEN_CANCEL);
		}
	}

	/**
	 * Message code for the display timer. It must stay distinct from 256, the request timeout
	 * code.
	 */
	private static final int DELAY_FULLSCREEN_CANCEL = 1;
}
