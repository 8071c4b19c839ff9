package theme;

import android.content.res.Configuration;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * Text colour of the app's lists: light text in night mode, dark text otherwise.
 */
public abstract class ColorTheme {

    public static String getTextColor() {
        int mode = CyviFenApplication.instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES ? "#FFFFFF" : "#000000";
    }
}
