package com.cyvifen.android.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.cyvifen.android.utils.Utils;

import java.util.Arrays;

/**
 * Per-package facts sent with the app list: a hash of its signing certificates, its declared
 * category and the network bytes its uid has used. Each gives 0 for a package it cannot read.
 */
public class PackageUtils {

    public static int getPackageHash(String pkg) {
        try {
            PackageInfo info = Utils.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            return info.signatures == null ? 0 : Arrays.hashCode(info.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getPackageCategory(String pkg) {
        try {
            return Utils.getPackageManager().getApplicationInfo(pkg, 0).category;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Received plus sent bytes of the package's uid since boot. */
    public static long getPackageBytesUsed(String pkg) {
        try {
            int uid = Utils.getPackageManager().getApplicationInfo(pkg, 0).uid;
            return Math.max(TrafficStats.getUidRxBytes(uid), 0) + Math.max(TrafficStats.getUidTxBytes(uid), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
