/*
 * Static utilities: a sleep that logs interruption, conversions between hex and bytes, a
 * big-endian unsigned read, and checks of external storage and Wi-Fi. getSSID reads
 * QSYS.App_Context, so it needs MHomeApplication.onCreate to have run first.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

public class Helper {
    private static final String TAG = "Helper";

    public static void sleepWait(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is logged, and the method returns early without throwing.
            Log.e(TAG, "sleepWait被中断:" + e.toString());
        }
    }

    //字节数组转为大写十六进制字符串, 无分隔符
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps the value in 0..255, so the byte -6 prints as "FA".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    //十六进制字符串转为字节数组, 如 "FDFDFA050D0A"
    public static byte[] hexStringToBytes(String hex) {
        // An odd length drops the last character, so "FDFA0" gives 2 bytes; a non-hex pair makes
        // parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    //4字节大端无符号数, 如2A2B的秒数
    public static long byteToLong(byte[] bytes) {
        long value = 0;
        // Reads at most the first 4 bytes: {00,00,01,2C} gives 300 and an empty array gives 0; a
        // long keeps FFFFFFFF positive as 4294967295.
        for (int i = 0; i < 4 && i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts as readable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean hasWifiConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    //当前连接的Wifi名称
    public static String getSSID() {
        WifiManager wifiManager = (WifiManager) QSYS.App_Context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // Android returns a UTF-8 SSID wrapped in double quotes; every quote is stripped.
        return ssid == null ? "" : ssid.replace("\"", "");
    }
}
