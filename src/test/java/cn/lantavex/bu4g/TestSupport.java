package cn.lantavex.bu4g;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps of the tests: the backend stand-in, a registered phone, waiting for the app's
 * background requests.
 */
public class TestSupport {
    static BackendServer backend;

    /**
     * The stand-in, started once on the port the build points the app at.
     */
    static BackendServer backend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(Integer.getInteger("bu4g.stub.port"));
        }
        return backend;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what the app keeps in statics between screens.
     */
    static void resetStatics() {
        BaseActivity.location = null;
        BaseActivity.bdAddr = null;
        App.gCheckedUpdate = false;
    }

    /**
     * Registers a phone with the stand-in, as RegisterActivity does, and stores what it stores.
     */
    static String register(String mobile, int mode, long county) throws Exception {
        backend();
        JSONObject send = new JSONObject().put("mobile", mobile)
                .put("md5", CommonUtils.getMd5String("BU" + new StringBuilder(mobile).reverse() + "APP"));
        HttpUtil.post(Constants.URL_CODE, send.toString());
        JSONObject login = new JSONObject(HttpUtil.post(Constants.URL_REGISTER, new JSONObject()
                .put("mobile", mobile).put("code", backend.lastCode(mobile)).put("mode", mode)
                .put("srvarea", String.valueOf(county)).toString()));
        Application app = app();
        PrefSettings.setPrivacyAsked(app, true);
        PrefSettings.saveKey(app, login.getString("key"));
        PrefSettings.saveExpiredTime(app, login.getLong("expireTime"));
        PrefSettings.saveMobile(app, mobile);
        PrefSettings.saveMode(app, mode);
        PrefSettings.saveLevelId(app, 1, county / 10000);
        PrefSettings.saveLevelId(app, 2, county / 100);
        PrefSettings.saveLevelId(app, 3, county);
        return login.getString("key");
    }

    /**
     * Runs the main looper until the condition holds, while the app's background threads work.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /**
     * The message of the dialog shown last, or null.
     */
    static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
