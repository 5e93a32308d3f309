// Stand-in for the Baidu location SDK (not served by Maven Central): the members BU4G calls.
package com.baidu.location;

/**
 * Options of a LocationClient; the stand-in uses only openGps and coorType.
 */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean openGps;
    String coorType;

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }
}
