package com.cyvifen.android.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.R;

/**
 * Tells the user to restart the device: after the VPN was taken away the network stays closed
 * until a reboot. The caller may pass its own text in EXTRA_MESSAGE_STRING.
 */
public class NeedToDoRebootAfterVpnRevoke extends Activity {

    public static final String EXTRA_MESSAGE_STRING = "EXTRA_MESSAGE_STRING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE_STRING);
        if (message == null)
            message = getString(R.string.need_reboot_after_vpn_revoke);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        final TextView text = new TextView(this);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        final Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> finish());
        layout.addView(ok);
        setContentView(layout);
    }
}
