/*
 * Downloads the URL with one GET request on its own thread, reading 50 KB chunks until the stream
 * ends or the thread is interrupted, and adds each chunk to both its own count and the owning
 * MultiThreadDownloader's total. In finally it marks itself finished, closes the stream and
 * connection, and reports the outcome through onThreadEnd. Interruption counts as success; a
 * timeout or any other exception counts as failure.
 */
package cn.lantavex.bu4g.speedtest;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FileDownloadThread extends Thread {

    private static final String LOG_TAG = "FileDownloadThread";

    private static final int BUFFER_SIZE = 1024 * 50;

    private URL downloadUrl;

    private int mStartPosition;

    private int mEndPosition;

    private int mDownloadSize = 0;

    private boolean finished = false;

    private boolean isSuccess = false;

    private MultiThreadDownloader mMultiDownloader;

    public FileDownloadThread(MultiThreadDownloader downloader, URL downloadUrl,
                              int startPosition, int endPosition) {
        this.mMultiDownloader = downloader;
        this.downloadUrl = downloadUrl;
        this.mStartPosition = startPosition;
        this.mEndPosition = endPosition;
    }

    @Override
    public void run() {
        // One buffer per thread, reused for every read.
        byte[] buffer = new byte[BUFFER_SIZE];
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            isSuccess = true;

            ALog.d(LOG_TAG, "thread " + Thread.currentThread().getName()
                    + " start");

            ALog.d(LOG_TAG, "download from: " + mStartPosition + "  to:"
                    + mEndPosition);
            con = (HttpURLConnection) downloadUrl.openConnection();

            // A connect or read stalling for 20 s throws SocketTimeoutException, which fails this
            // thread.
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
            con.setUseCaches(false);
            con.setRequestMethod("GET");

            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setRequestProperty("Referer", downloadUrl.toString());
            con.setRequestProperty("Connection", "Keep-Alive");

            con.connect();

            is = con.getInputStream();

            ALog.d(LOG_TAG, "download thread start..");
            long start = System.currentTimeMillis();
            while (true) {
                // Checked only between reads, so a blocked read must return or time out before a
                // cancel takes effect.
                if (isInterrupted()) {
                    ALog.w(LOG_TAG, "download thread interrupted.");
                    isSuccess = true;
                    break;
                }
                int size = is.read(buffer, 0, BUFFER_SIZE);
                // read returns -1 at end of stream, which ends the loop normally.
                if (size <= 0) {
                    break;
                }

                mDownloadSize += size;
                // Feeds the shared total that the downloader's speed and progress are computed
                // from.
                mMultiDownloader.addDownloadSize(size);
            }

            isSuccess = true;

            ALog.d(LOG_TAG,
                    "download time: " + (System.currentTimeMillis() - start));
        } catch (SocketTimeoutException e) {
            ALog.d(LOG_TAG, "SocketTimeoutException");
            isSuccess = false;
            e.printStackTrace();
        } catch (Exception e) {
            ALog.d(LOG_TAG,
                    "Download exception:" + Log.getStackTraceString(e));
            isSuccess = false;
        } finally {
            // Set on every exit path, including exceptions, so the downloader's wait loop sees
            // this thread end.
            finished = true;
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }

            ALog.d(LOG_TAG, String.format("[%s]thread end, result:%b", Thread
                    .currentThread().getName(), isSuccess));

            // Lets the downloader record the end time and clear its success flag on failure.
            mMultiDownloader.onThreadEnd(isSuccess);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public int getDownloadSize() {
        ALog.i(LOG_TAG, "get download size: " + mDownloadSize);
        return mDownloadSize;
    }
}
