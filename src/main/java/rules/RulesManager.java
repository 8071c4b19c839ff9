package rules;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.AppsStore;

/** The app rules in force: the current app list's allowed apps, handed to the white list. */
public class RulesManager {

    public static void reload() {
        AppsStore list = AppsDetector.currentAppsStore;
        if (list != null) {
            AppsDetector.whiteList.update(list.apps);
        }
    }
}
