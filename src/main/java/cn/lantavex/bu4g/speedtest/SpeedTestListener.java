/*
 * Callbacks a speed test reports through: rescaled progress, values tagged by test type, and the
 * final per-server details.
 */
package cn.lantavex.bu4g.speedtest;

import java.util.List;

public interface SpeedTestListener extends BaseListener {

    void onTestProgressChanged(int progress);

    void onResultChange(int type, double value);

    void onTestSuccess(List<SpeedTestResult.Detail> detailList);

}
