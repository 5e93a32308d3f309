package cn.lantavex.bu4g;

/**
 * Shows the bundled privacy page, without the agree and disagree buttons of StartPrivacyActivity.
 */
public class PrivacyActivity extends HelpActivity {

    @Override
    String getPage() {
        return "BU4G_privacy.html";
    }

    @Override
    String getPageTitle() {
        return "隐私协议";
    }
}
