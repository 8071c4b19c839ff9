package com.cyvifen.android.netsvpn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.cyvifen.android.utils.Utils;

import location.LocationHelper;
import logging.Logger;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Holds device identifiers in static fields, each loaded on first use. Once a load has run, the
 * phone number and MAC fields hold a string, "" if unavailable, and are never null again, so a
 * failed load is not retried.
 */
public class DeviceInfo {
    private static String phoneNumber;
    /**
     * "-" marks the hardware id as unresolved, and getHardwareId keeps retrying while it holds
     * this value.
     */
    private static String hardwareId = "-";
    private static String wifiMacAddress;
    private static Boolean lowRamDevice;

    public static String getDeviceInfo() {
        // Stays empty if any line below throws, because result is assigned only after the whole
        // block is built.
        String result = "";
        try {
            String versionInfo = "_________________________________________\n\n" +
                    "Device info:\n\n";

            versionInfo += Utils.formatLine("MyVersion", "41.15");
            versionInfo += Utils.formatLine("MyVersionInt", String.valueOf(4115));
            versionInfo += Utils.formatLine("MyDeviceHardwareId", getHardwareId());
            versionInfo += Utils.formatLine("MyWifiMacAddress", getWifiMacAddressValue());
            versionInfo += Utils.formatLine("DefaultLang", getLanguage());
            versionInfo += Utils.formatLine("DefaultCountry", getCountry());
            versionInfo += Utils.formatLine("CountryCodeByIp", SharedPreferencesManager.getString("country_code_by_ip", ""));
            versionInfo += Utils.formatLine("RTL", String.valueOf(isRtl()));
            versionInfo += Utils.formatLine("GOOGLE_PLAY_APK", String.valueOf(false));

            result = versionInfo;
        } catch (Exception ignored) {
        }

        return result;
    }


    synchronized static String getAccountEmails() {
        String result = "";
        try {
            Account[] accounts = AccountManager.get(CyviFenApplication.instance.getBaseContext()).getAccounts();
            for (Account account : accounts) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    result+=(account.name)+",";
                }
            }
            if (result.endsWith(",")) {
                result = result.substring(0, result.length() - 1);
            }
        } catch (Exception ignored) {
        }

        return result;
    }



    public static boolean isRtl() {
        return isHebrew();
    }

    public static boolean isHebrew() {
        return getLanguage().equals("iw");
    }


    private static String getCountry() {
        String result = "";
        try {
            result = Locale.getDefault().getCountry();
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Left-pads with '0' to at least 16 characters, e.g. "1a2b" becomes "0000000000001a2b". A null
     * setting throws here, and getHardwareId catches it.
     */
    private static String getAndroidId() {
        String androidId = Settings.Secure.getString(CyviFenApplication.instance.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        while (androidId.length() < 16)
            androidId = "0" + androidId;
        return androidId;
    }

    public static String getLanguage() {
        String result = "";
        try {
            result = Locale.getDefault().getLanguage();
        } catch (Exception ignored) {
        }
        return result;
    }

    public static Location getLocation() {
        Location location = LocationHelper.getLastLocation();
        Logger.debug("DeviceInfo", "getLocation: " + location);
        return location;
    }


    /**
     * Cached in memory after the first successful resolve. The value is compared with the stored
     * MY_HwID. On a mismatch, the new id is stored, the old one goes to LAST_HwID, and a
     * background report starts.
     */
    public synchronized static String getHardwareId() {
        if (hardwareId.equals("-")) {
            try {
                String deviceHardwareId = getAndroidId();

                // without preferences the id is returned but not cached
                if (!SharedPreferencesManager.isInitialized()) {
                    return deviceHardwareId;
                }
                String lastDeviceHardwareId = SharedPreferencesManager.getString("MY_HwID", "-");
                if (lastDeviceHardwareId.equals("-")) {
                    SharedPreferencesManager.getInstance().putString("MY_HwID", deviceHardwareId);
                } else if (!lastDeviceHardwareId.equals(deviceHardwareId)) {
                    String log = "change HwID detect: last - " + lastDeviceHardwareId + ", new - " + deviceHardwareId;

                    Utils.reportError(new Exception(log), "DeviceInfo", log, 3);

                    // last changed
                    SharedPreferencesManager.getInstance()
                            .putString("MY_HwID", deviceHardwareId) // save new hwid
                            .putString("LAST_HwID", lastDeviceHardwareId); // save last hwid

                    // Must run after LAST_HwID is written, because the report loop runs only while
                    // that key exists.
                    startReportHwIdChange();
                }
                hardwareId = deviceHardwareId;


            } catch (Throwable e) {
                // Reset so that the next call tries again.
                hardwareId = "-";
                try {
                    Utils.reportError(e, "DeviceInfo", "trying to get device hardware id " + e, 3);
                } catch (Exception ignore) {
                }
            }
        }
        return hardwareId;
    }

    static String getPhoneNumber() {
        if (phoneNumber == null) loadPhoneNumber();
        return phoneNumber;
    }

    static String getWifiMacAddressValue() {
        if (wifiMacAddress == null) loadWifiMacAddress();
        return wifiMacAddress;
    }

    /**
     * Expects an id of at least 8 characters. Android ids are padded to 16, but the "-"
     * placeholder is shorter and makes substring throw.
     */
    public static String getHardwareIdPrefix() {
        return getHardwareId().substring(0, 8);
    }

    public static boolean isChromeBook() {
        try {
            return CyviFenApplication.instance.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        } catch (Exception err) {
            Logger.debug("DeviceInfo", "isChromeBook got error: " + err);
            return false;
        }
    }

    /**
     * Defaults to true when no answer is obtained. Below API 24 the static method is reached by
     * reflection, and a null result keeps true.
     */
    public static boolean supportsMultipleUsers() {
        boolean return_value = true;

        try {
            int version = Build.VERSION.SDK_INT;
            if (version >= 24 /* Android 7 */) {
                return_value = UserManager.supportsMultipleUsers();
            } else {
                Method method = UserManager.class.getDeclaredMethod("supportsMultipleUsers");
                Object out = method.invoke(null);
                if (out!=null) {
                    return_value = (boolean) out;
                }
            }
        } catch (Throwable ex) {
            Logger.error("DeviceInfo", "on isDeviceSupportsMultiUsers", ex, 0);
        } finally {
            Logger.info("DeviceInfo", "device supports multiple users: " + return_value);
        }

        return return_value;
    }

    public static boolean isAndroidGo() {
        // Cached only on success. A failure returns false without caching, so the next call
        // queries again.
        if (null == lowRamDevice) {
            try {
                ActivityManager activityManager = (ActivityManager) CyviFenApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
                lowRamDevice = activityManager.isLowRamDevice();
                Logger.debug("DeviceInfo", "checkIsAndroidGo - isLowRamDevice: " + lowRamDevice);
            } catch (Exception err) {
                Logger.debug("DeviceInfo", "checkIsAndroidGo got error: " + err);
                return false;
            }
        }
        return lowRamDevice;
    }

    private static void reportHwIdChange() {
        try {
            Utils.log("DeviceInfo", "reportServerAboutChangeHwIDIfNeeded - do request", 3);
            int reportErrorRetryCount = 1;
            // Repeats until the server confirms or LAST_HwID is removed. The delay is n²·500 ms:
            // 500 ms, 2 s, 4.5 s, 8 s… From the 25th retry it is capped at 5 min (25²·500 = 312500
            // ms > 300000).
            while (SharedPreferencesManager.contains("LAST_HwID")) {
                try {
                    ServerClient.ServerRequest request = new ServerClient.ServerRequest("changeHardwareId");
                    ServerClient.send(request);
                    // Both the request flag and a non-empty "ok" value are needed to clear
                    // LAST_HwID.
                    if (request.connected && !Utils.isNullOrEmpty(request.getResponseParam("ok"))) {
                        Utils.log("DeviceInfo", "reportServerAboutChangeHwIDIfNeeded - got ok response", 3);
                        SharedPreferencesManager.getInstance().remove("LAST_HwID");
                        return;
                    }
                } catch (Throwable t) {
                    Logger.debug("DeviceInfo", "reportServerAboutChangeHwIDIfNeeded - run - Error: " + Log.getStackTraceString(t));
                }
                //sleep
                SystemClock.sleep(Math.min(reportErrorRetryCount * reportErrorRetryCount * 500, 5 * 60 * 1000));

                reportErrorRetryCount++;
            }
        } catch (Throwable err) {
            Utils.reportError(err, "DeviceInfo", "reportServerAboutChangeHwIDIfNeeded got error (inside thread): " + err, 1);
        }
    }

    private static void startReportHwIdChange() {
        try {
            // Runs on its own thread because the loop sleeps and may never end.
            Thread thread = new Thread(DeviceInfo::reportHwIdChange);
            thread.start();
        } catch (Throwable err) {
            Utils.reportError(err, "DeviceInfo", "reportServerAboutChangeHwIDIfNeeded got error (outside thread): " + err, 1);
        }
    }

    /**
     * Stores "" when there is no telephony service, no number, or an error.
     */
    private static void loadPhoneNumber() {
        String result;
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) CyviFenApplication.instance.getSystemService(Context.TELEPHONY_SERVICE));
            if (null != telephonyManager) {
                result = telephonyManager.getLine1Number();
            } else {
                result = "";
            }
        } catch (Exception ignored) {
            result = "";
        }
        if (result == null) {
            result = "";
        }
        phoneNumber = result;
    }

    /**
     * A missing service, a null MAC or an error all store "".
     */
    private static void loadWifiMacAddress() {
        String result;
        try {
            WifiManager wifiManager = (WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager) {
                result = wifiManager.getConnectionInfo().getMacAddress();
            } else {
                result = null;
            }
        } catch (Exception ignored) {
            result = "";
        }
        if (null == result) {
            result = "";
        }
        wifiMacAddress = result;
    }
}
