package com.cyvifen.android.phone;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/** The battery level (percent, -1 unknown) and charging state, read from the sticky battery broadcast. */
public class MyBatteryReceiver {

    public static volatile int level = -1;
    public static volatile boolean charging;

    public static void update() {
        Intent battery = CyviFenApplication.instance.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return;
        int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        level = raw < 0 || scale <= 0 ? -1 : raw * 100 / scale;
        charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
