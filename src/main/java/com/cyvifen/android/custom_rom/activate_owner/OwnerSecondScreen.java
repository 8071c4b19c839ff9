package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.content.Intent;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import logging.Log2;

public class OwnerSecondScreen extends OwnerMainScreen
{


    /**
     * Same launch rules as OwnerFirstScreen: with no activity, the application context is used;
     * otherwise the caller is finished. Failures are logged.
     */
    public static void startScreen(Activity activity) {
        try {
            if (activity == null) {
                Utils.startActivitySafely(CyviFenApplication.instance, new Intent(CyviFenApplication.instance, OwnerSecondScreen.class));
            } else {
                Utils.startActivitySafely(activity, new Intent(activity, OwnerSecondScreen.class));
                activity.finish();
            }
        } catch (Throwable e) {
            Log2.log("OwnerSecondScreen", "StartMe OwnerSecondScreen" + e);

        }
    }
}
