package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The app stopped by itself; the button runs it again (NsVpnClient's "re-runAppBySelf"). */
public class ApplicationPowerOff extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.app_stopped_by_itself);
        Button restart = new Button(this);
        restart.setText(R.string.run_app_again);
        restart.setOnClickListener(v -> {
            startActivity(new Intent(this, NsVpnClient.class).setAction("re-runAppBySelf"));
            finish();
        });
        layout.addView(text);
        layout.addView(restart);
        setContentView(layout);
    }
}
