package cn.lantavex.bu4g.utils;

import android.util.Log;

/**
 * Writes to android.util.Log at the level each method names.
 */
public class LogUtils {

    public static void e(String tag, String des) {
        Log.e(tag, des);
    }

    public static void d(String tag, String des) {
        Log.d(tag, des);
    }

    public static void i(String tag, String des) {
        Log.i(tag, des);
    }
}
