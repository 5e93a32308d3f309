/*
 * Drives the main survey screen. The user picks an administrative area through cascading spinners
 * filled from a content provider, then takes a photo and runs a speed test in SpeedTestActivity,
 * and commit() sends the results to the server. A PhoneStateListener keeps the shared cell-id and
 * LTE signal fields (cid, lte_rsrp and the rest) current, while the inherited location callbacks
 * fill location, bdLocation and generatedTime. commit() only goes on after a fix, a chosen place
 * type, a 4G network, an accepted RSRP, and photo and speed-test times inside fixed windows. In
 * mode 0 it first uploads the photo as multipart form data to get an imageId, then posts a JSON
 * report carrying an MD5 check string; the other modes skip the photo.
 */
package cn.lantavex.bu4g;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.lantavex.bu4g.speedtest.SpeedTestActivity;
import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.ImageUtil;
import cn.lantavex.bu4g.utils.LogUtils;
import cn.lantavex.bu4g.utils.PrefSettings;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    static final String LOG_TAG = "BU4G";
    /**
     * Must stay distinct from PHOTO_REQUEST_CAMERA, because onActivityResult dispatches on the
     * request code.
     */
    public static final int REQUEST_SPEED_TEST = 0x1003;
    public static final int PHOTO_REQUEST_CAMERA = 1;//拍照
    /**
     * Set by openCamera() to a timestamp-named JPEG in the external storage root. Below Android
     * 7.0 its file URI is the camera output; from 7.0 on its path is put in the MediaStore row
     * instead.
     */
    public static File tempFile;

    TextView provinceAndCityTV;
    TextView SSIDTV;
    TextView MACTV;
    TextView cellIdTV;
    TextView mobileTV;
    TextView speedResultTV;
    TextView speedTimeTV;
    TextView picTimeTV;
    TextView commitHint;
    TextView photoHint;
    TextView latTV;
    TextView longTV;
    TextView altTV;
    TextView haTV;
    TextView vaTV;
    TextView areaLabel;
    /**
     * Text of the last displayed fix: longitude and latitude to five decimals, altitude and
     * horizontal accuracy as whole numbers, and vertical accuracy always "0".
     */
    String longText, latText, altText, vaText, haText;
    TextView sampleLink;
    View photoPanel;
    View speedPanel;
    TextView cellPanelTitle;

    TextView pictureText;
    View pictureContainer;
    Button resetLocationButton;
    Button commitButton;
    Button picButton;
    Button testButton;

    View wifiPanel;
    View areaTable;
    View areaTableR1;
    View areaTableR2;
    View areaTableR3;
    ImageView picImageView;
    ImageView fullImageView;

    Spinner townSpinner;
    Spinner villageSpinner;
    Spinner countySpinner;
    Spinner typeSpinner;

    ArrayAdapter<LocationItem> townAdapter;
    ArrayAdapter<LocationItem> villageAdapter;
    ArrayAdapter<LocationItem> countyAdapter;
    ArrayAdapter<String> typeAdapter;
    public long takePicTime; //拍照时间
    public long SpeedTestTime;//测速完成时间
    Bitmap image; //拍照保存的图片 bitmap格式
    private Uri imageUri; //Android7.0nougat(API24)开始, 不能使用Uri.fromFile来获取图片的路径, 否则拍照后不会回调
    /**
     * Wall-clock millis of the last fix handled by updateToNewLocation(), shifted eight hours
     * ahead. 0 means no fix since the last reset, and takePic(), callSpeedTest() and commit()
     * refuse to continue on 0.
     */
    long generatedTime = 0;
    /**
     * Follows generatedTime's clock value only for fixes that arrive while a village with a
     * non-zero id is selected.
     */
    long lastTime = 0;
    /**
     * Cell id as seven uppercase hex digits, or null when getCellId() gave no positive id.
     */
    String cidStr;
    /**
     * Address strings from bdLocation, taken when the photo result and the speed-test result
     * arrive; picAddress goes in the image upload and speedTestAddress in the report.
     */
    String picAddress, speedTestAddress;
    /**
     * Current area selection at five levels, first read from PrefSettings levels 1 to 5. An id of
     * 0 means nothing is selected at that level, which takePic(), callSpeedTest() and commit()
     * check.
     */
    LocationItem currProvince;
    LocationItem currCity; //当前省市的ID/name
    LocationItem currCounty;
    LocationItem currTown;
    LocationItem currVillage;
    /**
     * The location field's value at the moment the photo and speed-test results came back;
     * picLocation feeds the full-size picture caption.
     */
    Location picLocation, speedTestLocation;

    SignalStrength currSignalStrength;
    /**
     * LTE readings from the latest SignalStrength. Null means no reading was obtained, and
     * commit() refuses to submit while lte_rsrp is null.
     */
    Integer lte_sinr = null;
    /**
     * Last RSRP seen inside (-200, -2); it stands in for a later reading outside that range.
     */
    Integer last_rsrp = null;
    Integer lte_rsrp = null;
    Integer lte_rsrq = null;
    Integer lte_rssnr = null;
    Integer lte_cqi = null;

    TelephonyManager telephonyManager;

    /**
     * Speed-test results copied from SpeedTestActivity on a successful return and sent unchanged
     * under "speedTable" in the report.
     */
    public JSONArray SpeedTable;

    /**
     * Survey mode from PrefSettings. 0 shows the town, village and photo parts. 1 and 2 hide them
     * and change which area id is reported: the county for 1, the city for 2.
     */
    int mode = 0;
    public String DestURL; //测速目的URL
    public String DestIP; //测速目的IP
    public String speedStr; //速度结果

    /**
     * Counts consecutive updateStationInfo() calls that found no cell id. A success resets it to
     * 0, and it limits the delayed retries.
     */
    int lteRetryTimes = 0;
    boolean drop3G = false; //测速是否已经自动切换3G

    /**
     * Server id of the uploaded photo. It is kept between commit attempts so a failed upload step
     * can be retried, cleared when a new photo arrives and again after each report response.
     */
    String imageId = null;
    /**
     * Milliseconds the last image upload request took, sent as "uploadTime" in the report.
     */
    long uploadImageTime = 0L;

    /**
     * bdLocation as it was at the first photo or speed test since clearResult();
     * onReceiveLocation() measures movement from it.
     */
    BDLocation firstLocation;

    /**
     * When true, the full cell id is shown, the cell panel gets the second background, and reports
     * carry btype 1 instead of 0.
     */
    boolean remoteMode = false;

    /**
     * Sends the user to RegisterActivity when no key or mobile number is stored. Otherwise it
     * renews the key when it is close to expiry, binds the views, restores the saved five-level
     * area, builds the place-type list for the mode and starts the county, town and village
     * cascade through loadCounty(). The base onCreate receives null instead of the saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needLocationUpdate = true;
        getBaiduLocationWhenDelayed = true;
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        App.getInstance().initWithPermission();

        // Returning right after finish() keeps the rest of the setup from running for an activity
        // that is already closing.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(mobile)) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }

        // Renews once the key has less than a day left. With expiredTime 20 hours ahead, the
        // current time is past expiredTime minus 86400000 ms, so updateKey() runs.
        long expiredTime = PrefSettings.getExpiredTime(this);
        if (System.currentTimeMillis() > expiredTime - 86400000L) {//剩余不足24小时
            updateKey();
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("行政村模式");
        getSupportActionBar().setTitle("行政村模式");

        longTV = findViewById(R.id.longitude);
        latTV = findViewById(R.id.latitude);
        altTV = findViewById(R.id.altitude);
        haTV = findViewById(R.id.h_accuracy);
        vaTV = findViewById(R.id.v_accuracy);
        provinceAndCityTV = findViewById(R.id.province_city);
        SSIDTV = findViewById(R.id.ssid);
        MACTV = findViewById(R.id.mac);
        cellIdTV = findViewById(R.id.cellid);
        wifiPanel = findViewById(R.id.wifi_panel);
        mobileTV = findViewById(R.id.mobile);
        speedResultTV = findViewById(R.id.speed_result);
        speedTimeTV = findViewById(R.id.speed_time);
        picTimeTV = findViewById(R.id.pic_time);
        areaTable = findViewById(R.id.area_table);
        areaTableR1 = findViewById(R.id.area_table_r1);
        areaTableR2 = findViewById(R.id.area_table_r2);
        areaTableR3 = findViewById(R.id.area_table_r3);
        areaLabel = findViewById(R.id.label_area);

        photoPanel = findViewById(R.id.photo_panel);
        speedPanel = findViewById(R.id.speed_panel);

        photoHint = findViewById(R.id.photo_hint);
        commitHint = findViewById(R.id.commit_label);
        cellPanelTitle = findViewById(R.id.cell_panel);

        mobileTV.setText(mobile);

        picImageView = findViewById(R.id.pic);
        fullImageView = findViewById(R.id.full_image);
        pictureText = findViewById(R.id.picture_text);

        pictureContainer = findViewById(R.id.picture_container);

        sampleLink = findViewById(R.id.pic_sample);
        // The sample link is a ClickableSpan covering the whole text. LinkMovementMethod is what
        // lets the span receive taps. A tap reuses the full-screen picture overlay with the
        // bundled sample image and an empty caption.
        SpannableString spanString = new SpannableString("点击查看示例");
        spanString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                fullImageView.setImageResource(R.drawable.sample);
                pictureText.setText(null);
                pictureContainer.setVisibility(View.VISIBLE);
            }
        }, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sampleLink.setText(spanString, TextView.BufferType.SPANNABLE);
        sampleLink.setMovementMethod(LinkMovementMethod.getInstance());

        resetLocationButton = findViewById(R.id.reset_location);
        commitButton = findViewById(R.id.commit);
        picButton = findViewById(R.id.pic_button);
        testButton = findViewById(R.id.speed_test_btn);
        resetLocationButton.setOnClickListener(this);
        resetLocationButton.setVisibility(View.GONE);
        commitButton.setOnClickListener(this);
        picButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
        picImageView.setOnClickListener(this);
        pictureContainer.setOnClickListener(this);
        // The full-screen picture overlay starts hidden; tapping it or pressing Back hides it
        // again.
        pictureContainer.setVisibility(View.GONE);

        currProvince = new LocationItem();
        currCity = new LocationItem();
        currCounty = new LocationItem();
        currTown = new LocationItem();
        currVillage = new LocationItem();

        // PrefSettings levels 1 to 5 hold province, city, county, town and village in that order.
        // These seed the selections that loadCounty() and the loaders after it try to restore.
        currProvince.id = PrefSettings.getLevelId(this, 1);
        currProvince.name = PrefSettings.getLevelName(this, 1);
        currCity.id = PrefSettings.getLevelId(this, 2);
        currCity.name = PrefSettings.getLevelName(this, 2);
        currCounty.id = PrefSettings.getLevelId(this, 3);
        currCounty.name = PrefSettings.getLevelName(this, 3);
        currTown.id = PrefSettings.getLevelId(this, 4);
        currTown.name = PrefSettings.getLevelName(this, 4);
        currVillage.id = PrefSettings.getLevelId(this, 5);
        currVillage.name = PrefSettings.getLevelName(this, 5);
        provinceAndCityTV.setText(currProvince.name + " " + currCity.name);

        townSpinner = findViewById(R.id.spinner_town);
        villageSpinner = findViewById(R.id.spinner_village);
        countySpinner = findViewById(R.id.spinner_county);
        typeSpinner = findViewById(R.id.spinner_type);

        townAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        villageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        countyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);

        mode = PrefSettings.getMode(this);

        // Position 0 is an empty entry meaning no place chosen. The code uses position minus 1 as
        // the place type: 学校 0, 村委会 1, 卫生室 2, 基站 3, the two mode-dependent entries 4 and 5, and 其他
        // 6, before commit() remaps some of them.
        typeAdapter.add("");
        typeAdapter.add("学校");
        typeAdapter.add("村委会");
        typeAdapter.add("卫生室");
        typeAdapter.add("基站");
        if (mode > 0) { //海岛和边境模式, 把交通要道和水利设施从村/街道预选列表中删除
            typeAdapter.add("口岸");
            typeAdapter.add("哨所");
        } else {
            typeAdapter.add("交通要道");
            typeAdapter.add("水利设施");
        }
        typeAdapter.add("其他");

        // This activity listens on all four spinners; onItemSelected() tells them apart by
        // comparing the parent view.
        villageSpinner.setOnItemSelectedListener(this);
        townSpinner.setOnItemSelectedListener(this);
        countySpinner.setOnItemSelectedListener(this);
        typeSpinner.setOnItemSelectedListener(this);

        villageSpinner.setAdapter(villageAdapter);
        townSpinner.setAdapter(townAdapter);
        countySpinner.setAdapter(countyAdapter);
        typeSpinner.setAdapter(typeAdapter);

        // updateUIByType() runs after mode is read, and loadCounty() after the saved area is
        // loaded, because both depend on those fields.
        updateUIByType();
        loadCounty();

        checkWifi();
        // clearResult() also clears firstLocation and requests a coarse fix, so the first location
        // request starts here.
        clearResult();
        updateRemoteMode();
    }

    /**
     * After the base handling, reloads the county list and, through the cascade, the town and
     * village lists from the provider.
     */
    @Override
    void onVillageUpdated() {
        super.onVillageUpdated();
        LogUtils.d("BUAPP", "onVillageUpdated");
        loadCounty();
    }

    /**
     * Registers the listener for signal strength, cell info, cell location and data connection
     * events while visible, and refreshes the cell panel at once. Any exception from this, such as
     * one caused by a missing permission, becomes a toast asking for location permission.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            telephonyManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
            updateStationInfo();
        } catch (Exception e) {
            showTextToast("请检查是否授权获取地理位置等权限");
        }
    }

    /**
     * Unregisters with LISTEN_NONE, so no telephony callbacks update views while the activity is
     * paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        telephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Each callback ends in updateStationInfo(). Only onSignalStrengthsChanged stores its
     * argument, in currSignalStrength, which is where the LTE readings are taken from. Null
     * arguments are ignored.
     */
    PhoneStateListener mListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (signalStrength != null) {
                LogUtils.d(LOG_TAG, "onSignalStrengthsChanged:" + signalStrength.toString());
                currSignalStrength = signalStrength;
                updateStationInfo();
            }
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            if (cellInfo != null) {
                LogUtils.d(LOG_TAG, "onCellInfoChanged:" + cellInfo.toString());
                updateStationInfo();
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            if (location != null) {
                LogUtils.d(LOG_TAG, "onCellLocationChanged:" + location.toString());
                updateStationInfo();
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            LogUtils.d(LOG_TAG, "onDataConnectionStateChanged:" + state + " networkType:" + networkType);
            updateStationInfo();
        }
    };

    /**
     * Rebuilds both lines of the cell panel: operator name and generation go into SSIDTV, signal
     * and data state into MACTV. It also refreshes cid, cidStr and the lte_* fields that commit()
     * later checks and sends, so the panel and the submitted values come from the same readings.
     */
    void updateStationInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(telephonyManager.getNetworkOperatorName());
        sb.append(' ');
        // CommonUtils.getNetworkType maps the platform network type to a generation number. 0 is
        // shown as unknown; anything else is shown as the number with "G", such as "4G".
        int gType = CommonUtils.getNetworkType(telephonyManager.getNetworkType());
        if (gType == 0) {
            sb.append("未知");
        } else {
            sb.append(String.valueOf(gType));
            sb.append('G');
        }
        // cidStr is cleared first, so a failed lookup shows "无法获取" instead of an old id.
        cidStr = null;
        cid = getCellId();
        if (cid > 0) {
            lteRetryTimes = 0;
            // Hex, uppercased and left-padded to seven digits: cid 1234567 is 0x12D687, shown as
            // "012D687".
            cidStr = Integer.toString(cid, 16).toUpperCase();
            while (cidStr.length() < 7) {
                cidStr = '0' + cidStr;
            }
        } else if (++lteRetryTimes < 3) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStationInfo();
                }
            }, 100L);
        }
        SSIDTV.setText(sb.toString());
        sb.setLength(0);
        if (TextUtils.isEmpty(cidStr)) {
            cellIdTV.setText("无法获取");
        } else {
            // Normal mode shows only the first five hex digits ("012D6" for the example above);
            // remote mode shows all seven.
            if (remoteMode) {
                cellIdTV.setText(cidStr);
            } else {
                cellIdTV.setText(cidStr.substring(0, 5));
            }
        }
        if (currSignalStrength != null) {
            // The LTE getters are looked up by name through reflection. If a lookup or call
            // throws, the fields already read keep their new values and the rest keep their
            // earlier ones.
            try {
                Method getLteRsrp = currSignalStrength.getClass().getMethod("getLteRsrp");
                lte_rsrp = (Integer) getLteRsrp.invoke(currSignalStrength);

                Method getLteSignalStrength = currSignalStrength.getClass().getMethod("getLteSignalStrength");
                lte_sinr = (Integer) getLteSignalStrength.invoke(currSignalStrength);

                Method getLteRsrq = currSignalStrength.getClass().getMethod("getLteRsrq");
                lte_rsrq = (Integer) getLteRsrq.invoke(currSignalStrength);

                Method getLteRssnr = currSignalStrength.getClass().getMethod("getLteRssnr");
                lte_rssnr = (Integer) getLteRssnr.invoke(currSignalStrength);

                Method getLteCqi = currSignalStrength.getClass().getMethod("getLteCqi");
                lte_cqi = (Integer) getLteCqi.invoke(currSignalStrength);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // From Android 10 on, when reflection left lte_rsrp null, the values come from the
            // per-technology CellSignalStrength list. The loop does not stop early, so with
            // several LTE entries the last one wins, and lte_sinr receives its dBm value.
            if (lte_rsrp == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<CellSignalStrength> signalStrengths = currSignalStrength.getCellSignalStrengths();
                for (CellSignalStrength signal : signalStrengths) {
                    if (signal instanceof CellSignalStrengthLte) {
                        CellSignalStrengthLte signalLte = (CellSignalStrengthLte) signal;
                        lte_rsrp = signalLte.getRsrp();
                        lte_rsrq = signalLte.getRsrq();
                        lte_cqi = signalLte.getCqi();
                        lte_rssnr = signalLte.getRssnr();
                        lte_sinr = signalLte.getDbm();
                    }
                }
            }
            if (lte_rsrp != null) {

                // A reading outside (-200, -2) is replaced by last_rsrp when that is set and
                // non-zero, and is otherwise kept. An in-range reading becomes the new last_rsrp.
                // Example: with last_rsrp -95 and a new reading of 0, lte_rsrp becomes -95.
                if (lte_rsrp < -200 || lte_rsrp > -2) {
                    if (last_rsrp != null && last_rsrp != 0) {
                        lte_rsrp = last_rsrp;
                    }
                } else {
                    last_rsrp = lte_rsrp;
                }

                // Only values strictly between -200 and -1 are printed in dBm. Anything else, such
                // as an out-of-range reading with no earlier value to fall back on, shows "N/A".
                if (lte_rsrp < -1 && lte_rsrp > -200) {
                    sb.append(lte_rsrp);
                    sb.append("dBm (RSRP)");
                } else {
                    sb.append("N/A");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sb.append(currSignalStrength.getLevel());
                sb.append(" (范围0~4)");
            }
            sb.append(' ');
            // Data states other than the four listed add nothing after the space.
            switch (telephonyManager.getDataState()) {
                case TelephonyManager.DATA_DISCONNECTED:
                    sb.append("数据未连接");
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    sb.append("数据连接中");
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    sb.append("数据连接暂停");
                    break;
                case TelephonyManager.DATA_CONNECTED:
                    sb.append("数据已连接");
                    break;
            }
        }
        // Until a SignalStrength has arrived, this sets the second line to an empty string.
        MACTV.setText(sb.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The remote-mode item's title offers the opposite of the current state. updateRemoteMode()
     * calls invalidateOptionsMenu(), so this runs again after each switch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem remoteItem = menu.findItem(R.id.remote_mode);
        if (remoteMode) {
            remoteItem.setTitle("关闭拉远方式");
        } else {
            remoteItem.setTitle("开启拉远方式");
        }
        return true;
    }

    /**
     * Turning remote mode off takes effect at once, while turning it on goes through the
     * confirmation dialog. The register item clears key and mobile, saves a null key and restarts
     * registration. The two history items open HistoryActivity with areaType -1 or 3.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.privacy:
                startActivity(new Intent(this, PrivacyActivity.class));
                break;
            case R.id.register:
                key = null;
                mobile = null;
                PrefSettings.saveKey(this, null);
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.remote_mode:
                if (remoteMode) {
                    remoteMode = false;
                    updateRemoteMode();
                } else {
                    showEnableRemotePrompt();
                }
                break;
            case R.id.succlist2:
                Intent isuccess = new Intent(this, HistoryActivity.class);
                isuccess.putExtra("areaType", -1);
                startActivity(isuccess);
                break;
            case R.id.succlist1:
            {
                Intent iavg = new Intent(this, HistoryActivity.class);
                iavg.putExtra("areaType", 3);
                startActivity(iavg);
            }
            break;
        }
        return true;
    }

    /**
     * Applies remoteMode to the panel title and background. It then reruns updateStationInfo() so
     * the cell id switches between five and seven digits, and refreshes the menu title.
     */
    public void updateRemoteMode() {
        if (remoteMode) {
            cellPanelTitle.setText("当前基站信息(拉远方式)");
            wifiPanel.setBackgroundResource(R.drawable.block_bg2);
        } else {
            cellPanelTitle.setText("当前基站信息");
            wifiPanel.setBackgroundResource(R.drawable.block_bg);
        }
        updateStationInfo();
        invalidateOptionsMenu();
    }

    /**
     * 弹出开启拉远方式提示
     */
    void showEnableRemotePrompt() {
        // Passing the activity lets the dialog's OK button switch remote mode on in it.
        DialogFragment dialog = new EnableRemoteDialogFragment(this);
        dialog.show(getFragmentManager(), "remote");
    }

    /**
     * Confirmation dialog for remote mode. It holds the activity through a WeakReference, so OK
     * does nothing once the activity has been collected.
     */
    public static class EnableRemoteDialogFragment extends DialogFragment {
        WeakReference<MainActivity> actRef;

        public EnableRemoteDialogFragment(MainActivity activity) {
            actRef = new WeakReference<>(activity);
        }

        /**
         * A public no-argument constructor is what the framework uses to recreate a fragment; this
         * one leaves actRef unset.
         */
        public EnableRemoteDialogFragment() {
        }

        /**
         * Cancel has no listener; it only dismisses the dialog and leaves remoteMode unchanged.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("开启拉远方式提示");
            builder.setView(R.layout.dialog_enable_remote);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity activity = actRef.get();
                    if (activity != null) {
                        activity.remoteMode = true;
                        activity.updateRemoteMode();
                    }
                }
            });
            builder.setNegativeButton("取消", null);

            return builder.create();
        }
    }

    /**
     * Back first closes the full-screen picture overlay if it is showing, and only otherwise
     * leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (pictureContainer.getVisibility() == View.VISIBLE) {
            pictureContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * After the base class handles the fix, shows it and stamps generatedTime, which takePic(),
     * callSpeedTest() and commit() treat as proof of a fix. The check reads the location field as
     * it is after the base call, not the loc argument.
     */
    @Override
    public void updateToNewLocation(Location loc) {
        super.updateToNewLocation(loc);
        if (location != null) {
            // Coordinates are truncated toward zero to five decimals, not rounded. For example,
            // 116.3974589 becomes 11639745.89, then 11639745, printed as "116.39745". Locale.US
            // keeps the decimal separator a dot.
            long truncated = (long) (location.getLongitude() * 100000.0d);
            longText = String.format(Locale.US, "%.5f", truncated / 100000.0d);
            longTV.setText(longText);

            truncated = (long) (location.getLatitude() * 100000.0d);
            latText = String.format(Locale.US, "%.5f", truncated / 100000.0d);
            latTV.setText(latText);

            altText = String.valueOf((int) location.getAltitude());
            altTV.setText(altText);

            haText = String.valueOf((int) location.getAccuracy());
            haTV.setText(haText);

            vaText = "0";
            vaTV.setText(vaText);

            generatedTime = System.currentTimeMillis();
            // lastTime only follows fixes taken while a village is selected.
            if (currVillage.id != 0) {
                lastTime = generatedTime;
            }
            Date d1 = new Date(generatedTime);
            // generatedTime is moved 28800000 ms (eight hours) ahead before its seconds are
            // grouped by addSpace(). It stays non-zero, which is all the other checks look at.
            generatedTime += 28800000;
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

            // The seconds value is split into groups of four, made bold, and followed by the clock
            // time of the fix.
            String codeStr = addSpace(String.valueOf(generatedTime / 1000L));
            SpannableString codeSp = new SpannableString(codeStr);
            codeSp.setSpan(new StyleSpan(Typeface.BOLD), 0, codeStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder str = new SpannableStringBuilder();
            str.append(codeSp);
            str.append(" (" + sdfTime.format(d1) + " 半小时内有效)");
            showTextToast("位置已更新");
        }
    }

    /**
     * Inserts a space after every fourth character, then trims the trailing one. "1234567890"
     * becomes "1234 5678 90", and "12345678" becomes "1234 5678" after trim().
     */
    public String addSpace(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            sb.append(str.charAt(i));
            if ((i + 1) % 4 == 0) {
                sb.append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Changing the county reloads towns, which selects a town and reloads villages, so one county
     * change resets the whole chain below it. Picking a village only updates currVillage, and
     * picking a place type reruns updateUIByType(). An IndexOutOfBoundsException from an adapter
     * is reported through MobclickAgent and shown as a toast.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (parent == countySpinner) {
                currCounty = countyAdapter.getItem(position);
                loadTown();
            } else if (parent == townSpinner) {
                currTown = townAdapter.getItem(position);
                loadVillage();
            } else if (parent == villageSpinner) {
                currVillage = villageAdapter.getItem(position);
            } else if (parent == typeSpinner) {
                updateUIByType();
            }
        } catch (IndexOutOfBoundsException e) {
            MobclickAgent.reportError(this, e);
            showTextToast("程序异常，请退出后重新进入");
        }
    }

    /**
     * Shows or hides panels by mode, not by the selected type. In modes 1 and 2, areaTableR2,
     * areaTableR3, the photo hint and the photo panel are hidden and the title changes; mode 2
     * also hides areaTableR1. In mode 0 the photo panel and both hints are shown.
     */
    void updateUIByType() {
        boolean hideTown = false;
        if (mode > 0) {
            hideTown = true;
            areaTableR2.setVisibility(View.GONE);
            areaTableR3.setVisibility(View.GONE);
            if (mode == 1) {
                setTitle("边疆模式");
                getSupportActionBar().setTitle("边疆模式");
            } else if (mode == 2) {
                areaTableR1.setVisibility(View.GONE);
                setTitle("海岛模式");
                getSupportActionBar().setTitle("海岛模式");
            }
        }

        // The speed panel and commit hint are visible in every mode.
        speedPanel.setVisibility(View.VISIBLE);
        commitHint.setVisibility(View.VISIBLE);
        if (hideTown) {
            photoHint.setVisibility(View.GONE);
            commitHint.setText("请在测速完成后五分钟内提交信息");
        } else {
            photoHint.setText(R.string.photo_hint);
            commitHint.setText(R.string.hint_commit);
            photoHint.setVisibility(View.VISIBLE);
        }

        if (hideTown) {
            photoPanel.setVisibility(View.GONE);
        } else {
            photoPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refills the county spinner from the provider's county table ("county1" in mode 1) with ids
     * in the current city's block. It reselects the saved county, then calls onItemSelected()
     * directly so towns and villages load in the same pass. An empty result leaves one placeholder
     * with id 0 and an empty name.
     */
    void loadCounty() {
        countyAdapter.clear();
        String dbPath;
        if (mode == 1) {
            dbPath = "/county1";
        } else {
            dbPath = "/county";
        }
        ContentResolver contentResolver = getContentResolver();
        Uri uri = Uri.parse("content://cn.lantavex.bu4g.db" + dbPath);

        String selection = "_id>=? AND _id<?";
        // Ids run from city id times 100 upward. City 4401 queries 440100 ≤ _id < 440199, so
        // suffix 99 falls outside the range.
        String[] selectionArg = new String[]{String.valueOf(currCity.id * 100L), String.valueOf(currCity.id * 100L + 99L)};
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArg, null);
        // A null cursor returns with the adapter already cleared and currCounty unchanged.
        if (cursor == null) return;
        // selectedIndex stays 0 when the stored county is not in the list, so the first row is
        // chosen.
        int selectedIndex = 0;
        int loadCount = 0;
        if (cursor.moveToFirst()) {
            do {
                LocationItem item = new LocationItem();
                item.id = cursor.getLong(0);
                item.name = cursor.getString(1);
                countyAdapter.add(item);
                if (item.id == currCounty.id) {
                    selectedIndex = loadCount;
                }
                loadCount++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (loadCount == 0) {
            LocationItem item = new LocationItem();
            item.id = 0L;
            item.name = "";
            countyAdapter.add(item);
        }
        countySpinner.setSelection(selectedIndex);
        // Calling onItemSelected() directly makes the town load run now, since setSelection() on
        // an unchanged position does not notify the listener.
        onItemSelected(countySpinner, null, selectedIndex, 0);
    }

    /**
     * Same pattern one level down, with county id times 1000 up to the next 1000: county 440106
     * gives 440106000 ≤ _id < 440107000. Only when towns exist does it select one and go on to
     * villages. Otherwise it adds an id-0 placeholder and empties the village list, leaving
     * currTown and currVillage as they were.
     */
    void loadTown() {
        townAdapter.clear();
        ContentResolver contentResolver = getContentResolver();
        Uri uri = Uri.parse("content://cn.lantavex.bu4g.db/town");
        String selection = "_id>=? AND _id<?";
        String[] selectionArg = new String[]{String.valueOf(currCounty.id * 1000L), String.valueOf(currCounty.id * 1000L + 1000L)};
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArg, null);
        if (cursor == null) return;
        int selectedIndex = 0;
        int loadCount = 0;
        if (cursor.moveToFirst()) {
            do {
                LocationItem item = new LocationItem();
                item.id = cursor.getLong(0);
                item.name = cursor.getString(1);
                townAdapter.add(item);
                if (item.id == currTown.id) {
                    selectedIndex = loadCount;
                }
                loadCount++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (loadCount > 0) {
            townSpinner.setSelection(selectedIndex);
            onItemSelected(townSpinner, null, selectedIndex, 0);
        } else {
            LocationItem item = new LocationItem();
            item.id = 0L;
            item.name = "";
            townAdapter.add(item);
            villageAdapter.clear();
            villageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Village ids are town id times 1000 plus a suffix, and the lower bound is strict, so the town
     * id times 1000 itself is never listed. An empty-name entry with id 0 always goes first and is
     * selected. After every reload currVillage.id is therefore 0 until the user picks a village,
     * and the village checks in takePic(), callSpeedTest() and commit() refuse until then.
     */
    void loadVillage() {
        villageAdapter.clear();
        ContentResolver contentResolver = getContentResolver();
        Uri uri = Uri.parse("content://cn.lantavex.bu4g.db/village");
        String selection = "_id>? AND _id<?";
        String[] selectionArg = new String[]{String.valueOf(currTown.id * 1000L), String.valueOf(currTown.id * 1000L + 1000L)};
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArg, null);
        // The placeholder is added before the null-cursor check, so even a failed query leaves one
        // entry.
        LocationItem item = new LocationItem();
        item.id = 0L;
        item.name = "";
        villageAdapter.add(item);
        if (cursor == null) return;
        if (cursor.moveToFirst()) {
            do {
                LocationItem village = new LocationItem();
                village.id = cursor.getLong(0);
                village.name = cursor.getString(1);
                villageAdapter.add(village);
            } while (cursor.moveToNext());
        }
        cursor.close();
        villageSpinner.setSelection(0);
        onItemSelected(villageSpinner, null, 0, 0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * 更新密钥
     */
    public void updateKey() {
        // Posts the base parameters to the key-renewal URL on a background thread while a progress
        // dialog shows. On success the new key and expiry time are saved. Code "0003" forces a new
        // login; any other outcome, including no response or unparsable JSON, shows an error whose
        // OK closes the activity. Neither dialog is cancelable, so the user must press OK.
        new AsyncTask<Void, Void, String>() {
            ProgressFragment dialog = null;

            @Override
            protected String doInBackground(Void... voids) {
                return HttpUtil.post(Constants.URL_UPDATE_KEY, getBaseParams().toString());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(MainActivity.this, "正在更新密钥");
            }


            @Override
            protected void onPostExecute(String json) {
                super.onPostExecute(json);
                // dismissAllowingStateLoss() avoids the exception a plain dismiss raises when the
                // activity state was already saved before the task finished.
                dialog.dismissAllowingStateLoss();
                JSONObject jsonObject = null;
                if (!TextUtils.isEmpty(json)) {
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Context context = getApplicationContext();
                if (jsonObject!=null && jsonObject.optBoolean("success", false)) {
                    PrefSettings.saveKey(context, jsonObject.optString("key"));
                    PrefSettings.saveExpiredTime(context, jsonObject.optLong("expireTime"));
                } else {
                    // On this code, OK clears key and mobile, saves a null key and reopens
                    // RegisterActivity.
                    if (jsonObject!=null && jsonObject.optString("code").equals("0003")) { //登录过期
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("登录过期，请重新登录");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                key = null;
                                mobile = null;
                                PrefSettings.saveKey(MainActivity.this, null);
                                startActivity(new Intent(MainActivity.this, RegisterActivity.class));
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("更新密钥失败, 请稍后再试");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
            }
        }.execute();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Clearing generatedTime and location blocks takePic(), callSpeedTest() and commit()
            // until the coarse request started here produces a new fix.
            case R.id.reset_location:
                generatedTime = 0;
                location = null;
                longTV.setText(R.string.getting_location);
                latTV.setText(R.string.getting_location);
                altTV.setText(R.string.getting_location);
                haTV.setText(R.string.getting_location);
                vaTV.setText(R.string.getting_location);
                getLocation(Criteria.ACCURACY_COARSE);
                break;
            case R.id.commit:
                commit();
                break;
            case R.id.pic_button:
                takePic();
                break;
            case R.id.pic:
                // Only opens once a photo has been taken. The caption combines takePicTime,
                // picLocation when present, the five area names joined without separators, and the
                // selected place type.
                if (image != null) {
                    fullImageView.setImageBitmap(image);
                    pictureContainer.setVisibility(View.VISIBLE);
                    StringBuilder sb = new StringBuilder();
                    SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date d1 = new Date(takePicTime);
                    sb.append("时间: ");
                    sb.append(sdfTime.format(d1));
                    sb.append('\n');
                    if (picLocation != null) {
                        sb.append("经度: ");
                        sb.append(String.format(Locale.getDefault(), "%.5f", picLocation.getLongitude()));
                        sb.append('\n');
                        sb.append("纬度: ");
                        sb.append(String.format(Locale.getDefault(), "%.5f", picLocation.getLatitude()));
                        sb.append('\n');
                    }
                    sb.append("地址: ");
                    sb.append(currProvince.name);
                    sb.append(currCity.name);
                    sb.append(currCounty.name);
                    sb.append(currTown.name);
                    sb.append(currVillage.name);
                    sb.append('\n');
                    sb.append("地点: " + typeSpinner.getSelectedItem().toString());
                    pictureText.setText(sb.toString());
                }
                break;
            case R.id.picture_container:
                pictureContainer.setVisibility(View.GONE);
                break;
            case R.id.speed_test_btn: callSpeedTest();
                break;
        }
    }

    /**
     * Checks, in order: camera permission, storage permission, checkWifi(), a selected village, a
     * current fix and a selected place type. Each failure requests the permission or shows a
     * message, then stops. A permission request only asks, so the user taps again after granting.
     * Then firstLocation is captured if still unset and the camera opens.
     */
    void takePic() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ACCESS_CAMERA_CODE);
            Toast.makeText(this, "没有拍照权限", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ACCESS_STORAGE_CODE);
            Toast.makeText(this, "没有存储权限", Toast.LENGTH_SHORT).show();
            return;
        }
        // A true result from checkWifi() stops here, as it also does at the start of commit().
        if (checkWifi()) return;
        if (currVillage.id == 0L) {
            showTextDialog(R.string.pls_choose_village);
            return;
        }
        if (location == null || generatedTime == 0L) {
            showTextDialog(R.string.pls_wait_gps);
            return;
        }
        if ((typeSpinner.getSelectedItemPosition() - 1) < 0) {
            showTextDialog("请先选择测试地点");
            return;
        }
        // Only the first photo or speed test after clearResult() sets firstLocation, so later
        // movement is measured from that point.
        if (firstLocation == null) {
            firstLocation = bdLocation;
        }
        openCamera(this);
    }

    /**
     * 调用照相机
     */
    public void openCamera(Activity activity) {
        // Sends an image-capture intent whose output is a new timestamp-named JPEG. Below Android
        // 7.0 that output is a file URI; from 7.0 on it is a MediaStore row whose DATA column
        // holds the file path. imageUri is kept so onActivityResult() can read the photo back.
        // Without mounted external storage nothing is launched.
        Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (hasSdcard()) {
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
            String filename = timeStampFormat.format(new Date());
            tempFile = new File(Environment.getExternalStorageDirectory(), filename + ".jpg");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                //从文件中创建uri
                imageUri = Uri.fromFile(tempFile);
                photo.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            } else {

                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());
                //检查否开启Write_External的权限
                boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==
                        PackageManager.PERMISSION_GRANTED;
                if (!isPermissionGranted) {
                    showTextDialog("请开启存储权限");
                    return;
                } else {
                    //打开图片的Uri
                    imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    photo.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                }
            }

            // A coarse location update is requested as the camera opens; onActivityResult() later
            // copies whatever location then holds into picLocation.
            getLocation(Criteria.ACCURACY_COARSE);
            activity.startActivityForResult(photo, PHOTO_REQUEST_CAMERA);
        } else {
            showTextDialog("没有照片存储器");
            return;
        }
    }

    /**
     * 判断sdcard是否存在
     */
    public static boolean hasSdcard() {
        // True only for MEDIA_MOUNTED, so read-only or missing media both count as absent.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires a place type, a village in mode 0, a 4G network and a current fix, then opens
     * SpeedTestActivity for a result. The "area" extra is the village id in mode 0 and the city id
     * in the other modes.
     */
    void callSpeedTest() {
        if ((typeSpinner.getSelectedItemPosition() - 1) < 0) {
            showTextDialog("请先选择测试地点");
            return;
        }
        if (currVillage.id == 0L && mode == 0) {
            showTextDialog(R.string.pls_choose_village);
            return;
        }
        int gType = CommonUtils.getNetworkType(telephonyManager.getNetworkType());
        if (gType != 4) {
            showTextDialog("只能在4G网络下测速和提交结果");
            return;
        }
        if (location == null || generatedTime == 0L) {
            showTextDialog(R.string.pls_wait_gps);
            return;
        }
        if (firstLocation == null) {
            firstLocation = bdLocation;
        }
        getLocation(Criteria.ACCURACY_COARSE);
        Intent intent = new Intent(this, SpeedTestActivity.class);
        if (mode > 0) {
            intent.putExtra("area", String.valueOf(currCity.id));
        } else {
            intent.putExtra("area", String.valueOf(currVillage.id));
        }
        startActivityForResult(intent, REQUEST_SPEED_TEST);
    }

    /**
     * Drops the photo, its time and address and the speed-test time. It resets the labels and
     * moves the place-type and village spinners to their empty entries. It restarts the movement
     * check by clearing firstLocation and asking for a new fix. With SpeedTestTime back at 0,
     * commit() refuses until a new test is run, except for place type 3.
     */
    void clearResult() {
        image = null;
        picImageView.setImageDrawable(null);
        takePicTime = 0L;
        picAddress = null;
        SpeedTestTime = 0L;
        speedTimeTV.setText("未测速");
        speedResultTV.setText("未测速");
        picButton.setText("拍摄照片");
        picTimeTV.setText("拍摄时间");
        typeSpinner.setSelection(0);
        villageSpinner.setSelection(0);

        firstLocation = null;
        getLocation(Criteria.ACCURACY_COARSE);
    }

    /**
     * Handles the two request codes. A speed-test result copies values from SpeedTestActivity's
     * static fields plus the "speed" and "drop3G" extras, and records the address and location at
     * that moment. A photo result decodes and scales the image, corrects its orientation and
     * stamps takePicTime.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPEED_TEST && resultCode == Activity.RESULT_OK) {
            DestIP = SpeedTestActivity.DestIP;
            DestURL = SpeedTestActivity.DestURL;
            SpeedTable = SpeedTestActivity.SpeedTable;
            // SpeedTestTime comes from SpeedTestActivity, not from the clock here; commit()
            // compares it with takePicTime and the current time.
            SpeedTestTime = SpeedTestActivity.SpeedTestTime;
            speedStr = data.getStringExtra("speed");
            drop3G = data.getBooleanExtra("drop3G", false);
            speedResultTV.setText(speedStr);
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date d1 = new Date(SpeedTestTime);
            String timeStr = sdfTime.format(d1);
            if (bdLocation != null) {
                speedTestAddress = bdLocation.getAddrStr();
            }
            speedTestLocation = location;
            speedTimeTV.setText(timeStr);
        } else if (resultCode == Activity.RESULT_OK && requestCode == PHOTO_REQUEST_CAMERA) {
            InputStream is;
            try {
                is = getContentResolver().openInputStream(imageUri);
            } catch (Exception ex) {
                showTextDialog("获取照片失败, 请重新拍摄" + (imageUri == null ? "null" : "not null"));
                return;
            }
            // A new photo drops any imageId, so the next commit uploads this image.
            imageId = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
            opts.inSampleSize = 2;
            Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The longer side is capped at 2000 px, keeping the aspect ratio with integer
            // arithmetic. A 3000×2000 decode becomes 2000×1333, and 1500×2500 becomes 1200×2000;
            // smaller images keep their size.
            int w = bm.getWidth();
            int h = bm.getHeight();
            final int maxSize = 2000;
            if (w > h) { //横屏,缩放宽度为2000
                if (w > maxSize) {
                    h = h * maxSize / w;
                    w = maxSize;
                }
            } else { //竖屏,缩放高度为2000
                if (h > maxSize) {
                    w = w * maxSize / h;
                    h = maxSize;
                }
            }
            image = ImageUtil.zoomImg(bm, w, h);
            // Orientation is read from the saved file, not the decoded bitmap. Orientations other
            // than the three rotations, mirrored ones included, leave rotate at 0. Any failure is
            // only logged, and the unrotated image is kept.
            try {
                ExifInterface exif;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Below Android 7.0 imageUri is a file URI and can become a path; from 7.0 on
                    // it is a content URI and is read as a stream.
                    File file = new File(new URI(imageUri.toString()));
                    exif = new ExifInterface(file.getAbsolutePath());
                } else {
                    InputStream inputStream = getContentResolver().openInputStream(imageUri);
                    exif = new ExifInterface(inputStream);
                    inputStream.close();
                }

                int rotate = 0;
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;

                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
                if (rotate != 0)
                    image = ImageUtil.rotateBitmapByDegree(image, rotate);
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, Log.getStackTraceString(e));
            }

            // takePicTime is the time the result was processed, not a timestamp read from the
            // photo.
            takePicTime = System.currentTimeMillis();
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date d1 = new Date(takePicTime);
            String timeStr = sdfTime.format(d1);
            picTimeTV.setText("拍摄时间: " + timeStr);
            picImageView.setImageBitmap(image);
            picButton.setText("重新拍摄照片");
            // location and bdLocation as they are when the result is handled, not at shutter time.
            picLocation = location;
            if (bdLocation != null && bdLocation.getAddress() != null && bdLocation.getAddress().address != null)
                picAddress = bdLocation.getAddress().address;
        }
    }

    /**
     * Validates in a fixed order, each failure showing a message and stopping. The checks are:
     * checkWifi(), a current fix, a positive cid, an RSRP and its range, a place type, 4G, a speed
     * test, a photo in mode 0, photo and test within 10 minutes of each other, submission within 5
     * minutes of the later one, a village in mode 0 and a county in mode 1. Place type 3 skips the
     * speed-test and timing checks. Upload and report then run in the background.
     */
    void commit() {
        if (checkWifi()) return;
        if (location == null || generatedTime == 0L) {
            showTextDialog(R.string.pls_wait_gps);
            return;
        }
        if (cid <= 0) { //无法获取当前LTE基站信息
            showTextDialog("当前手机不支持采集LTE基站ID，无法提交");
            return;
        }
        if (lte_rsrp == null) { //无法获取当前LTE信号强度
            showTextDialog("当前手机不支持获取信号强度（RSRP），无法提交。");
            return;
        }
        // Readings weaker than -110 dBm are refused. An out-of-range latest reading has already
        // been replaced by the last in-range one; with none, it is refused here too.
        if (lte_rsrp < -110 || lte_rsrp > -2) {
            showTextDialog("当前信号强度不满足-110dBm最低要求，建议重新测试。");
            return;
        }
        // Place type is spinner position minus 1, so position 0, the empty entry, gives -1 and is
        // refused.
        int type = typeSpinner.getSelectedItemPosition() - 1;
        if (type < 0) {
            showTextDialog("请先选择测试地点");
            return;
        }
        String typeStr = typeSpinner.getSelectedItem().toString();
        // Remapping by text: in mode 0, 交通要道 (type 4) is sent as 6, 水利设施 (type 5) as 7, and 其他 as
        // 100. In modes 1 and 2, 口岸 and 哨所 keep types 4 and 5.
        switch (typeStr) {
            case "交通要道":
                type = 6;
                break;
            case "水利设施":
                type = 7;
                break;
            case "其他":
                type = 100;
                break;
        }
        int gType = CommonUtils.getNetworkType(telephonyManager.getNetworkType());
        if (gType != 4) {
            showTextDialog("只能在4G网络下测速和提交结果");
            return;
        }
        if (SpeedTestTime == 0L && type != 3) {
            showTextDialog("还没有进行测速");
            return;
        }
        if ((takePicTime == 0L || image == null) && mode == 0) {
            showTextDialog("还没有进行拍照");
            return;
        }
        // Example: a test at T and a photo at T+8 min differ by 480000 ms and pass; a photo at
        // T+11 min is 660000 ms away and is refused.
        if (Math.abs(SpeedTestTime - takePicTime) > 600000L && type != 3 && mode == 0) {
            showTextDialog("拍照及测速需间隔小于10分钟");
            return;
        }
        // Measured from the later of the two times. With the photo at T and the test at T+4 min,
        // submitting at T+10 min is 6 minutes after the test, over 300000 ms. Everything is then
        // cleared and must be redone.
        if ((System.currentTimeMillis() - Math.max(SpeedTestTime, takePicTime)) > 300000L && type != 3) {
            clearResult();
            showTextDialog("需要在拍照测速完成后五分钟内提交信息, 请重新开始");
            return;
        }
        if (currVillage.id == 0L && mode == 0) {
            showTextDialog(R.string.pls_choose_village);
            return;
        }
        if (currCounty.id == 0L && mode == 1) {
            showTextDialog(R.string.pls_choose_county);
            return;
        }
        // areaType is copied to a final local so the anonymous task and the 4002 dialog listener
        // can read it.
        final int areaType = type;
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            // Set per mode in doInBackground() and later passed to HistoryActivity; with a mode
            // other than 0, 1 or 2 it stays null.
            String area;
            boolean uploadFailed = false;
            ProgressFragment dialog = null;

            @Override
            protected String doInBackground(Void... voids) {
                switch (mode) {
                    case 0:
                        area = String.valueOf(currVillage.id);
                        break;
                    case 1:
                        area = String.valueOf(currCounty.id);
                        break;
                    case 2:
                        area = String.valueOf(currCity.id);
                        break;
                }
                StringBuilder builder = new StringBuilder();
                if (mode == 0) {
                    // The upload is skipped while an imageId from an earlier attempt is still
                    // held.
                    if (TextUtils.isEmpty(imageId)) {
                        Response response = null;
                        OkHttpClient client = HttpUtil.getClient();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // JPEG quality 85 of the scaled, rotated bitmap; the width and height sent
                        // are that bitmap's.
                        image.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                        byte[] iBytes = baos.toByteArray();
                        LogUtils.d(LOG_TAG, "Post Image Size:" + iBytes.length);

                        RequestBody imageRequestBody = RequestBody.create(MediaType.parse("image/jpeg"), iBytes);
                        MultipartBody.Builder multiBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        multiBuilder.addFormDataPart("image", "image", imageRequestBody);
                        multiBuilder.addFormDataPart("key", key);
                        multiBuilder.addFormDataPart("width", String.valueOf(image.getWidth()));
                        multiBuilder.addFormDataPart("height", String.valueOf(image.getHeight()));
                        multiBuilder.addFormDataPart("area", area);
                        multiBuilder.addFormDataPart("areaType", String.valueOf(areaType));
                        multiBuilder.addFormDataPart("takePicTime", String.valueOf(takePicTime));

                        // The SIM and device identifiers are optional: empty ones are skipped. A
                        // SecurityException from any of these getters skips every identifier not
                        // yet added, and the upload goes ahead without them.
                        try {
                            String iccid = telephonyManager.getSimSerialNumber();
                            String imsi = telephonyManager.getSubscriberId();
                            String mccmnc = telephonyManager.getNetworkOperator();
                            multiBuilder.addFormDataPart("imei", CommonUtils.getIMEI(getApplicationContext()));
                            if (!TextUtils.isEmpty(iccid)) {
                                multiBuilder.addFormDataPart("iccid", iccid);
                            }
                            if (!TextUtils.isEmpty(imsi)) {
                                multiBuilder.addFormDataPart("imsi", imsi);
                            }
                            if (!TextUtils.isEmpty(mccmnc)) {
                                multiBuilder.addFormDataPart("mccmnc", mccmnc);
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }

                        // Image check string: key, area, RSRP when present, and cid, concatenated
                        // without separators and MD5-hashed into "check". Key "k", area
                        // 4401060010, RSRP -95 and cid 1234567 give the input
                        // "k4401060010-951234567".
                        builder.append(key);
                        builder.append(area);
                        if (lte_sinr != null) {
                            multiBuilder.addFormDataPart("lteSinr", String.valueOf(lte_sinr));
                        }
                        if (lte_rsrp != null) {
                            multiBuilder.addFormDataPart("lteRsrp", String.valueOf(lte_rsrp));
                            builder.append(String.valueOf(lte_rsrp));
                        }
                        if (lte_rsrq != null) {
                            multiBuilder.addFormDataPart("lteRsrq", String.valueOf(lte_rsrq));
                        }
                        if (lte_rssnr != null) {
                            multiBuilder.addFormDataPart("lteRssnr", String.valueOf(lte_rssnr));
                        }
                        if (lte_cqi != null) {
                            multiBuilder.addFormDataPart("lteCqi", String.valueOf(lte_cqi));
                        }

                        multiBuilder.addFormDataPart("cid", String.valueOf(cid));
                        builder.append(String.valueOf(cid));
                        // Fields depend on the cell location type: GSM gives cid and lac; CDMA
                        // gives base station, network and system ids; any other type adds none.
                        try {
                            CellLocation cellLocation = telephonyManager.getCellLocation();
                            if (cellLocation instanceof GsmCellLocation) {
                                GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                                multiBuilder.addFormDataPart("bsid", String.valueOf(gsmLocation.getCid()));
                                multiBuilder.addFormDataPart("lac", String.valueOf(gsmLocation.getLac()));
                            } else if (cellLocation instanceof CdmaCellLocation) {
                                CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                                multiBuilder.addFormDataPart("bsid", String.valueOf(cdmaLocation.getBaseStationId()));
                                multiBuilder.addFormDataPart("lac", String.valueOf(cdmaLocation.getNetworkId()));
                                multiBuilder.addFormDataPart("sid", String.valueOf(cdmaLocation.getSystemId()));
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        multiBuilder.addFormDataPart("networkTypeCode", String.valueOf(telephonyManager.getNetworkType()));
                        multiBuilder.addFormDataPart("networkType", CommonUtils.getNetworkTypeName(telephonyManager.getNetworkType()));
                        //多个设备标识
                        multiBuilder.addFormDataPart("phoneBrand", Build.BRAND);
                        multiBuilder.addFormDataPart("phoneModel", Build.MODEL);
                        multiBuilder.addFormDataPart("appVer", CommonUtils.getVersion(MainActivity.this));
                        multiBuilder.addFormDataPart("platform", "Android");

                        //address 信息
                        if (!TextUtils.isEmpty(picAddress)) {
                            multiBuilder.addFormDataPart("address", picAddress);
                        } else {
                            multiBuilder.addFormDataPart("address", "");
                        }

                        if (location != null) {
                            multiBuilder.addFormDataPart("longitude", String.format(Locale.US, "%.7f", location.getLongitude()));
                            multiBuilder.addFormDataPart("latitude", String.format(Locale.US, "%.7f", location.getLatitude()));
                            multiBuilder.addFormDataPart("altitude", String.valueOf(location.getAltitude()));
                        }
                        if (bdLocation != null) {
                            multiBuilder.addFormDataPart("bdLongitude", String.format(Locale.US, "%.7f", bdLocation.getLongitude()));
                            multiBuilder.addFormDataPart("bdLatitude", String.format(Locale.US, "%.7f", bdLocation.getLatitude()));
                        }

                        multiBuilder.addFormDataPart("check",
                                CommonUtils.getMd5String(builder.toString()));

                        Request request = new Request.Builder().url(Constants.URL_UPLOAD_IMAGE).post(multiBuilder.build()).build();
                        String result = "";
                        // Upload errors are only logged. A blank or unsuccessful result leaves
                        // imageId empty, which sets uploadFailed below.
                        try {
                            long start = System.currentTimeMillis();
                            response = client.newCall(request).execute();
                            uploadImageTime = System.currentTimeMillis() - start;
                            result = response.body().string();
                            // Only bodies under 1000 characters are logged.
                            if (result.length() < 1000)
                                LogUtils.e(LOG_TAG, "Result:" + result);
                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, Log.getStackTraceString(e));
                        } finally {
                            // The response is closed in finally so the connection is released on
                            // failures too.
                            if (response != null) {
                                response.close();
                            }
                        }
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.optBoolean("success", false)) {
                                    imageId = json.optString("imageId");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Without an imageId the report is not sent, and onPostExecute() shows the
                    // upload failure.
                    if (TextUtils.isEmpty(imageId)) {
                        uploadFailed = true;
                        return null;
                    }
                } else { //边疆和海岛模式不上传图片
                    // Modes 1 and 2 send an empty imageId instead of uploading a photo.
                    imageId = "";
                }
                // Report check string, rebuilt from empty: area, imageId, RSRP when present and
                // SpeedTestTime, MD5-hashed into "check". Unlike the image check, the key is not
                // appended here.
                JSONObject params = getBaseParams();
                builder.setLength(0);
                jsonAdd(params, "area", area);
                builder.append(area);
                jsonAdd(params, "speedTestUrl", DestURL);
                jsonAdd(params, "speedTestIP", DestIP);
                builder.append(imageId);
                jsonAdd(params, "imageId", imageId);
                if (!TextUtils.isEmpty(speedTestAddress)) { //测速完成的位置
                    jsonAdd(params, "address", speedTestAddress);
                } else {
                    jsonAdd(params, "address", "");
                }
                try {
                    if (lte_sinr != null) {
                        jsonAdd(params, "lteSinr", String.valueOf(lte_sinr));
                    }
                    if (lte_rsrp != null) {
                        jsonAdd(params, "lteRsrp", String.valueOf(lte_rsrp));
                        builder.append(String.valueOf(lte_rsrp));
                    }
                    if (lte_rsrq != null) {
                        jsonAdd(params, "lteRsrq", String.valueOf(lte_rsrq));
                    }
                    if (lte_rssnr != null) {
                        jsonAdd(params, "lteRssnr", String.valueOf(lte_rssnr));
                    }
                    if (lte_cqi != null) {
                        jsonAdd(params, "lteCqi", String.valueOf(lte_cqi));
                    }

                    // A JSONException or SecurityException in this block is logged. Fields not yet
                    // added, check included, are left out, and the report is still posted.
                    params.put("uploadTime", uploadImageTime);
                    params.put("speedTestTime", SpeedTestTime);
                    builder.append(String.valueOf(SpeedTestTime));
                    params.put("areaType", areaType);
                    params.put("speedTestThreads", Constants.SPEED_TEST_THREADS);
                    // SpeedTable is null when no test ran, as can happen for place type 3;
                    // JSONObject.put with a null value leaves the key out.
                    params.put("speedTable", SpeedTable);
                    params.put("drop3G", drop3G);
                    if (remoteMode) {
                        params.put("btype", 1);
                    } else {
                        params.put("btype", 0);
                    }
                    params.put("check",
                            CommonUtils.getMd5String(builder.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                return HttpUtil.post(Constants.URL_REPORT, params.toString());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(MainActivity.this, "正在提交数据");
            }

            // Apart from an upload failure, imageId is cleared whatever the outcome, so the next
            // commit uploads the photo again. Success clears all results. Code "4002" alongside
            // success means the place already has several results, and OK opens HistoryActivity to
            // pick one. Failures show the server's msg, else a fixed text for code 4005, else a
            // generic text with the code.
            @Override
            protected void onPostExecute(String json) {
                super.onPostExecute(json);
                dialog.dismissAllowingStateLoss();
                if (uploadFailed) {
                    showTextDialog("上传图片失败, 请重试");
                    return;
                }
                imageId = null;
                JSONObject jsonObject = null;
                if (!TextUtils.isEmpty(json)) {
                    try {
                        jsonObject = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String errorCode = "";
                if (jsonObject != null) {
                    errorCode = jsonObject.optString("code");
                }
                if (jsonObject != null && jsonObject.optBoolean("success", false)) {
                    clearResult();
                    if ("4002".equals(errorCode)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("本次测试结果提交成功。该地点存在多条测试结果，请选择一个作为最终结果。\n（此前所有成功提交过的结果均已记录在管理支撑平台）");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
                                intent.putExtra("area", area);
                                intent.putExtra("areaType", areaType);
                                intent.putExtra("cid", String.valueOf(cid));
                                intent.putExtra("btype", remoteMode ? 1 : 0);
                                startActivity(intent);
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        showTextDialog("提交信息成功");
                    }
                } else {
                    String errorMsg = "";
                    if (jsonObject != null) {
                        errorMsg = jsonObject.optString("msg");
                    }
                    if (!TextUtils.isEmpty(errorMsg))
                        showTextDialog(errorMsg);
                    else if (errorCode.equals("4005")) {
                        showTextDialog("无效RSRP/RSRQ值");
                    } else {
                        showTextDialog("提交信息失败, 请稍后重试: " + errorCode);
                    }
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Keeps the low 16 bits as a non-negative int: 0x12345 (74565) becomes 0x2345 (9029), and -1
     * becomes 65535.
     */
    public int toUInt16(long value) {
        return (int) (value & 0xFFFF);
    }

    /**
     * After the base handling, compares each new position with firstLocation. A distance over 300
     * m clears all results and warns; because clearResult() also clears firstLocation, the next
     * photo or speed test sets a new starting point.
     */
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        super.onReceiveLocation(bdLocation);
        if (firstLocation != null) {
            double dis = DistanceUtil.getDistance(new LatLng(firstLocation.getLatitude(), firstLocation.getLongitude()), new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
            if (dis > 300) {
                clearResult();
                showTextDialog("检测到位置移动距离过大, 测试/拍照过程中移动不要超过200米");
            }
        }
    }
}
