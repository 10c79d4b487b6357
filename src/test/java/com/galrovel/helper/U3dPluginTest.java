package com.galrovel.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.meizu.ads.BannerAd;
import com.meizu.gamesdk.offline.core.MzPayService;
import com.tendcloud.tenddata.TCAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import stubs.AdServer;
import stubs.CdkeyServer;

public class U3dPluginTest extends GameHarness {

    @Test
    public void startSendsDebugOffAndReadsConfig() throws Exception {
        // Debug is set to true first, so the "false" seen must come from the start sequence
        // itself.
        Logger.Debug = true;
        startGame();
        assertEquals("false", unity("Unity_SetDebugCallBack"));
        // IDs come from the game config read while the game starts.
        assertEquals("100358", gameApplication.gameID);
        assertEquals("meizu", gameApplication.channelID);
    }

    @Test
    public void gameAndChannelIds() throws Exception {
        startGame();
        U3dPlugin.Android_GetGameID();
        assertEquals("100358", unity("Unity_GetGameIDCallBack"));
        U3dPlugin.Android_GetChannelID();
        assertEquals("meizu", unity("Unity_GetChannelIDCallBack"));
    }

    @Test
    public void simVersionAndDebug() throws Exception {
        startGame();
        // Set after the game has started. GetSIMType must read the operator on each call.
        shadowOf((TelephonyManager) game.get().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        U3dPlugin.Android_GetSIMType();
        assertEquals("CM", unity("Unity_GetSIMTypeCallBack"));
        U3dPlugin.Android_GetVersion();
        assertEquals("1.0.0", unity("Unity_GetVersionCallBack"));
        U3dPlugin.Android_SetDebug("true");
        assertTrue(Logger.Debug);
        U3dPlugin.Android_SetDebug("false");
        assertFalse(Logger.Debug);
    }

    @Test
    public void billing() throws Exception {
        startGame();
        U3dPlugin.Android_BillingPrice();
        // One price per item, joined with |.
        assertEquals("¥6.00|¥1.00|¥6.00", unity("Unity_BillingPriceCallBack"));
        U3dPlugin.Android_Billing("1");
        // The answer is paid flag|item id. It stays false until setPaidForTest(true).
        assertEquals("false|1", unity("Unity_BillingCallBack"));
        MzPayService.setPaidForTest(true);
        try {
            U3dPlugin.Android_Billing("1");
            assertEquals("true|1", unity("Unity_BillingCallBack"));
            // Item 9 is refused even when payment succeeds.
            U3dPlugin.Android_Billing("9");
            assertEquals("false|9", unity("Unity_BillingCallBack"));
        } finally {
            // MzPayService's paid state is static, so it is reset in finally to keep it out of
            // later tests.
            MzPayService.setPaidForTest(false);
        }
    }

    @Test
    public void convertCodeRedeemsOnce() throws Exception {
        startGame();
        U3dPlugin.Android_ConvertCode("ABC-123");
        // One redemption sends one callback per reward, in order.
        assertEquals("2|gold|100|true", unity("Unity_ConvertCodeCallBack"));
        assertEquals("2|gem|5|false", unity("Unity_ConvertCodeCallBack"));
        U3dPlugin.Android_ConvertCode("ABC-123");
        // A second use of the same code gets 1|1|1, the same answer as an unknown code.
        assertEquals("1|1|1", unity("Unity_ConvertCodeCallBack"));
    }

    @Test
    public void eventStatistics() throws Exception {
        startGame();
        // TCAgent.events is static and grows across tests, so count from the size before.
        int n = TCAgent.events.size();
        U3dPlugin.Android_EventStatistics("level|3");
        assertEquals(n + 1, TCAgent.events.size());
        // "level|3" becomes the event name level with one pair, level=3.
        assertEquals("level {level=3}", TCAgent.events.get(n));
    }

    @Test
    public void popAdShowsWindow() throws Exception {
        startGame();
        // Impressions counted before the test, because AdServer hits accumulate across tests.
        int imps = Collections.frequency(AdServer.hits(), "imp galrovel_pop");
        // The pop ad may not be loaded yet. Keep asking until a page is attached to a window.
        until(() -> {
            if (shown() == null) {
                U3dPlugin.Android_PopAD();
                run(300);
            }
            return shown() != null;
        });
        until(() -> Collections.frequency(AdServer.hits(), "imp galrovel_pop") > imps);
    }

    @Test
    public void videoAdPlaysAndCloses() throws Exception {
        startGame();
        until(() -> {
            U3dPlugin.Android_GetVideoAD();
            // Only true or false is allowed. false means not loaded yet, so wait 300 ms and ask
            // again.
            String ready = unity("Unity_GetVideoADCallBack");
            assertTrue(ready, ready.matches("true|false"));
            if (ready.equals("false")) run(300);
            return ready.equals("true");
        });
        U3dPlugin.Android_PlayVideoAD();
        until(() -> shown() != null);
        // The close button is an ImageButton next to the ad page. Clicking it must send the end
        // callback with true.
        child((ViewGroup) shown().getParent(), ImageButton.class).performClick();
        assertEquals("true", unity("Unity_PlayVideoADEndCallBack"));
    }

    @Test
    public void bannerShowsAndCloses() throws Exception {
        startGame();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        U3dPlugin.Android_BannerAD();
        assertEquals("true", unity("Unity_BannerADCallBack"));
        assertNotNull(child(content, BannerAd.class));
        U3dPlugin.Android_CloseBannerAD();
        // Removal is checked only after the main looper has run.
        run(50);
        assertNull(child(content, BannerAd.class));
    }

    @Test
    public void pauseAndExit() throws Exception {
        startGame();
        game.pause();
        // A pause sends an empty argument.
        assertEquals("", unity("Unity_GamePauseCallBack"));
        U3dPlugin.Android_ExitApp();
        assertEquals("1", unity("Unity_ExitAppCallBack"));
    }

    @Test
    public void simOperatorCodes() throws Exception {
        startGame();
        TelephonyManager tm = (TelephonyManager) game.get().getSystemService(Context.TELEPHONY_SERVICE);
        // Operator code paired with the expected SIM type. Unknown and empty codes both give an
        // empty string.
        String[][] cases = {{"46000", "CM"}, {"46002", "CM"}, {"46007", "CM"}, {"46001", "CU"},
                {"46003", "CT"}, {"46011", ""}, {"", ""}};
        for (String[] c : cases) {
            shadowOf(tm).setSimOperator(c[0]);
            U3dPlugin.Android_GetSIMType();
            // The operator code is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], unity("Unity_GetSIMTypeCallBack"));
        }
    }

    @Test
    public void setDebugTakesOnlyExactStrings() {
        // Only the exact strings "true" and "false" change Debug. Other case, digits and null
        // leave it unchanged, tried from both starting values.
        for (boolean before : new boolean[] {false, true}) {
            for (String s : new String[] {"TRUE", "FALSE", "1", "0", null}) {
                Logger.Debug = before;
                U3dPlugin.Android_SetDebug(s);
                assertEquals(s, before, Logger.Debug);
            }
        }
    }

    @Test
    public void openPauseSuppressesExactlyOnePause() throws Exception {
        startGame();
        // With IsOpenpause set, the next pause sends nothing. The pause after resume sends the
        // callback again.
        U3dPlugin.IsOpenpause = true;
        game.pause();
        // Checked right away with contains, because waiting would not prove absence.
        assertFalse(UnityPlayer.messages.contains("UnityHelper.Unity_GamePauseCallBack()"));
        game.resume().pause();
        assertEquals("", unity("Unity_GamePauseCallBack"));
    }

    @Test
    public void offlineDropsEventAndAnswersConvertAtOnce() throws Exception {
        startGame();
        // Offline, events are dropped and a code conversion gets 1|1|1 without a request.
        online(false);
        int n = TCAgent.events.size();
        U3dPlugin.Android_EventStatistics("level|3");
        assertEquals(n, TCAgent.events.size());
        U3dPlugin.Android_ConvertCode("NOPE-000");
        // no wait: offline must answer before any request could
        assertTrue(UnityPlayer.messages.contains("UnityHelper.Unity_ConvertCodeCallBack(1|1|1)"));
    }

    @Test
    public void convertCodeRejections() throws Exception {
        startGame();
        U3dPlugin.Android_ConvertCode("NOPE-000");
        assertEquals("1|1|1", unity("Unity_ConvertCodeCallBack"));
        // answerSecret is static, so it is saved here and restored in finally.
        String secret = CdkeyServer.answerSecret;
        // A reply carrying a different secret is rejected like an unknown code.
        CdkeyServer.answerSecret = "NOT_THE_SECRET";
        try {
            U3dPlugin.Android_ConvertCode("XYZ-789");
            assertEquals("1|1|1", unity("Unity_ConvertCodeCallBack"));
        } finally {
            CdkeyServer.answerSecret = secret;
        }
    }

    @Test
    public void mmChannelComesFromMmiap() throws Exception {
        // Zip with a config that sets USE_MM_CHANNEL, plus an mmiap.xml. With the flag set, the
        // channel comes from mmiap.xml, not from ChannelID.
        File apk = File.createTempFile("mmiap", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/GalrovelConfig.xml"));
            zip.write("<infos><USE_MM_CHANNEL>1</USE_MM_CHANNEL><GameID>100358</GameID><ChannelID>meizu</ChannelID></infos>".getBytes());
            zip.putNextEntry(new ZipEntry("assets/mmiap.xml"));
            zip.write("<data><channel>3003981234</channel></data>".getBytes());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Wrapper that changes only getAssets, so everything else still comes from the app.
        Context mm = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        assertEquals("3003981234", gameApplication.getChannelID(mm, null));
        // getChannelID also stores its result in the static channelID.
        assertEquals("3003981234", gameApplication.channelID);
    }

    private static WebView shown() {
        // The shown ad is the first recorded page still attached to a window; null if there is
        // none.
        for (WebView page : Renderer.pages) if (page.isAttachedToWindow()) return page;
        return null;
    }

    private static View child(ViewGroup group, Class<?> type) {
        // Looks at direct children only, with no recursion.
        for (int i = 0; i < group.getChildCount(); i++) if (type.isInstance(group.getChildAt(i))) return group.getChildAt(i);
        return null;
    }
}
