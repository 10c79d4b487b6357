package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.galrovel.helper.GameActivity;
import com.galrovel.helper.GameHarness;
import com.galrovel.helper.U3dPlugin;
import com.tormevex.video.AdActivity;
import com.tormevex.video.FullScreenAd;
import com.tormevex.video.FullScreenAdListener;
import com.unity3d.player.UnityPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AdServer;

/**
 * Plays Unity's part: starts the app, then calls U3dPlugin's static methods in the order given by
 * -Dcalls (e.g. -Dcalls=Android_GetGameID,Android_ConvertCode=ABC-123), and prints each message
 * the app sends back. A few calls play the user or the system: Click (tap the link in the shown
 * ad), Close (tap the ad window's close button), Download (tap the APK link of the landing page),
 * Install (the system installs the downloaded APK), Pause (the game goes to the background).
 * Run: mvn test -Dtest=UnityExample#unity -Dcalls=... ; the splash: mvn test -Dtest=UnityExample#splash
 */
public class UnityExample extends GameHarness {
    /**
     * landing is the last AdActivity started, and downloaded is the path of the last file: URI
     * started. shown is the ad web view that play last reported.
     */
    private AdActivity landing;
    private String downloaded;
    private WebView shown;

    @Test
    public void unity() throws Exception {
        startGame();
        play(2000);
        // Each call is Name or Name=arg. The split limit of 2 keeps any later '=' in the argument,
        // so "A=b=c" passes "b=c" to A.
        for (String call : System.getProperty("calls", "").split(",")) {
            if (call.isEmpty()) continue;
            System.out.println("> " + call);
            int before = UnityPlayer.messages.size();
            String[] nameArg = call.split("=", 2);
            // User and system steps are tried first. Any other name is invoked as a static
            // U3dPlugin method, with one String argument when one is given.
            if (!user(nameArg[0])) {
                if (nameArg.length == 2) {
                    U3dPlugin.class.getMethod(nameArg[0], String.class).invoke(null, nameArg[1]);
                } else {
                    U3dPlugin.class.getMethod(nameArg[0]).invoke(null);
                }
            }
            // The loop waits up to 60 × 50 ms = 3 s for a new message to Unity, then 300 ms more
            // so follow-up messages also print.
            for (int i = 0; i < 60 && UnityPlayer.messages.size() == before; i++) play(50);
            play(300);
        }
        System.out.println("tracking hits: " + AdServer.hits());
    }

    @Test
    public void splash() throws Exception {
        startGame();
        GameActivity activity = game.get();
        FrameLayout frame = new FrameLayout(activity);
        // -1 is MATCH_PARENT for both width and height.
        activity.addContentView(frame, new FrameLayout.LayoutParams(-1, -1));
        new FullScreenAd(activity, frame, System.getProperty("slot", "galrovel_splash"), new FullScreenAdListener() {
            public void onFullScreenAdShow() { System.out.println("onFullScreenAdShow"); }
            public void onFullScreenAdDismiss() { System.out.println("onFullScreenAdDismiss"); }
            public void onFullScreenAdFailed(String msg) { System.out.println("onFullScreenAdFailed(" + msg + ")"); }
        }, 3000);
        // Six seconds outlast the 3000 ms request timeout, so any outcome gets printed.
        play(6000);
        System.out.println("splash frame holds " + (frame.getChildCount() == 1 ? frame.getChildAt(0) : "nothing"));
    }

    /** The user's and the system's steps. */
    private boolean user(String name) throws Exception {
        switch (name) {
            case "Click": {
                WebView ad = shownAd();
                // Click needs an ad on screen whose last loaded data holds an href. Otherwise
                // find() fails and group() throws.
                Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(ad).getLastLoadDataWithBaseURL().data);
                href.find();
                shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, href.group(1));
                break;
            }
            case "Close":
                for (View v : children((ViewGroup) shownAd().getParent())) {
                    if (v instanceof ImageButton) v.performClick();
                }
                break;
            case "Download": {
                // Download needs the landing page that an earlier Click opened.
                WebView page = (WebView) find(landing.getWindow().getDecorView());
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://ads.example/apk/adgame.apk");
                break;
            }
            case "Install": {
                // Install needs the path from an earlier Download. The launcher activity pkg.Main
                // is added so the installed package can be launched.
                PackageInfo info = app.getPackageManager().getPackageArchiveInfo(downloaded, 0);
                shadowOf(app.getPackageManager()).installPackage(info);
                ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
                // Robolectric registers manifest receivers without their data filters: deliver it as the system does
                Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName));
                for (android.content.pm.ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
                    System.out.println("broadcast to " + r.activityInfo.name);
                    ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, added);
                }
                break;
            }
            case "Pause":
                game.pause();
                break;
            default:
                return false;
        }
        return true;
    }

    /** Lets the app's threads, main looper and services run, and prints what they start and notify. */
    private void play(long millis) throws Exception {
        // The loop runs on wall-clock time in steps of 20 ms. The shown ad is compared by
        // reference, so only a change gets printed.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(20);
            if (shownAd() != shown) {
                shown = shownAd();
                System.out.println(shown == null ? "ad window closed" : "ad window shows " + shadowOf(shown).getLastLoadDataWithBaseURL().data);
            }
            Intent started;
            // Every activity started since the last step is drained here.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("startActivity " + started + " data=" + started.getDataString());
                if (AdActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
                    landing = Robolectric.buildActivity(AdActivity.class, started).setup().get();
                    System.out.println("AdActivity shows " + shadowOf((WebView) find(landing.getWindow().getDecorView())).getLastLoadedUrl());
                } else if (started.getData() != null && "file".equals(started.getData().getScheme())) {
                    downloaded = started.getData().getPath();
                }
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                String text = n.extras.getCharSequence(Notification.EXTRA_TEXT) + "";
                // Each notification's last printed text is kept in its own extras under "shown",
                // so a notification prints again only when its text changes.
                if (!text.equals(n.extras.getString("shown"))) {
                    n.extras.putString("shown", text);
                    System.out.println("notification: " + text);
                }
            }
        }
    }

    private static WebView shownAd() {
        // The first attached page counts as the shown ad; the method returns null when none is
        // attached.
        for (WebView page : GameHarness.Renderer.pages) {
            if (page.isAttachedToWindow()) return page;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first WebView found, or null.
     */
    private static View find(View v) {
        if (v instanceof WebView) return v;
        for (View child : children(v)) {
            View found = find(child);
            if (found != null) return found;
        }
        return null;
    }

    private static java.util.List<View> children(View v) {
        java.util.List<View> list = new java.util.ArrayList<>();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) list.add(((ViewGroup) v).getChildAt(i));
        }
        return list;
    }
}
