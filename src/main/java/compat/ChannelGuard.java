package compat;

import android.os.Build;

/**
 * Throws below API 26, where notification channels and channel builders do not exist.
 */
public abstract class ChannelGuard {

    public static void ensure() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("notification channels need API 26");
        }
    }
}
