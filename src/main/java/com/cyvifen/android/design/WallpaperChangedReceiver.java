/*
 * Each received broadcast refreshes the wallpaper through a new WallpaperUpdater; the static
 * method is class-synchronized, so refreshes never overlap.
 */
package com.cyvifen.android.design;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wallpaper.WallpaperUpdater;

public class WallpaperChangedReceiver extends BroadcastReceiver {

    public WallpaperChangedReceiver() {
    }

    public synchronized static void onWallpaperChanged() {
        (new WallpaperUpdater()).refresh();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onWallpaperChanged();
    }

}
