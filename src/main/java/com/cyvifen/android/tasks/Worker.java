package com.cyvifen.android.tasks;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.HashMap;

import logging.Log2;

/**
 * The service that runs tasks handed over by intent ({@link Manager#buildTaskIntent}) and
 * installs or updates a package through the store app ({@link Manager#sendAction}).
 */
public class Worker extends Service {

    /** Whether a store app is there to install packages through. */
    public static boolean isAvailable() {
        Intent store = storeIntent(CyviFenApplication.getOwnPackageName());
        return !CyviFenApplication.instance.getPackageManager().queryIntentActivities(store, 0).isEmpty();
    }

    static Intent storeIntent(String pkg) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String task = intent.getStringExtra("task");
                String action = intent.getAction();
                if (task != null) {
                    HashMap extras = new HashMap();
                    Bundle b = intent.getExtras();
                    for (String key : b.keySet()) extras.put(key, b.get(key));
                    Manager.run(BackgroundTasks.valueOf(task), extras);
                } else if ("ACTION_INSTALL_PLUGIN_PACKAGE".equals(action) || "ACTION_UPDATE_PLUGIN_PACKAGE".equals(action)) {
                    startActivity(storeIntent(intent.getStringExtra("PACKAGE_EXTRA_NAME")));
                }
            }
        } catch (Throwable t) {
            Log2.warn("Worker", "onStartCommand: " + t);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
