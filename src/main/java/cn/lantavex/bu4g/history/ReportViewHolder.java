/*
 * Holds the views of one row in the report history list and fills them from a ReportItem. The
 * constructor looks up each child view once. bindView then sets visibility, builds display strings
 * from the item's codes and numbers, and starts an asynchronous Picasso image load into the
 * picture view. The row layout must contain every id looked up here.
 */
package cn.lantavex.bu4g.history;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lantavex.bu4g.R;
import cn.lantavex.bu4g.utils.CommonUtils;

import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportViewHolder extends BaseViewHolder {
    public TextView area;
    public TextView address;
    public TextView report_time;
    public TextView network;
    public TextView cellid;
    public TextView rsrp;
    public TextView mode;

    public ImageView picView;

    public CheckBox checkbox;
    public Button pickBtn;
    public TextView speed_avg;

    public ReportViewHolder(View view) {
        super(view);
        checkbox = view.findViewById(R.id.checkbox);
        area = view.findViewById(R.id.area);
        address = view.findViewById(R.id.address);
        report_time =  view.findViewById(R.id.report_time);
        speed_avg = view.findViewById(R.id.speed_avg);
        pickBtn = view.findViewById(R.id.pick);

        network = view.findViewById(R.id.network);
        picView = view.findViewById(R.id.pic);
        mode = view.findViewById(R.id.mode);
        cellid = view.findViewById(R.id.cellid);
        rsrp = view.findViewById(R.id.rsrp);
    }

    /**
     * checkState sets the checkbox: 0 hides it and may show the pick button, 1 shows it checked, 2 shows
     * it unchecked. Any other value shows it and keeps the check state the recycled view already
     * had.
     */
    public void bindView(ReportItem item, int checkState) {
        checkbox.setVisibility(checkState == 0 ? View.GONE : View.VISIBLE);
        // The pick button shows only when checkState is 0 and count is above 1.
        pickBtn.setVisibility(checkState == 0 && item.count > 1 ? View.VISIBLE : View.GONE);
        // Registers the checkbox, pick button and picture as child-click targets of the owning
        // adapter, so taps on them reach its child-click listener.
        addOnClickListener(R.id.checkbox);
        addOnClickListener(R.id.pick);
        addOnClickListener(R.id.pic);

        if (checkState == 1) {
            checkbox.setChecked(true);
        } else if (checkState == 2) {
            checkbox.setChecked(false);
        }

        // areaAddr is joined with a label chosen by areaType 0 to 7, and any other value gets the
        // default label. A null areaAddr becomes the text null.
        String areaText = item.areaAddr + " ";
        switch (item.areaType) {
            case 0:
                areaText += "学校";
                break;
            case 1:
                areaText += "村委会";
                break;
            case 2:
                areaText += "卫生室";
                break;
            case 3:
                areaText += "基站";
                break;
            case 4:
                areaText += "口岸";
                break;
            case 5:
                areaText += "哨所";
                break;
            case 6:
                areaText += "交通要道";
                break;
            case 7:
                areaText += "水利设施";
                break;
            default:
                areaText += "其他";
                break;
        }

        area.setText("地址: " + areaText);

        String modeText;
        switch (item.mode) {
            case 1:
                modeText = "边疆模式";
                break;
            case 2:
                modeText = "海岛模式";
                break;
            case 0:
                modeText = "行政村模式";
                break;
            default:
                // unknown modes fall back to the area text
                modeText = areaText;
                break;
        }
        mode.setText("模式: " + modeText);

        // An empty or null address hides the line and a non-empty one shows it again. Both
        // branches set visibility because recycled rows keep their last state.
        if (TextUtils.isEmpty(item.address)) {
            address.setVisibility(View.GONE);
        } else {
            address.setText("位置(非精确):" + item.address);
            address.setVisibility(View.VISIBLE);
        }

        // NaN marks an untested report. Otherwise two decimals are shown, so 3.5 becomes 3.50Mbps.
        if (Float.isNaN(item.avgSpeed)) {
            speed_avg.setText("测速结果: (未测速)");
        } else {
            speed_avg.setText(String.format(Locale.getDefault(), "测速结果: %.2fMbps", item.avgSpeed));
        }

        // reportTime is read as epoch milliseconds and formatted in the default time zone. A new
        // formatter is made on each bind.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        report_time.setText("上报时间: " + sdf.format(new Date(item.reportTime)));

        StringBuilder networkSB = new StringBuilder();
        networkSB.append("基站: ");
        networkSB.append(item.carrierName);
        networkSB.append(' ');
        // A generation of 0 gets the unknown label. Any other value is shown as the number
        // followed by G, so 4 gives 4G.
        int generation = CommonUtils.getNetworkType(item.networkTypeCode);
        if (generation == 0) {
            networkSB.append("未知");
        } else {
            networkSB.append(String.valueOf(generation));
            networkSB.append('G');
        }

        // A null or non-numeric cid leaves the value at 0, which is then shown as 0000000.
        int cellIdValue = 0;
        try {
            cellIdValue = Integer.parseInt(item.cid);
        } catch (Exception e) {
        }

        // The hex digits are left-padded with zeros to at least 7 characters, so cid 123456 is
        // 1E240 and becomes 001E240.
        String cellIdHex = Integer.toString(cellIdValue, 16).toUpperCase();
        while (cellIdHex.length() < 7) {
            cellIdHex = '0' + cellIdHex;
        }
        network.setText(networkSB.toString());
        // Padding guarantees at least 7 characters, so btype alone decides the output. btype 0
        // shows the first 5 characters (001E240 gives 001E2), and any other btype shows the whole
        // padded string.
        if (cellIdHex.length() > 5 && item.btype == 0) {
            cellid.setText("标识: " + cellIdHex.substring(0, 5));
        } else {
            cellid.setText("标识: " + cellIdHex);
        }
        rsrp.setText("信号强度: " + item.rsrp + "dBm (RSRP)");
        Picasso.get().load(item.imageUrl).into(picView);
    }
}
