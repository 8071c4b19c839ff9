package com.cyvifen.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.Log2;
import logging.Logger;

/** Helpers shared by every part of the app: files, packages, activities, checksums and logging. */
public class Utils {

    /** A named parameter of a server request. */
    public static class Param {
        public final String name;
        public final String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** How formatText treats the text: EMPTY keeps it as it is. */
    public enum TextFormat { EMPTY, TRIMMED }

    /** The app's settings as a whole. */
    public static class Settings {
        public static void reload() {
            app.updater.SettingsUpdater.getSettings().reload();
        }
    }

    /** Values kept in the app's preferences. */
    public static class Storage {
        public static void saveString(String key, String value) {
            SharedPreferencesManager.getInstance().putString(key, value);
        }
    }

    // ---- text ----

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /** Null, blank, "null", or a resource id of 0 (DynamicScreenBuilder passes 0 for "no text"). */
    public static boolean isEmptyValue(Object o) {
        return o == null || o.toString().trim().isEmpty() || o.toString().equals("null") || Integer.valueOf(0).equals(o);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String formatText(String s, TextFormat format) {
        if (s == null) return "";
        return format == TextFormat.TRIMMED ? s.trim() : s;
    }

    public static String formatLine(String key, String value) {
        return key + "=" + value + "\n";
    }

    public static String formatTime(Long ms, boolean withMillis) {
        if (ms == null) return "";
        return new SimpleDateFormat(withMillis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    /** True when token is one of the separator-delimited entries of list. */
    public static boolean containsToken(String list, String token, String separator) {
        if (list == null || token == null) return false;
        return Arrays.asList(list.split(java.util.regex.Pattern.quote(separator))).contains(token);
    }

    public static String hashString(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    public static String intentToString(Intent intent) {
        if (intent == null) return "null";
        return intent.toUri(0);
    }

    public static String getString(int resId, Object... args) {
        return CyviFenApplication.instance.getString(resId, args);
    }

    /** A string resource looked up by its name; the name itself when there is none. */
    public static String getString(String name) {
        Context ctx = CyviFenApplication.instance;
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? name : ctx.getString(id);
    }

    public static String getTextByKey(String key) {
        return getString(key);
    }

    public static long currentTime() {
        return com.cyvifen.android.apps.TimeUtil.getCurrentTime();
    }

    /** MIME types the frame check does not scan. */
    public static boolean isSkipped(String mime) {
        return mime == null || !mime.startsWith("video/");
    }

    /** Packages logged in detail (the app's own package). */
    public static boolean isSpecialPackage(String pkg) {
        return pkg != null && pkg.equals(CyviFenApplication.getOwnPackageName());
    }

    // ---- checksums ----

    private static long sum16(byte[] data, int length, long sum) {
        for (int i = 0; i + 1 < length; i += 2)
            sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
        if (length % 2 == 1) sum += (data[length - 1] & 0xFF) << 8;
        return sum;
    }

    private static long fold(long sum) {
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return ~sum & 0xFFFF;
    }

    /** IPv4 header checksum over the first 20 bytes (the checksum field must hold zero). */
    public static long ipChecksum(byte[] header) {
        return fold(sum16(header, 20, 0));
    }

    /** TCP/UDP checksum with the pseudo header; addresses are 4 or 16 bytes. */
    public static long transportChecksum(byte protocol, int length, byte[] srcIp, byte[] dstIp, boolean oddLength, byte[] payload) {
        long sum = sum16(srcIp, srcIp.length, 0);
        sum = sum16(dstIp, dstIp.length, sum);
        sum += protocol & 0xFF;
        sum += length;
        sum = sum16(payload, oddLength ? length : length & ~1, sum);
        return fold(sum);
    }

    // ---- files ----

    private static File fileFor(String name) {
        return name.startsWith("/") ? new File(name) : new File(CyviFenApplication.instance.getFilesDir(), name);
    }

    /** The text of a file given by absolute path or by name in the app's files; "" when missing. */
    public static String readFile(String name) {
        try {
            return new String(readFileBytes(name), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] readFileBytes(String name) throws java.io.IOException {
        try (InputStream in = new java.io.FileInputStream(fileFor(name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Writes a file; mode Context.MODE_APPEND appends. */
    public static void writeFileBytes(int mode, String name, byte[] data) {
        File f = fileFor(name);
        try (FileOutputStream out = new FileOutputStream(f, (mode & Context.MODE_APPEND) != 0)) {
            out.write(data);
        } catch (Exception e) {
            Logger.warn("Utils", "writeFile " + name + " failed: " + e);
        }
    }

    public static void writeFile(int mode, String name, byte[] data) {
        writeFileBytes(mode, name, data);
    }

    public static void writeFile(int mode, String name, String data) {
        writeFileBytes(mode, name, data.getBytes());
    }

    public static void writeFile(String name, String data) {
        writeFileBytes(Context.MODE_PRIVATE, name, data.getBytes());
    }

    /** Writes the file only when its content differs; true when it was written. */
    public static boolean writeFileIfChanged(int mode, String name, byte[] data) {
        try {
            if (Arrays.equals(readFileBytes(name), data)) return false;
        } catch (Exception ignored) {
        }
        writeFileBytes(mode, name, data);
        return true;
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
        }
    }

    public static Drawable loadDrawable(String path) {
        return Drawable.createFromPath(fileFor(path).getAbsolutePath());
    }

    // ---- packages ----

    public static PackageManager getPackageManager() {
        return CyviFenApplication.instance.getPackageManager();
    }

    public static PackageInfo getPackageInfo(String pkg) throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(pkg, 0);
    }

    public static boolean isPackageInstalled(String pkg) {
        try {
            getPackageInfo(pkg);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getPackageVersion(String pkg) {
        try {
            return String.valueOf(getPackageInfo(pkg).versionCode);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- activities, threads, commands ----

    public static void startActivity(Context ctx, Intent intent) {
        if (intent == null) return;
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Starts the activity; a failure is logged and not thrown. */
    public static boolean startActivitySafe(Context ctx, Intent intent) {
        try {
            startActivity(ctx, intent);
            return true;
        } catch (Exception e) {
            Logger.warn("Utils", "startActivity failed: " + e);
            return false;
        }
    }

    public static boolean startActivitySafely(Context ctx, Intent intent) {
        return startActivitySafe(ctx, intent);
    }

    public static boolean startActivityForResultSafe(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            Logger.warn("Utils", "startActivityForResult failed: " + e);
            return false;
        }
    }

    public static void runOnUiThread(Activity activity, Runnable r) {
        activity.runOnUiThread(r);
    }

    public static void startThread(Thread t) {
        t.setDaemon(true);
        t.start();
    }

    /** Runs a shell command and returns its output (with its error output when withErrors). */
    public static String runCommand(String command, boolean withErrors) throws java.io.IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command).redirectErrorStream(withErrors);
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        p.waitFor();
        return out.toString();
    }

    /** Starts the VPN service (it asks for consent when it is not given yet). */
    public static void connect(boolean force) {
        com.cyvifen.android.MyClassesHelper.ForegroundServiceHelper.startService(new Intent(CyviFenApplication.instance, NsVpnService.class));
    }

    /** Re-reads the installation and protection state. */
    public static void refreshAppState() {
        CyviFenApplication.ProtectionState.refresh();
    }

    /** Starts again the services that should run. */
    public static void refreshServices() {
        CyviFenApplication.instance.startServices();
    }

    /** Goes back to the home screen, leaving no installation screen over it. */
    public static void cleanUpEnvironment() {
        CyviFenApplication.instance.launchHomeIntent();
    }

    public static TextView createSupportText(Activity activity, ViewGroup parent, boolean localized, String customText) {
        TextView view = new TextView(activity);
        view.setText(isEmpty(customText) ? (localized ? getString("support_text") : "support_text") : customText);
        parent.addView(view);
        return view;
    }

    public static void showToast(int resId, Context ctx) {
        android.widget.Toast.makeText(ctx, resId, android.widget.Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context ctx, int resId) {
        showToast(resId, ctx);
    }

    public static void showMessage(String message, Context ctx) {
        android.widget.Toast.makeText(ctx, message, android.widget.Toast.LENGTH_LONG).show();
    }

    // ---- wifi ----

    /** Keys ("nssid" + SSID) of the configured wifi networks. */
    @SuppressWarnings("deprecation")
    public static ArrayList<String> getWifiNetworkKeys() {
        ArrayList<String> keys = new ArrayList<>();
        try {
            WifiManager wm = (WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if (list != null)
                for (WifiConfiguration c : list) keys.add("nssid" + (c.SSID == null ? "" : c.SSID.replace("\"", "")));
        } catch (Exception e) {
            Logger.warn("Utils", "getWifiNetworkKeys: " + e);
        }
        return keys;
    }

    @SuppressWarnings("deprecation")
    public static void addWifiNetwork(String ssid, String key) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        if (isEmpty(key)) c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else c.preSharedKey = "\"" + key + "\"";
        WifiManager wm = (WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE);
        int id = wm.addNetwork(c);
        if (id >= 0) wm.enableNetwork(id, false);
    }

    // ---- logging ----

    public static void log(String tag, String msg, int level) {
        Logger.debug(tag, msg);
    }

    public static void logDebug(String msg) {
        Logger.debug("", msg);
    }

    public static void logInfo(String tag, String msg, int level) {
        Logger.info(tag, msg);
    }

    public static void logWithLevel(String tag, String msg, int level) {
        Logger.debug(tag, msg);
    }

    public static void logError(String tag, String msg, int level) {
        Logger.error(tag, msg, null, level);
    }

    public static void logException(Throwable t, String tag, String msg, int level) {
        Logger.error(tag, msg, t, level);
    }

    public static void reportError(Throwable t, String tag, String msg, int level) {
        Logger.error(tag, msg, t, level);
        Log2.report(tag, msg + ": " + t);
    }

    public static void reportException(Throwable t, String tag, String msg, int level) {
        reportError(t, tag, msg, level);
    }

    public static void writeLog(String tag, String msg, boolean isError) {
        if (isError) Logger.error(tag, msg, null, 3);
        else Logger.debug(tag, msg);
    }

    public static void writeLog(String tag, String msg, int level) {
        Logger.debug(tag, msg);
    }

    /** A string resource formatted with the given arguments. */
    public static String formatString(int resId, Object... args) {
        return CyviFenApplication.instance.getString(resId, args);
    }

    /** Starts a screen that pops up over others, its kind (a string resource) in the extra "PopType". */
    public static boolean startPopActivity(Context ctx, Intent intent, int typeResId) {
        intent.putExtra("PopType", ctx.getString(typeResId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startActivitySafe(ctx, intent);
    }
}
