package protection;

import android.provider.Settings;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * Whether protection is switched on, and when that last changed (elapsedRealtime).
 */
public abstract class ProtectionState {

    public static volatile boolean enabled = true;
    public static volatile long lastChangeTime = 0;

    /**
     * Protection shows its block screens over other apps, so it needs the overlay permission
     * while it is on and the permission is not granted yet.
     */
    public static boolean needsOverlay() {
        try {
            return enabled && !Settings.canDrawOverlays(CyviFenApplication.instance);
        } catch (Throwable t) {
            return enabled;
        }
    }
}
