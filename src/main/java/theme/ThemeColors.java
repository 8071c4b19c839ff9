package theme;

import android.graphics.Color;

/**
 * The title colour of the app's screens: the wallpaper's main colour when it is dark enough to
 * read on the white screens (set by WallpaperUpdater), black otherwise.
 */
public abstract class ThemeColors {

    private static volatile String titleColor = "#000000";

    public static String getTitleColor() {
        return titleColor;
    }

    /** Takes the colour when its luminance leaves enough contrast with white. */
    public static void setFromWallpaper(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        titleColor = luminance < 0.5 ? String.format("#%06X", color & 0xFFFFFF) : "#000000";
    }
}
