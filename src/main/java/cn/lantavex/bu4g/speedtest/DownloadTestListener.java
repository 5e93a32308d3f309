/*
 * Adds progress updates and the merged per-server results to the base callbacks.
 */
package cn.lantavex.bu4g.speedtest;

import java.util.List;

public interface DownloadTestListener extends BaseListener {

    void onProgressChanged(int progress, double speed);

    void onTestSuccess(List<SpeedTestResult.Detail> details);

}
