package cn.lantavex.bu4g;

import android.app.Application;
import android.content.Context;

import cn.lantavex.bu4g.utils.PrefSettings;

import com.umeng.commonsdk.UMConfigure;

/**
 * Holds the process-wide state the screens share and hands the user's privacy consent to the
 * analytics SDK behind MobclickAgent.
 */
public class App extends Application {
    private static App instance;

    /**
     * Set once BaseActivity's update check found no newer version; a new login clears it.
     */
    public static boolean gCheckedUpdate = false;

    boolean testing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Marks whether a speed test is running.
     */
    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    /**
     * Starts the analytics SDK only after the user agreed on the privacy page. Its app key comes
     * from the manifest; none ships, so nothing is reported.
     */
    public void initWithPermission() {
        if (!PrefSettings.getPrivacyAsked(this)) {
            return;
        }
        UMConfigure.submitPolicyGrantResult(this, true);
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
