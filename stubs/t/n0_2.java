package t;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for the notification-manager-compat the code names t.n0_2 (an obfuscated library
 * class): hands on to the framework's NotificationManager.
 */
public class n0_2 {
    private final NotificationManager manager;

    private n0_2(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** from(context) */
    public static n0_2 b(Context context) {
        return new n0_2(context);
    }

    /** notify(id, notification) */
    public void d(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
