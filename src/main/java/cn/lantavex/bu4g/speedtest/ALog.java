/*
 * Forwards log calls to android.util.Log under a tag of the form "BDA-" plus the caller's tag, for
 * example "BDA-DownloadTestJob". Every method is gated by DEBUG, so each one logs only when that
 * flag is true.
 */
package cn.lantavex.bu4g.speedtest;

import android.util.Log;

public class ALog {
    /**
     * Prefix shared by every tag built below, joined with a hyphen.
     */
    public static final String TAG_HEAD = "BDA";

    /**
     * A compile-time constant; while it is false every method here does nothing and the tag
     * concatenation is never evaluated.
     */
    public static final boolean DEBUG = false;

    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(TAG_HEAD + "-" + tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.v(TAG_HEAD + "-" + tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(TAG_HEAD + "-" + tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (DEBUG) {
            Log.d(TAG_HEAD + "-" + tag, msg, t);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(TAG_HEAD + "-" + tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable t) {
        if (DEBUG) {
            Log.i(TAG_HEAD + "-" + tag, msg, t);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(TAG_HEAD + "-" + tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable t) {
        if (DEBUG) {
            Log.w(TAG_HEAD + "-" + tag, msg, t);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(TAG_HEAD + "-" + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (DEBUG) {
            Log.e(TAG_HEAD + "-" + tag, msg, t);
        }
    }
}
