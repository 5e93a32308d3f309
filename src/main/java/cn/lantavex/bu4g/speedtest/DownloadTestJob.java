/*
 * Runs one download speed test at a time on an AsyncTask and reports it to a DownloadTestListener.
 * The background step tries the URLs in order, driving a MultiThreadDownloader for each and
 * polling it until it finishes, times out or is cancelled, and keeps the result of the first URL
 * that downloaded any bytes. The UI-thread step then reports failure, or 100% with the final speed
 * and the merged result list. The mIsStop flag is shared by runJob, notifyStop and the task: it
 * blocks a second run and silences progress and the final report after a stop.
 */
package cn.lantavex.bu4g.speedtest;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadTestJob {

    private SpeedTestTask mSpeedTestTask;

    private DownloadTestListener mListener;

    private MultiThreadDownloader mDownloader;

    private static final String LOG_TAG = "DownloadTestJob";

    private Context mContext;

    /**
     * True while idle; runJob clears it and notifyStop or onPostExecute sets it again, so it
     * starts true to allow the first run.
     */
    private boolean mIsStop = true;

    private String[] testURLs;

    /**
     * 36000 ms; doDownloadTest divides it by mTestTotalCount, which doInBackground sets to 1.
     */
    private final int SPEED_TEST_TIMEOUT = 1000 * 36;

    private List<SpeedTestResult.Detail> mResultDetailsTmp;

    private List<SpeedTestResult.Detail> mResultDetails;

    private SpeedTestHelper mHelper;

    public DownloadTestJob(Context context, DownloadTestListener listener) {
        this.mContext = context;
        this.mListener = listener;
        mHelper = SpeedTestHelper.getInstance();
    }

    /**
     * Returns false with no side effects while a run is active; otherwise reports onTestStart and
     * starts the task.
     */
    public boolean runJob(String[] urls, List<SpeedTestResult.Detail> results) {
        if (!mIsStop) {
            return false;
        }

        mIsStop = false;

        if (mListener != null) {
            mListener.onTestStart();
        }

        ALog.d(LOG_TAG, "runJob DownloadTestJob");

        this.testURLs = urls;

        this.mResultDetails = results;

        //init result
        mResultDetailsTmp = new ArrayList<SpeedTestResult.Detail>();

        // A fresh task each run, since an AsyncTask instance can be executed only once.
        mSpeedTestTask = new SpeedTestTask();
        mSpeedTestTask.execute();

        return true;
    }

    /**
     * Sets mIsStop first so late callbacks from the dying task are ignored, cancels the downloader
     * and the task, then reports onTestStop even when no run was active.
     */
    public void notifyStop() {
        mIsStop = true;
        if (mDownloader != null) {
            mDownloader.cancelDownload();
            mDownloader = null;
        }

        if (mSpeedTestTask != null) {
            mSpeedTestTask.cancel(true);
            mSpeedTestTask = null;
        }

        if (mListener != null) {
            mListener.onTestStop();
        }

    }


    private final int RETRY_DATA_SIZE = 5 * 1024 * 1024 * 3;

    private final int NORMAL_MODE = 1;
    private final int RETRY_MODE = 2;

    public class SpeedTestTask extends AsyncTask<Void, Double, Integer> {

        private int mTestTotalCount;
        private int mTestCurrentCount;

        private int mOldProgress = 0;

        /**
         * Cleared by onTestFinish(false) from the current downloader and read by onPostExecute.
         */
        private boolean downloadSucc = true;

        /**
         * Called on the downloader's own thread; publishProgress hands the values to the UI
         * thread.
         */
        MultiThreadDownloader.DownloadListener listener = new MultiThreadDownloader.DownloadListener() {
            @Override
            public void onTestFinish(boolean success, long time) {
                if (!success) {
                    downloadSucc = false;
                }
            }

            @Override
            public void onProgressChange(int progress, double speed) {
                if (mIsStop) {
                    return;
                }

                // Maps the downloader's percent into this URL's share of the run. With
                // mTestCurrentCount 1 and mTestTotalCount 1, a reported 40 gives 100*0/1 + 1*40 =
                // 40.
                progress = (int) (100f * (mTestCurrentCount - 1) / mTestTotalCount + (1d / mTestTotalCount) * progress);

                // Keeps the bar from moving backwards, for example when a later URL's downloader
                // starts again from 0.
                if (progress < mOldProgress) {
                    progress = mOldProgress;
                }

                publishProgress((double) progress, speed);

                mOldProgress = progress;
            }
        };

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);

            if (mListener != null) {
                mListener.onProgressChanged(values[0].intValue(), values[1]);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {

            double testResult = 0;

            mOldProgress = 0;
            mTestCurrentCount = 0;

            mTestTotalCount = 1;

            int mode = NORMAL_MODE;

            for (int i = 0; i < testURLs.length; i++) {

                mTestCurrentCount = 1;
                SpeedTestResult.Detail detail = new SpeedTestResult.Detail();
                // Each URL starts clean, so a failed earlier URL does not fail a later good one.
                downloadSucc = true;

                String url = testURLs[i];
                // An empty entry aborts the whole run with -1, skipping any later URLs.
                if (TextUtils.isEmpty(url)) {
                    ALog.e(LOG_TAG, "url is null");
                    return -1;
                }

                ALog.v(LOG_TAG, "speedtest start..");
                ALog.v(LOG_TAG, "server is " + url);

                long dataSize = 0;

                doDownloadTest(dataSize, url, mode);

                ALog.d(LOG_TAG,
                        "Test[download] finished.");

                // notifyStop clears mDownloader; the task is cancelled then and reports nothing.
                MultiThreadDownloader downloader = mDownloader;
                if (downloader == null) {
                    return -1;
                }

                testResult = downloader.getSpeed();

                detail.speedDown = testResult;
                detail.serverIp = SpeedTestActivity.DestIP;

                // A URL that delivered zero bytes moves on to the next one; the first with any
                // bytes is kept and ends the loop. If none do, mResultDetailsTmp stays empty and
                // the final speed decides failure.
                if (downloader.getDownloadedSize() != 0) {
                    mResultDetailsTmp.add(detail);
                    break;
                }

            }

            return 1;
        }

        /**
         * Blocks this background thread, polling every 500 ms while the downloader works on its
         * own thread.
         */
        private void doDownloadTest(long dataSize, String url, int mode) {

            MultiThreadDownloader downloader = new MultiThreadDownloader(listener, dataSize, url, mode);
            mDownloader = downloader;
            long startTime = System.currentTimeMillis();
            downloader.start();
            ALog.v(LOG_TAG, "speedtest wait..");
            while (true) {
                if (isCancelled()) {
                    ALog.w(LOG_TAG, "speedtest cancelled.");
                    if (!downloader.isFinish()) {
                        downloader.cancelDownload();
                    }
                    break;
                }
                if (downloader.isFinish()) {
                    ALog.w(LOG_TAG,
                            "take time: " + downloader.getAllTime());
                    break;
                }
                // The limit is 36000 / 1 = 36000 ms, measured from start().
                if ((System.currentTimeMillis() - startTime) < SPEED_TEST_TIMEOUT / mTestTotalCount) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    downloader.cancelDownload();
                    ALog.w(LOG_TAG,
                            "speedtest timeout("
                                    + (SPEED_TEST_TIMEOUT / mTestTotalCount)
                                    + ")ms and cancelled.");
                    break;
                }

            }

        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // A stop has already been reported through onTestStop, so nothing more is sent.
            if (mIsStop) {
                return;
            }

            // Marks the job idle so runJob can start a new run.
            mIsStop = true;

            if (mListener != null) {

                double finalSpeedDownload = mHelper.getFinalSpeedDown(mResultDetailsTmp);

                // downloadSucc is cleared when the last URL's downloader reported failure,
                // including one cancelled on timeout.
                if (finalSpeedDownload <= 0 || !downloadSucc) {
                    //download failed
                    mListener.onTestFailed("SpeedTest err!");
                } else {
                    //succ
                    mListener.onProgressChanged(100, finalSpeedDownload);

                    mergeResult();
                    mListener.onTestSuccess(mResultDetails);
                }

            }
        }
    }

    /**
     * 按照测速顺序 汇总测速结果
     */
    private void mergeResult() {
        // A null list is replaced by this run's list and an empty one takes all of it; otherwise
        // each stored entry takes speedDown from the first run entry with the same serverIp, and
        // run entries with no stored match are not added. Example: stored [A, B] and run [B]
        // update only B.
        if (mResultDetails == null) {
            mResultDetails = mResultDetailsTmp;
        } else {
            if (mResultDetails.size() == 0) {
                mResultDetails.addAll(mResultDetailsTmp);
            } else {
                SPEED_TEST_RESULT:
                for (SpeedTestResult.Detail speedDetail : mResultDetails) {
                    for (SpeedTestResult.Detail detail : mResultDetailsTmp) {
                        if (speedDetail.serverIp.equals(detail.serverIp)) {
                            speedDetail.speedDown = detail.speedDown;
                            continue SPEED_TEST_RESULT;
                        }
                    }
                }
            }
        }
    }
}
