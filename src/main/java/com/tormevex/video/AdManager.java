package com.tormevex.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.PreferencesHelper;
import com.tormevex.video.utils.SDKLog;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 填写 App/Device, 获取广告位配置, 并检查未完成的下载
 */
public class AdManager {
	public static long splashLastUpdate = 0;
	public static long interstLastUpdate = 0;
	private static AdManager instance;

	/**
	 * Lazily created singleton. It is synchronized so that concurrent first calls share one
	 * instance.
	 */
	public static synchronized AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public void initAdManager(Context context, String magicKey) {
		try {
			Context appContext = context.getApplicationContext();
			// App and Device are filled once per process and reused for every magic key.
			if (App.app == null) {
				PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
				JSONObject app = new JSONObject();
				app.put("pkg", appContext.getPackageName());
				app.put("app_name", appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString());
				app.put("version", info.versionName);
				App.app = app;
			}
			if (Device.device == null) {
				DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
				JSONObject device = new JSONObject();
				device.put("os", "android");
				device.put("osv", Build.VERSION.RELEASE);
				device.put("brand", Build.BRAND);
				device.put("model", Build.MODEL);
				device.put("sw", dm.widthPixels);
				device.put("sh", dm.heightPixels);
				// Reading the IMEI may throw, for example without the phone permission. The device
				// JSON is still stored, just without an imei field.
				try {
					TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
					device.put("imei", new JSONArray(PreferencesHelper.getInstance(appContext).saveIMEI(tm.getDeviceId())));
				} catch (Throwable t) {
					// 无权限或无 IMEI
				}
				Device.device = device;
			}
			// InterstitialAd 以去空格、小写的 key 查询配置
			final String key = magicKey.replace(" ", "").toLowerCase();
			// Config is fetched only while the key has none. A failed or non-zero-code reply
			// stores nothing, so the next init asks again.
			if (!ConfigureModule.hasConfigureData(key)) {
				JSONObject request = new JSONObject();
				request.put(ParserTags.magic_key, key);
				// Queued at the head, so it runs before requests that are already waiting.
				HttpUtil.AddTaskToQueueHead("https://ads.example/Api/AdTrack/config",
						new StringEntity(request.toString(), "utf-8"), 257, new TaskEntity.Parser() {
							@Override
							public Object parse(String body) throws Exception {
								return new JSONObject(body);
							}
						}, new TaskEntity.OnResultListener() {
							@Override
							public void onResult(TaskEntity taskEntity) {
								JSONObject data = (JSONObject) taskEntity.outObject;
								// Only a reply with code 0 is cached. A missing code reads as -1.
								if (data.optInt("code", -1) == 0) {
									ConfigureModule.setConfigureData(key, data);
								}
							}

							@Override
							public void onError(TaskEntity taskEntity) {
								SDKLog.e("AdManager", "config " + taskEntity);
							}
						});
			}
			// Runs on every init, whether or not a config request was made.
			DownloadService.actionDownloadService(appContext, DownloadService.ACTION_CHECK_UNFINISH, null);
		} catch (Exception e) {
			// Any failure, including an unknown package name, is only printed.
			e.printStackTrace();
		}
	}
}
