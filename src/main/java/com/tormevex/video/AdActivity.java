/*
 * Shows a full-screen WebView that loads the "url" intent extra, with a centered progress spinner
 * and a top-right close button that finishes the activity. LPGClient routes link clicks. An
 * http(s) link whose path ends in .apk, or an APK download reported to onDownloadStart, goes to
 * downloadApk, which records the URL through DatabaseUtils and starts DownloadService. tel and sms
 * links open through the system, and other schemes are handed to any app that can handle them. The
 * static isInit_OK flag is cleared when onCreate starts and set once the layout is built, and it
 * decides whether Back navigates the page history or is ignored.
 */
package com.tormevex.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class AdActivity extends Activity implements DownloadListener{

	private WebView adWebView;
	String pkg;
	private Activity context;

	ImageButton closeButton;	

	/**
	 * Static, so every instance shares it. onCreate, the handler's finally block and the .apk
	 * branch of LPGClient set it; onKeyDown ignores Back while it is false.
	 */
	private static volatile boolean isInit_OK = false;

	FrameLayout pageLayout;
	ProgressBar progressbar;

	/**
	 * Public and static, so it is shared by every instance; onCreate resets it to 0 each time.
	 */
	public static long databaseId = 0;
	
	/**
	 * On message 0 it tries to place the closeButton field, 50dp square, at the top left. At
	 * density 2.0 that gives 100px, with raw 10px left and top margins. Whatever happens while
	 * adding, the finally block marks initialization as done.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			
			case 0:
				try {
					DisplayMetrics dm = getResources().getDisplayMetrics();
					float density = dm.density;
					// Multiplying by 0 makes both margins 0 at any density.
					int btnMarginRight = (int) (0 * density);
					int btnMarginTop = (int) (0 * density);

					int closeButtonWH = (int) (50 * density);
					FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeButtonWH,
							closeButtonWH, Gravity.LEFT|Gravity.TOP);
					closeParams.setMargins(10, 10, btnMarginRight, btnMarginTop);
					pageLayout.addView(closeButton, closeParams); // 添加到pageLayout里面
					pageLayout.requestLayout();

				} catch (Exception e) {
				} finally {
					isInit_OK = true;
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		try {
			// Both statics are reset first because they may still hold values from an earlier
			// instance of this activity.
			isInit_OK = false;
			databaseId = 0;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// requestWindowFeature must run before setContentView, which is called near the end of
			// this method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Without the extra, pkg stays null, and insertDownloadRecord then leaves the record's
			// package name unset.
			if(getIntent().hasExtra(ParserTags.pkg)){
				pkg = getIntent().getStringExtra(ParserTags.pkg);
			}
			String url = getIntent().getStringExtra("url");	
			SDKLog.e("AdActivity", url);
			
			progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmallInverse);

			FrameLayout contentView = new FrameLayout(this);

			pageLayout = new FrameLayout(this);
			pageLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			adWebView = new WebView(this);
			adWebView.setAnimationCacheEnabled(true);
			adWebView.setDrawingCacheEnabled(true);
			adWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			adWebView.setHorizontalScrollBarEnabled(false);
			adWebView.setVerticalScrollBarEnabled(true);
			adWebView.setVerticalScrollbarOverlay(true);

			// 启用cookie管理
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			WebSettings settings = adWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDefaultTextEncodingName("utf-8");
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setGeolocationEnabled(true);

			settings.setAllowFileAccess(true);// 设置可以访问文件
			settings.setSaveFormData(true);// 设置保存表单数据
			settings.setAppCacheEnabled(false);
			// With this mode a cached copy is used whenever one exists, even if it has expired,
			// and the network is used only on a miss.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

			settings.setLightTouchEnabled(true);// 设置支持高亮
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			settings.setDomStorageEnabled(true);
			settings.setDatabaseEnabled(true);

			// Below API 19 the database path is set explicitly to the app's own databases
			// directory.
			if (Build.VERSION.SDK_INT < 19) {
				settings.setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
			}

			// 80 * 1024 * 1024 = 83,886,080 bytes.
			settings.setAppCacheMaxSize(80 * 1024 * 1024);
			File appCachePath = this.getCacheDir();
			if (appCachePath != null) {
				String path = appCachePath.getAbsolutePath();
				settings.setAppCachePath(path);
			}

			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			settings.setSavePassword(true);
			settings.setSupportZoom(true);
			// 启用画面缩放功能
			settings.setBuiltInZoomControls(true);
			// From API 16 onward the scrollbar is thinned to 2 and the view is drawn on a hardware
			// layer.
			if (Build.VERSION.SDK_INT >= 16) {
				adWebView.setScrollBarSize(2);
				adWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}

			adWebView.setWebViewClient(new LPGClient());
			adWebView.setWebChromeClient(new LPGWebChromeClient());
			adWebView.setDownloadListener(this);
			adWebView.loadUrl(url);
			adWebView.setBackgroundColor(Color.WHITE);
			
			ViewGroup.LayoutParams adWebViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			pageLayout.addView(adWebView, adWebViewParams);
			
			SDKLog.e("------------------------------", url);			
			
			// 66 is in raw pixels and is not scaled by density, unlike the close button below.
			FrameLayout.LayoutParams proParams = new FrameLayout.LayoutParams(66, 66, Gravity.CENTER);
			pageLayout.addView(progressbar, proParams);

			DisplayMetrics dm = getResources().getDisplayMetrics();
			try {
				// This button is a local variable, separate from the closeButton field that
				// mHandler adds.
				ImageButton closeButton = new ImageButton(context);
				closeButton.setBackgroundResource(R.drawable.tormevex_close);
				// 设置右上角的关闭按钮的背景
				float density = dm.density;
				int btnMarginRight = (int) (0 * density);
				int btnMarginTop = (int) (0 * density);

				// 34dp scales with density: at 3.0 the button is 102px square, with raw 25px
				// margins on top and right.
				int closeButtonWH = (int) (34 * density);
				FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeButtonWH,
						closeButtonWH, Gravity.TOP | Gravity.RIGHT);
				closeParams.setMargins(btnMarginRight, 25, 25, btnMarginTop);
				pageLayout.addView(closeButton, closeParams); // 添加到pageLayout里面
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { // 点击按钮的响应事件  
						finish(); 
					}
				});
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			contentView.addView(pageLayout);
			setContentView(contentView);
			
			// Called after setContentView because it works on the window's decor view.
			enableSystemUIAutoDimming();
			isInit_OK = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After initialization, Back first walks the page history and returns false. On the first
		// page it falls through to the default handling, which finishes the activity. Before
		// initialization, Back is swallowed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isInit_OK) {
				if (adWebView.canGoBack()) {
					adWebView.goBack();
					return false;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			// 初始化完成前忽略返回键
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	
	private class LPGWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
			Log.e("onJsAlert " +isFinishing(), isDestroyed()+" onJsAlert:" + message);
			// The dialog is shown only while the activity is alive. The result is confirmed at
			// once, not when the button is pressed, so the script continues without waiting. When
			// finishing, nothing is shown or confirmed, but true still reports the alert as
			// handled.
			if (!isDestroyed() &&  !isFinishing()) {			
				new AlertDialog.Builder(AdActivity.this).setMessage(message).setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create().show();
				result.confirm();
			}
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			Log.e("onJsConfirm", "onJsConfirm:" + message);
			// The confirm is answered as accepted without showing anything to the user.
			result.confirm();
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			Log.e("onJsPrompt", "onJsPrompt:" + message);
			result.confirm();
			return super.onJsPrompt(view, url, message, message, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			setTitle(title);
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			AdActivity.this.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
			// At 100 the spinner is hidden. Any lower value, as when a new page starts loading,
			// shows it again and passes the progress on.
			if (newProgress == 100) {
				progressbar.setVisibility(View.GONE);
			} else {
				if (progressbar.getVisibility() == View.GONE)
					progressbar.setVisibility(View.VISIBLE);
				progressbar.setProgress(newProgress);
			}
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// 由用户决定是否向该页面提供位置
			new AlertDialog.Builder(AdActivity.this).setMessage(origin + " 请求获取您的位置").setPositiveButton("允许",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					}).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					}).create().show();
		}

	}

	/**
	 * The record is written before the service starts. The URL is passed under the lpg key with an
	 * empty package name, using the start action.
	 */
	private void downloadApk(String url) {
		insertDownloadRecord(context, url);
		Utils.showToast(context, "正在下载中...请稍候!");
		Bundle data = new Bundle();
		data.putString(ParserTags.lpg, url);
		data.putString(ParserTags.pkg, "");
		DownloadService.actionDownloadService(context, DownloadService.ACTION_DOWNLOAD_START, data);
	}
 
	private class LPGClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				boolean shouldOverride=true;
				Uri destinationURI = Uri.parse(url);
				String scheme = destinationURI.getScheme().toLowerCase();
				if (scheme.equals("http") || scheme.equals("https")) {
					String path = destinationURI.getPath().toLowerCase();
					if (path.endsWith(".apk")) {
						// Setting isInit_OK before finish lets Back work normally during teardown.
						downloadApk(url);
						isInit_OK = true;
						shouldOverride=true;
						finish();
					}else{
						shouldOverride=true;
						// Ordinary web links are loaded by this same view, and true stops the
						// WebView from handling the URL a second time.
						view.loadUrl(url);
					}
				} else if (scheme.equals("tel")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					shouldOverride=true;
				} else if (scheme.equals("sms")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
					shouldOverride=true;
				} else {
					// For any other scheme, the link goes to an installed app if one can handle
					// it. That starts it in a cleared new task and closes this page; otherwise the
					// default handling decides.
					Intent intent = new Intent(Intent.ACTION_VIEW, destinationURI);
					if (AppUtils.deviceCanHandleIntent(context, intent)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						shouldOverride=true;
						finish();
					}else{
						shouldOverride = super.shouldOverrideUrlLoading(view, url);
					}
				}
				
				return shouldOverride;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}

	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy so its resources are released while the
		// activity still exists.
		if (adWebView != null)
			adWebView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Builds a Record with the URL, and with the package only when pkg is non-empty, then passes
	 * pkg, which may be null, to updateUrlRecord. Any exception is swallowed, so downloadApk still
	 * shows its toast and starts the service.
	 */
	public void insertDownloadRecord(Context context, String url){
		try{
			Record record = new Record();
			if(!TextUtils.isEmpty(pkg))
			record.setPkgName(pkg);
			record.setUrl(url);
			DatabaseUtils.updateUrlRecord(context, record, pkg);
		}catch(Exception e){
			
		}
	}
	
	@Override  
    public void onDetachedFromWindow() {  
        super.onDetachedFromWindow();  
    }  

	
    /**
     * Sets low-profile mode on the decor view right away. Whenever the system bars become fully
     * visible again (visibility 0), it reapplies the mode 2000 ms later, giving the user two
     * seconds to interact.
     */
    @TargetApi(11)
    public void enableSystemUIAutoDimming() {
        // We can't dim the status bar or navigation bar in older APIs.
        if (Build.VERSION.SDK_INT >= 11) {
            //  -- dim navigation and status bar right after startup
            //  -- re-dim 2 sec after the system UI becomes visible again
            final int kPostInteractionDimDelay = 2000;
            final int kOptimalUIMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable dimmingRunnable = new Runnable() {
                    @TargetApi(11)
                    public void run() {
                        getWindow().getDecorView().setSystemUiVisibility(kOptimalUIMask);
                    }
                };
            handler.post(dimmingRunnable);
            getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (visibility == 0) {
                            // We can show anything since status bar is visible -- so don't dim for
                            // a while to let user interact, then dim again.
                            handler.postDelayed(dimmingRunnable, kPostInteractionDimDelay);
                        }
                    }
                });
        }
    }

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		// Only APK downloads are handled, by starting downloadApk and closing the page; downloads
		// of any other MIME type are ignored and the page stays open.
		if (mimetype.equals("application/vnd.android.package-archive")) {
			downloadApk(url);
			finish();
		}
	}
	
    public AdActivity() {
    }

}
