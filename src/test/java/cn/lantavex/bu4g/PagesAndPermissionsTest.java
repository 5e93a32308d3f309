/*
 * Robolectric tests drive MainActivity through its options menu and its chain of runtime
 * permission requests. setUp saves consent, a key, a phone number and an expiry a week ahead, so
 * the main screen stays open instead of handing over to registration. openPage clicks a menu item,
 * starts the activity that the click launched with the same intent, and returns the URL its
 * WebView was asked to load. The permission test answers each pending request by hand and then
 * reads the next one, so the two arrays it holds fix the expected order and request codes.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import cn.lantavex.bu4g.utils.PrefSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 15, the help and privacy pages from the main menu, and job 18, the permission chain.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesAndPermissionsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.backend();
        Application app = TestSupport.app();
        PrefSettings.setPrivacyAsked(app, true);
        // Any saved key keeps MainActivity from sending the user to registration, which
        // PrivacyConsentTest shows happens without one; the key's value plays no part here.
        PrefSettings.saveKey(app, "not-checked-here");
        PrefSettings.saveMobile(app, "13800138000");
        // 7 * 86400000 ms is seven days; SessionTest shows that an expiry only one hour ahead
        // makes MainActivity fetch a new key instead.
        PrefSettings.saveExpiredTime(app, System.currentTimeMillis() + 7 * 86400000L);
    }

    static String openPage(MainActivity main, int menuId, Class<? extends HelpActivity> page) {
        // The intent started by the menu handler is queued on the shadow, and
        // getNextStartedActivity takes it off that queue.
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // The page is built with the menu's own intent, so any extras it carries reach the page as
        // in a real launch.
        HelpActivity activity = Robolectric.buildActivity(page, intent).setup().get();
        // When opened from the menu, the page must keep its confirm view hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.view_confirm).getVisibility());
        // Robolectric's WebView loads nothing; the shadow only records the last URL passed to it,
        // and that URL is what the caller compares.
        return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void menuOpensHelpAndPrivacyPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both pages go through the same helper and differ only in menu id, activity class and
        // asset file.
        assertEquals("file:///android_asset/BU4G_help.html", openPage(main, R.id.about, HelpActivity.class));
        assertEquals("file:///android_asset/BU4G_privacy.html", openPage(main, R.id.privacy, PrivacyActivity.class));
    }

    @Test
    public void permissionsAreAskedOneAtATimeThenGps() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        // Each row is one request; the storage pair is asked together, so that row holds two names
        // and its result array two entries.
        String[][] order = {
                {Manifest.permission.READ_PHONE_STATE},
                {Manifest.permission.ACCESS_FINE_LOCATION},
                {Manifest.permission.ACCESS_WIFI_STATE},
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}};
        int[] codes = {BaseActivity.READ_PHONE_STATE_REQUEST_CODE, BaseActivity.GPS_REQUEST_CODE,
                BaseActivity.ACCESS_WIFI_STATE_REQUEST_CODE, BaseActivity.ACCESS_STORAGE_CODE};
        for (int i = 0; i < order.length; i++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertArrayEquals(order[i], request.requestedPermissions);
            assertEquals(codes[i], request.requestCode);
            // checkedPermission must stay false while any request in the chain is still
            // unanswered.
            assertFalse(main.checkedPermission);
            shadowOf(TestSupport.app()).grantPermissions(order[i]);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every name in the row reads as granted.
            int[] granted = new int[order[i].length];
            // As the system does when it answers a request.
            ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
            // The callback is called directly in place of the system dialog; the activity should
            // then ask for the next permission, which the next pass reads back.
            main.onRequestPermissionsResult(codes[i], order[i], granted);
        }
        // All granted and GPS on: the checks are done and locating starts.
        assertTrue(main.checkedPermission);
    }

    @Test
    public void withoutLocationPermissionLeavingStillReleasesTheBaiduClient() {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every permission except fine location is granted before creation, so location is the
        // only request, and it is refused below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.onRequestPermissionsResult(BaseActivity.GPS_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // Back on the screen, the chain passes the refused permission and starts locating.
        controller.pause().resume();
        assertTrue(main.checkedPermission);
        // A fix delivered after destroy must leave bdLocation null, which shows the location
        // listener no longer feeds this activity.
        controller.pause().stop().destroy();
        TestSupport.fix(23.55, 113.58);
        assertNull(main.bdLocation);
    }
}
