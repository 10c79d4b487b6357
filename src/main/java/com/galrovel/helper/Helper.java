/*
 * Supplies device and app facts to the plugin layer: a platform type kept in a static field, game
 * and channel IDs read from gameApplication, a short code for the SIM operator, the package
 * version name, and whether any network is connected. Each getter logs its result through Logger
 * and returns it. The SIM, version and network checks reach system services through
 * U3dPlugin.getActivity(), so U3dPlugin.onCreate must have stored an activity first.
 */
package com.galrovel.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Helper {

    /**
     * Stays "" until SetPlatformType is called; GetPlatformType returns whatever was last set.
     */
    private static String strPlatformType = "";

    public static void SetPlatformType(String _type) {
        strPlatformType = _type;
    }

    public static String GetPlatformType() {
        Logger.LogError("----------------Helper_GetPlatformType():" + strPlatformType);
        return strPlatformType;
    }

    public static String GetGameID() {
        String strGameID = gameApplication.gameID;
        Logger.LogError("----------------Helper_GetGameID():" + strGameID);
        return strGameID;
    }

    public static String GetChannelID() {
        String strChannelID = gameApplication.channelID;
        Logger.LogError("----------------Helper_GetChannelID():" + strChannelID);
        return strChannelID;
    }

    public static String GetSIMType() {

        // getActivity() is outside any try here, so a null activity (before U3dPlugin.onCreate)
        // throws NullPointerException to the caller.
        TelephonyManager telManager = (TelephonyManager) U3dPlugin.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager == null) {
            return "";
        }

        String operator = telManager.getSimOperator();

        if (operator == null) {
            return "";
        }

        String strSIMType = "";

        if (operator != null) {

            // Only these five operator codes give a result, e.g. "46001" gives "CU"; any other
            // code, including an empty one, leaves strSIMType as "".
            if (operator.equals("46000") || operator.equals("46002")
                    || operator.equals("46007")) {
                strSIMType = "CM";
            } else if (operator.equals("46001")) {
                strSIMType = "CU";
            } else if (operator.equals("46003")) {
                strSIMType = "CT";
            }
        }
        Logger.LogError("----------------Helper_GetSIMType():" + strSIMType);
        return strSIMType;
    }

    public static String GetVersion() {
        
        String strVersion = "";
		
        // Every call that can fail sits inside the try, so a missing package or a null activity is
        // caught and "" is returned.
        try {
        	PackageManager manager = U3dPlugin.getActivity().getPackageManager();
        	PackageInfo info = manager.getPackageInfo(U3dPlugin.getActivity().getPackageName(), 0);
        	strVersion = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        Logger.LogError("----------------Helper_GetVersion():" + strVersion);
        return strVersion;
    }

    public static boolean isNetwork() {

        ConnectivityManager connectivityManager = (ConnectivityManager) U3dPlugin.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            Logger.LogError("----------------Helper_isNetwork():false");
            return false;
        } else {
            // Returns true at the first entry whose state is CONNECTED, whatever its type; a null
            // or empty array, or no connected entry, gives false. The println output covers
            // entries only up to that first connected one.
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    System.out.println(i + "===状态===" + networkInfo[i].getState());
                    System.out.println(i + "===类型===" + networkInfo[i].getTypeName());

                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        Logger.LogError("----------------Helper_isNetwork():true");
                        return true;
                    }
                }
            }

            Logger.LogError("----------------Helper_isNetwork():false");
            return false;
        }
    }
}
