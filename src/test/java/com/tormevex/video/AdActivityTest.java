package com.tormevex.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galrovel.helper.GameHarness;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AdServer;

public class AdActivityTest extends GameHarness {

    /**
     * Opens the landing page for pkg as an ad click would, always with the same page url.
     */
    static AdActivity landing(String pkg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtra("url", "https://ads.example/lpg/galrovel_pop.html");
        return Robolectric.buildActivity(AdActivity.class, intent.putExtra(ParserTags.pkg, pkg)).setup().get();
    }

    static WebView page(AdActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Follows AdActivity's layout: content, FrameLayout, FrameLayout, WebView. Any change to
        // that nesting breaks these casts.
        return (WebView) ((FrameLayout) ((FrameLayout) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aClickOnAnAdStoresItAndOpensItsLandingPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // splashLastUpdate is static. Setting it to 0 keeps an earlier test's value from affecting
        // this ad.
        AdManager.splashLastUpdate = 0;
        new FullScreenAd(activity, new FrameLayout(activity), "galrovel_splash", new FullScreenAdListener() {
            public void onFullScreenAdShow() {}
            public void onFullScreenAdDismiss() {}
            public void onFullScreenAdFailed(String msg) {}
        }, 0);
        until(() -> !Renderer.pages.isEmpty());
        WebView ad = Renderer.pages.get(0);
        String lpg = "https://ads.example/lpg/galrovel_splash.html";
        // true means the ad code handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, lpg));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(lpg, opened.getStringExtra("url"));
        assertEquals("com.example.adgame", opened.getStringExtra(ParserTags.pkg));
        // The click stores a Record for the package with the landing url and its tracking lists.
        Record record = DatabaseUtils.getRecord(app, "", "com.example.adgame");
        assertEquals(lpg, record.getUrl());
        // Tracking urls are stored as one string; string2List turns it back into a list.
        assertEquals("[https://ads.example/track/down_succ?slot=galrovel_splash]", Utils.string2List(record.getDownsucc()).toString());
        until(() -> AdServer.hits().contains("click galrovel_splash"));

        AdActivity page = Robolectric.buildActivity(AdActivity.class, opened).setup().get();
        assertEquals(lpg, shadowOf(page(page)).getLastLoadedUrl());
    }

    @Test
    public void apkLinkRecordsItsUrlAndStartsTheDownload() {
        Record record = new Record();
        record.setPkgName("com.example.link");
        record.setUrl("https://ads.example/lpg/galrovel_pop.html");
        DatabaseUtils.insertRecord(app, record);
        AdActivity activity = landing("com.example.link");
        String apk = "https://ads.example/apk/adgame.apk";
        // An APK link ends the landing page, replaces the stored url with the APK url and starts
        // DownloadService.
        assertTrue(shadowOf(page(activity)).getWebViewClient().shouldOverrideUrlLoading(page(activity), apk));

        assertTrue(activity.isFinishing());
        assertEquals(apk, DatabaseUtils.getRecord(app, "", "com.example.link").getUrl());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_DOWNLOAD_START, service.getStringExtra("action"));
        assertEquals(apk, service.getBundleExtra("extra").getString(ParserTags.lpg));
    }

    @Test
    public void otherLinksStayInThePageOrGoToTheirApp() {
        AdActivity activity = landing("");
        WebView page = page(activity);
        String next = "https://ads.example/lpg/other.html";
        // Another http link loads in the same page and starts no download.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next));
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedService());

        // A non-http scheme goes to another app with ACTION_VIEW, and the page stays open.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backLeavesTheLandingPage() {
        AdActivity activity = landing("");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        WebView page = page(landing(""));
        List<String> answers = new ArrayList<>();
        // Deny first, then allow. Each prompt gets its own dialog and its own answer.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ads.example",
                    (origin, allow, retain) -> answers.add(origin + " " + allow));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // Lets the main looper deliver the answer before the next prompt.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[https://ads.example false, https://ads.example true]", answers.toString());
    }
}
