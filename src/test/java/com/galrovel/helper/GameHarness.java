package com.galrovel.helper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.tormevex.video.DownloadService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdServer;
import stubs.CdkeyServer;

/** Starts the stand-in servers and, on request, the game as Unity does; runs the app's threads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHarness.Renderer.class)
public abstract class GameHarness {

    /** Plays the renderer: Robolectric's WebView reports no page events, this one loads each ad page. */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        /**
         * Every WebView that loaded ad data, in load order. It is static, so servers() clears it
         * before each test.
         */
        public static final List<WebView> pages = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Reports the page as loaded before the real load runs, so ad code waiting for page
            // callbacks goes on.
            performSuccessfulPageLoadClientCallbacks();
            pages.add(real);
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            performNoPageLoadClientCallbacks();
        }
    }

    protected Application app;
    protected ActivityController<GameActivity> game;

    @Before
    public void servers() {
        AdServer.start();
        CdkeyServer.start();
        app = RuntimeEnvironment.getApplication();
        Renderer.pages.clear();
        // App threads also use this list, so clear it under the same lock that unity() reads it
        // with.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    protected void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Runs the main looper and the started services until the condition holds; fails after 5 s. */
    protected void until(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of 5000 ms. The condition is checked again after each 20 ms run, so
        // a slow condition can overshoot it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            run(20);
        }
    }

    /** Runs the main looper and the services that the app starts, for the given time. */
    protected void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // do-while, so even a millis of 0 gets one pass.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            // Nothing else runs services here. Each one the app asked for is created and given one
            // start command, with startId 1 every time.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
            }
            // Leaves time for the app's background threads between looper passes.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Sets every network connected or not, as the app's connectivity checks see it. */
    protected void online(boolean connected) {
        // Changes the state of every NetworkInfo the manager lists, so whichever one the app reads
        // sees it.
        for (NetworkInfo n : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(n).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    /** The argument of the first message to Unity's method, waiting for it. */
    protected String unity(final String method) throws Exception {
        // Messages look like UnityHelper.<method>(<arg>). "UnityHelper.Unity_ExitAppCallBack(1)"
        // gives "1".
        final String prefix = "UnityHelper." + method + "(";
        // One-slot array so the lambda can hand back the argument.
        final String[] found = new String[1];
        until(() -> {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    if (m.startsWith(prefix)) {
                        // Removes the message so the next call for the same method waits for a new
                        // one. The loop returns at once, so the iterator is never used after the
                        // removal.
                        UnityPlayer.messages.remove(m);
                        found[0] = m.substring(prefix.length(), m.length() - 1);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
