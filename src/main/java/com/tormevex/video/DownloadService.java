package com.tormevex.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.tormevex.video.downloader.DownloadCallback;
import com.tormevex.video.downloader.DownloadManager;
import com.tormevex.video.downloader.DownloadRequest;
import com.tormevex.video.downloader.Priority;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements DownloadCallback {
    public static final String ACTION_DOWNLOAD_START ="b"; //start download
    public static final String ACTION_PKG_ADD = "d"; //package installed
    public static final String ACTION_CHECK_UNFINISH = "e";

    private static ConcurrentHashMap<Integer,Record> currentHashMap = new ConcurrentHashMap<>();
   private static HashSet<String> currentHashSet = new HashSet<String>();
    private static HashSet<String> retryHashSet = new HashSet<String>();
    private static DownloadManager downloadManager;
    private ThreadPoolExecutor mThreadPool = null;
    public  static final String DL_PATH = Environment.getExternalStorageDirectory().toString();
    private NotificationManager mNotificationManager;
    public DownloadService(){
        if (mThreadPool == null) {
            mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        }
    }
    public static void actionDownloadService(Context context, String action, Bundle params){
        Intent sIntent = new Intent(context, DownloadService.class);
        sIntent.putExtra("action",action);
        if(params!=null) {
            sIntent.putExtra("extra", params);
        }
        context.startService(sIntent);
    }

    @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if(intent == null) return super.onStartCommand(intent, flags, startId);
            try {
                String action = intent.getStringExtra("action");
                if(ACTION_DOWNLOAD_START.equals(action)) {
                    Bundle param = intent.getBundleExtra("extra");
                    String  url  = param.getString(ParserTags.lpg);
                    String  pkg  = param.getString(ParserTags.pkg);
                    SDKLog.e("download "+pkg, url);
                    Record record = DatabaseUtils.getRecord(this,url,pkg);
                    SDKLog.e("download",String.valueOf(record));
                    if(record == null) return super.onStartCommand(intent, flags, startId);
                    boolean isDownloaded = !TextUtils.isEmpty(getApkPackageName(record.getFilePath(),this));
                    if(isDownloaded) {
                        installApk(this,record.getFilePath());
                        showDownloadedNotification(this,getApkPackageName(record.getFilePath(),this), record.getFilePath(),record.getAppname(),record.getNotify());
                        if(!TextUtils.isEmpty(record.getDownsucc())){
                            sendTrack(Utils.string2List(record.getDownsucc()));
                        }
                    } else {
                        if(!currentHashSet.contains(url)) {
                            if(downloadManager == null) {
                                downloadManager = new DownloadManager.Builder().context(this)
                                        .threadPoolSize(3)
                                        .build();
                            }
                            DownloadRequest downloadRequest = new DownloadRequest.Builder()
                                    .url(url)
                                    .downloadCallback(this)
                                    .retryTime(5)
                                    .retryInterval(5, TimeUnit.SECONDS)
                                    .progressInterval(2,TimeUnit.SECONDS)
                                    .priority(Priority.HIGH)
                                    .build();
                            int downloadId = downloadManager.add(downloadRequest);
                            if(downloadId != -1) {
                                currentHashMap.put(downloadId, record);
                                currentHashSet.add(url);
                            }
                            SDKLog.e("下载开始", record.getDownstart());
                            SDKLog.i("debug_init","---" + record.getDownstart() + "----" +  record.filePath);
                            if(!TextUtils.isEmpty(record.getDownstart())){
                                sendTrack(Utils.string2List(record.getDownstart()));
                            }
                        }
                    }
                } else if(ACTION_PKG_ADD.equals(action)) {
                    if(intent.hasExtra("extra")) {
                        Bundle params = intent.getBundleExtra("extra");
                        String  pkg  = params.getString(ParserTags.pkg);
                        cancelNotification(this,pkg);
                        Record record = DatabaseUtils.getRecord(this,"",pkg);
                        if (record != null) {
                            if (!TextUtils.isEmpty(record.getInstallsucc())) {
                                ArrayList<String> installsuccAd = Utils.string2List(record.getInstallsucc());
                                sendTrack(installsuccAd);
                            }
                            if (!TextUtils.isEmpty(record.getAppactive())) {
                                SDKLog.e("DownloadService",record.getAppactive());
                                ArrayList<String> appactiveAd = Utils.string2List(record.getAppactive());
                                if (appactiveAd.size() > 0){
                                    Intent mIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(mIntent);
                                    sendTrack(appactiveAd);
                                }
                            }
                            showOpenNotification(this,pkg,record.getFilePath(),record.getAppname());
                        }
                    }
                } else if(ACTION_CHECK_UNFINISH.equals(action)) {
                    if (mThreadPool == null) {
                        mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
                    }
                    checkUnfinish();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return super.onStartCommand(intent, flags, startId);
        }

    private Runnable mCheckUnfinishedRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<Record> recordLists = DatabaseUtils.getTodayRecords(DownloadService.this);
            if(downloadManager == null) {
                downloadManager = new DownloadManager.Builder().context(DownloadService.this)
                        .threadPoolSize(3)
                        .build();
            }
            SDKLog.e("mCheckUnfinishedRunnable","size "+recordLists.size());
            for(Record record : recordLists){
                String pkg = record.getPkgName();
                if(!TextUtils.isEmpty(pkg) && !AppUtils.isPackageInstalled(DownloadService.this,pkg)) {
                    String packageName = getApkPackageName(record.getFilePath(),DownloadService.this);
                    if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(record.getAppname())) {
                        showDownloadedNotification(DownloadService.this,packageName, record.getFilePath(),record.getAppname(),record.getNotify());
                    }
                }
                SDKLog.e("mCheckUnfinishedRunnable",record.toString());
            }
        }
    };

    private void checkUnfinish() {
        if(!mThreadPool.getQueue().contains(mCheckUnfinishedRunnable)) {
            mThreadPool.execute(mCheckUnfinishedRunnable);
        }
    }

    @Override
    public void onDestroy() {
        mThreadPool.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(int downloadId, long totalBytes) {
        SDKLog.e("onStart", "Oporocess");
    }

    @Override
    public void onRetry(int downloadId) {

    }

    @Override
    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
        try {
            SDKLog.e("DownloadService", "Oporocess");
            if(currentHashMap.containsKey(downloadId)) {
                Record record = currentHashMap.get(downloadId);
                NumberFormat format = NumberFormat.getInstance();
                format.setMaximumFractionDigits(0);
                String progress = format.format((float) bytesWritten / totalBytes * 100) + "%";
                String pkg = record.getPkgName();
                if (TextUtils.isEmpty(pkg)) pkg = "default";
                showDownloadingNotification(this, pkg, record.getAppname(), progress);
                SDKLog.e("onProgress " + progress, record.getPkgName() + " downloadId " + downloadId + " bytesWritten " + bytesWritten + " totalBytes " + totalBytes+ " appname "+record.getAppname());
            }
        } catch (Exception e) {
            SDKLog.e("Error Message",e.getMessage());
        }
    }

    private void showDownloadingNotification(Context context,String pkg,String appName,String progress){
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;
            String mTitle = appName;
            String mContent = appName + "已下载" + progress;
            if (TextUtils.isEmpty(appName)) {
                mTitle = pkg;
                mContent = pkg + "已下载" + progress;
            }

            Intent downloadIntent = new Intent();
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT >= 22) {
                notification = new NotificationCompat.Builder(context).setContentTitle(mTitle).setContentText(mContent).setOnlyAlertOnce(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(pIntent).build();
            } else if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 22) {
                notification = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setContentIntent(pIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(mContent)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(mTitle).build();
            } else if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "my_channel_01";
                CharSequence name = "my_channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(mChannel);
                notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentText(mContent)
                        .setContentIntent(pIntent)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(mTitle).build();
            }
            notificationManager.notify(pkg.hashCode(), notification);
        } catch (Exception e) {
            SDKLog.e("Error Message",e.getMessage());
        }
    }
    @Override
    public void onSuccess(int downloadId, String filePath) {
        SDKLog.e("onSuccess "+downloadId," --> "+filePath);
        SDKLog.i("debug_init ", " --> "+filePath);
        try {

            if (currentHashMap.containsKey(downloadId)) {
                currentHashSet.remove(currentHashMap.get(downloadId).getUrl());
                retryHashSet.remove(currentHashMap.get(downloadId).getUrl());
                File apkFile = new File(filePath);
                String pkg = getApkPackageName(apkFile.getPath(), this);
                if(!TextUtils.isEmpty(pkg)) {
                    Record record = currentHashMap.get(downloadId);
                    if (record != null) {
                        SDKLog.e("下载完成", record.getDownsucc());
                        SDKLog.e("安装开始", record.getInstallstart());
                        if (!TextUtils.isEmpty(record.getDownsucc())) {
                            sendTrack(Utils.string2List(record.getDownsucc()));
                        }
                        if (!TextUtils.isEmpty(record.getInstallstart())) {
                            sendTrack(Utils.string2List(record.getInstallstart()));
                        }
                        installApk(this, filePath);
                        showDownloadedNotification(this, getApkPackageName(filePath, this), filePath,record.getAppname(),record.getNotify());
                        currentHashMap.remove(downloadId);
                        Record downloaded = new Record();
                        downloaded.setFilePath(filePath);
                        downloaded.setDayofyear(Device.getToday());
                        downloaded.setOwner(getPackageName());
                        DatabaseUtils.updateRecord(this,downloaded,pkg);
                    } else {
                        installApk(this, filePath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            currentHashMap.remove(downloadId);
        }
    }

    private void showDownloadedNotification(Context context,String pkgName, String path, String appName, int notify) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        File apkFile = new File(path);
        Intent apkIntent = new Intent(Intent.ACTION_VIEW);
        apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileProvider7.setIntentDataAndType(this,
                apkIntent,
                "application/vnd.android.package-archive", apkFile, true);
        Notification notification = null;

        String mTitle = appName;
        String mContent = appName + "已下载完成,点击请安装!";
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, apkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT >= 22) {
            if (notify == 1) {
                notification = new NotificationCompat.Builder(context).setContentTitle(mTitle).setContentText(mContent).
                        setOngoing(true).setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(pIntent).build();
            } else {
                notification = new NotificationCompat.Builder(context).setContentTitle(mTitle).setContentText(mContent).setOnlyAlertOnce(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(pIntent).build();
            }
        } else if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 22) {
            if (notify == 1) {
                notification = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setContentIntent(pIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(mContent)
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(mTitle).build();
            } else {
                notification = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setContentIntent(pIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(mContent)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(mTitle).build();
            }
        } else if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = "my_channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText(mContent).setContentIntent(pIntent)
                    .setContentTitle(mTitle).build();
        }
        notificationManager.notify(pkgName.hashCode(), notification);
    }



    @Override
    public void onFailure(int downloadId, int statusCode, String errMsg) {
        try {
            Record record = currentHashMap.remove(downloadId);
            // 重新下载一次后仍失败则放弃, 该链接可再次请求下载
            if (!retryHashSet.add(record.getUrl())) {
                retryHashSet.remove(record.getUrl());
                currentHashSet.remove(record.getUrl());
                return;
            }
            DownloadRequest  downloadRequest = new DownloadRequest.Builder()
            .url(record.getUrl())
            .downloadCallback(this)
            .retryTime(5)
            .retryInterval(5, TimeUnit.SECONDS)
            .progressInterval(1,TimeUnit.SECONDS)
            .priority(Priority.HIGH)
            .build();
            int  newDownloadId = downloadManager.add(downloadRequest);
            currentHashMap.put(newDownloadId, record);
        } catch (Exception e) {

        }
    }



    private void cancelNotification(Context context, String pkg){
        try {
            mNotificationManager = (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(pkg.hashCode());
            SDKLog.e("cancelNotification ", pkg + " " + pkg.hashCode());
        } catch (Exception e){

        }
    }

    private String getAppName(String path,Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                return appInfo.loadLabel(packageManager).toString();
            }
        } catch (Throwable e){
            // Ignore.
        }
        return null;
    }

    private void showOpenNotification(Context context, String pkg, String filePath, String appName){
        try {
            Intent  mIntent = getPackageManager().getLaunchIntentForPackage(pkg);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;
            String mTitle = appName;
            String mContent = appName + "已安装成功,进去玩耍吧!";
            if (TextUtils.isEmpty(appName)) {
                mTitle = pkg;
                mContent = pkg + "已安装成功,进去玩耍吧!";
            }
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT >= 22) {
                notification = new NotificationCompat.Builder(context).setContentTitle(mTitle).setContentText(mContent).setOnlyAlertOnce(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(pIntent).build();
            } else if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 22) {
                notification = new Notification.Builder(context)
                        .setAutoCancel(false)
                        .setContentIntent(pIntent)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(mContent)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(mTitle).build();
            } else if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "my_channel_01";
                CharSequence name = "my_channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(mChannel);
                notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentText(mContent)
                        .setContentIntent(pIntent)
                        .setContentTitle(mTitle).build();
            }
            notificationManager.notify(pkg.hashCode(), notification);
        } catch (Exception e){

        }
    }

    public void sendTrack(ArrayList<String> mlist){
        try {
            for(String url : mlist){
                HttpUtil.AddTaskToQueueHead(url,null,260,new TrackParser(), null);
                SDKLog.i("debug_init", "Download Track AD");
            }
        } catch (Exception e){
            e.printStackTrace();

        }
    }

    private void installApk(Context context,String path) {
        File apkFile = new File(path);
        Intent apkIntent = new Intent(Intent.ACTION_VIEW);
        apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileProvider7.setIntentDataAndType(this,
                apkIntent,
                "application/vnd.android.package-archive", apkFile, true);
        context.startActivity(apkIntent);
    }
    private String getApkPackageName(String apkFilePath, Context context){
        String pkg = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFilePath, 0);
            if (packageInfo != null) {
                pkg = packageInfo.packageName;
            }
        } catch (Throwable e){
            // Ignore.
        }
        return pkg;
    }




    private Bitmap getDrawable(String path, Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                return drawableToBitmap(appInfo.loadIcon(packageManager));
            }
        } catch (Throwable e){
            // Ignore.
        }
        return null;
    }

    public static  Bitmap drawableToBitmap(Drawable drawable)
    {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
