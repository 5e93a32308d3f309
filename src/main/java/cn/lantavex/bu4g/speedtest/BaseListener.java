/*
 * Callbacks a speed test job sends when it starts, stops or fails.
 */
package cn.lantavex.bu4g.speedtest;

public interface BaseListener {

    void onTestStart();

    void onTestStop();

    void onTestFailed(String reason);

}
