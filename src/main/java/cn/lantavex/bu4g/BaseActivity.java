/*
 * Requests runtime permissions one at a time, tracks the device position from both the platform
 * location manager and the Baidu location SDK, checks for app and regional-data updates, and
 * builds the JSON parameters that describe the phone, SIM, cell and position for server requests.
 * onResume drives the flow: until permissions are settled it calls ensureRequestPermissions, which
 * chains through onRequestPermissionsResult and ends in openGPSSettings, which starts getLocation;
 * after that, getLocation is called directly. Accepted fixes pass through updateToNewLocation into
 * a static field shared by every instance, and getBaseParams reads it together with the latest
 * Baidu result. checkUpdate sends getBaseParams from a background task, may rewrite county, town
 * and village rows through a content provider, and then calls onVillageUpdated, which subclasses
 * can override.
 */
package cn.lantavex.bu4g;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.Gps;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.LogUtils;
import cn.lantavex.bu4g.utils.PhoneUtil;
import cn.lantavex.bu4g.utils.PositionUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity
        implements LocationListener, BDLocationListener
{
    static final String LOG_TAG = "BaseActivity";
    /**
     * Set in onDestroy; the delayed location timeout and the update task's onPostExecute read it
     * so they do not show dialogs for a finished activity.
     */
    boolean destroyed = false;
    /**
     * Static, so the last Baidu address is shared across activities; getBaseParams sends it as
     * "bdAddr".
     */
    public static Address bdAddr;
    static final int GPS_REQUEST_CODE = 4097;
    static final int READ_PHONE_STATE_REQUEST_CODE = 4098;
    static final int ACCESS_WIFI_STATE_REQUEST_CODE = 4099;
    /**
     * 0x1004 and 0x1005 are 4100 and 4101, so all five request codes are distinct for
     * onRequestPermissionsResult.
     */
    public static final int ACCESS_CAMERA_CODE = 0x1004;
    public static final int ACCESS_STORAGE_CODE = 0x1005;
    /**
     * Static last accepted fix, null until one passes updateToNewLocation; both delayed checks in
     * getLocation test it.
     */
    static Location location;
    LocationManager locationManager;
    /**
     * Accuracy of the latest getLocation call; onLocationChanged uses it to upgrade from a coarse
     * request to a fine one exactly once.
     */
    int currentAccuracy;
    /**
     * False here; only when it is true before getLocation(ACCURACY_COARSE) is the Baidu fallback
     * timer scheduled.
     */
    public boolean getBaiduLocationWhenDelayed = false;
    /**
     * Static count of getLocation calls; the two-minute timeout shows its dialog only if no later
     * call has happened since it was scheduled.
     */
    static int gpsCount;
    public LocationClient mLocationClient = null;
    /**
     * Latest Baidu result, which may be null; read on the UI thread by the fallback timer and by
     * getBaseParams.
     */
    BDLocation bdLocation = null;
    /**
     * Written from checkUpdate's background thread when a newer city version produced no inserted
     * rows.
     */
    public boolean updateVillagesFailed = false;
    public String[] projection = {
            "_id",
            "name",
    };

    /**
     * Loaded from preferences in onCreate; the key is added to request parameters only when it is
     * non-empty.
     */
    public String key = null, mobile = null;
    /**
     * Set once READ_PHONE_STATE is denied, so ensureRequestPermissions stops asking for it and
     * moves on to the next permission.
     */
    boolean ignoreIMEIPermission = false;
    /**
     * True while fine location is not granted; it suppresses the two-minute "location failed"
     * dialog.
     */
    boolean ignoreGPSPermission = false;
    /**
     * Counts ensureRequestPermissions calls; beyond 10 the method returns at once, which bounds
     * the request/result loop.
     */
    int permissionLevel = 0;
    /**
     * Code of the last permission requested; each branch skips the permission just asked for, so a
     * denied one is not asked again back to back.
     */
    int lastRequestPermission = 0;
    /**
     * Read only in onCreate, so it must be set before super.onCreate runs to enable 1-second GPS
     * notifications from the Baidu client.
     */
    public boolean needLocationUpdate = false;
    /**
     * Cell identity of the registered LTE cell, 0 until getCellId finds one; getBaseParams keeps
     * retrying the lookup while it is 0 or less.
     */
    public int cid = 0;
    /**
     * Cell list cached by getCellId only when it found a registered LTE cell; getBaseParams
     * prefers it over a fresh query.
     */
    public List<CellInfo> gAllCellInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
        // Results arrive in onReceiveLocation, which stores them in bdLocation and bdAddr.
        mLocationClient.registerLocationListener( this );
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //可选，设置定位模式为高精度

        option.setCoorType("bd09ll"); //可选，设置返回经纬度坐标类型
        //bd09ll：百度经纬度坐标；

        option.setIsNeedAddress(true);        //可选，设置是否需要地址信息
        option.setOpenGps(true);    //可选，设置是否使用gps
        if( needLocationUpdate )
        {
            option.setLocationNotify(true);    //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        }
        option.setIgnoreKillProcess(false);

        option.SetIgnoreCacheException(true);

        // The options take effect only through this call; the client itself is started later, in
        // getLocation.
        mLocationClient.setLocOption(option);
        mobile = PrefSettings.getMobile(this);
        key = PrefSettings.getKey(this);
        // Reset on each creation, so every new activity gets up to ten permission passes again.
        permissionLevel = 0;
    }
    /**
     * If the GPS provider is off, shows a dialog that opens system location settings and returns
     * without setting checkedPermission, so the next onResume runs the permission chain again.
     * Otherwise it marks the checks done and starts a coarse location request.
     */
    public void openGPSSettings()
    {
        boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnable)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("请先打开GPS定位功能");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            builder.show();
            return;
        }
        checkedPermission = true;
        getLocation(Criteria.ACCURACY_COARSE);
    }
    /**
     * Once true, onResume skips the permission chain and goes straight to getLocation.
     */
    boolean checkedPermission = false;
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        if( checkedPermission )
        {
            // Re-registers for updates on every resume; requestLocationUpdates with the same
            // listener replaces its earlier request.
            getLocation(Criteria.ACCURACY_COARSE);
        }
        else
        {
            ensureRequestPermissions();
        }
        // 尚未检查过更新时才检查更新
        if( !App.gCheckedUpdate )
        {
            checkUpdate();
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        destroyed = true;

        // Stops the Baidu client started in getLocation and detaches this activity as its
        // listener.
        if( mLocationClient != null )
        {
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.stop();
        }
        // Without a location permission, no system updates were requested, so none are removed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        locationManager.removeUpdates(this);
    }
    @SuppressWarnings({"MissingPermission"})
    public void getLocation(int accuracy)
    {
        // Coarse calls start the Baidu client and schedule the timers; fine calls, made from
        // onLocationChanged, only re-register system updates with new criteria.
        currentAccuracy = accuracy;
        gpsCount++;
        if(accuracy == Criteria.ACCURACY_COARSE )
        {
            mLocationClient.start(); // 启动定位
            if( getBaiduLocationWhenDelayed )
            {
                // 延时 30 秒，使用百度的结果
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if(location == null && bdLocation != null && bdLocation.getRadius() < 50 )
                        {
                            final Location gpsLocation = new Location("BAIDU");// provider 名
                            Gps gps = PositionUtil.bd09_To_Gps84(bdLocation.getLatitude(), bdLocation.getLongitude());
                            gpsLocation.setLongitude(gps.getWgLon());
                            gpsLocation.setLatitude(gps.getWgLat());
                            gpsLocation.setAltitude(bdLocation.getAltitude());
                            gpsLocation.setAccuracy(bdLocation.getRadius());
                            updateToNewLocation(gpsLocation);
                        }
                    }
                }, Constants.WAIT_BAIDU_TIME);
            }
            // Snapshot of the call counter. For example, a coarse call takes index 1; if a later
            // fix triggers a fine call, gpsCount becomes 2 and this timer stays silent.
            final int currentGpsIndex = gpsCount;
            // 延时 2 分钟后，如果还没有获取到GPS定位，提示重新定位
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    if( location == null )
                    {
                        if( currentGpsIndex == gpsCount && !destroyed && !ignoreGPSPermission )
                        {
                            showTextDialog("定位失败，请尝试到室外空旷区域或开启数据网络，进行重新定位");
                        }
                    }
                }
            }, 120000 );
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        if(accuracy == Criteria.ACCURACY_FINE)
        {
            //高精度
            criteria.setAltitudeRequired(true);//要求海拔
            criteria.setPowerRequirement(Criteria.POWER_HIGH); //电池级别
        }
        else
        {
            //低精度
            criteria.setAltitudeRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
        }
        criteria.setBearingRequired(false);//要求方位
        criteria.setCostAllowed(true);//是否花费经济
        // The true flag limits the choice to enabled providers, so null means no enabled provider
        // satisfies the criteria.
        String best = locationManager.getBestProvider(criteria, true);
        // The permission check comes after provider selection, and both failures report through a
        // dialog instead of registering.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            showTextDialog(getString(R.string.no_gps_permisson));
            return;
        }
        if( best == null )
        {
            showTextDialog("请检查定位功能是否启用");
            return;
        }
        // Updates are delivered at most every 3000 ms and only after 500 m of movement, to
        // onLocationChanged on this activity.
        locationManager.requestLocationUpdates(best, 3000 /* 3秒 */, 500 /* 500米内移动 */, this);
    }
    /**
     * Null input is ignored; otherwise mock fixes and fixes outside the accepted box are rejected
     * before the static field is replaced.
     */
    public void updateToNewLocation(Location location)
    {
        if (location != null)
        {
            // 判断是不是 Mock 数据
            if (location.isFromMockProvider())
            {
                Toast.makeText(BaseActivity.this, "请不要使用模拟数据源", Toast.LENGTH_SHORT).show();
                return;
            }
            // Accepts longitude 73 to 136 and latitude 3 to 54; for example, longitude 140 or
            // latitude 2.5 is logged and dropped.
            if( location.getLongitude() > 136 || location.getLongitude() < 73 || location.getLatitude() < 3 || location.getLatitude() > 54 )
            {
                LogUtils.d( "BusApp", "Get wrong GPS location" );
                return;
            }
            // Writes the static field, so every instance of this class sees the new fix.
            BaseActivity.location = location;
        }
    }
    public void ensureRequestPermissions()
    {
        // Each call, including those from onRequestPermissionsResult, counts toward the limit of
        // ten.
        permissionLevel++;
        if( permissionLevel > 10 ) return;
        // Recomputed on every pass, so granting fine location later clears the flag.
        ignoreGPSPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ?
                false : true;
        // Checks run in a fixed order: phone state, fine location, Wi-Fi state, storage. Each call
        // issues at most one request and the result callback re-enters here. For example, if fine
        // location was just denied, the next onResume skips it because lastRequestPermission
        // equals GPS_REQUEST_CODE, and asks for Wi-Fi state instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && !ignoreIMEIPermission && lastRequestPermission != READ_PHONE_STATE_REQUEST_CODE )
        {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.READ_PHONE_STATE },
                        lastRequestPermission= READ_PHONE_STATE_REQUEST_CODE );
        }
        else if( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && lastRequestPermission != GPS_REQUEST_CODE )
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                    lastRequestPermission= GPS_REQUEST_CODE );
        }
        else if( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED && lastRequestPermission != ACCESS_WIFI_STATE_REQUEST_CODE )
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.ACCESS_WIFI_STATE },
                    lastRequestPermission= ACCESS_WIFI_STATE_REQUEST_CODE );
        }
        else if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && lastRequestPermission != ACCESS_STORAGE_CODE )
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    lastRequestPermission= ACCESS_STORAGE_CODE );
        }
        else
        {
            // Reached only when no request was issued, meaning each permission is granted, ignored
            // or was just asked for.
            openGPSSettings();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 如果是被拒绝
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            if( requestCode == READ_PHONE_STATE_REQUEST_CODE )
            {
                // A phone-state denial continues the chain at once; every other denial only shows
                // a toast and waits for the next onResume.
                ignoreIMEIPermission = true;
                ensureRequestPermissions();
            }
            else if( requestCode == GPS_REQUEST_CODE )
            {
                ignoreGPSPermission = true;
                Toast.makeText(this, R.string.no_gps_permisson, Toast.LENGTH_SHORT).show();
            }
            else if( requestCode == ACCESS_WIFI_STATE_REQUEST_CODE )
            {
                Toast.makeText(this, R.string.no_wifi_permisson, Toast.LENGTH_SHORT).show();
            }
            else if( requestCode == ACCESS_CAMERA_CODE )
            {
                Toast.makeText(this, R.string.camera_permisson, Toast.LENGTH_SHORT).show();
            }
            else if( requestCode == ACCESS_STORAGE_CODE )
            {
                Toast.makeText(this, R.string.storage_permisson, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // A grant moves on to the next missing permission, or to openGPSSettings when none are
            // left.
            ensureRequestPermissions();
        }
    }
    @Override
    @SuppressWarnings({"MissingPermission"})
    public void onLocationChanged(Location location)
    {
        // The fix is stored only if it passes the checks in updateToNewLocation; the upgrade below
        // happens either way.
        updateToNewLocation(location);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // The first fix under a coarse request triggers one fine request; after that
        // currentAccuracy is FINE, so later fixes do not repeat it.
        if (currentAccuracy != Criteria.ACCURACY_FINE)
        {
            getLocation(Criteria.ACCURACY_FINE);
        }
    }

    /**
     * The provider callbacks required by LocationListener are no-ops.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation)
    {
        LogUtils.d( "BusApp", "Get baidu location" );
        // Stored even when null, which disables the Baidu fallback and the "bd" parameters until a
        // later result arrives.
        this.bdLocation = bdLocation;
        if (bdLocation != null)
        {
            LogUtils.d( "BusApp", "Get baidu location not null" );
            bdAddr = this.bdLocation.getAddress();
        }
    }

    public void checkUpdate()
    {
        // The task's fields are written in doInBackground and read in onPostExecute, which
        // AsyncTask runs on the UI thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {
            ProgressFragment dialog = null;
            boolean updatedVillages = false;
            JSONObject result = null;
            @Override
            protected String doInBackground(Void... args)
            {
                // Built on the background thread, so the phone, cell and location data are read
                // off the UI thread.
                JSONObject jsonParam = getBaseParams();
                // The level-2 id from preferences is treated as the city id; 0 or less skips the
                // regional data refresh below.
                int cityId =  (int) PrefSettings.getLevelId( BaseActivity.this, 2 );
                jsonAdd(jsonParam, "city", String.valueOf( cityId ) );
                int cityVer = PrefSettings.getCityVersion(BaseActivity.this, String.valueOf( cityId) );
                try
                {
                    jsonParam.put("cityVer", cityVer );
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // An empty response leaves result null, which onPostExecute reports as a failed
                // check.
                String response = HttpUtil.post(Constants.URL_CHECK_UPDATE,jsonParam.toString());
                if (!TextUtils.isEmpty(response))
                {
                    try
                    {
                        result = new JSONObject(response);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                if( result != null && result.optBoolean("success", false ) )
                {
                    // Villages are re-downloaded only for a chosen city whose server version is
                    // higher than the stored one.
                    if( cityId > 0 )
                    {
                        // The new version is saved under the city string the server returns, while
                        // the current version was read under the local city id.
                        String cityCode = result.optString("city", "-1" );
                        int newCityVer = result.optInt("cityVer" );
                        if (newCityVer > cityVer)
                        {
                            // Runs the second network call and the database rewrite on this same
                            // background thread.
                            int insertCount = updateVillages( cityId );
                            if (insertCount > 0)
                            {
                                PrefSettings.setCityVersion(BaseActivity.this, cityCode, newCityVer);
                                updatedVillages = true;
                            }
                            else
                            {
                                updateVillagesFailed = true;
                            }
                        }
                    }
                }
                return response;
            }
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Shown before the background work starts and dismissed in onPostExecute.
                dialog = ProgressFragment.show(BaseActivity.this, "正在检查更新");
            }

            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);
                // After destruction nothing is shown or dismissed, and onVillageUpdated is not
                // called.
                if( destroyed ) return;
                try
                {
                    // Failures while dismissing, such as a missing dialog, are ignored so the
                    // result handling still runs.
                    dialog.dismissAllowingStateLoss();
                }
                catch (Exception e)
                {}
                if( result != null && result.optBoolean("success", false ) )
                {
                    String localVer = CommonUtils.getVersion(BaseActivity.this);
                    // Versions are compared part by part, the longer number being the larger, so
                    // "1.10" is newer than "1.9". A missing appVer falls back to the local version,
                    // compares equal and counts as up to date.
                    String[] remoteParts = result.optString("appVer", localVer).split("\\."), localParts = localVer.split("\\.");
                    int compareResult = 0;
                    for (int i = 0; compareResult == 0 && i < Math.min(remoteParts.length, localParts.length); i++)
                    {
                        compareResult = remoteParts[i].length() != localParts[i].length() ? remoteParts[i].length() - localParts[i].length() : remoteParts[i].compareTo(localParts[i]);
                    }
                    // Equal common parts fall back to part count; for example, "2.0.1" against
                    // "2.0" gives 3 minus 2, so the remote version is newer.
                    if (compareResult == 0) compareResult = remoteParts.length - localParts.length;
                    // 发现有新的版本
                    if (compareResult > 0)
                    {
                        // The dialog cannot be cancelled; OK opens the appUrl link and finishes
                        // this activity, and App.gCheckedUpdate stays false, so the check runs
                        // again on the next resume.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                        builder.setMessage("有新版本需要更新\r\n当前版本: " + localVer + "\r\n新版本: " + result.optString("appVer", localVer) + "\r\n版本描述: " + result.optString("appDesc", ""));
                        final String url = result.optString("appUrl");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                    else
                    {
                        App.gCheckedUpdate = true;
                    }
                }
                else
                {
                    // Shown both for no or unparseable responses and for responses without success
                    // set to true.
                    Toast.makeText( BaseActivity.this, "APP检查更新失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                }
                // Runs after the version handling, even when the update dialog is showing.
                if( updatedVillages )
                {
                    onVillageUpdated();
                }
            }
        };
        task.execute();
    }
    /**
     * Empty hook that subclasses override to reload data after new village rows were inserted.
     */
    void onVillageUpdated()
    {
    }
    /**
     * Called on checkUpdate's background thread. Returns the total number of rows inserted, or 0
     * when nothing was written.
     */
    public int updateVillages(long cityCode )
    {
        // The response is plain text, one "name<TAB>code" entry per line.
        String result = HttpUtil.post( Constants.URL_VILLAGE + "?citycode=" + cityCode,null );
        if( TextUtils.isEmpty( result ) ) return 0;
        String[] lines = result.split("\n" );
        LogUtils.d("Register", "Line count:" + lines.length );
        ArrayList<ContentValues> villageValues = new ArrayList<>();
        ArrayList<ContentValues> townValues = new ArrayList<>();
        ArrayList<ContentValues> countyValues = new ArrayList<>();
        for(String line : lines)
        {
            String[] sp = line.split("\t");
            // Lines without exactly two tab-separated fields are skipped.
            if( sp.length == 2 )
            {
                ContentValues values = new ContentValues();
                try
                {
                    values.put("name", sp[0].trim());
                    // A non-numeric code throws here and the catch below skips only that line.
                    values.put("_id", Long.parseLong(sp[1].trim()));
                    // 编码长度 6/9/12 分别对应 县/镇/村
                    switch (sp[1].trim().length() )
                    {
                        case 6:
                            countyValues.add(values);
                            break;
                        case 9:
                            townValues.add(values);
                            break;
                        case 12:
                            villageValues.add(values);
                            break;
                        default:
                            break;
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
        int insertCount = 0;
        // Nothing is deleted unless all three levels have rows, so a partial download leaves
        // existing data untouched.
        if( townValues.size() > 0 && villageValues.size() > 0 && countyValues.size() > 0 )
        {
            ContentResolver contentResolver = getContentResolver();
            // 处理城市变更
            Uri deleteUri = Uri.parse("content://cn.lantavex.bu4g.db/county");
            // Each level's old rows for the city are deleted by id range before the new ones are
            // inserted. With a four-digit city code such as 3201, counties cover 320100 to 320199,
            // towns 320100000 to 320199999, and villages 320100000000 to 320199999999, matching
            // the 6-, 9- and 12-digit codes sorted above.
            contentResolver.delete(
                    deleteUri,
                    "_id" + " >= ?" + " AND " + "_id" + " < ?",
                    new String[]{String.valueOf( 100 * cityCode), String.valueOf( 100 * (cityCode + 1))} );
            insertCount += insertData(deleteUri, countyValues);
            deleteUri = Uri.parse("content://cn.lantavex.bu4g.db/town");
            contentResolver.delete(
                    deleteUri,
                    "_id" + " >= ?" + " AND " + "_id" + " < ?",
                    new String[]{String.valueOf( 100000 * cityCode), String.valueOf( 100000 * (cityCode + 1))} );
            insertCount += insertData(deleteUri, townValues);
            Log.e(LOG_TAG, "after insert town:" + insertCount );
            deleteUri = Uri.parse("content://cn.lantavex.bu4g.db/village");
            contentResolver.delete(
                    deleteUri,
                    "_id" + " >= ?" + " AND " + "_id" + " < ?",
                    new String[]{String.valueOf( 100000000 * cityCode), String.valueOf( 100000000 * (cityCode + 1))});
            insertCount += insertData(deleteUri, villageValues);
            Log.e(LOG_TAG, "after insert village:" + insertCount );
        }
        return insertCount;
    }
    /**
     * Returns the row count reported by the provider's bulkInsert for that URI.
     */
    int insertData( Uri uri, ArrayList<ContentValues> list )
    {
        ContentValues[] valueArray = list.toArray( new ContentValues[0] );
        ContentResolver contentResolver = this.getContentResolver();
        return contentResolver.bulkInsert( uri, valueArray);
    }
    public void showTextDialog( String text )
    {
        // Dialogs go through MessageDialogFragment, while showTextToast uses a Snackbar on the
        // activity's content view.
        MessageDialogFragment.show(this, text );
    }
    public void showTextDialog( int stringId )
    {
        showTextDialog( getString(stringId) );
    }
    public void showTextToast( String text )
    {
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }
    public void showTextToast( int stringId )
    {
        showTextToast( getString(stringId ));
    }
    public JSONObject getBaseParams()
    {
        // Phone, SIM and cell data are read through the application context; on Android's
        // org.json, putting a null value removes the key, so unavailable fields are simply absent.
        JSONObject jsonParam = new JSONObject();
        Context context = App.getAppContext();
        try
        {
            // Passing null means checkMainCard shows no message and only its result is sent.
            jsonAdd(jsonParam, "isUsingSlot1", checkMainCard(null) );
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            jsonAdd(jsonParam, "imei", CommonUtils.getIMEI(context));
            // The SIM serial and subscriber id can throw SecurityException without phone
            // permission; it is caught here so the remaining fields are still added.
            try
            {
                jsonAdd(jsonParam, "iccid", telephonyManager.getSimSerialNumber());
                jsonAdd(jsonParam, "imsi", telephonyManager.getSubscriberId());
            }
            catch( SecurityException e )
            {}
            jsonAdd(jsonParam, "mccmnc", telephonyManager.getNetworkOperator());
            jsonAdd(jsonParam, "carrierName", telephonyManager.getNetworkOperatorName());
            try
            {
                CellLocation cellLocation = telephonyManager.getCellLocation();
                if (cellLocation instanceof GsmCellLocation)
                {
                    GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
                    jsonAdd( jsonParam, "bsid", String.valueOf(gsmLocation.getCid()) );
                    jsonAdd( jsonParam, "lac", String.valueOf(gsmLocation.getLac()) );
                }
                else if (cellLocation instanceof CdmaCellLocation)
                {
                    CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
                    jsonAdd( jsonParam, "bsid", String.valueOf(cdmaLocation.getBaseStationId()) );
                    jsonAdd( jsonParam, "lac", String.valueOf(cdmaLocation.getNetworkId()) );
                    jsonAdd( jsonParam, "sid", String.valueOf(cdmaLocation.getSystemId()) );
                }
            }
            catch( SecurityException e )
            {}
            // getCellId sets the field only when it finds a registered LTE cell, so a failed
            // lookup leaves 0 and is retried on the next call.
            if( cid <= 0 )
            {
                getCellId();
            }
            jsonAdd( jsonParam, "cid", cid);
            jsonAdd( jsonParam, "networkTypeCode", String.valueOf(telephonyManager.getNetworkType()) );
            jsonAdd( jsonParam, "networkType", CommonUtils.getNetworkTypeName(telephonyManager.getNetworkType()));
            // Prefers the list cached by getCellId and queries the system only when the cache is
            // missing or empty.
            List<CellInfo> allCellInfo = gAllCellInfo;
            if( allCellInfo == null || allCellInfo.size() == 0 )
            {
                allCellInfo = telephonyManager.getAllCellInfo();
            }
            if( allCellInfo != null )
            {
                try
                {
                    // Gson turns the CellInfo objects into a JSON array string, which is parsed
                    // back into a JSONArray.
                    jsonParam.put("allCellInfo", new JSONArray(new Gson().toJson(allCellInfo)));
                }
                catch (Exception e)
                {
                    LogUtils.e("BaseActivity", Log.getStackTraceString(e));
                }
            }
        }
        catch (SecurityException e)
        {
            LogUtils.e( "BaseActivity", Log.getStackTraceString( e ) );
        }
        jsonAdd( jsonParam, "phoneBrand", Build.BRAND );
        jsonAdd( jsonParam, "phoneModel", Build.MODEL );
        jsonAdd( jsonParam, "appVer", CommonUtils.getVersion(context));
        jsonAdd( jsonParam, "platform", "Android");
        jsonAdd( jsonParam, "mode", PrefSettings.getMode(context));
        // Uses the static fix shared by all instances, which may come from an earlier activity.
        if (location != null)
        {
            // Locale.US keeps a decimal point whatever the device locale.
            jsonAdd(jsonParam, "longitude", String.format(Locale.US,"%.7f", location.getLongitude()));
            jsonAdd(jsonParam, "latitude", String.format(Locale.US,"%.7f", location.getLatitude()));
            try
            {
                jsonParam.put("altitude", location.getAltitude());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        if (bdLocation != null)
        {
            jsonAdd( jsonParam, "bdLongitude", String.format(Locale.US,"%.7f", bdLocation.getLongitude()));
            jsonAdd(jsonParam, "bdLatitude", String.format(Locale.US,"%.7f", bdLocation.getLatitude()));
            // Baidu altitude is used only when no system fix already supplied one.
            if (!jsonParam.has("altitude"))
            {
                try
                {
                    jsonParam.put("altitude", bdLocation.getAltitude());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if( bdAddr != null )
        {
            try
            {
                jsonParam.put("bdAddr", new JSONObject(new Gson().toJson(bdAddr)));
            }
            catch (Exception e)
            {
                LogUtils.e("BaseActivity", Log.getStackTraceString(e));
            }
        }
        if (!TextUtils.isEmpty(key))
        {
            jsonAdd(jsonParam, "key", key);
        }
        return jsonParam;
    }
    /**
     * Errors are logged instead of thrown, so one bad field never aborts building the parameters.
     */
    public void jsonAdd(JSONObject jsonParam, String key, Object value)
    {
        try
        {
            jsonParam.put(key, value);
        }
        catch (JSONException e)
        {
            LogUtils.e("JsonException", Log.getStackTraceString(e));
        }
    }
    // 检查是否有IMEI 权限，如果没有提示
    public boolean hasImei(JSONObject parameters)
    {
        if (TextUtils.isEmpty(parameters.optString("imei")))
        {
            showTextToast(R.string.no_imei_permission);
        }
        else
        {
            return true;
        }
        return false;
    }
    public boolean checkWifi()
    {
        return checkWifi( "请先关闭Wifi连接再使用本程序" );
    }
    /**
     * Returns true whenever Wi-Fi is enabled, whether or not a dialog is shown; an empty message
     * means no dialog, and a missing WifiManager counts as Wi-Fi off.
     */
    public boolean checkWifi( String msg )
    {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if( wifi != null && wifi.isWifiEnabled() )
        {
            if( !TextUtils.isEmpty( msg ) )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage( msg );
                builder.setNegativeButton("取消", null );
                builder.setPositiveButton("去设置", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                });
                builder.show();
            }
            return true;
        }
        return false;
    }
    public boolean checkMainCard()
    {
        return checkMainCard("软件运行需要当前流量使用卡槽1(第一卡槽)");
    }
    /**
     * Returns true only when a default data subscription exists, its IMSI can be read and matches
     * the default subscriber's IMSI, and it is not in slot index 1. Any SecurityException gives
     * false.
     */
    public boolean checkMainCard( String msg )
    {
        int defaultDataSubId = PhoneUtil.getDefaultDataSubId(this);
        LogUtils.e("Base", "subId:" + defaultDataSubId );
        if (defaultDataSubId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            if( !TextUtils.isEmpty( msg ) )
            {
            }
            return false;
        }
        String subscriberImsi;
        String dataSubImsi;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            subscriberImsi = telephonyManager.getSubscriberId();
            dataSubImsi = PhoneUtil.getSimIMSI(telephonyManager, defaultDataSubId);
        } catch (SecurityException e) {
            return false;
        }
        int defaultDataSlotId = PhoneUtil.getSlotIndex(defaultDataSubId);
        boolean notDefault = subscriberImsi == null || !subscriberImsi.equals(dataSubImsi);
        // From Android Q on, the IMSI comparison is ignored and only the slot index decides.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) notDefault = false;
        // 卡槽索引 1 为第二卡槽
        if (notDefault || defaultDataSlotId == 1) {
            if( !TextUtils.isEmpty( msg ) )
            {
            }
            return false;
        }
        return true;
    }
    /**
     * Returns the cell identity of the first registered LTE cell and caches it with the whole cell
     * list; returns -1 when there is none or access is denied, leaving both fields unchanged.
     */
    public int getCellId()
    {
        // The local variable shadows the field, which is written only when a match is found.
        int cid = -1;
        Context app = App.getAppContext();
        TelephonyManager telephonyManager = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            if (null != cellInfoList) {
                for (CellInfo cellInfo : cellInfoList) {
                    if (cellInfo.isRegistered()) {
                        if (cellInfo instanceof CellInfoLte) {
                            // 4G
                            CellIdentityLte cellIdentityLte =
                                    ((CellInfoLte) cellInfo).getCellIdentity();
                            cid = cellIdentityLte.getCi();
                            this.cid = cid;
                            gAllCellInfo = cellInfoList;
                            return cid;
                        }
                    }
                }
            }
        }
        catch( SecurityException e )
        {}
        return cid;
    }
}
