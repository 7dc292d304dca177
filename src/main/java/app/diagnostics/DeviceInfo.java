/*
 * Reads build properties and the app's signing-certificate digest and writes them to the log.
 * getDeviceSummary joins OS release, model and brand into one string. getSignatureSha1 hashes the
 * first package signature into colon-separated hex. logDeviceInfo calls each getter once and logs
 * every value at error level under one tag.
 */
package app.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;

public abstract class DeviceInfo {
    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getDeviceSummary() {
        // The result has the form release*model*brand, with "*" between the fields.
        return Build.VERSION.RELEASE + "*" + Build.MODEL + "*" + Build.BRAND;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取应用签名，我这里采用的是SHA1
     *
     * @param context 上下文
     */
    public static String getSignatureSha1(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;

            // Only the first signature is hashed; a null or empty array throws here, and the catch
            // below turns that into null.
            byte[] sign = signatures[0].toByteArray();
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] digest = sha.digest(sign);
            StringBuilder fingerPrint = new StringBuilder();
            String tmp;
            for (byte b : digest) {
                // Masking with 0xFF maps the signed byte to 0–255, so a negative byte gives two
                // hex digits instead of a sign-extended run; one-digit values are zero-padded,
                // e.g. 0x0A becomes "0A".
                tmp = Integer.toHexString(b & 0xFF).toUpperCase(Locale.US);
                if (tmp.length() == 1) {
                    fingerPrint.append("0").append(tmp);
                } else {
                    fingerPrint.append(tmp);
                }
                fingerPrint.append(":");
            }
            String result = fingerPrint.toString();
            // Drops the trailing colon: SHA-1 gives 20 bytes, so the result is 40 hex digits plus
            // 19 colons, 59 characters.
            return result.substring(0, result.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as an unknown package or digest algorithm, yields null, which
            // logDeviceInfo prints as "null".
            return null;
        }
    }

    /**
     * 打印设备信息
     */
    public static void logDeviceInfo(Context context) {
        String TAG = "系统信息";
        Log.e(TAG, "DeviceInfo：" + getDeviceSummary());
        Log.e(TAG, "签名SHA1：" + getSignatureSha1(context));
        Log.e(TAG, "设备标识：" + getFingerprint());
        Log.e(TAG, "设备厂商：" + getBrand());
        Log.e(TAG, "设备型号：" + getModel());
        Log.e(TAG, "系统版本号：" + getOsVersion());
    }
}
