/*
 * Drives HistoryActivity against the test backend on Robolectric. It posts reports through
 * HttpUtil as a freshly registered phone, opens the screen with the same intent extras the app
 * uses, and clicks the rows. One test follows the path from the list to a place to the pick toast;
 * the other checks the empty message and a pick refused after the backend restarts.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.lantavex.bu4g.history.ReportViewHolder;
import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.HttpUtil;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 14: the submitted results, and picking the final one of a place.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Holds the session key of the phone registered in setUp; each report sends it.
     */
    String key;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.grantAll();
        // The host starts the library's provider as Android does at app start.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Each test registers its own phone, and its reports post to area 532823, the area given
        // here.
        key = TestSupport.register("13800138020", 1, 532823);
    }

    /**
     * A border-mode report (no photo) of a place, signed as MainActivity signs it.
     */
    void report(int areaType, int cid) throws Exception {
        long time = System.currentTimeMillis();
        JSONObject params = new JSONObject().put("key", key).put("mode", 1).put("area", "532823")
                .put("imageId", "").put("lteRsrp", "-95").put("speedTestTime", time)
                .put("areaType", areaType).put("cid", cid).put("btype", 0)
                .put("speedTable", new JSONArray("[0,1250000,1500000]"))
                .put("check", CommonUtils.getMd5String("532823" + "-95" + time));
        // A refused report fails the test here, before any screen opens.
        assertTrue(new JSONObject(HttpUtil.post(Constants.URL_REPORT, params.toString())).getBoolean("success"));
    }

    static HistoryActivity open(Intent intent) throws Exception {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        // Waits for the load to end either way: rows have arrived or the empty view is shown.
        TestSupport.waitFor(() -> activity.adapter.getItemCount() > 0 || activity.emptyView.getVisibility() == View.VISIBLE);
        RecyclerView list = activity.findViewById(R.id.list);
        // A fixed measure and layout makes the RecyclerView create its holders;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return activity;
    }

    static ReportViewHolder row(HistoryActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        return (ReportViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void placeWithTwoResultsIsPickedFromTheList() throws Exception {
        // Two reports share cid 77001 and one stands alone at 77002, so the list holds one place
        // with two results.
        report(0, 77001);
        report(0, 77001);
        report(1, 77002);
        HistoryActivity all = open(new Intent().putExtra("areaType", -1));
        assertEquals(3, all.adapter.getItemCount());
        // Newest first: the single result has no pick button, the two of one place have.
        assertEquals(View.GONE, row(all, 0).pickBtn.getVisibility());
        assertEquals(View.GONE, row(all, 0).checkbox.getVisibility());
        assertEquals("测速结果: 11.00Mbps", row(all, 1).speed_avg.getText().toString());
        assertEquals(View.VISIBLE, row(all, 1).pickBtn.getVisibility());

        row(all, 1).pickBtn.performClick();
        Intent place = shadowOf(all).getNextStartedActivity();
        assertEquals("532823", place.getStringExtra("area"));
        // The item's cid reaches the intent as a String, which is how getStringExtra finds it.
        assertEquals("77001", place.getStringExtra("cid"));
        HistoryActivity pick = open(place);
        assertEquals(2, pick.adapter.getItemCount());
        assertEquals(View.VISIBLE, pick.findViewById(R.id.confirm).getVisibility());

        // The checkbox click leads to notifyDataSetChanged, so the test waits for the rebinding
        // before reading the check states.
        row(pick, 1).checkbox.performClick();
        TestSupport.waitFor(() -> row(pick, 1).checkbox.isChecked());
        assertTrue(!row(pick, 0).checkbox.isChecked());
        // Confirm posts the pick; the activity finishes only when the server reports success.
        pick.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(pick::isFinishing);
        assertEquals("已选择最终结果", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyListAndRefusedPickSaySo() throws Exception {
        // No report has areaType 3 yet, so the list loads empty.
        HistoryActivity none = open(new Intent().putExtra("areaType", 3));
        assertEquals("暂无测试结果", none.emptyView.getText().toString());

        report(2, 77003);
        HistoryActivity pick = open(new Intent().putExtra("area", "532823").putExtra("areaType", 2)
                .putExtra("cid", "77003").putExtra("btype", 0));
        row(pick, 0).checkbox.performClick();
        // After the restart the pick is refused with the login-expired message. The screen shows
        // it in a dialog instead of finishing.
        TestSupport.restartBackend();
        pick.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(() -> "登录过期，请重新登录".equals(TestSupport.dialogText()));
        assertTrue(!pick.isFinishing());
    }
}
