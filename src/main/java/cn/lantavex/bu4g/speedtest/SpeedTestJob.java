/*
 * Runs a download speed test through a DownloadTestJob and relays its callbacks to one
 * SpeedTestListener. The stop flag is shared by runJob, stopJob and the inner listener: runJob
 * clears it, and success, failure or stopJob set it again. While it is set, progress and success
 * callbacks are dropped, so late events after a stop do not reach the listener.
 */
package cn.lantavex.bu4g.speedtest;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestJob {
    private static final String LOG_TAG = "SpeedTestJob";
    /**
     * Only TYPE_DOWNLOAD is reported by this class.
     */
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_UPLOAD = 2;
    public static final int TYPE_RTT = 3;

    private Context mContext;
    private boolean stop = true;
    DownloadTestListener mDownloadTestListener = new DownloadTestListener() {
        @Override
        public void onTestStart() {
        }

        @Override
        public void onProgressChanged(int progress, double speed) {

            if (stop)
                return;

            // Multiplied by 8 and divided by 1000: a speed of 125000 is reported as 1000.0.
            double speedDown = speed * 8 / 1000;

            // Scaled by 0.45 and truncated: 100 becomes 45, 99 becomes 44.
            int realProgress = (int) (progress * 0.45);
            if (null != mListener) {
                mListener.onTestProgressChanged(realProgress);
                mListener.onResultChange(TYPE_DOWNLOAD, speedDown);
            }
        }

        @Override
        public void onTestSuccess(List<SpeedTestResult.Detail> detailList) {
            if (stop)
                return;

            // Set before notifying, so the listener may start a new run from inside onTestSuccess.
            stop = true;
            if (null != mListener) {
                mListener.onTestSuccess(detailList);
            }
        }

        @Override
        public void onTestFailed(String error) {
            ALog.e(LOG_TAG, "test failed " + error);
            // The listener sees onTestStop from stopJob before onTestFailed; unlike the other
            // callbacks, this path runs even when stop is already set.
            stopJob();
            if (null != mListener) {
                mListener.onTestFailed(error);
            }
        }

        @Override
        public void onTestStop() {
        }
    };
    private SpeedTestListener mListener;
    private List<SpeedTestResult.Detail> mResultDetails;
    private DownloadTestJob mDownloadTestJob;

    public SpeedTestJob(Context context, SpeedTestListener listener) {
        this.mContext = context;
        this.mListener = listener;
        mDownloadTestJob = new DownloadTestJob(this.mContext, mDownloadTestListener);
    }

    public boolean runJob(String[] url) {

        if (!stop)
            return false;

        stop = false;

        if (null != mListener) {
            mListener.onTestStart();
        }

        ALog.d(LOG_TAG, "runJob ... ...");
        initTestData();
        mDownloadTestJob.runJob(url, mResultDetails);
        return true;
    }

    private void initTestData() {
        mResultDetails = new ArrayList<>();
    }

    public void stopJob() {
        stop = true;
        if (null != mDownloadTestJob) {
            mDownloadTestJob.notifyStop();
        }
        if (null != mListener) {
            mListener.onTestStop();
        }
    }

    public boolean isStop() {
        return stop;
    }


}
