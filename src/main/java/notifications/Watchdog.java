package notifications;

import android.app.Notification;
import android.content.Context;

import app.notification.MarketNotifier;

/**
 * Builder of the foreground-service notification that keeps the app's services alive.
 */
public abstract class Watchdog {

    /** A foreground notification needs a small icon, so the builder starts with the app's. */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId).setSmallIcon(MarketNotifier.getSmallIcon());
    }
}
