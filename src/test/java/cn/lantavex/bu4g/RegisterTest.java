/*
 * Robolectric tests for RegisterActivity against the local backend from TestSupport: the region
 * lists it downloads into the app's content provider, the province, city and county it picks for
 * each mode, asking for an SMS code, and registering. open builds the activity, waits until the
 * background download fills the province adapter, and only then delivers a GPS fix. rows counts a
 * table through the content provider URI, so the counts check what the download stored.
 * Registration reads the code the backend recorded for a number and, once that code is accepted,
 * checks the key, expiry, mode and region saved in preferences.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import cn.lantavex.bu4g.utils.PrefSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Jobs 2 to 5: region download, pickers by mode, the SMS code and registration.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.backend();
        TestSupport.grantAll();
        PrefSettings.setPrivacyAsked(TestSupport.app(), true);
    }

    /**
     * RegisterActivity with its regions downloaded and a GPS fix.
     */
    static RegisterActivity open() throws Exception {
        final RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The download finishes off the main thread, so the wait polls until the province adapter
        // has entries; asserting at once would see an empty list.
        TestSupport.waitFor(() -> activity.provinceAdapter.getCount() > 0);
        TestSupport.fix(23.55, 113.58);
        return activity;
    }

    static int rows(String table) {
        // Null projection, selection and sort return every row of the table; the cursor is closed
        // before returning so each call leaves nothing open.
        Cursor cursor = TestSupport.app().getContentResolver()
                .query(Uri.parse("content://cn.lantavex.bu4g.db/" + table), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void regionsLandInTheTablesAndPickersFollowTheMode() throws Exception {
        // A region saved at an earlier login is chosen again.
        Application app = TestSupport.app();
        // Levels 1, 2 and 3 hold province, city and county ids, each extending its parent's
        // digits: 44, then 4401, then 440118.
        PrefSettings.saveLevelId(app, 1, 44);
        PrefSettings.saveLevelId(app, 2, 4401);
        PrefSettings.saveLevelId(app, 3, 440118);
        RegisterActivity activity = open();
        // These counts are the rows the backend's region data produced in each table.
        assertEquals(2, rows("province"));
        assertEquals(8, rows("county"));
        assertEquals(2, rows("province1"));
        assertEquals(4, rows("city2"));
        assertEquals("广东省", activity.currProvince.name);
        assertEquals("广州市", activity.currCity.name);
        assertEquals("增城区", activity.currCounty.name);
        // The spinner itself must show the restored county, not just the field behind it.
        assertEquals(activity.currCounty, activity.countySpinner.getSelectedItem());

        // Not in the border lists: their first province, city and county.
        activity.findViewById(R.id.radio_mode1).performClick();
        assertEquals("云南省", activity.currProvince.name);
        assertEquals("西双版纳傣族自治州", activity.currCity.name);
        assertEquals("景洪市", activity.currCounty.name);

        // Mode 2 switches to yet another province; only its province and city are checked.
        activity.findViewById(R.id.radio_mode2).performClick();
        assertEquals("浙江省", activity.currProvince.name);
        assertEquals("舟山市", activity.currCity.name);
    }

    @Test
    public void unreachableServerShowsTheFailureDialog() throws Exception {
        // With the server stopped, every download request fails.
        TestSupport.backend.stop();
        TestSupport.backend = null;
        // Left before the download fails: the closed screen shows nothing.
        List<Runnable> tasks = new ArrayList<>();
        // The overriding executor only queues the download task, so the activity can be destroyed
        // before the task does any work; reset restores the normal executor before the queued
        // tasks are run by hand.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Robolectric.buildActivity(RegisterActivity.class).setup().pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
        tasks.forEach(Runnable::run);
        assertNull(TestSupport.dialogText());

        // This second activity stays open, so its failed download has to surface; the wait polls
        // because the failure arrives asynchronously.
        final RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.dialogText() != null);
        assertEquals("下载资料失败，请检查网络连接后再次打开软件重试", TestSupport.dialogText());
    }

    @Test
    public void codeIsAskedOnlyForAnElevenDigitNumber() throws Exception {
        RegisterActivity activity = open();
        activity.privacyCB.setChecked(true);
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("1380013800");
        activity.findViewById(R.id.code_btn).performClick();
        assertEquals(activity.getString(R.string.hint_mobile), TestSupport.snackbarText(activity));
        assertNull(TestSupport.backend.lastCode("1380013800"));

        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13800138001");
        activity.findViewById(R.id.code_btn).performClick();
        TestSupport.waitFor(() -> TestSupport.backend.lastCode("13800138001") != null);
        assertEquals("60s", activity.codeButton.getText().toString());
    }

    @Test
    public void registrationStoresTheUserAndOpensMain() throws Exception {
        RegisterActivity activity = open();
        activity.privacyCB.setChecked(true);
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13800138002");
        activity.findViewById(R.id.code_btn).performClick();
        TestSupport.waitFor(() -> TestSupport.backend.lastCode("13800138002") != null);

        ((EditText) activity.findViewById(R.id.edit_code)).setText("0000");
        activity.findViewById(R.id.register_btn).performClick();
        TestSupport.waitFor(() -> "验证码错误".equals(TestSupport.snackbarText(activity)));
        assertEquals("", PrefSettings.getKey(activity));

        ((EditText) activity.findViewById(R.id.edit_code)).setText(TestSupport.backend.lastCode("13800138002"));
        activity.findViewById(R.id.register_btn).performClick();
        TestSupport.waitFor(activity::isFinishing);
        Application app = TestSupport.app();
        // The key is 32 characters, and the expiry lies ahead of now.
        assertEquals(32, PrefSettings.getKey(app).length());
        assertTrue(PrefSettings.getExpiredTime(app) > System.currentTimeMillis());
        assertEquals("13800138002", PrefSettings.getMobile(app));
        // setUp saved no earlier region, so the mode and region stored are the ones the activity
        // picked by default: 43, 4301 and 430181.
        assertEquals(0, PrefSettings.getMode(app));
        assertEquals(43, PrefSettings.getLevelId(app, 1));
        assertEquals(4301, PrefSettings.getLevelId(app, 2));
        assertEquals(430181, PrefSettings.getLevelId(app, 3));
        assertEquals("浏阳市", PrefSettings.getLevelName(app, 3));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
