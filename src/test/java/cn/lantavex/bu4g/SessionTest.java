/*
 * Tests MainActivity's session handling for a user registered through TestSupport.register, whose
 * saved key and expiry the tests then rewrite. An expiry one hour ahead makes the main screen
 * fetch a new key and expiry; a past expiry with a different key brings a login-expired dialog
 * whose confirm button clears the key and opens RegisterActivity. After registering in a county,
 * MainActivity loads newer city data into its county, town and village pickers, and the register
 * menu item logs out without asking.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;

import cn.lantavex.bu4g.utils.PrefSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 6, 8 and 16: the key refresh, the village data update and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        TestSupport.grantAll();
    }

    static String nextActivity(MainActivity main) {
        // If nothing was started, getNextStartedActivity returns null and this throws, which fails
        // the calling test.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void keyNearExpiryIsRefreshed() throws Exception {
        String key = TestSupport.register("13800138010", 0, 440117);
        Application app = TestSupport.app();
        // 3600000 ms is one hour ahead; the test then waits until the saved key differs from the
        // one register returned.
        PrefSettings.saveExpiredTime(app, System.currentTimeMillis() + 3600000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> !PrefSettings.getKey(app).equals(key));
        assertEquals(32, PrefSettings.getKey(app).length());
        // 86400000 ms is one day, so the new expiry must lie over a day away, well past the one
        // hour set above.
        assertTrue(PrefSettings.getExpiredTime(app) > System.currentTimeMillis() + 86400000L);
    }

    @Test
    public void expiredLoginSendsTheUserToRegister() throws Exception {
        TestSupport.register("13800138011", 0, 440117);
        Application app = TestSupport.app();
        // A 32-character key other than the registered one, with an expiry already one second
        // past.
        PrefSettings.saveKey(app, "0123456789abcdef0123456789abcdef");
        PrefSettings.saveExpiredTime(app, System.currentTimeMillis() - 1000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> "登录过期，请重新登录".equals(TestSupport.dialogText()));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", PrefSettings.getKey(app));
        assertEquals(RegisterActivity.class.getName(), nextActivity(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerCityDataFillsCountyTownAndVillage() throws Exception {
        TestSupport.register("13800138012", 0, 440117);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The city data arrives asynchronously; two counties in the adapter signal that the update
        // is done.
        TestSupport.waitFor(() -> main.countyAdapter.getCount() == 2);
        // County 440117 lies under city 4401, whose stored data version is 1 after the update.
        assertEquals(1, PrefSettings.getCityVersion(main, "4401"));
        assertEquals("从化区", main.currCounty.name);
        assertEquals("温泉镇", main.currTown.name);
        assertEquals(2, main.townAdapter.getCount());
        // A blank entry, then the town's three villages.
        assertEquals(4, main.villageAdapter.getCount());
        assertEquals("石南村", main.villageAdapter.getItem(1).name);
        // The selected village has id 0, so no real village is chosen yet; getItem(1) is the first
        // one after the blank.
        assertEquals(0, main.currVillage.id);
    }

    @Test
    public void registerMenuClearsTheKey() throws Exception {
        TestSupport.register("13800138013", 0, 440117);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No dialog comes first: the click alone clears the key and leaves.
        shadowOf(main).clickMenuItem(R.id.register);
        assertEquals("", PrefSettings.getKey(main));
        assertEquals(RegisterActivity.class.getName(), nextActivity(main));
        assertTrue(main.isFinishing());
    }
}
