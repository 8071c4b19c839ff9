package com.cyvifen.android.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

/**
 * The block page: names the blocked app (extra BlockedPackage) and why (extra Cause), shows the
 * server's block page when extra Url is set; Close sends the user home.
 */
public class BlockerPopup extends Activity {

    public static Intent createIntent(Context context, String pkg, String cause, String url) {
        return new Intent(context, BlockerPopup.class)
                .putExtra("BlockedPackage", pkg)
                .putExtra("AppsData", "")
                .putExtra("Cause", cause)
                .putExtra("Time", "")
                .putExtra("Url", url)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiddenActivity.pushActivity(this);
        setContentView(R.layout.blocker_popup);
        showBlock(getIntent());
        findViewById(R.id.blocker_close).setOnClickListener(v -> {
            CyviFenApplication.instance.launchHomeIntent();
            finish();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showBlock(intent);
    }

    private void showBlock(Intent intent) {
        String pkg = Utils.nullToEmpty(intent.getStringExtra("BlockedPackage"));
        String cause = Utils.nullToEmpty(intent.getStringExtra("Cause"));
        String url = Utils.nullToEmpty(intent.getStringExtra("Url"));
        String appName = pkg;
        try {
            appName = String.valueOf(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)));
        } catch (Exception ignored) {
        }
        ((TextView) findViewById(R.id.blocker_app_name)).setText(getString(R.string.blocker_title, appName));
        ((TextView) findViewById(R.id.blocker_cause)).setText(NsVpnService.blockCauseText(this, cause));
        if (url.length() > 0) {
            ((WebView) findViewById(R.id.blocker_web)).loadUrl(url);
        }
    }
}
