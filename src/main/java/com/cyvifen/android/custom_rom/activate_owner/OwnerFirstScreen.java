package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.content.Intent;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

/**
 * Launches the first stage screen, replacing the calling activity when one is given.
 */
public class OwnerFirstScreen extends OwnerMainScreen
{


    public static void startScreen(Activity activity)
    {
        try
        {
            // With no activity, the application instance is the context and nothing is finished.
            if (activity == null)
            {
                Utils.startActivitySafely(CyviFenApplication.instance, new Intent(CyviFenApplication.instance, OwnerFirstScreen.class));
            }
            else
            {
                Utils.startActivitySafely(activity, new Intent(activity, OwnerFirstScreen.class));
                // The caller is closed so it does not stay beneath the new screen.
                activity.finish();
            }
        }
        catch (Throwable ignored) {
        }
    }

}
