/*
 * Registration and login screen: the user enters an 11-digit phone number, requests an SMS
 * verification code, picks a service area and submits. On creation, downloadRegions fetches three
 * region lists from the server and rewrites the content-provider tables. loadProvince then fills
 * the province, city and county spinners one after another, because each selection directly loads
 * the next level. The checked mode radio button picks which set of tables is read and whether the
 * county level is used. A successful registration stores the returned key and the chosen area in
 * PrefSettings and opens MainActivity.
 */
package cn.lantavex.bu4g;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.Gps;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.LogUtils;
import cn.lantavex.bu4g.utils.PositionUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the two buttons, all three spinners and the mode radio group, so
 * each callback below first checks which view fired it.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {
    EditText phoneEdit;
    CheckBox privacyCB;
    EditText codeEdit;
    Spinner provinceSpinner;
    Spinner citySpinner;
    Spinner countySpinner;
    RadioGroup modeGroup;
    Button registerButton;
    Button codeButton;
    TextView privacyTV;

    ArrayAdapter<LocationItem> provinceAdapter;
    ArrayAdapter<LocationItem> cityAdapter;
    ArrayAdapter<LocationItem> countyAdapter;

    /**
     * Counts how many times checkRegister has rejected a tap because no location was available
     * yet. Once it reaches 2, a non-null bdLocation is accepted instead. It is reset in onCreate.
     */
    int retryTimes = 0;
    /**
     * Wall-clock time in milliseconds of the last code request. The initial 0 makes the first
     * request pass the 60-second throttle, since the current time minus 0 is far above 60000.
     */
    long lastSendCodeTime = 0;

    /**
     * Current selection at each level. They are seeded from saved preferences in onCreate so the
     * loaders can restore the previous choice by id. They are then replaced by adapter items
     * whenever a spinner selection is applied.
     */
    LocationItem currProvince;
    LocationItem currCity;
    LocationItem currCounty;

    /**
     * Drives the countdown on the code button. Each message takes the whole seconds since
     * lastSendCodeTime: for example, 12.7 s elapsed gives diff 12 and the label "48s". The handler
     * then reposts itself one second later. Once diff reaches 60 it restores the original label
     * and stops reposting.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long diff = (System.currentTimeMillis() - lastSendCodeTime) / 1000;
            if (diff < 60) {
                codeButton.setText(String.valueOf(60L - diff) + "s");
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
            else {
                codeButton.setText("获取验证码");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        phoneEdit = findViewById(R.id.edit_phone);
        codeEdit = findViewById(R.id.edit_code);
        provinceSpinner = findViewById(R.id.spinner_province);
        citySpinner = findViewById(R.id.spinner_city);
        countySpinner = findViewById(R.id.spinner_county);
        modeGroup = findViewById(R.id.radio_mode_group);
        privacyCB = findViewById(R.id.cb_privacy);
        privacyTV = findViewById(R.id.tv_privacy);

        App.getInstance().initWithPermission();

        // The string has 12 characters. The span from index 6 to 12 covers exactly the last six,
        // the bracketed agreement title.
        SpannableString privacyString = new SpannableString("已阅读和同意《隐私协议》");

        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(RegisterActivity.this, PrivacyActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Overrides the default link color so the clickable title is drawn in black.
                ds.setColor(Color.BLACK);
            }
        };
        privacyString.setSpan(clickSpan, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyTV.setText(privacyString);
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpan.
        privacyTV.setMovementMethod(LinkMovementMethod.getInstance());

        // The adapters start empty and stay empty until downloadRegions finishes and calls
        // loadProvince.
        provinceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        cityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        countyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        provinceSpinner.setOnItemSelectedListener(this);
        citySpinner.setOnItemSelectedListener(this);
        countySpinner.setOnItemSelectedListener(this);
        provinceSpinner.setAdapter(provinceAdapter);
        citySpinner.setAdapter(cityAdapter);
        countySpinner.setAdapter(countyAdapter);

        // The default mode is checked before the listener is attached. Otherwise this call would
        // run updateUIByMode and query the region tables before the download has refreshed them.
        modeGroup.check(R.id.radio_mode0);
        modeGroup.setOnCheckedChangeListener(this);

        registerButton = findViewById(R.id.register_btn);
        registerButton.setOnClickListener(this);
        codeButton = findViewById(R.id.code_btn);
        codeButton.setOnClickListener(this);

        // The ids and names come from preference levels 1 to 3, the same levels startRegister
        // saves after a successful registration.
        currProvince = new LocationItem();
        currCity = new LocationItem();
        currCounty = new LocationItem();
        currProvince.id = PrefSettings.getLevelId(this, 1);
        currProvince.name = PrefSettings.getLevelName(this, 1);
        currCity.id = PrefSettings.getLevelId(this, 2);
        currCity.name = PrefSettings.getLevelName(this, 2);
        currCounty.id = PrefSettings.getLevelId(this, 3);
        currCounty.name = PrefSettings.getLevelName(this, 3);

        retryTimes = 0;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        downloadRegions();
    }

    /**
     * Chooses the table by mode: 0 reads /province, 1 reads /province1 and 2 reads /province2. The
     * selection becomes the index of the row whose id equals currProvince.id; with several matches
     * the last one wins, and with none it falls back to 0. onItemSelected is then called directly,
     * so this one call also fills the city and county spinners. If the cursor has no rows,
     * getItem(0) on the empty adapter throws and the error dialog in onItemSelected closes the
     * screen.
     */
    void loadProvince() {
        provinceAdapter.clear();

        String path = "/province";

        int mode = getMode();
        if (mode == 1) {
            path = "/province1";
        }
        else if (mode == 2) {
            path = "/province2";
        }

        // Column 0 is read as the id and column 1 as the name, so the inherited projection must
        // list them in that order.
        Cursor cursor = getContentResolver().query(Uri.parse("content://cn.lantavex.bu4g.db" + path), projection, null, null, null);
        if (cursor == null) {
            LogUtils.e("BaseActivity", "null province return");
        }
        else {
            int selection = 0;
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    LocationItem item = new LocationItem();
                    item.id = cursor.getLong(0);
                    item.name = cursor.getString(1);
                    provinceAdapter.add(item);

                    if (item.id == currProvince.id) {
                        selection = i;
                    }
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            provinceSpinner.setSelection(selection);
            onItemSelected(provinceSpinner, null, selection, 0);
        }
    }

    void loadCity() {
        cityAdapter.clear();
        LogUtils.e("BaseActivity", "cityAdapter cleared");

        String path = "/city";

        int mode = getMode();
        if (mode == 1) {
            path = "/city1";
        }
        else if (mode == 2) {
            path = "/city2";
        }

        // City ids embed their province id. Only ids in [100*p, 100*p+100) are returned; for
        // example, province 44 yields cities 4400 to 4499. This matches the 2-digit province and
        // 4-digit city codes written by downloadRegions.
        Cursor cursor = getContentResolver().query(Uri.parse("content://cn.lantavex.bu4g.db" + path), projection,
                "_id>=? AND _id<?", new String[]{String.valueOf(100L * currProvince.id), String.valueOf(100L * currProvince.id + 100L)}, null);
        if (cursor == null) {
            LogUtils.e("BaseActivity", "null city return");
        }
        else {
            int selection = 0;
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    LocationItem item = new LocationItem();
                    item.id = cursor.getLong(0);
                    item.name = cursor.getString(1);
                    cityAdapter.add(item);

                    if (item.id == currCity.id) {
                        selection = i;
                    }
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            citySpinner.setSelection(selection);
            LogUtils.e("BaseActivity", "city set selection:" + selection);
            // Continues the cascade into loadCounty using the restored or first city.
            onItemSelected(citySpinner, null, selection, 0);
        }
    }

    /**
     * Only mode 1 is remapped here, so mode 0 and mode 2 both read /county. Unlike the other
     * loaders, a null cursor is ignored silently, leaving the adapter cleared and currCounty
     * unchanged. Counties use the same id scheme one level down: city 4401 yields counties 440100
     * to 440199.
     */
    void loadCounty() {
        countyAdapter.clear();

        String path = "/county";

        int mode = getMode();
        if (mode == 1) {
            path = "/county1";
        }

        Cursor cursor = getContentResolver().query(Uri.parse("content://cn.lantavex.bu4g.db" + path), projection,
                "_id>=? AND _id<?", new String[]{String.valueOf(100 * currCity.id), String.valueOf(100 * currCity.id + 100)}, null);
        if (cursor != null) {
            int selection = 0;
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    LocationItem item = new LocationItem();
                    item.id = cursor.getLong(0);
                    item.name = cursor.getString(1);
                    countyAdapter.add(item);

                    if (item.id == currCounty.id) {
                        selection = i;
                    }
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            countySpinner.setSelection(selection);
            onItemSelected(countySpinner, null, selection, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.register_btn:
                //check input and start register
                startRegister();
            break;
            case R.id.code_btn:
                requestCode();
            break;
        }
    }

    /**
     * Applies a selection and loads the next level. Province leads to loadCity, which calls back
     * here for the city; that leads to loadCounty, which calls back for the county. All three
     * levels are therefore settled synchronously in one pass. When a level's adapter is empty,
     * getItem throws IndexOutOfBoundsException. The error is then reported to analytics and
     * logged, and a dialog is shown whose OK button finishes the activity.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      try {
        if (parent == provinceSpinner) {
            currProvince = provinceAdapter.getItem(position);
            loadCity();
        }
        else if (parent == citySpinner) {
            currCity = cityAdapter.getItem(position);
            loadCounty();
        }
        else if (parent == countySpinner) {
            currCounty = countyAdapter.getItem(position);
        }
      }
      catch (IndexOutOfBoundsException e) {
        MobclickAgent.reportError(this, e);
        LogUtils.e("BaseActivity", Log.getStackTraceString(e));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("数据异常，请检查网络连接后再次打开软件重试；若重试无效，请尝试卸载重装").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        builder.show();
      }
    }

    /**
     * Intentionally empty: the last applied currProvince, currCity and currCounty stay in effect.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The county spinner is visible for modes 0 and 1 and hidden for mode 2. The full cascade is
     * then reloaded from the new mode's tables, keeping the current ids where they exist there.
     */
    void updateUIByMode() {
        if (getMode() <= 1) {
            countySpinner.setVisibility(View.VISIBLE);
        }
        else {
            countySpinner.setVisibility(View.GONE);
        }

        loadProvince();
    }

    /**
     * Goes through the same checkRegister gates as registration, so a tap here also counts toward
     * retryTimes. It then enforces a 60-second gap between requests and stops without sending when
     * hasImei rejects the base parameters.
     */
    void requestCode() {
        if (!checkRegister()) {
            return;
        }

        if (System.currentTimeMillis() - lastSendCodeTime < 60000L) {
            showTextToast("请求过于频繁");
            return;
        }

        final String mobile = phoneEdit.getText().toString().trim();

        final JSONObject jsonObject = getBaseParams();
        if (!hasImei(jsonObject)) {
            return;
        }

        jsonAdd(jsonObject, "mobile", mobile);
        StringBuilder sb = new StringBuilder(mobile);
        // The signature is the MD5 of "BU", the reversed mobile number and "APP". For example,
        // mobile 12345678901 is hashed as "BU10987654321APP".
        jsonAdd(jsonObject, "md5", CommonUtils.getMd5String("BU" + sb.reverse().toString() + "APP"));

        // The timestamp is set before the request is sent, so the throttle and countdown apply
        // even if the request later fails. The zero-delay message starts the countdown at "60s".
        lastSendCodeTime = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(0, 0);

        // The POST runs off the main thread, and the result is handled back on the main thread.
        // The inherited destroyed flag skips all UI work if the activity is gone. A success shows
        // nothing; a failure or unparsable reply shows the server's msg, or a generic failure
        // toast when msg is empty.
        new AsyncTask<Void, Void, String>() {

            ProgressFragment dialog = null;

            @Override
            protected String doInBackground(Void... params) {
                return HttpUtil.post(Constants.URL_CODE, jsonObject.toString());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(RegisterActivity.this, "正在请求验证码");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (destroyed) return;
                dialog.dismissAllowingStateLoss();
                JSONObject jo = null;
                if (!TextUtils.isEmpty(s)) {
                    try {
                        jo = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (jo == null || !jo.optBoolean("success", false)) {
                    if (jo != null && !TextUtils.isEmpty(jo.optString("msg"))) {
                        showTextToast(jo.optString("msg"));
                    }
                    else showTextToast("请求验证码失败");
                }
            }
        }.execute();
    }

    /**
     * There are three gates, in order: the trimmed phone must be exactly 11 characters, the
     * privacy box must be checked, and a location must be available. The location gate rejects a
     * tap when location is null, GPS permission is not being ignored, and either fewer than two
     * retries have happened or bdLocation is null. Each rejection increments retryTimes. Example:
     * taps one and two are rejected (retryTimes 0→1→2); tap three passes if bdLocation is set by
     * then.
     */
    boolean checkRegister() {
        if (phoneEdit.getText().toString().trim().length() != 11) {
            showTextToast(R.string.hint_mobile);
            return false;
        }

        if (!privacyCB.isChecked()) {
            showTextToast(R.string.hint_privacy);
            return false;
        }

        if (location == null && (retryTimes < 2 || bdLocation==null) && !ignoreGPSPermission) {
            retryTimes++;
            Toast.makeText(this, R.string.pls_wait_gps, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Any id other than the three known buttons, including the -1 returned when nothing is
     * checked, yields mode 0.
     */
    int getMode() {
        int ret = 0;
        switch(modeGroup.getCheckedRadioButtonId()) {
            case R.id.radio_mode0:
                ret = 0;
                break;
            case R.id.radio_mode1:
                ret = 1;
                break;
            case R.id.radio_mode2:
                ret = 2;
                break;
        }
        return ret;
    }

    void startRegister() {
        if (!checkRegister()) {
            return;
        }

        final String mobile = phoneEdit.getText().toString().trim();
        final String code = codeEdit.getText().toString().trim();
        // Codes shorter than 4 characters are rejected locally before any request is made.
        if (code.length() < 4) {
            showTextToast("请检查验证码");
            return;
        }

        final JSONObject jsonObject = getBaseParams();
        if (!hasImei(jsonObject)) {
            return;
        }

        // This is the fallback path accepted by checkRegister. bdLocation's coordinates are
        // converted from BD-09 to WGS-84 and sent with 7 decimals. Locale.US keeps the decimal
        // point a '.' whatever the device locale. When location is non-null, this method adds no
        // coordinates itself.
        if (location == null && retryTimes >= 2 && bdLocation != null) {
            Gps gps = PositionUtil.bd09_To_Gps84(bdLocation.getLatitude(), bdLocation.getLongitude());
            jsonAdd(jsonObject, "longitude", String.format(Locale.US, "%.7f", gps.getWgLon()));
            jsonAdd(jsonObject, "latitude", String.format(Locale.US, "%.7f", gps.getWgLat()));
        }
        else if (location == null && !ignoreGPSPermission) {
            Toast.makeText(this, "请等待定位完成", Toast.LENGTH_SHORT).show();
            return;
        }

        jsonAdd(jsonObject, "mobile", mobile);
        jsonAdd(jsonObject, "code", code);
        int mode = getMode();
        jsonAdd(jsonObject, "mode", mode);
        // Modes 0 and 1 send the county id as the service area. Mode 2 sends the city id, which
        // matches the county spinner being hidden in that mode.
        if (mode <= 1) {
            jsonAdd(jsonObject, "srvarea", String.valueOf(currCounty.id));
        }
        else {
            jsonAdd(jsonObject, "srvarea", String.valueOf(currCity.id));
        }

        new AsyncTask<Void, Void, String>() {

            ProgressFragment dialog = null;

            @Override
            protected String doInBackground(Void... params) {
                return HttpUtil.post(Constants.URL_REGISTER, jsonObject.toString());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(RegisterActivity.this, "正在登录");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (destroyed) return;
                dialog.dismissAllowingStateLoss();
                JSONObject jo = null;
                if (!TextUtils.isEmpty(s)) {
                    try {
                        jo =new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Context context = getApplicationContext();
                // On success it persists the key, expiry, all three area levels, the mobile number
                // and the mode, then clears App.gCheckedUpdate. finish removes this screen so it
                // is not left behind MainActivity.
                if (jo != null && jo.optBoolean("success", false)) {
                    PrefSettings.saveKey(context, jo.optString("key"));
                    PrefSettings.saveExpiredTime(context, jo.optLong("expireTime"));
                    PrefSettings.saveLevelId(context, 1, currProvince.id);
                    PrefSettings.saveLevelName(context, 1, currProvince.name);
                    PrefSettings.saveLevelId(context, 2, currCity.id);
                    PrefSettings.saveLevelName(context, 2, currCity.name);
                    PrefSettings.saveLevelId(context, 3, currCounty.id);
                    PrefSettings.saveLevelName(context, 3, currCounty.name);
                    PrefSettings.saveMobile(context, mobile);
                    PrefSettings.saveMode(context, getMode());
                    App.gCheckedUpdate = false;
                    startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                    finish();
                }
                else {
                    // A missing, unparsable or unsuccessful reply shows the server's msg when
                    // present, and a generic failure toast otherwise.
                    String msg = jo != null ? jo.optString("msg") : null;
                    if (TextUtils.isEmpty(msg)) showTextToast("注册/登录失败");
                    else showTextToast(msg);
                }
            }
        }.execute();
    }

    /**
     * Makes three POSTs in sequence: special regions for mode 1, for mode 2, then the regular
     * list. Each response is newline-separated "name<TAB>code" lines. An empty response at any
     * step returns 0 at once, so the later requests are not made and the error dialog closes the
     * screen. Otherwise the regular tables' insert count decides between that dialog and
     * loadProvince.
     */
    void downloadRegions() {
        new AsyncTask<Void, Void, Integer>(){
            ProgressFragment dialog = null;
            @Override
            protected Integer doInBackground(Void... params) {
                //下载模式1服务区信息
                String data = HttpUtil.post(Constants.URL_SPECIAL_REGION, "{\"mode\":1}");
                if (!TextUtils.isEmpty(data)) {
                    String[] lines = data.split("\n");
                    LogUtils.d("Register", "Region mode 1 lines count:" + lines.length);
                    ArrayList<ContentValues> provinces = new ArrayList<>();
                    ArrayList<ContentValues> cities = new ArrayList<>();
                    ArrayList<ContentValues> counties = new ArrayList<>();
                    for (String line : lines) {
                        // Lines without exactly one tab are skipped. A code that fails
                        // Long.parseLong is caught, and that row is dropped.
                        String[] values = line.split("\t");
                        if (values.length == 2) {
                            ContentValues cv = new ContentValues();
                            try {
                                cv.put("name", values[0].trim());
                                cv.put("_id", Long.parseLong(values[1].trim()));
                                // The level is chosen by the character length of the trimmed code,
                                // not its value: 2 is a province, 4 a city and 6 a county. For
                                // example, "Name\t4401" becomes a city with _id 4401. Any other
                                // length is ignored.
                                switch (values[1].trim().length()) {
                                    case 2://省
                                        provinces.add(cv);
                                        break;
                                    case 4://市
                                        cities.add(cv);
                                        break;
                                    case 6://县
                                        counties.add(cv);
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The mode 1 tables are replaced only when each level received at least one
                    // row. Otherwise the old rows are kept and the download continues.
                    if (provinces.size() > 0 && cities.size() > 0 && counties.size() > 0) {
                        deleteAllAndInsert(Uri.parse("content://cn.lantavex.bu4g.db/province1"), provinces);
                        deleteAllAndInsert(Uri.parse("content://cn.lantavex.bu4g.db/city1"), cities);
                        deleteAllAndInsert(Uri.parse("content://cn.lantavex.bu4g.db/county1"), counties);
                    }
                }
                else {
                    return 0;
                }

                //下载模式2服务区信息
                data = HttpUtil.post(Constants.URL_SPECIAL_REGION, "{\"mode\":2}");
                if (!TextUtils.isEmpty(data)) {
                    String[] lines = data.split("\n");
                    LogUtils.d("Register", "Region mode 2 lines count:" + lines.length);
                    ArrayList<ContentValues> provinces = new ArrayList<>();
                    ArrayList<ContentValues> cities = new ArrayList<>();
                    for (String line : lines) {
                        String[] values = line.split("\t");
                        if (values.length == 2) {
                            ContentValues cv = new ContentValues();
                            try {
                                cv.put("name", values[0].trim());
                                cv.put("_id", Long.parseLong(values[1].trim()));
                                switch (values[1].trim().length()) {
                                    case 2://省
                                        provinces.add(cv);
                                        break;
                                    case 4://市
                                        cities.add(cv);
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Mode 2 has only province and city levels, so 6-digit codes in this response
                    // are dropped.
                    if (provinces.size() > 0 && cities.size() > 0) {
                        deleteAllAndInsert(Uri.parse("content://cn.lantavex.bu4g.db/province2"), provinces);
                        deleteAllAndInsert(Uri.parse("content://cn.lantavex.bu4g.db/city2"), cities);
                    }
                }
                else {
                    return 0;
                }

                //下载普通服务区信息
                data = HttpUtil.post(Constants.URL_ALLREGION, null);
                if (TextUtils.isEmpty(data)) return 0;
                String[] lines = data.split("\n");
                LogUtils.d("Register", "Region lines count:" + lines.length);
                ArrayList<ContentValues> provinces = new ArrayList<>();
                ArrayList<ContentValues> cities = new ArrayList<>();
                ArrayList<ContentValues> counties = new ArrayList<>();
                for (String line : lines) {
                    String[] values = line.split("\t");
                    if (values.length == 2) {
                        ContentValues cv = new ContentValues();
                        try {
                            cv.put("name", values[0].trim());
                            cv.put("_id", Long.parseLong(values[1].trim()));
                            switch(values[1].trim().length()) {
                                case 2://省
                                    provinces.add(cv);
                                break;
                                case 4://市
                                    cities.add(cv);
                                break;
                                case 6://县
                                    counties.add(cv);
                                break;
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (provinces.size() > 0 && cities.size() > 0 && counties.size() > 0)
                {
                    // The return value is the sum of rows inserted into the three regular tables.
                    // It is reached only when each level parsed at least one row. If the provider
                    // inserts nothing, the sum is 0 and is treated as a failed download.
                    return deleteAllAndInsert(Uri.parse("content://cn.lantavex.bu4g.db/province"), provinces)
                        + deleteAllAndInsert(Uri.parse("content://cn.lantavex.bu4g.db/city"), cities)
                        + deleteAllAndInsert(Uri.parse("content://cn.lantavex.bu4g.db/county"), counties);
                }

                return 0;
            }

            // Deletes every row in the table (null selection) and then bulk inserts the new rows.
            // It returns the count reported by bulkInsert.
            int deleteAllAndInsert(Uri uri, ArrayList<ContentValues> contentValues) {
                ContentValues[] values = contentValues.toArray(new ContentValues[0]);
                ContentResolver resolver = RegisterActivity.this.getContentResolver();
                resolver.delete(uri, null, null);
                return resolver.bulkInsert(uri, values);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(RegisterActivity.this, "正在更新资料");
            }

            @Override
            protected void onPostExecute(Integer insertCount) {
                super.onPostExecute(insertCount);
                if (destroyed) return;
                // Any exception from dismissing the progress dialog is ignored so the result
                // handling below still runs.
                try {
                    dialog.dismissAllowingStateLoss();
                }
                catch (Exception e) {}

                // 0 means a response was empty or the regular tables received no rows. The
                // dialog's OK button finishes the activity.
                if (insertCount == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                    builder.setTitle("提示").setMessage("下载资料失败，请检查网络连接后再次打开软件重试").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.show();
                }
                else {
                    loadProvince();
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.menu_register, menu);
        return true;
    }

    /**
     * Opens HelpActivity for the about item. It returns true for every item, so all menu
     * selections are reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, HelpActivity.class));
        }
        return true;
    }

    /**
     * Any mode change reloads the whole area cascade from that mode's tables.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateUIByMode();
    }
}
