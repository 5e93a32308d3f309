/*
 * Holds one speed test record (its summary figures, the device and network context it ran in, and
 * a list of per-server Detail entries) and carries it across Android Parcels. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, since a Parcel is read
 * back purely by position. id, userID, ssid and detectServerList are not written, so an unparceled
 * copy keeps their field defaults. Detail follows the same pattern for one server and is also
 * Serializable.
 */
package cn.lantavex.bu4g.speedtest;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class SpeedTestResult implements Parcelable {
    private static final String LOG_TAG = "SpeedTestResult";

    /**
     * id, userID, datetime and testID are protected, so subclasses can set them directly instead
     * of through the setters.
     */
    protected int id;

    protected String userID;

    protected long datetime;

    protected String testID;

    /**
     * location, wifiAp, ssid and detectServerList start as empty text rather than null; of these
     * only location and wifiAp survive parceling.
     */
    private String location = "";

    private String prov;

    /**
     * Summary figures default to 0 until set, so an unset value and a measured zero look the same.
     */
    private double speedDown = 0;

    private double speedUp = 0;

    private double avgRTT = 0;

    /**
     * Loss is kept as percentage text, so it is parceled as a string, not a number.
     */
    private String packetLoss = "0%";

    private String wifiAp = "";

    private String ssid = "";

    private String detectServerList = "";

    /**
     * Starts at -1 until setRate is called; parceled as an int.
     */
    private int rate = -1;

    private double avgArea = 0;//amount avg area

    private double avgIsp = 0;//amount avg ISP

    private long traffic;

    private String ip;
    private String model;
    private String os;
    private String isp;
    private String ispCity;
    private String accessType;
    private double latitude;
    private double longitude;

    /**
     * Package-private and null until setDetails or unparceling assigns it; getDetails returns this
     * same list, not a copy.
     */
    List<Detail> details;

    public String getProv() {
        return prov;
    }

    public void setProv(String prov) {
        this.prov = prov;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }


    public String getTestID() {
        return testID;
    }

    public void setTestID(String testID) {
        this.testID = testID;
    }

    public double getSpeedDown() {
        return speedDown;
    }

    public void setSpeedDown(double speedDown) {
        this.speedDown = speedDown;
    }

    /**
     * speed up 上行网速
     */
    public double getSpeedUp() {
        return speedUp;
    }

    public void setSpeedUp(double speedUp) {
        this.speedUp = speedUp;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * 平均丢包率
     */
    public String getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(String packetLoss) {
        this.packetLoss = packetLoss;
    }

    public double getAvgArea() {
        return avgArea;
    }

    public void setAvgArea(double avgArea) {
        this.avgArea = avgArea;
    }

    public double getAvgIsp() {
        return avgIsp;
    }

    public void setAvgIsp(double avgIsp) {
        this.avgIsp = avgIsp;
    }

    public double getAvgRTT() {
        return avgRTT;
    }

    public void setAvgRTT(double avgRTT) {
        this.avgRTT = avgRTT;
    }

    public String getWifiAp() {
        return wifiAp;
    }

    public void setWifiAp(String wifiAp) {
        this.wifiAp = wifiAp;
    }

    public long getTraffic() {
        return traffic;
    }

    public void setTraffic(long traffic) {
        this.traffic = traffic;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    /**
     * Writes 22 values in a fixed order; a field added here must be read at the same position in
     * CREATOR, or every later value shifts.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(testID);
        parcel.writeDouble(speedDown);
        parcel.writeDouble(speedUp);
        parcel.writeString(packetLoss);
        parcel.writeInt(rate);
        parcel.writeDouble(avgArea);
        parcel.writeDouble(avgIsp);
        parcel.writeLong(datetime);
        parcel.writeDouble(avgRTT);
        // writeList stores each Detail together with its type, which readArrayList in CREATOR
        // relies on; a null list is written as null and read back as null.
        parcel.writeList(details);

        parcel.writeString(ip);
        parcel.writeString(model);
        parcel.writeString(os);
        parcel.writeString(isp);
        parcel.writeString(ispCity);
        parcel.writeString(prov);
        parcel.writeString(accessType);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(location);
        parcel.writeString(wifiAp);
        parcel.writeLong(traffic);
    }

    /**
     * Rebuilds a result by reading fields in exactly the order writeToParcel wrote them; fields
     * absent from the Parcel keep the values new SpeedTestResult() gives them.
     */
    public static final Parcelable.Creator<SpeedTestResult> CREATOR = new Parcelable.Creator<SpeedTestResult>() {
        public SpeedTestResult createFromParcel(Parcel in) {
            SpeedTestResult testResult = new SpeedTestResult();
            testResult.testID = in.readString();
            testResult.speedDown = in.readDouble();
            testResult.speedUp = in.readDouble();
            testResult.packetLoss = in.readString();
            testResult.rate = in.readInt();
            testResult.avgArea = in.readDouble();
            testResult.avgIsp = in.readDouble();
            testResult.datetime = in.readLong();
            testResult.avgRTT = in.readDouble();
            // The Detail class loader lets the list's Parcelable elements be recreated as Detail
            // objects.
            testResult.details = in.readArrayList(Detail.class.getClassLoader());
            testResult.ip = in.readString();
            testResult.model = in.readString();
            testResult.os = in.readString();
            testResult.isp = in.readString();
            testResult.ispCity = in.readString();
            testResult.prov = in.readString();
            testResult.accessType = in.readString();
            testResult.latitude = in.readDouble();
            testResult.longitude = in.readDouble();
            testResult.location = in.readString();
            testResult.wifiAp = in.readString();
            testResult.traffic = in.readLong();
            return testResult;
        }

        @Override
        public SpeedTestResult[] newArray(int i) {
            return new SpeedTestResult[i];
        }
    };

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getIspCity() {
        return ispCity;
    }

    public void setIspCity(String ispCity) {
        this.ispCity = ispCity;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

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

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSsid() {
        return ssid;
    }

    public String getDetectServerList() {
        return detectServerList;
    }

    public void setDetectServerList(String detectServerList) {
        this.detectServerList = detectServerList;
    }


    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * 0 because no file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One server's measurements within a test, held in public fields that default to zero speeds
     * and the same loss text as the summary.
     */
    public static class Detail implements Parcelable, Serializable {
        public String serverIp;
        public String serverName;

        public double speedDown = 0;
        public double speedUp = 0;
        public double avgRTT = 0;
        public String packetLoss = "0%";

        /**
         * Six values in fixed order: two strings, three doubles, then the loss text;
         * createFromParcel reads them back in that same order.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(serverIp);
            parcel.writeString(serverName);

            parcel.writeDouble(speedDown);
            parcel.writeDouble(speedUp);
            parcel.writeDouble(avgRTT);
            parcel.writeString(packetLoss);
        }

        public static final Parcelable.Creator<Detail> CREATOR = new Parcelable.Creator<Detail>() {
            public Detail createFromParcel(Parcel in) {

                Detail result = new Detail();
                result.serverIp = in.readString();
                result.serverName = in.readString();
                result.speedDown = in.readDouble();
                result.speedUp = in.readDouble();
                result.avgRTT = in.readDouble();
                result.packetLoss = in.readString();

                return result;
            }

            @Override
            public Detail[] newArray(int i) {
                return new Detail[i];
            }
        };


        @Override
        public int describeContents() {
            return 0;
        }
    }

}
