// Stand-in for the Baidu location SDK (not served by Maven Central): the members BU4G calls.
package com.baidu.location;

/**
 * One location fix: coordinates, altitude, radius (accuracy in metres) and an optional address.
 */
public class BDLocation {
    private double latitude;
    private double longitude;
    private double altitude;
    private float radius;
    private Address address;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public Address getAddress() {
        return address;
    }

    public String getAddrStr() {
        return address == null ? null : address.address;
    }
}
