package t;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the notification-compat builder the code names t.p_2 (an obfuscated library
 * class): hands every call on to the framework's Notification.Builder.
 */
public class p_2 {

    /** The builder. */
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** title */
        public e_2 k(CharSequence title) { builder.setContentTitle(title); return this; }
        /** text */
        public e_2 j(CharSequence text) { builder.setContentText(text); return this; }
        /** ticker */
        public e_2 z(CharSequence ticker) { builder.setTicker(ticker); return this; }
        /** large icon */
        public e_2 o(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        /** small icon */
        public e_2 v(int icon) { builder.setSmallIcon(icon); return this; }
        /** auto cancel */
        public e_2 f(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        /** sub text */
        public e_2 y(CharSequence subText) { builder.setSubText(subText); return this; }
        /** style */
        public e_2 x(c_2 style) { builder.setStyle(style.style); return this; }
        /** content intent */
        public e_2 i(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        /** progress */
        public e_2 t(int max, int progress, boolean indeterminate) { builder.setProgress(max, progress, indeterminate); return this; }
        /** build */
        public Notification b() { return builder.build(); }
    }

    /** The expanded-text style. */
    public static class c_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** expanded text */
        public c_2 h(CharSequence text) { style.bigText(text); return this; }
        /** summary line */
        public c_2 i(CharSequence summary) { style.setSummaryText(summary); return this; }
        /** expanded text (the block notification's caller) */
        public c_2 j(CharSequence text) { style.bigText(text); return this; }
    }
}
