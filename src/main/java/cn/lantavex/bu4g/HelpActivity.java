/*
 * Shows one bundled HTML page from the app's assets in a WebView under a toolbar titled for it.
 * The page file and the title come from two package-private methods, so a subclass can show
 * another page on the same screen by overriding just those two.
 */
package cn.lantavex.bu4g;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the bundled help page; Up goes back.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_web keeps its confirm bar hidden unless StartPrivacyActivity shows it.
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getPageTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((WebView) findViewById(R.id.web)).loadUrl("file:///android_asset/" + getPage());
    }

    String getPage() {
        return "BU4G_help.html";
    }

    String getPageTitle() {
        return "帮助";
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
