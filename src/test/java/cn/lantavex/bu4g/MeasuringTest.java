/*
 * Drives MainActivity on Robolectric after TestSupport registers a phone and opens the screen for
 * a given mode and area code. It covers the cell panel and its signal updates, the cascading
 * region and place-type pickers in each mode, remote mode, taking and scaling the photo, and the
 * location rules. Location and signal come from TestSupport's fakes. The camera is simulated by
 * answering the capture intent and serving a JPEG for its output URI.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7, 9, 10, 11 and 17 on the main screen of a registered phone.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {

    @Before
    public void setUp() {
        // Picasso's provider would normally start with the app, so it is set up by hand.
        // LegacyMediaStore takes the MediaStore authority, so the app's insert for a camera output
        // URI returns a content URI.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cellPanelShowsOperatorGenerationCellAndSignal() throws Exception {
        MainActivity main = TestSupport.openMain("13800138030", 0, 440117);
        assertEquals("中国移动 4G", text(main, R.id.ssid));
        // The cell id shows without its last two hex digits, 1A2B3 of the full 1A2B3C4 that remote
        // mode shows.
        assertEquals("1A2B3", text(main, R.id.cellid));
        assertEquals("-95dBm (RSRP) 数据已连接", text(main, R.id.mac));
        // Out of range: the platform reports it unavailable, and the last good reading stays.
        TestSupport.signal(-20);
        assertEquals("-95dBm (RSRP) 数据已连接", text(main, R.id.mac));
        // -101 is in range, so it replaces the reading.
        TestSupport.signal(-101);
        assertEquals("-101dBm (RSRP) 数据已连接", text(main, R.id.mac));
    }

    @Test
    public void pickersCascadeAndModesHideTheirRows() throws Exception {
        MainActivity main = TestSupport.openMain("13800138031", 0, 440117);
        // Choosing a county reloads the towns and selects the first one; choosing a town reloads
        // the villages the same way.
        TestSupport.choose(main.countySpinner, 1);
        assertEquals("增城区", main.currCounty.name);
        assertEquals("派潭镇", main.currTown.name);
        TestSupport.choose(main.townSpinner, 1);
        assertEquals("小楼镇", main.currTown.name);
        assertEquals("腊圃村", main.villageAdapter.getItem(1).name);
        TestSupport.choose(main.villageSpinner, 2);
        // The village id begins with the county code 440118.
        assertEquals(440118102202L, main.currVillage.id);
        assertEquals(View.VISIBLE, main.photoPanel.getVisibility());
        // Mode 0 offers 8 place types; the entry at index 5 differs between modes.
        assertEquals(8, main.typeAdapter.getCount());
        assertEquals("交通要道", main.typeAdapter.getItem(5));

        // Border mode (1) shows only the first area row and no photo panel; island mode (2) hides
        // that row too.
        MainActivity border = TestSupport.openMain("13800138032", 1, 532823);
        assertEquals("边疆模式", border.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, border.areaTableR1.getVisibility());
        assertEquals(View.GONE, border.areaTableR2.getVisibility());
        assertEquals(View.GONE, border.areaTableR3.getVisibility());
        assertEquals(View.GONE, border.photoPanel.getVisibility());
        assertEquals("口岸", border.typeAdapter.getItem(5));

        MainActivity island = TestSupport.openMain("13800138033", 2, 460300);
        assertEquals("海岛模式", island.getSupportActionBar().getTitle());
        assertEquals(View.GONE, island.areaTableR1.getVisibility());
        assertEquals(View.GONE, island.photoPanel.getVisibility());
    }

    @Test
    public void remoteModeShowsTheFullCellId() throws Exception {
        MainActivity main = TestSupport.openMain("13800138034", 0, 440117);
        shadowOf(main).clickMenuItem(R.id.remote_mode);
        // Remote mode turns on only after the confirm dialog's positive button. Turning it off
        // needs no dialog, as the second menu click shows.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.remoteMode);
        assertEquals("1A2B3C4", text(main, R.id.cellid));
        assertEquals("当前基站信息(拉远方式)", text(main, R.id.cell_panel));
        shadowOf(main).clickMenuItem(R.id.remote_mode);
        assertEquals("1A2B3", text(main, R.id.cellid));
    }

    /**
     * The user takes the photo: the camera is asked for one, and returns a wide 4800 x 1200 JPEG.
     */
    static void takePhoto(MainActivity main) {
        main.findViewById(R.id.pic_button).performClick();
        // The activity must have started the camera for a result, and the test takes its output
        // URI from that intent.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4800, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The camera's write is simulated by serving the JPEG bytes whenever the app opens that
        // URI.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(output,
                () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // Delivering RESULT_OK with no data makes the app read the image from the output URI.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /**
     * A fix, the first village of the first town, and the place type 学校.
     */
    static void readyForPhoto(MainActivity main) {
        TestSupport.fix(23.5512, 113.5821);
        TestSupport.choose(main.villageSpinner, 1);
        TestSupport.choose(main.typeSpinner, 1);
    }

    @Test
    public void photoIsTakenScaledAndShownOnlyForAVillage() throws Exception {
        MainActivity main = TestSupport.openMain("13800138035", 0, 440117);
        TestSupport.fix(23.5512, 113.5821);
        TestSupport.choose(main.typeSpinner, 1);
        // Without a village, the button shows the choose-village dialog and starts no camera.
        main.findViewById(R.id.pic_button).performClick();
        assertEquals(main.getString(R.string.pls_choose_village), TestSupport.dialogText());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        readyForPhoto(main);
        takePhoto(main);
        // Decoded at half size, 2400 x 600, then capped at 2000 px wide.
        assertEquals(2000, main.image.getWidth());
        // A width of 2000 px keeps the 4:1 ratio of 4800 x 1200, so the height is 500.
        assertEquals(500, main.image.getHeight());
        assertNotNull(main.picImageView.getDrawable());
        assertEquals("重新拍摄照片", text(main, R.id.pic_button));
        assertTrue(text(main, R.id.pic_time).startsWith("拍摄时间: "));
        // Tapping the thumbnail opens the full-size overlay, whose caption includes the place
        // type.
        main.picImageView.performClick();
        assertEquals(View.VISIBLE, main.pictureContainer.getVisibility());
        assertTrue(text(main, R.id.picture_text).contains("地点: 学校"));
    }

    @Test
    public void mockAndForeignFixesAreDroppedAndMovingClearsTheRound() throws Exception {
        MainActivity main = TestSupport.openMain("13800138036", 0, 440117);
        Location mock = new Location("gps");
        mock.setLatitude(23.55);
        mock.setLongitude(113.58);
        mock.setMock(true);
        // A mock fix is passed in directly rather than through the fakes; it is refused with a
        // toast and not kept.
        main.updateToNewLocation(mock);
        assertEquals("请不要使用模拟数据源", ShadowToast.getTextOfLatestToast());
        assertNull(BaseActivity.location);
        // A fix in another country is not kept either.
        TestSupport.fix(48.8566, 2.3522);
        assertNull(BaseActivity.location);

        readyForPhoto(main);
        assertNotNull(BaseActivity.location);
        takePhoto(main);
        assertNotNull(main.image);
        // About 200 m away: the round stays; about 1 km away: it is cleared.
        TestSupport.fix(23.5530, 113.5821);
        assertNotNull(main.image);
        // This point is 0.0090° of latitude north of the photo's fix, about 1 km at roughly 111 km
        // per degree; the 0.0018° step above is about 200 m.
        TestSupport.fix(23.5602, 113.5821);
        assertNull(main.image);
        assertEquals("拍摄照片", text(main, R.id.pic_button));
        // Clearing the round also resets the button text and explains why in a dialog.
        assertTrue(TestSupport.dialogText().startsWith("检测到位置移动距离过大"));
    }

    @Test
    public void baiduFixStandsInAfterThirtySecondsWithoutASystemFix() throws Exception {
        TestSupport.openMain("13800138037", 0, 440117);
        Location device = TestSupport.fix(23.3012, 113.8234);
        // No system fix kept: only the Baidu client's fix, in BD-09, is left for the fallback.
        BaseActivity.location = null;
        // Idling the main looper for 30 s runs the delayed fallback, which takes the Baidu fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("BAIDU", BaseActivity.location.getProvider());
        // Baidu fixes are in BD-09, so landing within 10 m of the device's WGS-84 fix shows the
        // fallback converted the fix rather than using it raw. The distance is used as the
        // assertion message.
        assertTrue(String.valueOf(BaseActivity.location.distanceTo(device)), BaseActivity.location.distanceTo(device) < 10);
    }
}
