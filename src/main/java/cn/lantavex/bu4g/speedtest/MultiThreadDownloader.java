/*
 * Runs one download speed measurement on its own thread. It sends HEAD requests, following 302
 * redirects by hand; on a 200 it resolves the host's IP, publishes the final URL, IP and a fresh
 * SpeedTable in SpeedTestActivity's static fields, and starts Constants.SPEED_TEST_THREADS
 * FileDownloadThreads that feed addDownloadSize and onThreadEnd. It then polls every 200 ms,
 * recalculating the average speed and reporting progress, until every thread ends, the timeout
 * passes or cancelDownload is called. The owner polls isFinish and then reads getSpeed,
 * getDownloadedSize and getAllTime.
 */
package cn.lantavex.bu4g.speedtest;

import android.util.Log;

import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONArray;

public class MultiThreadDownloader extends Thread {


    /**
     * Volatile because the owner polls it from another thread.
     */
    private volatile boolean mIsFinished;

    private volatile boolean mIsCancelled;

    private long mFileSize;

    private long mStartTime = 0;

    private long mEndTime = 0;

    private long mAllTime = 0;

    /**
     * Time of the last interval recorded into SpeedTable; paired with mLastFileSize.
     */
    private long mLastTime = 0;

    private long mLastFileSize = 0;

    private double mSpeed;

    /**
     * Total bytes from all threads, written under this object's lock in addDownloadSize.
     */
    private int mDownloadedSize = 0;

    private DownloadListener mListener;

    /**
     * Replaced by Constants.SPEED_TEST_THREADS once a HEAD request returns 200.
     */
    private int mThreadNum = 2;

    private int mBlockSize;

    private static final String LOG_TAG = MultiThreadDownloader.class
            .getSimpleName();

    private int mMode;

    private String mDownloadURL;

    /**
     * Cleared by a failed HEAD request, any failed thread or cancelDownload, and reported through
     * onTestFinish.
     */
    private boolean mIsTaskSuccess = true;

    public MultiThreadDownloader(DownloadListener listener, long fileSize,
                                 String downloadUrl, int mode) {
        mFileSize = fileSize;
        mDownloadURL = downloadUrl;
        mListener = listener;
        mMode = mode;
    }

    /**
     * Called from the owner's thread: sets both flags, interrupts live threads and takes one more
     * speed reading, which updates mAllTime. Before a HEAD request succeeds fds is null and only
     * the flags change.
     */
    public void cancelDownload() {
        mIsCancelled = true;
        mIsTaskSuccess = false;
        if (fds == null) {
            return;
        }
        for (int i = 0; i < fds.length; i++) {
            if (fds[i] != null && fds[i].isAlive()) {
                fds[i].interrupt();
            }
        }
        calcDownloadSpeed();
    }

    public boolean isFinish() {
        return mIsFinished;
    }

    public long getAllTime() {
        return mAllTime;
    }

    /**
     * Called by each FileDownloadThread as it ends; the last caller's time becomes mEndTime, which
     * fixes the speed once finished.
     */
    public void onThreadEnd(boolean result) {
        synchronized (this) {
            if (!result) {
                mIsTaskSuccess = false;
            }
            mEndTime = System.currentTimeMillis();
        }
    }

    public double getDownloadedSize() {
        return mDownloadedSize;
    }

    public synchronized double addDownloadSize(int size) {
        return mDownloadedSize += size;
    }

    public double getSpeed() {
        return mSpeed;
    }

    /**
     * Null until a HEAD request returns 200.
     */
    FileDownloadThread[] fds;

    @Override
    public void run() {
        ALog.d(LOG_TAG, "download from " + mDownloadURL + " size:" + mFileSize);
        try {
            URL url = new URL(mDownloadURL);

            while (true) {

                HttpURLConnection con = (HttpURLConnection) url
                        .openConnection();

                con.setConnectTimeout(20000);
                con.setReadTimeout(20000);
                con.setUseCaches(false);
                con.setRequestMethod("HEAD");

                con.setRequestProperty("Accept", "*/*");
                con.setRequestProperty("Accept-Encoding", "gzip");
                con.setRequestProperty("Referer", url.toString());
                con.setRequestProperty("Connection", "Keep-Alive");

                // Redirects are followed by hand. A 302 replaces the URL and the loop sends a new
                // HEAD request. Any status other than 302 or 200 ends the run as failed, without
                // downloading.
                con.setInstanceFollowRedirects(false);

                boolean redirected = false;

                if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    mDownloadURL = con.getHeaderField("Location");
                    url = new URL(mDownloadURL);
                    // Logged through android.util.Log directly, so this and the ip line appear
                    // even when ALog.DEBUG is false.
                    Log.d("SpeedTest", "302:" + url);
                    redirected = true;
                } else if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    con.disconnect();

                    // Resolves the host and keeps the first returned address; this is the serverIp
                    // DownloadTestJob records.
                    InetAddress firstAddress = InetAddress.getByName(url.getHost());
                    String ip = firstAddress.getHostAddress();

                    Log.d("SpeedTest", "ip:" + ip);

                    SpeedTestActivity.DestURL = url.toString();
                    SpeedTestActivity.DestIP = ip;
                    // Each run starts an empty table that calcDownloadSpeed fills with per-second
                    // byte counts.
                    SpeedTestActivity.SpeedTable = new JSONArray();

                    switch (mMode) {
                        // Every thread gets the same range, 0 to mBlockSize.
                        case RETRY_MODE: {
                            mThreadNum = Constants.SPEED_TEST_THREADS;
                            fds = new FileDownloadThread[mThreadNum];
                            mBlockSize = (int) (mFileSize / mThreadNum);
                            for (int i = 0; i < mThreadNum; i++) {
                                FileDownloadThread fdt = new FileDownloadThread(
                                        this, url, 0, mBlockSize);
                                fdt.setName("Thread" + i);
                                fdt.start();
                                fds[i] = fdt;
                            }
                            break;
                        }
                        case NORMAL_MODE: {
                            mThreadNum = Constants.SPEED_TEST_THREADS;
                            // Splits mFileSize into contiguous ranges: with 3000 bytes and 3
                            // threads the block is 1000 and the ranges are 0–999, 1000–1999 and
                            // 2000–2999. Any remainder of the division is left out.
                            mBlockSize = (int) (mFileSize / mThreadNum);
                            fds = new FileDownloadThread[mThreadNum];
                            for (int i = 0; i < mThreadNum; i++) {
                                FileDownloadThread fdt = new FileDownloadThread(
                                        this, url, mBlockSize * (i),
                                        (mBlockSize * (i + 1) - 1));
                                fdt.setName("Thread" + i);
                                fdt.start();
                                fds[i] = fdt;
                            }
                        }
                    }

                    // Timing starts after all threads have started and is the base for
                    // calcDownloadSpeed.
                    mStartTime = System.currentTimeMillis();
                    mLastTime = mStartTime;
                    while (true) {
                        sleep(200);
                        boolean allFinished = true;
                        for (int i = 0; i < fds.length; i++) {
                            if (!fds[i].isFinished()) {
                                allFinished = false;
                            }
                        }
                        // The download is finished when all threads end or after
                        // Constants.SPEED_TEST_TIMEOUT seconds, whichever comes first. A cancel
                        // leaves the loop without setting the flag.
                        if (allFinished) {
                            mIsFinished = true;
                        }

                        // Constants.SPEED_TEST_TIMEOUT is in seconds here, multiplied by 1000 to
                        // compare with milliseconds.
                        if (!mIsFinished && (System.currentTimeMillis() - mStartTime) > (1000 * Constants.SPEED_TEST_TIMEOUT)) {
                            mIsFinished = true;
                            // Threads may still be downloading, so the time runs to now.
                            mEndTime = System.currentTimeMillis();
                        }

                        if (mIsFinished) {
                            return;
                        }
                        if (mIsCancelled) {
                            return;
                        }

                        // Speed and progress are reported only while the run continues; the
                        // finally block sends the last report.
                        mSpeed = calcDownloadSpeed();
                        // Bytes as a percent of mFileSize: 500 of 2000 bytes gives 25.
                        int progress = (int) ((mDownloadedSize * 1.0d / mFileSize) * 100);
                        mListener.onProgressChange(progress, mSpeed);
                    }
                } else {
                    mIsTaskSuccess = false;
                }
                try {
                    con.disconnect();
                } catch (Exception e) {
                    LogUtils.d(LOG_TAG, Log.getStackTraceString(e));
                }

                // only a redirect leads to another request
                if (!redirected) {
                    break;
                }

            }
        } catch (Exception e) {
            // Bad URLs, resolution or connection errors and an interrupted sleep all end here as
            // failure.
            e.printStackTrace();
            mIsTaskSuccess = false;
        } finally {
            // Reached on every exit. It takes the final speed, reports 100, then calls
            // onTestFinish, and only then sets mIsFinished. Before the threads start there is no
            // timing, so the speed and time stay 0.
            if (mStartTime > 0) {
                mSpeed = calcDownloadSpeed();
            }
            mListener.onProgressChange(100, mSpeed);
            mListener.onTestFinish(mIsTaskSuccess, mAllTime);
            mIsFinished = true;
        }
    }

    private static final int NORMAL_MODE = 1;

    private static final int RETRY_MODE = 2;

    /**
     * Average speed in KB/s (1 KB = 1000 bytes) from the start of timing to now, or to the fixed
     * end time. Bytes are divided by 1000 in long arithmetic, so partial kilobytes drop: 2,500,999
     * bytes over 2.0 s gives 2500 / 2.0 = 1250. It also updates mAllTime.
     */
    private synchronized double calcDownloadSpeed() {
        long currentTime = System.currentTimeMillis();

        // Once finished, the time is frozen at the last thread's end, or at the timeout, so repeated
        // calls give the same speed.
        if (mIsFinished) {
            if (mEndTime > 0) {
                currentTime = mEndTime;
            }
        }

        long downloaded = mDownloadedSize;

        double downloadedKB = downloaded / 1000;
        double downloadedS = (currentTime - mStartTime) / 1000.0;

        // Appends the bytes received since the last mark at most once per second; with 1,200,000
        // at the mark and 3,000,000 now it appends 1,800,000.
        if (currentTime - mLastTime >= 1000) {

            long lastIntervalSize = downloaded - mLastFileSize;
            mLastTime = currentTime;
            mLastFileSize = downloaded;

            if (SpeedTestActivity.SpeedTable != null) {
                SpeedTestActivity.SpeedTable.put(lastIntervalSize);
            }
        }

        mAllTime = (currentTime - mStartTime);

        double avgSpeed = 0.0;

        // Zero elapsed time, as at the very start, leaves the speed 0 rather than dividing by
        // zero.
        if (downloadedS > 0) {
            avgSpeed = downloadedKB / downloadedS;
        }

        ALog.i(LOG_TAG, String.format("avg download speed: %.2f size:%.2f time:%f", avgSpeed,
                downloadedKB, downloadedS));

        return avgSpeed;
    }

    /**
     * Callbacks run on the downloader's own thread: progress during the run, then one onTestFinish
     * per run from the finally block.
     */
    public interface DownloadListener {

        void onProgressChange(int progress, double speed);

        void onTestFinish(boolean result, long time);

    }


}
