package com.tormevex.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.galrovel.helper.GameHarness;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import stubs.AdServer;

public class DownloadServiceTest extends GameHarness {

    @Test
    public void apkDownloadIsTrackedOfferedAndRecorded() throws Exception {
        String url = "https://ads.example/apk/adgame.apk", pkg = "com.example.adgame";
        // AdServer hits are shared across tests, so GETs are counted from here.
        int gets = Collections.frequency(AdServer.hits(), "GET /apk/adgame.apk");
        DatabaseUtils.insertRecord(app, record(url, pkg, "Ad Game", "t2_dl"));
        Bundle start = new Intent().putExtra(ParserTags.lpg, url).putExtra(ParserTags.pkg, pkg).getExtras();
        DownloadService.actionDownloadService(app, DownloadService.ACTION_DOWNLOAD_START, start);
        // Start tracking and saving the file both happen before installation is offered.
        until(() -> AdServer.hits().containsAll(List.of("down_start t2_dl", "down_succ t2_dl", "install_start t2_dl")));
        File apk = new File(DownloadService.DL_PATH, "adgame.apk");
        assertTrue(apk.isFile());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(notes().contains("Ad Game已下载完成,点击请安装!"));
        Record stored = DatabaseUtils.getTodayRecords(app).stream()
                .filter(r -> pkg.equals(r.getPkgName())).findFirst().orElseThrow();
        // The stored path is the absolute path of the saved APK.
        assertEquals(apk.getAbsolutePath(), stored.getFilePath());

        // the APK is removed: Robolectric still reads an APK it has read once, so the record names one never there
        stored.setFilePath(apk.getPath() + ".removed");
        DatabaseUtils.updateRecord(app, stored, pkg);
        DownloadService.actionDownloadService(app, DownloadService.ACTION_DOWNLOAD_START, start);
        // gets + 2 counts the first fetch and this one. A file still on disk would have been
        // offered instead.
        until(() -> Collections.frequency(AdServer.hits(), "GET /apk/adgame.apk") == gets + 2);
    }

    @Test
    public void failedDownloadIsRetriedOnceThenMayBeRequestedAgain() throws Exception {
        // The server does not serve this url, so every attempt fails.
        String url = "https://ads.example/gone/t5game.apk", pkg = "com.example.t5game";
        DatabaseUtils.insertRecord(app, record(url, pkg, "T5 Game", "t5_fail"));
        Bundle start = new Intent().putExtra(ParserTags.lpg, url).putExtra(ParserTags.pkg, pkg).getExtras();
        // two rounds of five retries, five seconds apart, then the url is free again
        long end = System.currentTimeMillis() + 70_000;
        // Keeps asking to start. Requests during a round must not begin a new one, so a second
        // down_start means the first round has ended.
        while (Collections.frequency(AdServer.hits(), "down_start t5_fail") < 2) {
            assertTrue("never given up", System.currentTimeMillis() < end);
            DownloadService.actionDownloadService(app, DownloadService.ACTION_DOWNLOAD_START, start);
            run(1000);
        }
        // The second down_start must come more than 45 s (70 − 25) after the test began.
        assertTrue(System.currentTimeMillis() > end - 25_000);
    }

    @Test
    public void eachAdsApkLinkDownloadsOnceInOneRun() throws Exception {
        // Two ads, each tapped twice. Each APK must still be fetched only once.
        String[][] ads = {{"com.example.t10game", "t10game", "t10_first"}, {"com.example.othergame", "othergame", "t10_second"}};
        for (String[] ad : ads) {
            String apk = "https://ads.example/apk/" + ad[1] + ".apk";
            DatabaseUtils.insertRecord(app, record("https://ads.example/lpg/galrovel_pop.html", ad[0], ad[1], ad[2]));
            for (int tap = 0; tap < 2; tap++) {
                WebView view = AdActivityTest.page(AdActivityTest.landing(ad[0]));
                shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, apk);
            }
            until(() -> AdServer.hits().containsAll(List.of("down_start " + ad[2], "GET /apk/" + ad[1] + ".apk")));
        }
        // Extra time so a late duplicate fetch would be counted.
        run(300);
        for (String[] ad : ads) {
            assertEquals(1, Collections.frequency(AdServer.hits(), "GET /apk/" + ad[1] + ".apk"));
            // the download's progress note is updated every two seconds, alerting only the first time
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> (ad[1] + "已下载100%")
                    .equals(n.extras.getCharSequence(Notification.EXTRA_TEXT) + "") && (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0));
        }
    }

    @Test
    public void installedPackageIsTrackedLaunchedAndNotified() throws Exception {
        String pkg = "com.example.t2.installed";
        DatabaseUtils.insertRecord(app, record("https://ads.example/apk/t2-installed.apk", pkg, "T2 Installed", "t2_inst"));
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Makes the package look installed with a launcher activity, so it can be started after
        // install.
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        // Sends PACKAGE_ADDED directly to every receiver registered for it, creating each one from
        // its class name.
        for (ResolveInfo r : pm.queryBroadcastReceivers(added, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, added);
        }
        until(() -> AdServer.hits().containsAll(List.of("install_succ t2_inst", "active t2_inst")));
        // The installed app's launcher activity is started.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(notes().contains("T2 Installed已安装成功,进去玩耍吧!"));
    }

    @Test
    public void unfinishedCheckOffersTodaysDownloadedApkAgain() throws Exception {
        File apk = new File(DownloadService.DL_PATH, "t2-unfinished.apk");
        // The system property stubs.apk names an APK file to copy into the download folder.
        Files.copy(Paths.get(System.getProperty("stubs.apk")), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Record r = record("https://ads.example/apk/t2-unfinished.apk", "com.example.t2.unfinished", "T2 Unfinished", "t2_unf");
        r.setFilePath(apk.getAbsolutePath());
        r.setOwner(app.getPackageName());
        // Today's date and this app as owner, so the unfinished check picks up the record.
        r.setDayofyear(Device.getToday());
        DatabaseUtils.insertRecord(app, r);
        // insertRecord keeps no filePath: the SDK stores it after a download with updateRecord
        DatabaseUtils.updateRecord(app, r, r.getPkgName());
        DownloadService.actionDownloadService(app, DownloadService.ACTION_CHECK_UNFINISH, null);
        until(() -> notes().contains("T2 Unfinished已下载完成,点击请安装!"));
    }

    @Test
    public void downloadWithoutRecordDoesNothing() throws Exception {
        // There is no Record for this package, so nothing is fetched, opened or notified.
        DownloadService.actionDownloadService(app, DownloadService.ACTION_DOWNLOAD_START,
                new Intent().putExtra(ParserTags.lpg, "https://ads.example/apk/t2-none.apk").putExtra(ParserTags.pkg, "com.example.t2.none").getExtras());
        run(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(notes().isEmpty());
        assertFalse(new File(DownloadService.DL_PATH, "t2-none.apk").exists());
    }

    @Test
    public void apkAlreadyOnDiskIsOfferedWithoutDownloading() throws Exception {
        File apk = new File(DownloadService.DL_PATH, "t2-ondisk.apk");
        Files.copy(Paths.get(System.getProperty("stubs.apk")), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String url = "https://ads.example/apk/t2-ondisk.apk", pkg = "com.example.t2.ondisk";
        Record r = record(url, pkg, "T2 OnDisk", "t2_disk");
        DatabaseUtils.insertRecord(app, r);
        r.setFilePath(apk.getAbsolutePath());
        // The file path is stored only with updateRecord, pointing at an APK that already exists.
        DatabaseUtils.updateRecord(app, r, pkg);
        DownloadService.actionDownloadService(app, DownloadService.ACTION_DOWNLOAD_START,
                new Intent().putExtra(ParserTags.lpg, url).putExtra(ParserTags.pkg, pkg).getExtras());
        // Only 50 ms, so the APK must be offered at once, without a fetch.
        run(50);
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(notes().contains("T2 OnDisk已下载完成,点击请安装!"));
        // down_succ is still reported for the file on disk; down_start never is.
        until(() -> AdServer.hits().contains("down_succ t2_disk"));
        run(300);
        assertFalse(AdServer.hits().contains("down_start t2_disk"));
    }

    private static Record record(String url, String pkg, String appName, String slot) {
        Record r = new Record();
        r.setUrl(url);
        r.setPkgName(pkg);
        r.setAppname(appName);
        r.setNotify(1);
        String track = "[\"https://ads.example/track/%s?slot=" + slot + "\"]";
        r.setDownstart(String.format(track, "down_start"));
        r.setDownsucc(String.format(track, "down_succ"));
        r.setInstallstart(String.format(track, "install_start"));
        r.setInstallsucc(String.format(track, "install_succ"));
        r.setAppactive(String.format(track, "active"));
        return r;
    }

    private List<String> notes() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream()
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT) + "").collect(Collectors.toList());
    }
}
