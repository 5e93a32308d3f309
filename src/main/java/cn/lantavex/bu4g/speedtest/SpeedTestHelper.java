/*
 * Reduces a list of SpeedTestResult.Detail records to final figures: the highest download, the
 * highest upload and the mean RTT. It is a lazily created singleton, and each aggregate returns 0
 * for null or empty input.
 */
package cn.lantavex.bu4g.speedtest;

import android.content.Context;

import cn.lantavex.bu4g.App;

import java.util.List;

public class SpeedTestHelper {

    private final static String LOG_TAG = "SpeedTestResult";

    private final static String SHARE_PREFS_TAG = "SP_SpeedTest";

    private static SpeedTestHelper mInstance;

    private Context mContext;

    public String mLastIsp = "";

    public final static int DEFAULT_SELECT = 2;

    private SpeedTestHelper() {
        mContext = App.getInstance();
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SpeedTestHelper getInstance() {
        if (mInstance == null) {
            mInstance = new SpeedTestHelper();
        }
        return mInstance;
    }

    /**
     * 获取下载最终速度
     *
     * @param finalResults 测速结果
     * @return 最终速度
     */
    public double getFinalSpeedDown(List<SpeedTestResult.Detail> finalResults) {
        // Starts at 0, so when every detail is zero or negative the result stays 0.
        double finalSpeedDown = 0;
        if (finalResults == null || finalResults.size() == 0) {
            return finalSpeedDown;
        }
        for (SpeedTestResult.Detail detail : finalResults) {
            if (detail.speedDown > finalSpeedDown) {
                finalSpeedDown = detail.speedDown;
            }
        }
        return finalSpeedDown;
    }

    /**
     * 获取上传最终速度
     *
     * @param finalResults 测速结果
     * @return 最终速度
     */
    public double getFinalSpeedUp(List<SpeedTestResult.Detail> finalResults) {
        double finalSpeedUp = 0;
        if (finalResults == null || finalResults.size() == 0) {
            return finalSpeedUp;
        }
        for (SpeedTestResult.Detail detail : finalResults) {
            if (detail.speedUp > finalSpeedUp) {
                finalSpeedUp = detail.speedUp;
            }
        }
        return finalSpeedUp;
    }

    /**
     * 获取平均RTT
     *
     * @param finalResults 测速结果
     * @return 平均RTT
     */
    public double getFinalRTT(List<SpeedTestResult.Detail> finalResults) {
        double finalRTT = 0;
        if (finalResults != null && finalResults.size() != 0) {
            for (SpeedTestResult.Detail detail : finalResults) {
                finalRTT += detail.avgRTT;
            }
            // Divides by the number of details; for example, RTTs of 30, 50 and 70 give 50.
            finalRTT = finalRTT / finalResults.size();
        }
        return finalRTT;
    }
}
