package com.cyvifen.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.utils.Utils;

import java.util.regex.Pattern;

/**
 * Suggests the app store page when an app matching installPattern (setting
 * SUGGEST_INSTALL_PATTERN) comes to the front.
 */
public class SuggestInstallApp extends Activity {

    public static Pattern installPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiddenActivity.pushActivity(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView text = new TextView(this);
        text.setId(R.id.suggest_install_text);
        text.setText(R.string.suggest_install_text);
        layout.addView(text);
        Button button = new Button(this);
        button.setId(R.id.suggest_install_button);
        button.setText(R.string.suggest_install_button);
        button.setOnClickListener(v -> {
            Intent intent = WebSite.createIntent(CyviFenApplication.instance, Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setAction(Intent.ACTION_MAIN);
            intent.putExtra("client_single_page", "apps_store");
            Utils.startActivity(this, intent);
            finish();
        });
        layout.addView(button);
        setContentView(layout);
    }
}
