package cleanup;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.io.File;

/** Deletes an app list's request logs (log_apps_&lt;list&gt;_*) older than a week. */
public class LogCleaner {

    static final long MAX_AGE = 7 * 24 * 3600 * 1000L;

    public static void clean(String listName) {
        File[] files = CyviFenApplication.instance.getFilesDir().listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File f : files) {
            if (f.getName().startsWith("log_apps_" + listName + "_") && now - f.lastModified() > MAX_AGE) {
                f.delete();
            }
        }
    }
}
