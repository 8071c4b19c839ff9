package com.cyvifen.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvifen.android.netsvpn.DisclosureManager;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;

/**
 * Shows the disclosures one after another. Accepting the last one marks them checked, runs each
 * disclosure's acceptance (the privacy one hands the original intent back to NsVpnClient).
 */
public class DisclosureActivity extends Activity {
    private DisclosureManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent original = getIntent().getParcelableExtra("orig_intent");
        if (original == null) original = new Intent();
        manager = new DisclosureManager(this, v -> onAllAccepted(), original);
        manager.start();
    }

    private void onAllAccepted() {
        manager.setAccepted(true);
        DisclosureManager.checked = true;
        SharedPreferencesManager.getInstance().putBoolean("DisclosureChecked", true);
        // each records its answer; the privacy disclosure, the last, goes on with the original intent
        for (Object d : manager.disclosures) ((DisclosureManager.Disclosure) d).onAccept();
    }
}
