package download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;
import logging.Log2;

/**
 * Downloads an app's package file from the download server (the PLUGIN_DOWNLOAD_URL_KEY setting)
 * through the system's DownloadManager. Type 4 is a plugin's first install, 5 its update.
 */
public class Downloader {
    /** Returns the download id, or 0 when nothing could be queued. */
    public static long download(String fileName, int type, boolean wifiOnly, String title, String packageName, boolean hidden, boolean allowRoaming) {
        try {
            final String url = SettingsUpdater.getSettings().getValue(ConfigKeys.PLUGIN_DOWNLOAD_URL_KEY) + fileName;
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(TextUtils.isEmpty(title) ? packageName : title)
                    .setDescription(type == 5 ? "update" : "install")
                    .setDestinationInExternalFilesDir(CyviFenApplication.instance, Environment.DIRECTORY_DOWNLOADS, fileName)
                    .setAllowedOverRoaming(allowRoaming)
                    .setNotificationVisibility(hidden ? DownloadManager.Request.VISIBILITY_HIDDEN : DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (wifiOnly)
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            final DownloadManager dm = (DownloadManager) CyviFenApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE);
            final long id = dm.enqueue(request);
            Log2.info("Downloader", "download " + id + " of " + url + " for " + packageName);
            return id;
        } catch (Throwable th) {
            Log2.error("Downloader", "download " + fileName + ": " + th);
            return 0;
        }
    }
}
