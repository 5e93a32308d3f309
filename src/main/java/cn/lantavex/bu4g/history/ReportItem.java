/*
 * Plain data record for one submitted report, bound to a list row by ReportViewHolder. reportTime
 * is in epoch milliseconds, and an avgSpeed of NaN means no speed test was run.
 */
package cn.lantavex.bu4g.history;

public class ReportItem {
    public int reportId;
    public String cid;
    public String lac;
    public int rsrp;
    public int mode;
    public String imageUrl;
    public int count;
    public String area;
    public int areaType;
    public String longitude;
    public String latitude;
    public String address;
    public long reportTime;
    public float avgSpeed;
    public String carrierName;
    public int networkTypeCode;
    public String areaAddr;
    public int btype;
}
