/*
 * Holds an immutable WGS-84 latitude and longitude, in degrees, as returned by PositionUtil.
 */
package cn.lantavex.bu4g.utils;

/**
 * A WGS-84 coordinate.
 */
public class Gps {
    private final double wgLat;
    private final double wgLon;

    public Gps(double wgLat, double wgLon) {
        this.wgLat = wgLat;
        this.wgLon = wgLon;
    }

    public double getWgLat() {
        return wgLat;
    }

    public double getWgLon() {
        return wgLon;
    }
}
