// Stand-in for the Baidu location SDK (not served by Maven Central): the members BU4G calls.
// It stands in for the device's location service: after start() it hands the registered
// listeners each fix the Android host reports through LocationManager, with its radius and
// altitude and no address, until stop(). For the coordinate type "bd09ll" it converts the WGS-84
// fix to GCJ-02 and then to Baidu's BD-09, as Baidu does; other types pass the fix on unchanged.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation fix = new BDLocation();
            double[] latLon = {location.getLatitude(), location.getLongitude()};
            if ("bd09ll".equals(option.coorType)) {
                latLon = wgs84ToBd09(latLon[0], latLon[1]);
            }
            fix.setLatitude(latLon[0]);
            fix.setLongitude(latLon[1]);
            fix.setAltitude(location.getAltitude());
            fix.setRadius(location.getAccuracy());
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, 1000L, 0f, systemListener, Looper.getMainLooper());
            started = true;
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission, or no such provider: no fixes
        }
    }

    public void stop() {
        locationManager.removeUpdates(systemListener);
        started = false;
    }

    /**
     * WGS-84 to GCJ-02 (China's offset on the Krasovsky ellipsoid), then GCJ-02 to BD-09.
     */
    static double[] wgs84ToBd09(double lat, double lon) {
        double x = lon - 105.0, y = lat - 35.0;
        double wave = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double a = 6378245.0, ee = 0.00669342162296594323;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double gcjLat = lat + dLat * 180.0 / (a * (1 - ee) / (magic * Math.sqrt(magic)) * Math.PI);
        double gcjLon = lon + dLon * 180.0 / (a / Math.sqrt(magic) * Math.cos(radLat) * Math.PI);
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(gcjLon * gcjLon + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * xPi);
        double theta = Math.atan2(gcjLat, gcjLon) + 0.000003 * Math.cos(gcjLon * xPi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
