/*
 * Shows the privacy text bundled in the app's assets in a WebView, with agree and disagree buttons
 * below it. Agreeing records the answer through PrefSettings, starts MainActivity and closes this
 * screen. Disagreeing only closes the screen, so no answer is saved.
 */
package cn.lantavex.bu4g;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.lantavex.bu4g.utils.PrefSettings;

public class StartPrivacyActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String LOG_TAG = "WebActivity";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // initView must run first because it assigns mWebView, which the next line uses.
        initView();

        mWebView.loadUrl("file:///android_asset/BU4G_privacy.html");

    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));

        // The confirm bar that holds both buttons is made visible only on this screen's use of the
        // activity_web layout.
        findViewById(R.id.view_confirm).setVisibility(View.VISIBLE);
        findViewById(R.id.privacy_agree).setOnClickListener(this);
        findViewById(R.id.privacy_disagree).setOnClickListener(this);

        mWebView = findViewById(R.id.web);
        mWebView.getSettings().setJavaScriptEnabled(true);

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.privacy_disagree) {
            finish();
        } else if(view.getId() == R.id.privacy_agree) {
            // The flag is written before MainActivity is started.
            PrefSettings.setPrivacyAsked(this, true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
