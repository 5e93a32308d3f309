package cn.lantavex.bu4g.utils;

/**
 * Every method is empty, so calls here produce no output.
 */
public class LogUtils {

    public static void e(String tag, String des) {
    }

    public static void d(String tag, String des) {
    }

    public static void i(String tag, String des) {
    }
}
