/*
 * Wraps one private SharedPreferences file, named by NAME, behind a singleton. It stores day
 * stamps from Device.getToday(), display counters, coordinates, a device serial, and a merged set
 * of IMEI-like tokens. getInstance must first be called with a non-null Context, because every
 * instance method reads the static context that the constructor stores. Each save uses commit, so
 * the write completes before the method returns.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormevex.video.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class PreferencesHelper {
    public static final String IMEI = "IMEI";
    public static final String I_LASTTIME = "i_lasttime";
    public static final String INTER_TIMES = "inter_times";
    public static final String B_LASTTIME = "b_lasttime";
    public static final String BANNER_TIMES = "banner_times";
    public static final String LON = "lon";
    public static final String LAT = "lat";
    public static final String DEVICE_SN = "device_sn";
    private static final String NAME = "TormeVexAd";
    /**
     * Created once by getInstance; context holds the application context, so the singleton keeps
     * no Activity alive.
     */
    private static PreferencesHelper instance;
    private static Context context;
    public static final String VIDEO_TIMES = "video_times";
    public static final String FULLSCREEN_TIMES = "fullscreen_times";


    /**
     * Returns 0 when no stamp has been saved yet.
     */
    public int getILastTime() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);

        int time = localSharedPreferences.getInt(I_LASTTIME, 0);
        return time;
    }

    /**
     * Stores the value from Device.getToday(), not a time of day, so it pairs with getILastTime
     * for same-day checks.
     */
    public void saveILastTime() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        int time = Device.getToday();
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        editor.putInt(I_LASTTIME, time);
        editor.commit();
    }

    /**
     * Stores the count exactly as given; any increment is up to the caller.
     */
    public void saveInterTimes(int inter_times) {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        editor.putInt(INTER_TIMES, inter_times);
        editor.commit();
    }

    public int getInterTimes() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);

        int times = localSharedPreferences.getInt(INTER_TIMES, 0);
        return times;
    }

    /**
     * Same pattern as getILastTime, for the B_LASTTIME key.
     */
    public int getBLastTime() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);

        int time = localSharedPreferences.getInt(B_LASTTIME, 0);
        return time;
    }

    /**
     * Same pattern as saveILastTime, stamping the B_LASTTIME key with Device.getToday().
     */
    public void saveBLastTime() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        int time = Device.getToday();
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        editor.putInt(B_LASTTIME, time);
        editor.commit();
    }

    /**
     * Despite the parameter name, this writes the BANNER_TIMES key.
     */
    public void saveBannerTimes(int inter_times) {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        editor.putInt(BANNER_TIMES, inter_times);
        editor.commit();
    }

    public int getBannerTimes() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);

        int times = localSharedPreferences.getInt(BANNER_TIMES, 0);
        return times;
    }

    /**
     * Shares one key space with the fixed keys, so passing I_LASTTIME reads the same value as
     * getILastTime; an unsaved key gives 0.
     */
    public int getConfigTime(String key) {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);

        int time = localSharedPreferences.getInt(key, 0);
        return time;
    }

    /**
     * Stamps any caller-chosen key with Device.getToday(), like saveILastTime does for its fixed
     * key.
     */
    public void saveConfigTime(String key) {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        int time = Device.getToday();
        SharedPreferences.Editor editor = localSharedPreferences.edit();
        editor.putInt(key, time);
        editor.commit();
    }

    // 单例缓存对象
    private PreferencesHelper(Context mContext) {
        context = mContext.getApplicationContext();

    }

    /**
     * Returns null if the first call passes a null context; after the instance exists, later
     * contexts are ignored.
     */
    public static synchronized PreferencesHelper getInstance(Context mContext) {
        if (null == instance && null != mContext) {
            instance = new PreferencesHelper(mContext);
        }
        return instance;

    }

    public float getLon() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        // Returns 0 when no longitude has been saved.
        float lon = localSharedPreferences.getFloat(LON, 0);
        return lon;
    }

    // 保存经度
    public void saveLon(float lon) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(LON, lon);
        editor.commit();
    }

    public float getLat() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        float lat = localSharedPreferences.getFloat(LAT, 0);
        return lat;
    }

    // 保存纬度
    public void saveLat(float ltd) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(LAT, ltd);
        editor.commit();
    }

    public String getDevice_SN() {
        SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME,
                Context.MODE_PRIVATE);
        // Returns null when no serial has been saved.
        String deviceSn = localSharedPreferences.getString(DEVICE_SN, null);
        return deviceSn;
    }

    // 保存设备序列号
    public void saveDevice_SN(String device_sn) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEVICE_SN, device_sn);
        editor.commit();
    }

    /**
     * 保存IMEI，与已保存的IMEI合并去重
     *
     * @return ArrayList<String>
     */
    public ArrayList<String> saveIMEI(String imeis) {
        // Input is uppercased before splitting, so "ab..." and "AB..." become the same token. For
        // example, if the stored tokens are A and B and the input is "b_c", the saved set holds A,
        // B and C once each.
        String IMEI = imeis.toUpperCase();
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        Set<String> set = new HashSet<String>();
        String storeIMEI = preferences.getString(
                PreferencesHelper.IMEI, "");
        // StringTokenizer skips empty tokens, so the trailing "_" from earlier saves produces
        // nothing.
        StringTokenizer st = new StringTokenizer(storeIMEI, "_");
        while (st.hasMoreTokens()) {
            String temp = st.nextToken();
            // Stored tokens are checked again, so any token that fails isIMEI is dropped when the
            // string is rewritten.
            if (isIMEI(temp)) {
                set.add(temp);
            }
        }

        st = new StringTokenizer(IMEI, "_");
        while (st.hasMoreTokens()) {
            String temp = st.nextToken();
            if (isIMEI(temp)) {
                set.add(temp);
            }
        }

        ArrayList<String> stringArrayList = new ArrayList<String>();
        String IMEIs = "";
        // HashSet order decides the order of both the list and the stored string, and every token
        // gets a trailing "_".
        for (String temp : set) {
            stringArrayList.add(temp);
            IMEIs = IMEIs + temp + "_";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferencesHelper.IMEI, IMEIs);
        editor.commit();
        return stringArrayList;
    }

    /**
     * 判断是否IMEI
     *
     * @return boolean
     */
    public static boolean isIMEI(String imei) {
        // Together with the length test, a string passes only if it has 13 to 18 hex digits.
        Pattern pattern_imei = Pattern.compile("^[0-9A-Fa-f]{13,18}+$");
        // null returns false, and any run of nine identical decimal digits rejects the string; for
        // example, "123000000000456" fails on its nine zeros.
        boolean result = null != imei && imei.length() >= 12 && imei.length() <= 18
                && pattern_imei.matcher(imei).matches()
                && imei.indexOf("000000000") == -1
                && imei.indexOf("111111111") == -1
                && imei.indexOf("222222222") == -1
                && imei.indexOf("333333333") == -1
                && imei.indexOf("444444444") == -1
                && imei.indexOf("555555555") == -1
                && imei.indexOf("666666666") == -1
                && imei.indexOf("777777777") == -1
                && imei.indexOf("888888888") == -1
                && imei.indexOf("999999999") == -1;
        return result;
    }

}
