package upgrade;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import logging.Log2;

/** Notices that the app was upgraded since the last check (the preference LastRunVersion). */
public class UpgradeChecker {

    static final int VERSION = 4115;

    /** True when this version runs for the first time; force logs the result either way. */
    public static boolean check(boolean force) {
        int last = SharedPreferencesManager.getInt("LastRunVersion", 0);
        boolean upgraded = last != VERSION;
        if (upgraded) {
            SharedPreferencesManager.getInstance().putInt("LastRunVersion", VERSION);
            Log2.info("UpgradeChecker", "upgraded from " + last + " to " + VERSION);
        } else if (force) {
            Log2.info("UpgradeChecker", "version " + VERSION + " unchanged");
        }
        return upgraded;
    }
}
