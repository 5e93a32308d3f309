package cn.lantavex.bu4g;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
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

    /**
     * The stand-in restarts and forgets every key it gave.
     */
    static void restartBackend() throws IOException {
        backend.stop();
        backend = null;
        backend();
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

    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    static void grantAll() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /**
     * The device reports a GPS fix to whoever listens for one.
     */
    static Location fix(double lat, double lon) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAltitude(35);
            location.setAccuracy(8);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    /**
     * The phone is on 4G, registered to an LTE cell with this cell identity, with Wi-Fi off and
     * storage mounted, and reports this RSRP.
     */
    static void lteCell(int ci, int rsrp) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager shadow = shadowOf(telephony);
        shadow.setNetworkOperatorName("中国移动");
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadow.setDataState(TelephonyManager.DATA_CONNECTED);
        shadow.setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).build()).build()));
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signal(rsrp);
    }

    /**
     * The phone reports a new LTE signal strength.
     */
    static void signal(int rsrp) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(new CellSignalStrengthLte(-70, rsrp, -10, 12, 10, 1))).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A registered phone on an LTE cell opens the main screen, and (mode 0) its village data
     * arrives.
     */
    static MainActivity openMain(String mobile, int mode, long county) throws Exception {
        resetStatics();
        grantAll();
        register(mobile, mode, county);
        lteCell(0x1A2B3C4, -95);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signal(-95);
        if (mode == 0) {
            waitFor(() -> main.villageAdapter.getCount() > 1);
        }
        return main;
    }

    /**
     * The user chooses an entry of a spinner.
     */
    static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /**
     * The text of the snackbar the activity shows, or null.
     */
    static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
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
     * Presses a button of the dialog shown last, as the user would.
     */
    static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
