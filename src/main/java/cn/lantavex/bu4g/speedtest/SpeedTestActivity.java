/*
 * Runs a download speed test over mobile data, drives a rotating needle and a numeric readout from
 * live results, and hands the formatted speed back to the caller through setResult. The start
 * dialog leads to doSpeedTest, which checks the network and fetches test URLs in GetUrlTest;
 * startSpeedTest then passes them to a SpeedTestJob, whose SpeedTestListener callbacks update the
 * view. On success, HandleResultsTask aggregates the per-run details through SpeedTestHelper and
 * sets finishTesting, which submitResult requires. Telephony callbacks and a connectivity
 * broadcast re-check the network during a run and may stop the job.
 */
package cn.lantavex.bu4g.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cn.lantavex.bu4g.App;
import cn.lantavex.bu4g.BaseActivity;
import cn.lantavex.bu4g.ProgressFragment;
import cn.lantavex.bu4g.R;
import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestActivity extends BaseActivity implements View.OnClickListener{
    private final static String LOG_TAG = "SpeedTestFragment";

    /**
     * default duration of the indicator animation in ms
     */
    public static final int REFRESH_FREQUENCY = 200;
    /**
     * the start location of speed indicator
     */
    private final float START_DEGREE = -135f;
    /**
     * last degree location of rotate indicator
     */
    private float lastDegree = START_DEGREE;
    /**
     * current degree location of rotate indicator
     */
    private float currentDegree = 0f;

    private ImageView mSpeedIndicator;//指针

    private TextView mDownloadSpeedTV;

    private TextView mNetTypeTV;

    private TextView speedTestBtn;

    private TextView reportBtn;

    /**
     * Latest download value from onResultChange; it only drives the live readout and the needle.
     */
    private double mSpeedDown;//下载速度

    private SpeedTestJob mSpeedTestJob;

    private SpeedTestResult mFinalTestResult;

    private List<SpeedTestResult.Detail> mResultDetails;

    private SpeedTestListener mListener;

    private SpeedTestHelper mHelper;

    /**
     * Filled by GetUrlTest and passed to runJob. It is only reassigned when the response parses
     * and reports success, so otherwise an earlier list stays in place.
     */
    String[] testURLs;

    TelephonyManager telephonyManager;

    /**
     * Set by updateStationInfo. doSpeedTest starts a test only when this equals 4, and a value
     * below 4 during a running job triggers the network-change dialogs.
     */
    int currentNetworkType;

    String area;

    /**
     * Set true only in HandleResultsTask.onPostExecute and cleared at the top of startSpeedTest;
     * submitResult refuses to return anything while it is false.
     */
    boolean finishTesting = false;
    /**
     * Keeps repeated signal and connection callbacks from stacking dialogs; a dialog's buttons
     * clear it again.
     */
    boolean showNot4GDialog = false;

    /**
     * Returned to the caller as an extra by submitResult.
     */
    boolean drop3G = false;

    public static String DestIP;

    public static String DestURL;

    /**
     * Read in onTestSuccess to replace the readout with a top-three average; when it is null, the
     * last live value stays.
     */
    public static JSONArray SpeedTable;

    /**
     * Wall-clock milliseconds at which result handling last finished.
     */
    public static long SpeedTestTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_speed_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must be assigned before updateStationInfo and onResume, which both use it.
        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        area = getIntent().getStringExtra("area");

        // initView must run before updateStationInfo, which writes to mNetTypeTV, and before any
        // listener callback touches the views.
        initView();
        setData();

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        showStartDialog();

        updateStationInfo();
    }

    void showStartDialog() {
        showMobileAlert();
    }

    @Override
    public void onStart() {
        // Swings the needle from 0 to its rest angle over 500 ms each time the screen becomes
        // visible.
        rotateIndicator(0f, START_DEGREE, 500);
        super.onStart();
    }

    /**
     * Logs telephony events. The data-connection callback, and the signal callback when it is
     * non-null, re-run updateStationInfo so that a network change during a test is noticed.
     */
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            if (cellInfo != null)
                LogUtils.d(LOG_TAG, "onCellInfoChanged:" + cellInfo.toString());
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            if (location != null)
                LogUtils.d(LOG_TAG, "onCellLocationChanged:" + location.toString());
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            LogUtils.d(LOG_TAG, "onDataConnectionStateChanged:" + state + " networkType:" + networkType);

            updateStationInfo();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (signalStrength != null) {
                LogUtils.d(LOG_TAG, "onSignalStrengthsChanged:" + signalStrength.toString());
                updateStationInfo();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registration failures are swallowed so the screen still opens; onPause removes the
            // listener with LISTEN_NONE.
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                    PhoneStateListener.LISTEN_CELL_LOCATION |
                    PhoneStateListener.LISTEN_CELL_INFO |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                    PhoneStateListener.LISTEN_DATA_ACTIVITY);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }


    /**
     * Writes the operator name plus the generation (for example "4G", or the unknown label when
     * the mapped type is 0) into mNetTypeTV, and stores the generation in currentNetworkType.
     */
    void updateStationInfo() {
        StringBuilder sb = new StringBuilder();

        sb.append(telephonyManager.getNetworkOperatorName());
        sb.append(' ');

        currentNetworkType = CommonUtils.getNetworkType(telephonyManager.getNetworkType());

        if (currentNetworkType == 0)
            sb.append("未知");
        else
            sb.append(String.valueOf(currentNetworkType) + 'G');

        mNetTypeTV.setText(sb.toString());

        // Reacts only while a job is running and no such dialog is open. A drop to 3 asks whether
        // to continue, and cancelling stops the job; any other value below 4 stops the job at once
        // and asks for a retest.
        if (currentNetworkType < 4 && !showNot4GDialog && mSpeedTestJob != null && !mSpeedTestJob.isStop())
        {
            showNot4GDialog = true;
            if (currentNetworkType == 3) {
                // Set before the user answers; only startSpeedTest clears it again.
                drop3G = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("网络已切换到3G，测速结果可能低于预期，继续测试吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNot4GDialog = false;
                        mSpeedTestJob.stopJob();
                    }
                });
                builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNot4GDialog = false;
                    }
                });
                builder.show();
            }
            else
            {
                mSpeedTestJob.stopJob();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("当前网络已变化, 请重新测速");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNot4GDialog = false;
                    }
                });
                builder.show();
            }
        }
    }

    private void initView() {

        mSpeedIndicator = findViewById(R.id.iv_speed_indicator);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSpeedIndicator.getLayoutParams();
        params.setMargins(CommonUtils.dp2px(110, this), CommonUtils.dp2px(58, this), 0, 0);
        mSpeedIndicator.setLayoutParams(params);

        speedTestBtn = findViewById(R.id.btn_speed_test);
        speedTestBtn.setOnClickListener(this);
        reportBtn = findViewById(R.id.btn_submit_report);
        reportBtn.setOnClickListener(this);
        // Submission stays disabled until HandleResultsTask has finished a run.
        reportBtn.setEnabled(false);

        mDownloadSpeedTV = findViewById(R.id.tv_speed_down_level);

        mNetTypeTV = findViewById(R.id.tv_current_net);

        initViewLastTest();
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity change re-checks; when checkWifi reports true, the running job is
            // stopped.
            updateNetworkType(true);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);
    }

    private void setData() {

        mHelper = SpeedTestHelper.getInstance();

        // Success, stop and failure each return the needle to START_DEGREE and clear the app-wide
        // testing flag so a new test can start.
        mListener = new SpeedTestListener() {

            @Override
            public void onTestProgressChanged(int progress){
                ALog.d(LOG_TAG, "onTestProgressChanged: " + progress);
            }

            @Override
            public void onResultChange(int type, double value) {
                if (type == SpeedTestJob.TYPE_DOWNLOAD) {
                    mSpeedDown = value;
                    mDownloadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", mSpeedDown));
                    // The needle follows each download sample. lastDegree is updated after the
                    // animation starts, so the next sample animates from this angle.
                    currentDegree = calcDegree((float) mSpeedDown);
                    ALog.d(LOG_TAG, "onSpeedChange: " + mSpeedDown
                            + " degree:" + currentDegree);
                    rotateIndicator(lastDegree, currentDegree, -1);
                    lastDegree = currentDegree;
                }
            }

            @Override
            public void onTestSuccess(List<SpeedTestResult.Detail> list) {
                ALog.d(LOG_TAG, "onTestSuccess");
                if (list != null && list.size() > 0){
                    updateNetworkType(false);

                    mResultDetails = list;

                    if (SpeedTestActivity.SpeedTable != null) {
                        // average of the three highest samples, skipping the first entry
                        long total = 0;
                        int count = 0;
                        int length = SpeedTestActivity.SpeedTable.length();
                        if (length>1) {
                            // Example: entries [x, 2000000, 3000000, 1000000, 4000000] become
                            // [1000000, 2000000, 3000000, 4000000] after sorting. The loop below
                            // takes indices 3, 2 and 1 (each greater than 0) and breaks at 0,
                            // giving a total of 9000000 and a count of 3.
                            long[] speedTable = new long[length-1];
                            for (int i=1; i<SpeedTestActivity.SpeedTable.length(); i++) {
                                speedTable[i-1] = SpeedTestActivity.SpeedTable.optLong(i, 0);
                            }
                            Arrays.sort(speedTable);
                            for (int i=speedTable.length-1; i>=0; i--)
                            {
                                if (i > speedTable.length - 4) {
                                    count++;
                                    total += speedTable[i];
                                } else
                                    break;
                            }
                            if (count > 0)
                            {
                                // Continuing the example: 9000000 / 1000000 / 3 * 8 = 24.00. With
                                // fewer than three samples, all of them are averaged; non-numeric
                                // entries count as 0.
                                mDownloadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", ((double)total / 1000000) / count * 8));
                            }
                        }
                    }

                    // Read back from the TextView, so it carries the SpeedTable average when one
                    // was applied and the last live value otherwise.
                    speedToWrite = mDownloadSpeedTV.getText() + "Mbps";

                    rotateIndicator(lastDegree, START_DEGREE, 500);
                    lastDegree = START_DEGREE;

                    // Runs after mResultDetails is set, because the task reads it; the
                    // mFinalTestResult it fills was created in startSpeedTest.
                    new HandleResultsTask().execute();

                    App.getInstance().setTesting(false);
                } else {
                    ALog.e(LOG_TAG, "SpeedTestResult is null");
                }
            }

            @Override
            public void onTestStart() {
                ALog.d(LOG_TAG, "onTestStart");
            }

            @Override
            public void onTestStop() {
                ALog.d(LOG_TAG, "onTestStop");
                rotateIndicator(lastDegree, START_DEGREE, 500);
                lastDegree = START_DEGREE;
                initViewLastTest();
                App.getInstance().setTesting(false);
            }

            @Override
            public void onTestFailed(String msg) {
                ALog.d(LOG_TAG, "onTestFailed");
                showTextDialog(getString(R.string.test_fail));
                rotateIndicator(lastDegree, START_DEGREE, 500);
                lastDegree = START_DEGREE;
                initViewLastTest();
                App.getInstance().setTesting(false);
            }
        };

        mSpeedTestJob = new SpeedTestJob(this, mListener);
    }

    /**
     * rotate the indicator
     *
     * @param from     the start location
     * @param to       the end location
     * @param duration animation duration in ms, -1 for the default
     */
    private void rotateIndicator(float from, float to, int duration) {
        // Pivots at half the width and 92% of the height. setFillAfter keeps the final angle, and
        // clearAnimation cancels any swing still in progress.
        RotateAnimation rotate = new RotateAnimation(from, to,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.92f);
        rotate.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);

        if (duration == -1)
            rotate.setDuration(REFRESH_FREQUENCY);
        else
            rotate.setDuration(duration);
        rotate.setFillAfter(true);
        mSpeedIndicator.clearAnimation();
        mSpeedIndicator.startAnimation(rotate);
    }

    /**
     * Refuses to start on Wi-Fi or on any network other than 4G.
     */
    public void doSpeedTest() {
        // The Wi-Fi check comes first. The network type is whatever the last updateStationInfo
        // call stored.
        if (checkWifi())
            return;
        else if (currentNetworkType != 4) {
            showTextDialog("当前不是4G网络, 请在4G网络下测速");
            return;
        }

        new GetUrlTest().execute();
    }

    String speedToWrite;

    class GetUrlTest extends AsyncTask<Void, Void, String> {
        ProgressFragment dialog = null;
        @Override
        protected String doInBackground(Void... voids) {
            // Posts the base parameters plus the area passed in the launching intent; this runs
            // off the main thread.
            JSONObject jsonParam = getBaseParams();
            jsonAdd(jsonParam, "area", area);

            return HttpUtil.post(Constants.URL_SPEED_TEST, jsonParam.toString());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = ProgressFragment.show(SpeedTestActivity.this, "正在准备测速");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Dismissed with state loss allowed, because the request may finish after the activity
            // has saved its state.
            dialog.dismissAllowingStateLoss();

            JSONObject result = null;

            // An empty response or invalid JSON leaves result null, which falls through to the
            // toast unless an earlier URL list exists.
            if (!TextUtils.isEmpty(s)) {
                try {
                    result = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (result != null) {
                if (result.optBoolean("success", false)) {
                    JSONArray urls = result.optJSONArray("downloadUrlList");
                    if (urls != null && urls.length() > 0) {
                        // A missing or empty downloadUrlList yields a zero-length array, which
                        // leads to the toast below.
                        testURLs = new String[urls.length()];
                    } else
                        testURLs = new String[0];

                    for (int i = 0; urls != null && i < urls.length(); i++)
                    {
                        testURLs[i] = urls.optString(i);
                    }

                    LogUtils.d(LOG_TAG, "Get Test URLs:" + testURLs.toString());
                }
            }

            if (testURLs != null && testURLs.length > 0)
                startSpeedTest();
            else
                showTextToast("获取测速信息失败");
        }
    }

    void startSpeedTest() {
        // Cleared before the running check, so a tap while a job is running still blocks
        // submission.
        finishTesting = false;
        if (!mSpeedTestJob.isStop()) {
            showTextDialog(getString(R.string.speed_testing));
            return;
        }

        setViewBeforeTest();
        // A fresh result record, stamped with the start time, which HandleResultsTask fills later.
        mFinalTestResult = new SpeedTestResult();
        mFinalTestResult.setDatetime(System.currentTimeMillis());
        speedToWrite = null;
        // Resets per-run state so that a previous run's speed or 3G flag is not returned.
        drop3G = false;
        reportBtn.setEnabled(false);

        mSpeedTestJob.runJob(testURLs);//开始测速
    }

    /**
     * 正在加载 结束显示结果，未开始测试 点击测试按钮后状态
     */
    public void initViewLastTest() {
        speedTestBtn.setEnabled(true);
        speedTestBtn.setText(R.string.do_net_test);
        // Shows the previous final download speed when one exists and is nonzero; otherwise it
        // shows the placeholder.
        if (mFinalTestResult == null || mFinalTestResult.getSpeedDown() == 0) {
            mDownloadSpeedTV.setText(". . .");
        } else {
            mDownloadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", mFinalTestResult.getSpeedDown()));
        }
    }

    /**
     * 开始测试时候的界面状态
     */
    private void setViewBeforeTest() {
        mDownloadSpeedTV.setText(". . .");
        speedTestBtn.setEnabled(false);
        speedTestBtn.setText(R.string.speed_testing);
    }

    public void updateNetworkType(boolean testWifi) {
        // With testWifi false the check is skipped, so nothing happens.
        if (testWifi && checkWifi("请先关闭Wifi连接后重新测速")) {
            if (mSpeedTestJob!=null)
                mSpeedTestJob.stopJob();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_speed_test:
                doSpeedTest();
                break;
            case R.id.btn_submit_report:
                submitResult();
                break;
        }
    }

    /**
     * Returns speedToWrite and drop3G as extras with RESULT_OK and closes the screen.
     */
    public void submitResult() {
        if (!finishTesting) {
            showTextDialog("没有可以提交的结果, 请重新测速");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("speed", speedToWrite);
        intent.putExtra("drop3G", drop3G);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void outOfLimitAlert() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.traffic_out_of_limit));
        builder.setTitle(getString(R.string.prompt));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                doSpeedTest();

                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void showMobileAlert() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mobile_traffic_alert));
        builder.setTitle(getString(R.string.prompt));
        builder.setPositiveButton(getString(R.string.continue_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Confirming the start dialog goes straight into the network checks and URL fetch.
                doSpeedTest();

                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel_test), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 根据速度计算仪表盘的角度
     *
     * @param speed 速度
     * @return 角度
     */
    private float calcDegree(float speed) {
        // Maps speed linearly at 2.25 degrees per unit, starting from -135 and capped at 135. For
        // example, 40 gives -45, 120 gives exactly 135, and 200 would give 315, so it is capped to
        // 135.
        float degree = (float) (START_DEGREE + speed * 4.5 / 2);
        return degree > 135.0f ? 135.0f : degree;
    }

    /**
     * Aggregates in the background: the best download and best upload across all details, each
     * multiplied by 8 and divided by 1024, plus the mean RTT.
     */
    class HandleResultsTask extends AsyncTask<Void, Double, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mResultDetails != null && mResultDetails.size() > 0) {
                mFinalTestResult.setModel(Build.MODEL);
                mFinalTestResult.setSpeedDown(mHelper.getFinalSpeedDown(mResultDetails));
                mFinalTestResult.setSpeedUp(mHelper.getFinalSpeedUp(mResultDetails));
                // Example: a best speedDown of 1280 becomes 1280 * 8 / 1024 = 10.
                mFinalTestResult.setSpeedDown(mFinalTestResult.getSpeedDown() * 8 / 1024);
                mFinalTestResult.setSpeedUp(mFinalTestResult.getSpeedUp() * 8 / 1024);
                mFinalTestResult.setAvgRTT(mHelper.getFinalRTT(mResultDetails));
                mFinalTestResult.setDetails(mResultDetails);

                return null;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Marks the run complete, which is what enables submitResult and the report button.
            SpeedTestTime = System.currentTimeMillis();

            finishTesting = true;
            speedTestBtn.setEnabled(true);
            speedTestBtn.setText(R.string.do_net_test);

            showTextDialog("测速完毕");

            reportBtn.setEnabled(true);
        }

    }
}
