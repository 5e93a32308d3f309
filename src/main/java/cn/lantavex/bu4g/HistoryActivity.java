/*
 * Fetches the user's results from the server on an AsyncTask and shows them in a RecyclerView, in
 * one of two modes chosen by whether the intent carries an area. In list mode a row can open this
 * same screen for its place or show its photo full size. In place mode each row has a checkbox,
 * and the confirm bar posts the checked reportId, finishing the screen on success. Both requests
 * send the params built by placeParams, and both replies go through parse, so a failed or
 * unreadable reply takes the same error path.
 */
package cn.lantavex.bu4g;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.lantavex.bu4g.history.ReportItem;
import cn.lantavex.bu4g.history.ReportViewHolder;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.HttpUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's submitted results. Opened without an area it lists them all (areaType -1) or
 * those of one place type; a place with several results offers to pick one. Opened for a place
 * (area, areaType, cid, btype) it lists that place's results and sends the one marked as final.
 */
public class HistoryActivity extends BaseActivity {
    /**
     * This is non-null only when the screen is opened for one place, and that switches on place
     * mode everywhere: the title, the row checkboxes and the confirm bar.
     */
    String area;
    int areaType;
    String placeCid;
    int btype;
    /**
     * The reportId of the row marked as final; -1 while none is marked.
     */
    int pickedReportId = -1;

    BaseQuickAdapter<ReportItem, ReportViewHolder> adapter;
    TextView emptyView;
    View pictureContainer;
    ImageView fullImageView;
    TextView pictureText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Intent intent = getIntent();
        area = intent.getStringExtra("area");
        areaType = intent.getIntExtra("areaType", -1);
        placeCid = intent.getStringExtra("cid");
        btype = intent.getIntExtra("btype", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // There are three titles: place mode, the list for areaType 3, and the general list. Area
        // is tested first, so a place of type 3 still gets the place-picking title.
        getSupportActionBar().setTitle(area != null ? "选择最终结果" : areaType == 3 ? "基站测试结果" : "已提交结果");

        emptyView = findViewById(R.id.empty);
        pictureContainer = findViewById(R.id.picture_container);
        fullImageView = findViewById(R.id.full_image);
        pictureText = findViewById(R.id.picture_text);
        // Tapping the full-size photo overlay hides it; onBackPressed also hides it before leaving
        // the screen.
        pictureContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureContainer.setVisibility(View.GONE);
            }
        });

        // checkState 0 lists without checkboxes; for a place, 1 marks the chosen row and 2 the others.
        adapter = new BaseQuickAdapter<ReportItem, ReportViewHolder>(R.layout.item_report, null) {
            @Override
            protected void convert(ReportViewHolder helper, ReportItem item) {
                helper.bindView(item, area == null ? 0 : item.reportId == pickedReportId ? 1 : 2);
            }
        };
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter quickAdapter, View view, int position) {
                ReportItem item = adapter.getItem(position);
                switch (view.getId()) {
                    case R.id.checkbox:
                        // Only the id is kept. notifyDataSetChanged rebinds every row, so convert
                        // gives the new row checkState 1 and the previously checked one 2, leaving
                        // a single box checked.
                        pickedReportId = item.reportId;
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.pick:
                        // Opens a second copy of this screen in place mode for the row's place.
                        // loadHistory runs only from onCreate, so this list is not reloaded when
                        // that copy finishes.
                        Intent place = new Intent(HistoryActivity.this, HistoryActivity.class);
                        place.putExtra("area", item.area);
                        place.putExtra("areaType", item.areaType);
                        place.putExtra("cid", item.cid);
                        place.putExtra("btype", item.btype);
                        startActivity(place);
                        break;
                    case R.id.pic:
                        // Picasso loads the image asynchronously into the overlay's ImageView; the
                        // overlay is shown at once with the row's address as caption.
                        Picasso.get().load(item.imageUrl).into(fullImageView);
                        pictureText.setText(item.areaAddr);
                        pictureContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        View confirm = findViewById(R.id.confirm);
        // Only place mode has a confirm bar.
        confirm.setVisibility(area != null ? View.VISIBLE : View.GONE);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickResult();
            }
        });

        loadHistory();
    }

    /**
     * The request params: the base params with the place this screen was opened for.
     */
    JSONObject placeParams() {
        // areaType goes on every request, -1 included. The place keys are added only in place
        // mode, so the list request is filtered by areaType alone.
        JSONObject params = getBaseParams();
        jsonAdd(params, "areaType", areaType);
        if (area != null) {
            jsonAdd(params, "area", area);
            jsonAdd(params, "cid", placeCid);
            jsonAdd(params, "btype", btype);
        }
        return params;
    }

    /**
     * Returns null for a null or empty reply and for text that is not a JSON object, so callers
     * treat a network failure and a malformed reply the same way.
     */
    static JSONObject parse(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    void loadHistory() {
        new AsyncTask<Void, Void, String>() {
            ProgressFragment dialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(HistoryActivity.this, "正在获取测试结果");
            }

            @Override
            protected String doInBackground(Void... voids) {
                return HttpUtil.post(Constants.URL_HISTORY, placeParams().toString());
            }

            @Override
            protected void onPostExecute(String json) {
                super.onPostExecute(json);
                // If the activity was destroyed while the request ran, nothing is touched: neither
                // the dialog nor the views.
                if (destroyed) return;
                dialog.dismissAllowingStateLoss();
                JSONObject jo = parse(json);
                if (jo != null && jo.optBoolean("success", false)) {
                    JSONArray reports = jo.optJSONArray("reports");
                    // A reply without a reports array parses as an empty list, which shows the
                    // empty message instead of failing.
                    List<ReportItem> items = new Gson().fromJson(reports == null ? "[]" : reports.toString(),
                            new TypeToken<List<ReportItem>>() {
                            }.getType());
                    adapter.setNewData(items);
                    emptyView.setText("暂无测试结果");
                    // The same view carries both the empty text and the error messages, so its
                    // text is set on every outcome.
                    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // The server's msg is shown when present; otherwise a network-failure text is
                    // shown.
                    String msg = jo != null ? jo.optString("msg") : null;
                    emptyView.setText(TextUtils.isEmpty(msg) ? "获取测试结果失败, 请检查网络连接" : msg);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    void pickResult() {
        // Nothing is posted until a row is checked; -1 is the unchecked value.
        if (pickedReportId < 0) {
            showTextDialog("请先选择一个测试结果");
            return;
        }
        // This is copied to a final local, so the background task posts the id checked at the
        // moment of the tap even if another box is checked while it runs.
        final int reportId = pickedReportId;
        new AsyncTask<Void, Void, String>() {
            ProgressFragment dialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(HistoryActivity.this, "正在提交选择");
            }

            @Override
            protected String doInBackground(Void... voids) {
                JSONObject params = placeParams();
                jsonAdd(params, "reportId", reportId);
                return HttpUtil.post(Constants.URL_PICK_RESULT, params.toString());
            }

            @Override
            protected void onPostExecute(String json) {
                super.onPostExecute(json);
                if (destroyed) return;
                dialog.dismissAllowingStateLoss();
                JSONObject jo = parse(json);
                if (jo != null && jo.optBoolean("success", false)) {
                    Toast.makeText(HistoryActivity.this, "已选择最终结果", Toast.LENGTH_SHORT).show();
                    // On success the screen finishes; on failure it stays open so the pick can be
                    // retried.
                    finish();
                } else {
                    String msg = jo != null ? jo.optString("msg") : null;
                    showTextDialog(TextUtils.isEmpty(msg) ? "选择最终结果失败, 请稍后重试" : msg);
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the photo overlay if it is open; only a second Back leaves the screen.
        if (pictureContainer.getVisibility() == View.VISIBLE) {
            pictureContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
