package com.tormevex.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.galrovel.helper.GameHarness;
import com.tormevex.video.net.HttpUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AdServer;

public class FullScreenAdTest extends GameHarness {
    private final List<String> calls = new ArrayList<>();
    private FrameLayout frame;

    /**
     * Each call builds a fresh activity and frame and keeps the frame in the field. The listener
     * records its callbacks in order, so a test can assert both their number and their order.
     */
    private FullScreenAd splash(String slot, long requestTimeout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        return new FullScreenAd(activity, frame, slot, new FullScreenAdListener() {
            public void onFullScreenAdShow() { calls.add("show"); }
            public void onFullScreenAdDismiss() { calls.add("dismiss"); }
            public void onFullScreenAdFailed(String msg) { calls.add("failed " + msg); }
        }, requestTimeout);
    }

    @Test
    public void showsTheSplashInItsViewGroup() throws Exception {
        // Zero clears the request throttle, so this request is sent.
        AdManager.splashLastUpdate = 0;
        splash("galrovel_splash", 3000);
        until(() -> !calls.isEmpty());
        assertEquals("[show]", calls.toString());
        assertTrue(frame.getChildAt(0) instanceof AdWebView);
        until(() -> AdServer.hits().contains("imp galrovel_splash"));
        // Six seconds of main-looper time pass after the show, and still no dismiss or timeout
        // failure follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals("[show]", calls.toString());
    }

    @Test
    public void unknownSlotFailsOnceAndLiftsTheThrottle() throws Exception {
        AdManager.splashLastUpdate = 0;
        splash("no_such_slot", 3000);
        until(() -> !calls.isEmpty());
        assertEquals("[failed unknown slot no_such_slot]", calls.toString());
        // A failed request resets the throttle to 0, so the next splash request is not refused.
        assertEquals(0, AdManager.splashLastUpdate);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(1, calls.size());
    }

    @Test
    public void throttlesRequestsWithinEightSeconds() {
        // Five seconds ago falls inside the eight-second window, so the request is refused without
        // being sent.
        AdManager.splashLastUpdate = System.currentTimeMillis() - 5000;
        splash("galrovel_splash", 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals("[failed 请求过于频繁!]", calls.toString());
    }

    @Test
    public void requestTimeoutAndDisplayTimerReachTheListenerOnce() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // This task sits at the head of the HttpUtil queue and blocks for up to 10 s, so the
        // splash request is not answered in time.
        HttpUtil.AddTaskToQueueHead("https://ads.example/track/imp?slot=busy", null, 1, body -> busy.await(10, java.util.concurrent.TimeUnit.SECONDS), null);
        try {
            AdManager.splashLastUpdate = 0;
            splash("galrovel_splash", 2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
            assertEquals("[failed request >= 2000]", calls.toString());

            calls.clear();
            AdManager.splashLastUpdate = 0;
            // With a timeout of 0 the test expects no request failure, only the dismiss.
            splash("galrovel_splash", 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
            assertEquals("[dismiss]", calls.toString());
        } finally {
            // Releasing the latch in finally unblocks the queue even when an assertion fails.
            busy.countDown();
        }
        // The late answers must not reach the listener a second time.
        run(500);
        assertEquals("[dismiss]", calls.toString());
    }
}
