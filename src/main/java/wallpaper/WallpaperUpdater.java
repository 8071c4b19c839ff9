package wallpaper;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.Log2;
import theme.ThemeColors;

/**
 * Follows the device wallpaper: takes its main colour into the app's theme.
 */
public class WallpaperUpdater {

    public WallpaperUpdater() {
    }

    /** Refreshes after delayMillis (0: now, on the calling thread). */
    public static void update(int delayMillis) {
        if (delayMillis <= 0) {
            new WallpaperUpdater().refresh();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> new WallpaperUpdater().refresh(), delayMillis);
        }
    }

    public void refresh() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                return;
            }
            WallpaperColors colors = WallpaperManager.getInstance(CyviFenApplication.instance)
                    .getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
            if (colors != null) {
                ThemeColors.setFromWallpaper(colors.getPrimaryColor().toArgb());
            }
        } catch (Throwable t) {
            Log2.warn("WallpaperUpdater", "refresh: " + t);
        }
    }
}
