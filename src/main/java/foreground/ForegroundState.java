package foreground;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * The activity in front (set by the foreground detector) and the step the app expects the user
 * to be at, which the installation flow and the admin screen set.
 */
public abstract class ForegroundState {

    /** Class name of the activity in front, "" when unknown. */
    public static volatile String currentActivity = "";
    private static volatile int state = 0;

    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        state = newState;
    }

    /** Sets the state and forgets the activity in front until the detector reports it again. */
    public static void reset(int newState) {
        state = newState;
        currentActivity = "";
    }

    /**
     * The accessibility settings; with direct (API 33 and up) the page of the app's own
     * accessibility service.
     */
    public static Intent getAccessibilityIntent(boolean direct) {
        Intent intent;
        if (direct && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
                    .putExtra(Intent.EXTRA_COMPONENT_NAME, new ComponentName(CyviFenApplication.getOwnPackageName(),
                            "com.cyvifen.android.accessibility.MyAccessibilityService").flattenToString());
        } else {
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
