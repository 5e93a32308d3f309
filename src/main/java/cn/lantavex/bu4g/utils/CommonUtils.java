/*
 * Provides small device helpers: a telephony network-type code mapped to a generation or a name, a
 * device id with a stored fallback, the app version, an MD5 hex digest and dp-to-pixel conversion.
 * The methods are static and independent of each other; only getIMEI keeps state, through
 * PrefSettings.
 */
package cn.lantavex.bu4g.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class CommonUtils {

    /**
     * Names of the TelephonyManager NETWORK_TYPE_* codes, indexed by code.
     */
    private static final String[] NETWORK_TYPE_NAMES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA",
            "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD",
            "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};

    /**
     * The generation of a TelephonyManager NETWORK_TYPE_* code: 2, 3 or 4, and 0 for any other.
     */
    public static int getNetworkType(int networkType) {
        // Codes absent from the cases fall to default and give 0, such as index 0 (UNKNOWN) and
        // index 20 (NR) of the names table.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // NETWORK_TYPE_LTE_CA
                return 4;
            default:
                return 0;
        }
    }

    public static String getNetworkTypeName(int networkType) {
        // Any code outside 0..20, such as -1 or 21, gives UNKNOWN instead of throwing.
        if (networkType < 0 || networkType >= NETWORK_TYPE_NAMES.length) {
            return NETWORK_TYPE_NAMES[0];
        }
        return NETWORK_TYPE_NAMES[networkType];
    }

    /**
     * The telephony IMEI where the platform gives it; otherwise an id made once and kept in the
     * preferences.
     */
    public static String getIMEI(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // API 26 and later use getImei, and older versions use getDeviceId. A
            // SecurityException is logged and falls through to the stored id.
            imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        } catch (SecurityException e) {
            LogUtils.d("CommonUtils", "no IMEI from the platform");
        }
        // An empty platform value counts as no value.
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        imei = PrefSettings.getIMEI(context);
        if (TextUtils.isEmpty(imei)) {
            // A random UUID with its dashes removed is 32 hex digits. It is saved, so later calls
            // return the same id for as long as the preferences keep it.
            imei = UUID.randomUUID().toString().replace("-", "");
            PrefSettings.saveIMEI(context, imei);
        }
        return imei;
    }

    /**
     * Returns this package's versionName, or an empty string if the lookup fails.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 32 lowercase hex digits of the MD5 of the string's UTF-8 bytes.
     */
    public static String getMd5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff turns each signed byte into 0..255, and %02x pads it to two
            // digits. For example, byte -1 gives ff and byte 5 gives 05, so the 16 digest bytes
            // become 32 digits.
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static int dp2px(int dp, Context context) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 is 27.5, plus 0.5 is 28.0, which gives 28 rather than 27.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
