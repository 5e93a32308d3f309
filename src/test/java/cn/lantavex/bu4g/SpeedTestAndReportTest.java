/*
 * Tests SpeedTestActivity and report submission from MainActivity. startSpeedTest opens the speed
 * screen and confirms its mobile-data alert; a finished speed test returns a formatted speed and a
 * drop3G flag to MainActivity as an activity result. speedTestDone sets the speed screen's static
 * fields and delivers a fixed result, and round adds a photo and presses commit, so the report
 * tests need no real download. MultiThreadDownloader is also run on its own to check how it
 * reports a failed request.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import cn.lantavex.bu4g.speedtest.MultiThreadDownloader;
import cn.lantavex.bu4g.speedtest.SpeedTestActivity;

import com.squareup.picasso.PicassoProvider;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 12, the speed test, and job 13, submitting the report.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestAndReportTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Opens the speed test and answers its mobile-data alert with continue.
     */
    static SpeedTestActivity startSpeedTest(Intent intent) {
        SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class, intent).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(speed.getString(R.string.mobile_traffic_alert), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return speed;
    }

    @Test
    public void speedTestOn4GHandsItsSpeedBack() throws Exception {
        MainActivity main = TestSupport.openMain("13800138040", 0, 440117);
        MeasuringTest.readyForPhoto(main);
        main.findViewById(R.id.speed_test_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The village id goes to the speed screen as the "area" string extra.
        assertEquals(String.valueOf(main.currVillage.id), request.intent.getStringExtra("area"));

        SpeedTestActivity speed = startSpeedTest(request.intent);
        // Waiting for the submit button to become enabled waits for the whole test run.
        TestSupport.waitFor(() -> speed.findViewById(R.id.btn_submit_report).isEnabled());
        speed.findViewById(R.id.btn_submit_report).performClick();
        assertTrue(speed.isFinishing());
        Intent result = shadowOf(speed).getResultIntent();
        String speedText = result.getStringExtra("speed");
        // One entry a second, in bytes; the speed is the average of the top three after the first.
        JSONArray table = SpeedTestActivity.SpeedTable;
        // The table's text is the failure message, so a short run shows what was recorded.
        assertTrue(table.toString(), table.length() > 2);
        long[] entries = new long[table.length() - 1];
        for (int i = 1; i < table.length(); i++) {
            entries[i - 1] = table.getLong(i);
        }
        Arrays.sort(entries);
        // With fewer than three entries after the first, all of them are averaged.
        int top = Math.min(3, entries.length);
        double total = 0;
        for (int i = entries.length - top; i < entries.length; i++) {
            total += entries[i];
        }
        // For example, entries 2000000, 3000000 and 4000000 bytes average 3000000; times 8 over
        // 1000000 that is 24.00Mbps, the speed speedTestDone hands back.
        assertEquals(String.format(Locale.getDefault(), "%.2fMbps", total / top * 8 / 1000000), speedText);
        // The default is true, so a missing extra also fails this check.
        assertFalse(result.getBooleanExtra("drop3G", true));

        // receiveResult delivers the intent to MainActivity as the speed screen's result.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(speedText, MeasuringTest.text(main, R.id.speed_result));
        assertTrue(main.SpeedTestTime > 0);
        assertTrue(SpeedTestActivity.DestURL.endsWith(".bin"));
    }

    @Test
    public void speedTestPassesOverAUrlThatFails() throws Exception {
        TestSupport.openMain("13800138045", 0, 440117);
        SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class,
                new Intent().putExtra("area", "440117101201")).setup().get();
        // URLs from an earlier fetch, the first one gone since; this fetch fails, so they are used.
        String speedFile = System.getProperty("bu4g.data_server") + "/speed/1.bin";
        // testURLs is set before the alert is answered, so the run starts from this list; the
        // first URL ends in "gone", which the downloader test shows fails.
        ReflectionHelpers.setField(speed, "testURLs", new String[]{speedFile.replace("1.bin", "gone"), speedFile});
        TestSupport.restartBackend();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> speed.findViewById(R.id.btn_submit_report).isEnabled());
        assertEquals("测速完毕", TestSupport.dialogText());
    }

    @Test
    public void downloaderReportsAFailedHeadRequestAsFailed() throws Exception {
        TestSupport.backend();
        String speedFile = System.getProperty("bu4g.data_server") + "/speed/1.bin";
        // Holds the result and time from onTestFinish; an array, because the anonymous listener
        // can only write through a final reference.
        final Object[] finish = new Object[2];
        MultiThreadDownloader.DownloadListener listener = new MultiThreadDownloader.DownloadListener() {
            @Override
            public void onProgressChange(int progress, double speed) {
            }

            @Override
            public void onTestFinish(boolean result, long time) {
                finish[0] = result;
                finish[1] = time;
            }
        };
        // Answered 404, then not answered at all: nothing is downloaded and no time is taken.
        new MultiThreadDownloader(listener, 0, speedFile.replace("1.bin", "gone"), 1).run();
        assertEquals(Arrays.asList(false, 0L), Arrays.asList(finish));
        TestSupport.backend.stop();
        TestSupport.backend = null;
        // With the server stopped, the URL that served data before gets no answer at all.
        new MultiThreadDownloader(listener, 0, speedFile, 1).run();
        assertEquals(Arrays.asList(false, 0L), Arrays.asList(finish));
    }

    @Test
    public void speedTestRefusesOffLte() throws Exception {
        TestSupport.openMain("13800138043", 0, 440117);
        // UMTS is not LTE, so after the data alert the screen refuses to test.
        shadowOf((TelephonyManager) TestSupport.app().getSystemService(TelephonyManager.class))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        startSpeedTest(new Intent().putExtra("area", "440117101201"));
        assertEquals("当前不是4G网络, 请在4G网络下测速", TestSupport.dialogText());
    }

    /**
     * The speed test screen finishes a test and hands its result back, as in the test above.
     */
    static void speedTestDone(MainActivity main) throws Exception {
        main.findViewById(R.id.speed_test_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The static fields are set as a finished run would leave them, before the result is
        // delivered.
        SpeedTestActivity.SpeedTestTime = System.currentTimeMillis();
        // The first entry is dropped, and 2, 3 and 4 million bytes average 3000000, which gives
        // the 24.00Mbps passed below.
        SpeedTestActivity.SpeedTable = new JSONArray("[0,2000000,3000000,4000000]");
        SpeedTestActivity.DestURL = "http://127.0.0.1/speed/1.bin";
        SpeedTestActivity.DestIP = "127.0.0.1";
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("speed", "24.00Mbps").putExtra("drop3G", false));
    }

    /**
     * The order matters: the photo is prepared and taken, the speed result is delivered, and only
     * then is commit pressed.
     */
    static void round(MainActivity main) throws Exception {
        MeasuringTest.readyForPhoto(main);
        MeasuringTest.takePhoto(main);
        speedTestDone(main);
        main.findViewById(R.id.commit).performClick();
    }

    @Test
    public void reportUploadsThePhotoThenTheReport() throws Exception {
        MainActivity main = TestSupport.openMain("13800138041", 0, 440117);
        round(main);
        TestSupport.waitFor(() -> "提交信息成功".equals(TestSupport.dialogText()));
        // After a successful upload the photo is cleared and the speed label goes back to its
        // untested text.
        assertNull(main.image);
        assertEquals("未测速", MeasuringTest.text(main, R.id.speed_result));

        // The same place again: stored, and the user is asked to pick one.
        round(main);
        TestSupport.waitFor(() -> String.valueOf(TestSupport.dialogText()).startsWith("本次测试结果提交成功"));
        // Every intent queued so far is drained, so the one read after the dialog click is the
        // history screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the camera and speed test screens started before
        }
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("440117101201", history.getStringExtra("area"));
        assertEquals(0, history.getIntExtra("areaType", -1));
        // The cell id reaches HistoryActivity as a decimal string; 0x1A2B3C4 is the same id passed
        // to TestSupport.lteCell below.
        assertEquals(String.valueOf(0x1A2B3C4), history.getStringExtra("cid"));
        assertEquals(0, history.getIntExtra("btype", -1));
    }

    @Test
    public void refusedReportShowsTheServersMessage() throws Exception {
        ContentValues county = new ContentValues();
        // The county is inserted into county1 so that opening in mode 1 finds 532823 as the
        // current county.
        county.put("_id", 532823);
        county.put("name", "勐腊县");
        TestSupport.app().getContentResolver().insert(Uri.parse("content://cn.lantavex.bu4g.db/county1"), county);
        MainActivity main = TestSupport.openMain("13800138042", 1, 532823);
        assertEquals("勐腊县", main.currCounty.name);
        // The fix is moved into the new county before the report is sent.
        TestSupport.fix(21.93, 101.25);
        TestSupport.choose(main.typeSpinner, 5);
        speedTestDone(main);
        // The backend is restarted before commit; the refusal's message is then what the dialog
        // shows.
        TestSupport.restartBackend();
        main.findViewById(R.id.commit).performClick();
        TestSupport.waitFor(() -> "登录过期，请重新登录".equals(TestSupport.dialogText()));
    }

    @Test
    public void reportWithoutAnInRangeSignalIsRefused() throws Exception {
        TestSupport.resetStatics();
        TestSupport.grantAll();
        TestSupport.register("13800138044", 0, 440117);
        // Out of range from the start: the platform reports it unavailable, with no good reading.
        TestSupport.lteCell(0x1A2B3C4, -20);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same out-of-range reading is delivered again after creation, so the activity sees it
        // on screen; the dialog then names -110 dBm as the lowest level accepted.
        TestSupport.signal(-20);
        TestSupport.fix(23.5512, 113.5821);
        main.findViewById(R.id.commit).performClick();
        assertEquals("当前信号强度不满足-110dBm最低要求，建议重新测试。", TestSupport.dialogText());
    }
}
