package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import logging.Log2;

public abstract class PermissionHelper implements ActivityCompat.OnRequestPermissionsResultCallback
{

    private static ArrayList requiredPermissions;

    private static long lastRequestTime;

    public synchronized static void requestPermissions(boolean appStart, Activity context, int requestCode, String... permissions) {
        try {

            // appStart bypasses the throttle; otherwise at most one request per 300000 ms (five
            // minutes). A skipped request is not retried here.
            if (appStart || SystemClock.elapsedRealtime() - lastRequestTime > 300000) {
                lastRequestTime = SystemClock.elapsedRealtime();
                ActivityCompat.requestPermissions(context, permissions, requestCode);
            }

            else {
                Log2.log("RequestPermissions", "MyRequestPermissions not poping permission screen beacause too close to last time");
            }
        }

        catch (Throwable e) {
            Log2.log("RequestPermissions", "MyRequestPermissions " + e);
        }
    }

    public synchronized static boolean isPermissionGranted(Context context, String permission) {
        int result = PackageManager.PERMISSION_DENIED;
        try {

            result = ContextCompat.checkSelfPermission(context, permission);
        } catch (Throwable ignored) {
        }
        // An exception leaves PERMISSION_DENIED.
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public synchronized static boolean isAppPermissionGranted(String permission) {
        return isPermissionGranted(CyviFenApplication.instance, permission);
    }

    // Checks the result of the first storage permission found in the request
    public static boolean isStoragePermissionGranted(String[] permissions, int[] grantResults)
    {
        int length = permissions.length;
        boolean granted = false;
        int foundIndex = -1;
        int permissionIndex = 0;
        // Stops at the first storage entry, so later storage entries are ignored; returns false
        // when none was requested.
        while (permissionIndex < length && foundIndex < 0) {
            String permission = permissions[permissionIndex];

            switch (permission)
            {
                case "android.permission.MANAGE_EXTERNAL_STORAGE":
                case "android.permission.READ_EXTERNAL_STORAGE":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    foundIndex = permissionIndex;
                    break;
                default:
                    break;
            }
            permissionIndex++;
        }
        // Assumes grantResults is index-aligned with permissions.
        if (foundIndex >= 0 && grantResults[foundIndex] == PackageManager.PERMISSION_GRANTED)
            granted = true;
        return granted;
    }

    public static String[] getRequiredPermissions() {
        return (String[]) getRequiredPermissionList().toArray(new String[0]);
    }

    public static ArrayList getRequiredPermissionList()
    {
        // Built once, so the Chromebook check only affects the first call; READ_SMS is left out on
        // Chromebooks.
        if (requiredPermissions == null) {

            requiredPermissions = new ArrayList(3);
            requiredPermissions.add("android.permission.GET_ACCOUNTS");
            requiredPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            if (!DeviceInfo.isChromeBook()) {
                requiredPermissions.add("android.permission.READ_SMS");
            }
            requiredPermissions.add("com.google.android.providers.gsf.permission.READ_GSERVICES");
            requiredPermissions.add("android.permission.ACCESS_FINE_LOCATION");
            requiredPermissions.add("android.permission.READ_PHONE_STATE");
        }
        return requiredPermissions;
    }

    public synchronized static void requestPermissionIfMissing(Activity context, String permission, boolean appStart)
    {
        try {
            if (!isPermissionGranted(context, permission))
                requestPermissions(appStart, context, 100, permission);
        } catch (Throwable ignored) {
        }
    }

    public static void requestWorkerPermission(String permission)
    {
        // Uses whatever activity the application reports as current for a worker waiting on a
        // permission.
        requestPermissionIfMissing(CyviFenApplication.getCurrentActivity(CyviFenApplication.StartReason.WORKER_WAIT_PERMISSION, -1), permission, false);
    }

    public static void requestMissingPermissions(Activity context, HashMap permissions, int requestCode, boolean appStart)
    {
        // Only entries marked true decide whether to ask, but every key in the map is requested
        // together.
        if (hasMissingPermissions(permissions))
            requestPermissions(appStart, context, requestCode, (String[]) permissions.keySet().toArray(new String[0]));
    }

    private static boolean hasMissingPermissions(HashMap permissions)
    {
        for (Map.Entry entry : (Set<Map.Entry>) permissions.entrySet())
        {
            if (((Boolean) entry.getValue()).booleanValue() && !isAppPermissionGranted((String) entry.getKey()))
                return true;
        }
        return false;
    }
}
