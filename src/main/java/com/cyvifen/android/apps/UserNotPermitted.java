package com.cyvifen.android.apps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.R;

/** Tells the user that the app may not run on this device now. */
public class UserNotPermitted extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.user_not_permitted);
        setContentView(text);
    }
}
