/*
 * Application subclass that records itself in a static field at startup and loads game and channel
 * IDs from GalrovelConfig.xml in the app's assets. getChannelID either takes both IDs from the
 * file's "infos" section or, when USE_MM_CHANNEL is not "0", gets only the channel from
 * XMLParser.getMMChannel and keeps the default game ID. attachBaseContext also hands the base
 * context to PManager.
 */
package com.galrovel.helper;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.hoc.hoclib.PManager;
import com.meizu.gamesdk.offline.core.MzGameApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class gameApplication  extends MzGameApplication {

    /**
     * Set in onCreate, so it is null until the application has been created.
     */
    public static Application application;
    /**
     * These defaults remain in use when the config asset cannot be opened.
     */
    public static String gameID = "YOUR_GAME_ID";
    public static String channelID = "zy358";

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("Android", "gameApplication:--------------onCreate():\n");
        application = this;

        try {
            Logger.LogError("----------------LoadLibrary:libmegjb");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            Log.e("开始读取gameID id", "");
            // The callback only logs, and only when the asset was opened.
            getChannelID(this, new PullCallBack() {
                @Override
                public void Finish(int issuccess) {

                    if (issuccess == 1) {
                        Log.e("Android", "gameApplication:--------------success:" + issuccess + "  GameID:" + gameID + "\n");
                        Log.e("Android", "gameApplication:--------------success:" + issuccess + "  ChannelID:" + channelID + "\n");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    public static abstract class PullCallBack {
        public abstract void Finish(int issuccess);
    }

    /**
     * Returns the resolved channel ID, or "unknow" when the asset cannot be opened; the callback
     * runs synchronously before the return, with 1 if the asset opened and 0 if not.
     */
    public static String getChannelID(Context context, PullCallBack pullcallback) {
        InputStream is = null;
        Log.e("开始读取ZplayConfig", "is");
        try {
            is = context.getAssets().open("GalrovelConfig.xml");
            Log.e("开始读取ZplayConfig", "is");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String rescode = "";
        if (is == null) {
            rescode = "unknow";
        } else {

            Map<String, Object> config = XMLParser.parseXML(is);
            // If infos or USE_MM_CHANNEL is absent, this chain throws, and onCreate's catch block
            // absorbs it.
            if (((String) ((Map) config.get("infos")).get("USE_MM_CHANNEL")).equals("0")) {
                gameID = (String) ((Map) config.get("infos")).get("GameID");
                channelID = (String) ((Map) config.get("infos")).get("ChannelID");
                Log.e("开始读取ZplayConfig", "1111111111channelID");
            } else {
                channelID = XMLParser.getMMChannel(context);
                Log.e("开始读取ZplayConfig", "222222222222222channelID");
            }

            Log.e("GameID", "gameApplication:---------------------------GameID:" + gameID);
            Log.e("ChannelID", "gameApplication:---------------------------channelID:" + channelID);

            rescode = channelID;
        }
        if (pullcallback != null)
            pullcallback.Finish(is == null ? 0 : 1);
        return rescode;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PManager.getInstance().attachBaseContext(base);
    }
}
