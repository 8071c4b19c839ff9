package compat;

import android.app.NotificationChannel;

/**
 * Builds notification channels (API 26 and up; callers check the level or ChannelGuard).
 */
public abstract class NotificationChannels {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
