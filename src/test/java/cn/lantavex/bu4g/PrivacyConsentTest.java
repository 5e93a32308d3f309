package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;


import cn.lantavex.bu4g.utils.PrefSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    @Test
    public void agreeStoresConsentAndOpensMain() {
        ActivityController<StartPrivacyActivity> c = Robolectric.buildActivity(StartPrivacyActivity.class).setup();
        StartPrivacyActivity activity = c.get();
        WebView web = activity.findViewById(R.id.web);
        assertEquals("file:///android_asset/BU4G_privacy.html", shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.privacy_agree).performClick();
        assertTrue(PrefSettings.getPrivacyAsked(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
