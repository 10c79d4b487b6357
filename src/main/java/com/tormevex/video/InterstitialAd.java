/*
 * Loads one interstitial ad into an off-screen web view and later shows it in a dimmed window
 * through ShowWindowAdvertUtils. loadInterstitialAd checks connectivity, a request interval, a
 * status flag and a daily frequency cap before it queues the request. onResult builds the web
 * view, and AdViewCallback marks it ready when the page finishes. adViewState and isLoaded
 * together control the order of calls: a load is refused while a request is in progress, and
 * showInterstitialAd only runs once a page has finished loading and has not yet been shown.
 * destory resets both flags and removes the window.
 */
package com.tormevex.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.NetworkUtil;
import com.tormevex.video.utils.PreferencesHelper;
import com.tormevex.video.utils.SDKLog;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 插屏封装类
 * @description：封装插屏广告请求及加载逻辑
 */
public class InterstitialAd implements TaskEntity.OnResultListener {
	/**
	 * Idle state: a new request is allowed.
	 */
	static final int Default_State = 0;
	/**
	 * Set while a request or its page load is in progress. It blocks both new loads and showing.
	 */
	static final int Request_State = 1;
	/**
	 * 广告对象
	 */
	private Ad ad;

	private InterstitialAdListener interstitialAdListener;

	protected AdWebView frontWebView;

	protected int adViewState = Default_State;
	
	/**
	 * 插屏广告大小
	 */
	private int adSize = -1;
	private String magic_key;
	
	private Context context;

	private AdWebClient adWebClient;

	/**
	 * True only from the end of a page load until the ad is shown or destroyed.
	 */
	private boolean isLoaded;

	/**
	 * Minimum gap between requests in milliseconds. The configured "interval" value, given in
	 * seconds, replaces it on every load.
	 */
	private int requestInterval = 8000;
	
	public InterstitialAd(Context context, String magic_key) {
		this.init(context, magic_key);
	}

	private void init(Context context, String magic_key) {
		this.context = context;
		if (adSize == -1)
			adSize = AdSize.getFixInterstitial();
		if (!NetworkUtil.getInstance(context).isConnected()) {
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdFailed("Network Error");
			}
		}
		// The key is normalized before use, for example " Ab C" becomes "abc".
		this.magic_key = magic_key.replace(" ", "").toLowerCase();
		AdManager.getInstance().initAdManager(context, magic_key);
		adWebClient = new AdWebClient(context);
		adWebClient.callback = new AdViewCallback();

	}
	
	private class AdViewCallback implements AdWebViewCallback {
		@Override
		public void onWebViewLoadFinish(WebView view) {
			// Finishing the page load is what lets a new load pass the Request_State check and
			// lets showInterstitialAd run.
			isLoaded = true;
			adViewState = Default_State;
			if (interstitialAdListener != null)
				interstitialAdListener.onInterstitialAdReady();
		}

		@Override
		public void onWebViewClick(WebView view) {
		}

		@Override
		public void onPageStarted() {
		}
	}
	
	public boolean isInterstitialAdReady() {
		return isLoaded;
	}

	public void setInterstitialAdListener(
			InterstitialAdListener interstitialAdListener) {
		this.interstitialAdListener = interstitialAdListener;
	}

	protected InterstitialAdListener getInterstitialAdListener() {
		return this.interstitialAdListener;
	}

	public void loadInterstitialAd() {
		try {
			// With no network the method only reports the failure. It changes no state and does
			// not touch the throttle stamp.
			if (!NetworkUtil.getInstance(context).isConnected()) {
				if (interstitialAdListener != null) {
					interstitialAdListener.onInterstitialAdFailed("network error!");
				}
			}else{
				if (ConfigureModule.getConfigureData(magic_key, "interval") != null) {
					// For example, a configured "15" gives 15000 ms. A value that is not a number
					// throws, and the catch below reports it as a failure.
					int s = Integer.parseInt(ConfigureModule.getConfigureData(magic_key, "interval").toString());
					requestInterval = s * 1000;
				}
				// interstLastUpdate is static, so the interval applies across all interstitial
				// instances, and abs also rejects a stamp that lies in the future.
				if (Math.abs(AdManager.interstLastUpdate - System.currentTimeMillis()) >= requestInterval
						&& adViewState != Request_State) {
					boolean status = true;
					// When status is false the load is skipped without any callback.
					if (ConfigureModule.getConfigureData(magic_key, "status") != null) {
						status = Boolean.parseBoolean(ConfigureModule.getConfigureData(magic_key, "status").toString());
					}
					if (status) {
						int frequency = 0;
						// 未配置频次时计数从0开始
						int times = 0;
						// Daily cap. The request proceeds while today's stored count is not above
						// frequency. For example, frequency 3 still lets a stored count of 3
						// through. A count from an earlier day does not hold the request back.
						if (ConfigureModule.getConfigureData(magic_key, "frequency") != null) {
							frequency = Integer.parseInt(ConfigureModule
									.getConfigureData(magic_key, "frequency")
									.toString());
							times = PreferencesHelper.getInstance(context).getInterTimes();
							SDKLog.e("InterstitialAd", frequency + " <---> " + times);

							if (times > frequency && PreferencesHelper.getInstance(context).getILastTime() == Device.getToday())
								return;
						}
						// Cleared before the request, so isInterstitialAdReady returns false until
						// the new page finishes.
						isLoaded = false;
						adViewState = Request_State;
						JSONObject requestObj = new JSONObject();

						JSONObject adJSON = new JSONObject();
						adJSON.put(ParserTags.magic_key, magic_key);
						adJSON.put(ParserTags.ad_type, 3);
						requestObj.put(ParserTags.ad, adJSON);
						if (App.app == null || Device.device == null) {
							if (interstitialAdListener != null) {
								interstitialAdListener.onInterstitialAdFailed("参数错误");
							}
							// Resets the state so that a later load is not blocked forever by
							// Request_State.
							adViewState = Default_State;
							return;
						} else {
							requestObj.put(ParserTags.app, App.app);
							requestObj.put(ParserTags.device, Device.device);
						}
						requestObj.put("adwidth", AdSize.getAdWidth(adSize));
						requestObj.put("adheight", AdSize.getAdHeight(adSize));
						requestObj.put(ParserTags.pv, 3);

						SDKLog.e("interstitialAd", requestObj.toString());
						StringEntity stringEntity = new StringEntity(requestObj
								.toString(), "utf-8");
						HttpUtil.AddTaskToQueueHead("https://ads.example/Api/AdTrack/index", stringEntity, null,
								256, new AdParser(), this);
						// The stamp is set only after the task is queued, so the earlier returns
						// do not start the interval.
						AdManager.interstLastUpdate = System.currentTimeMillis();

                        // On a new day the count restarts at 1 and the day is saved. Otherwise the
                        // count read above is incremented. With no frequency configured, times
                        // stays 0, so each same-day save writes 1.
                        int today = Device.getToday();
                        if ((PreferencesHelper.getInstance(context).getILastTime()) != today) {
                            PreferencesHelper.getInstance(context).saveInterTimes(1);
                            PreferencesHelper.getInstance(context).saveILastTime();
                        } else {
                            times++;
                            PreferencesHelper.getInstance(context).saveInterTimes(times);
                        }
					}
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
			adViewState = Default_State;
			if (interstitialAdListener != null)
				interstitialAdListener.onInterstitialAdFailed(e.getMessage());
		}

	}

	/**
	 * Removes any shown window without the close flag and sets the listener to null, so callbacks
	 * that are still pending report nothing.
	 */
	public void destory() {
		try {
			adViewState = Default_State;
			ShowWindowAdvertUtils.remove(false);
			interstitialAdListener = null;
			isLoaded = false;
		} catch (Throwable t) {

		}
	}

	/**
	 * Shows the loaded ad once; before a load completes, or once its ad is shown, it does nothing.
	 */
	public void showInterstitialAd(Activity activity) {
		// frontWebView is set whenever isLoaded is true, because isLoaded only becomes true after
		// onResult has built the view. A parent means the view is already attached to a window.
		if (adViewState != Request_State && isLoaded && frontWebView.getParent() == null) {
			ViewGroup.LayoutParams layoutParams = null;
			int width = 0, height = 0;
			Configuration mConfiguration = context.getResources()
					.getConfiguration(); // 获取设置的配置信息
			int ori = mConfiguration.orientation; // 获取屏幕方向
			// In landscape the width is the shorter screen side minus 55 px, and the height keeps
			// the ad's aspect ratio. For example, on a 1920x1080 screen with a 600x500 ad, the
			// ratio is 1025/600, about 1.708, giving 1025x854.
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				int w = dm.widthPixels;
				int h = dm.heightPixels;
				if (w >= h) {
					float ratio = (float) (h - 55) / AdSize.getAdWidth(adSize);
					width = h - 55;
					height = (int) (AdSize.getAdHeight(adSize) * ratio);
				} else {
					float ratio = (float) (w - 55) / AdSize.getAdWidth(adSize);
					width = w - 55;
					height = (int) (AdSize.getAdHeight(adSize) * ratio);
				}
				layoutParams = new FrameLayout.LayoutParams(width, height,
						Gravity.CENTER);
			} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				float scale = context.getResources().getDisplayMetrics().density;
				width = (int) (AdSize.getAdWidth(adSize) * scale);
				height = (int) (AdSize.getAdHeight(adSize) * scale);

				if (width > dm.widthPixels) {
					float ratio = (float) (dm.widthPixels - 10) / AdSize.getAdWidth(adSize);
					width = dm.widthPixels - 10;
					height = (int) (AdSize.getAdHeight(adSize) * ratio);
				}
				layoutParams = new FrameLayout.LayoutParams(width, height,
						Gravity.CENTER);
			}
			final FrameLayout contentView = new FrameLayout(context);
			// Alpha 144 of 255 gives a semi-transparent black backdrop behind the ad.
			contentView.setBackgroundColor(Color.argb(144, 0, 0, 0));
			contentView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			final FrameLayout adLayout = new FrameLayout(context);
			adLayout.removeAllViews();
			adLayout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			adLayout.addView(frontWebView, layoutParams);
			// Calls the page's own getShowUrl script function at the moment the ad is placed for
			// display.
			frontWebView.loadUrl("javascript:getShowUrl()");

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			try {
				// 关闭按钮，用于关闭广告弹出窗
				ImageButton closeButton = new ImageButton(context);

				closeButton.setBackgroundResource(R.drawable.tormevex_close);
				// The close button is 33 dp square, while its 13 px margins are raw pixels that
				// are not scaled by density.
				int closeSize = (int) (33 * dm.density);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						closeSize, closeSize, Gravity.TOP | Gravity.RIGHT);
				params.setMargins(0, 13, 13, 0);
				adLayout.addView(closeButton, params);
				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ShowWindowAdvertUtils.remove(true);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			contentView.removeAllViews();
			contentView.addView(adLayout);

			// The window is sized to the computed ad size rather than the full screen.
			final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_APPLICATION);
			lp.width = width;
			lp.height = height;
			lp.gravity = Gravity.CENTER;

			ShowWindowAdvertUtils.init(context, contentView, lp,
					interstitialAdListener);

			// The show is posted to the main looper so the window operations run on the UI thread
			// whichever thread calls this method.
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					try {
						// Any earlier window is removed first, so only one interstitial window is
						// shown at a time.
						ShowWindowAdvertUtils.remove(false);
						ShowWindowAdvertUtils.show();
						showTrack();
						// Clearing isLoaded makes a second call do nothing until another load
						// finishes.
						isLoaded = false; 
					} catch (Throwable t) {
						isLoaded = false;
						if (interstitialAdListener != null)
							interstitialAdListener.onInterstitialAdFailed(t.getMessage());
					}
				}
			});
		}
	}

	 private void showTrack() {
         try {
             // Uses the ad stored by onResult. Each impression URL is queued as task 261, and its
             // result is ignored because onResult only handles 256.
             for (final String effectiveUrl : ad.imp) {
                 HttpUtil.AddTaskToQueueHead(effectiveUrl, null, 261, new TrackParser(), this);
                 SDKLog.i("debug_init", "interstitialAD send show Track");
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
     }

	    @Override
        public void onResult(TaskEntity taskEntity) {
		// On success adViewState stays at Request_State until AdViewCallback reports that the page
		// has finished loading.
		if (taskEntity.taskId == 256) {
			Ad adEntity = (Ad) taskEntity.outObject;
			SDKLog.e(" onResult  ","code "+adEntity.code);
			if (adEntity.code == 0) {
				String html = adEntity.html;
				frontWebView = new AdWebView(context); 
				frontWebView.setAd(adEntity);
				frontWebView.getSettings().setSupportZoom(false);
				frontWebView.setBackgroundColor(0);
				frontWebView.setWebViewClient(adWebClient);
				if (interstitialAdListener != null)
					frontWebView.setInterstitialAdListener(interstitialAdListener);
				adWebClient.setAd(adEntity);
				frontWebView.loadDataWithBaseURL("", html, "text/html",
						"UTF-8", "");
				ad = adEntity;
			} else {
				adViewState = Default_State;
				if (interstitialAdListener != null)
					interstitialAdListener.onInterstitialAdFailed("error msg "+adEntity.msg);
			}
		} 
	}

	    @Override
        public void onError(TaskEntity taskEntity) {
	    	SDKLog.e("InterstitialAd","onError "+taskEntity.toString());
		// Only the ad request resets the state here. Tracking errors, with id 261, are only
		// logged.
		if (taskEntity.taskId == 256) {
			if (interstitialAdListener != null)
				interstitialAdListener.onInterstitialAdFailed("error msg "+taskEntity.errorMsg.errorMessage);
			adViewState = Default_State;
		}

	}

}
