/*
 * Redeems a code against a remote exchange endpoint on a background thread and reports the result
 * to the game side through U3dPlugin callbacks. CreateConvert posts a form body signed with an MD5
 * of key, code, timestamp and secret. It then checks the reply's errno and verifies the reply's
 * sign before passing on each reward entry. Every failure path sends "1|1|1". The most recently
 * started thread sits in a shared static field so StopThread can interrupt it, which requires
 * CreateConvert to have run at least once.
 */
package com.galrovel.helper;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalrovelConvert {
    private static final String galrovel_key = "YOUR_APP_KEY";
    private static final String Sign_secret = "YOUR_SIGN_SECRET";
    private static final String convertPath = "https://cdkey.vendor.example/newCdkey/exchange.php";
    private final static String Tag = " ====== GalrovelConvert";
    /**
     * Reassigned with a fresh timestamp by every request, so concurrent calls share and overwrite
     * it.
     */
    private static String galrovel_uid = "";
    /**
     * Holds only the latest thread; a thread started by an earlier call can no longer be reached
     * through StopThread.
     */
    private static Thread thread;

    public static void CreateConvert(final String cdKey) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Counts reward entries so that only the first goes to the "true" callback and
                    // all later ones go to the second callback with "false".
                    int next = 0;
                    Log.e(Tag, "开始请求了 :" + cdKey);
                    //创建一个URL对象
                    URL url = new URL(convertPath);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    //设置超时时间
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(5000);
                    //设置请求类型
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    //可以设置请求头
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    galrovel_uid = GetDateTime();
                    // The signed string is the four values joined with no separator, for example
                    // key K, code ABC and uid T give MD5 of "KABCTsecret"; the uid changes every
                    // second, so the sign does too.
                    String sign_str = md5Summary(galrovel_key + cdKey + galrovel_uid + Sign_secret);
                    // Only cdKey is URL-encoded; the uid is digits and the sign is hex, so they
                    // need no encoding.
                    String Data = "galrovel_key=" + galrovel_key + "&cdkey=" + URLEncoder.encode(cdKey, "UTF-8") + "&galrovel_uid=" + galrovel_uid + "&sign=" + sign_str;
                    //获得请求体的字符数；
                    httpURLConnection.setRequestProperty("Content-Length", String.valueOf(Data.length()));

                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(Data.getBytes());
                    outputStream.close();
                    //产生一个响应码
                    int responsecode = httpURLConnection.getResponseCode();
                    if (responsecode == HttpURLConnection.HTTP_OK) {
                        Log.e(Tag, "读取数据了");
                        //建立输入流，向指向的URL传入参数获取返回结果
                        InputStream inputStream = httpURLConnection.getInputStream();
                        byte[] data = new byte[2048];
                        int len = 0;
                        ByteArrayOutputStream response = new ByteArrayOutputStream();
                        // Copies the body in 2048-byte chunks until read returns -1 at end of
                        // stream.
                        while ((len = inputStream.read(data)) > 0) {
                            response.write(data, 0, len);
                        }
                        inputStream.close();
                        // A reply missing errno, code, sign or data, or one that is not JSON,
                        // throws JSONException and ends in the failure callback.
                        JSONObject jsonObject = new JSONObject(response.toString("UTF-8"));
                        int errno = jsonObject.getInt("errno");
                        Log.e(Tag, "错误码 :" + errno);
                        if (errno == 0) {
                            String Jsoncode = jsonObject.getString("code");
                            String JsonSerSign = jsonObject.getString("sign");
                            // The reply counts as genuine only if MD5 of its code plus the shared
                            // secret equals the sign it carries.
                            String JsonSign = md5Summary(Jsoncode + Sign_secret);
                            Log.e(Tag, " 是否相等：" + JsonSign + "====" + JsonSerSign);
                            if (JsonSign.equals(JsonSerSign)) {
                                JSONArray entiesArray = jsonObject.getJSONArray("data");
                                Log.e(Tag, " 长度：" + entiesArray.length());
                                for (int i = 0; i < entiesArray.length(); i++) {
                                    JSONObject json = entiesArray.getJSONObject(i);
                                    String name = json.getString("name");
                                    String count = json.getString("count");
                                    if (next == 0) {
                                        // Success messages have the form "2|name|count|flag", for
                                        // example "2|gold|100|true" for the first entry.
                                        U3dPlugin.Android_ConvertCodeCallBack("2|" + name + "|" + count + "|" + "true");
                                    } else {
                                        U3dPlugin.Android_ConvertCodeCallBackTwo("2|" + name + "|" + count + "|" + "false");
                                    }
                                    next++;
                                }


                            } else {
                                U3dPlugin.Android_ConvertCodeCallBack("1|1|1");
                            }
                        } else {
                            U3dPlugin.Android_ConvertCodeCallBack("1|1|1");
                        }
                        Thread.currentThread().interrupt();
                        Log.e(Tag, response.toString("UTF-8"));
                    } else {
                        Log.e(Tag, "失败");
                        httpURLConnection.disconnect();
                        U3dPlugin.Android_ConvertCodeCallBack("1|1|1");
                    }
                } catch (IOException e) {
                    Log.e(Tag, "失败======");
                    U3dPlugin.Android_ConvertCodeCallBack("1|1|1");
                } catch (JSONException e) {
                    e.printStackTrace();
                    U3dPlugin.Android_ConvertCodeCallBack("1|1|1");
                }
            }
        });
        thread.start();
    }

    public static void StopThread() {
        thread.interrupt();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes, or null for null
     * input; if MD5 or UTF-8 is unavailable it returns the input unchanged.
     */
    public static String md5Summary(String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("utf-8"));
            byte[] byteArray = messageDigest.digest();
            StringBuffer md5StrBuff = new StringBuffer();
            for (int i = 0; i < byteArray.length; i++) {
                // Pads one-digit hex values so each byte takes two characters, for example byte
                // 0x0A becomes "0a" rather than "a".
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            return str;
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    private static String GetDateTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");//设置日期格式
        // Removing the dashes and colons turns the pattern into a 14-digit yyyyMMddHHmmss string
        // in the device's local time zone.
        String timeStr = df.format(new Date()).replace("-", "").replace(":", "");

        Logger.LogError("获取当前时间：" + timeStr);
        return timeStr;
    }

}
