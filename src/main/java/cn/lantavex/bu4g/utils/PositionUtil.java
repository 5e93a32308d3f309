/*
 * Converts a BD-09 point to WGS-84 in two stages. The first stage undoes the BD-09 shift, rotation
 * and scaling to get GCJ-02. The second stage estimates the GCJ-02 offset at that point with two
 * polynomial-and-sine series on a grid centred at 105°E, 35°N, then turns the offsets into degrees
 * using the ellipsoid's meridian and parallel radii and subtracts them.
 */
package cn.lantavex.bu4g.utils;

/**
 * Converts Baidu BD-09 coordinates to GCJ-02 and then to WGS-84 (Krasovsky ellipsoid offsets).
 */
public class PositionUtil {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    public static Gps bd09_To_Gps84(double lat, double lon) {
        // BD-09 to GCJ-02
        double x = lon - 0.0065;
        double y = lat - 0.006;
        // After the fixed shift is removed, z and theta hold the point as a polar radius and
        // angle, and the small sine and cosine terms are taken off before converting back.
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double gcjLat = z * Math.sin(theta);
        double gcjLon = z * Math.cos(theta);
        // GCJ-02 to WGS-84: take off the offset GCJ-02 adds at that point
        double dLat = transformLat(gcjLon - 105.0, gcjLat - 35.0);
        double dLon = transformLon(gcjLon - 105.0, gcjLat - 35.0);
        double radLat = gcjLat / 180.0 * Math.PI;
        // For example, at 30° latitude sin² is 0.25, so magic is 1 - 0.0066934 × 0.25 ≈ 0.998327.
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        // The result is approximate, because the offset is evaluated at the GCJ-02 point rather
        // than at the WGS-84 point being sought.
        return new Gps(gcjLat - dLat, gcjLon - dLon);
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
