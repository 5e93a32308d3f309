/*
 * Tests the launcher screen: the package's launch intent must resolve to StartPrivacyActivity,
 * that screen loads the bundled privacy page, and its agree and disagree buttons decide whether
 * consent is saved and whether MainActivity follows. After agreeing, the test builds MainActivity
 * through create only and, since no key is saved, expects it to start RegisterActivity and finish.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.lantavex.bu4g.utils.PrefSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the launcher's privacy page, and what agreeing leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    @Before
    public void setUp() {
        TestSupport.resetStatics();
    }

    @Test
    public void agreeStoresConsentAndOpensMainWhichAsksToRegister() {
        // The launch intent comes from the manifest's launcher entry, so this check fails if
        // another activity becomes the entry point.
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage("cn.lantavex.bu4g");
        assertEquals(StartPrivacyActivity.class.getName(), launch.getComponent().getClassName());
        StartPrivacyActivity activity = Robolectric.buildActivity(StartPrivacyActivity.class, launch).setup().get();
        WebView web = activity.findViewById(R.id.web);
        assertEquals("file:///android_asset/BU4G_privacy.html", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.privacy_agree).performClick();
        // Agreeing both saves consent and closes the privacy screen before the main screen starts.
        assertTrue(PrefSettings.getPrivacyAsked(activity));
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // No key yet: the main screen hands over to registration and closes.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).create().get();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(mainActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mainActivity.isFinishing());
    }

    @Test
    public void disagreeClosesWithoutConsent() {
        StartPrivacyActivity activity = Robolectric.buildActivity(StartPrivacyActivity.class).setup().get();
        activity.findViewById(R.id.privacy_disagree).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(PrefSettings.getPrivacyAsked(activity));
        // Null means nothing was queued as started, so refusing consent leaves the app without
        // opening any screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
