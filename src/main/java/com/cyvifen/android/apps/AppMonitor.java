package com.cyvifen.android.apps;

import android.os.SystemClock;

import com.cyvifen.android.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import logging.Log2;

/**
 * Per-app usage seen by the foreground detector (when each app was last in front and for how
 * long today) and the listeners told about each foreground change.
 */
public abstract class AppMonitor {

    public static class Usage {
        public long lastUsedTime;
        public String appName = "";
        long todayMillis;
    }

    private static final HashMap<String, Usage> usages = new HashMap<>();
    private static final ArrayList<ForegroundListener> listeners = new ArrayList<>();
    private static long currentStart = 0;
    private static int currentDay = -1;

    /**
     * Told when the app in front changes. It registers itself on creation: with watchBoth it
     * fires when the watched package leaves or comes to the front, otherwise only when it comes
     * to the front; a null package fires on every change.
     */
    public abstract static class ForegroundListener {
        private final AppsDetector.ForegroundInfo previousState;
        private final boolean watchBoth;
        private final String watchedPackage;

        public ForegroundListener(AppsDetector.ForegroundInfo previousState, boolean watchBoth, String watchedPackage) {
            this.previousState = previousState;
            this.watchBoth = watchBoth;
            this.watchedPackage = watchedPackage;
            synchronized (listeners) {
                listeners.add(this);
            }
        }

        public abstract void onForegroundChanged(String previouslyForegroundPackage, String previouslyForegroundClass,
                                                 String currentForegroundPackage, String currentForegroundClass);

        public void unregister() {
            synchronized (listeners) {
                listeners.remove(this);
            }
        }

        boolean matches(String current) {
            return watchedPackage == null || watchedPackage.equals(current)
                    || (watchBoth && watchedPackage.equals(previousState.packageName));
        }
    }

    /** null when the app was never seen in front. */
    public static Usage getUsage(String pkg) {
        synchronized (usages) {
            return usages.get(pkg);
        }
    }

    /** Time all apps spent in front today, the one in front now included. */
    public static long getTodayUsageMillis() {
        long total = 0;
        synchronized (usages) {
            rollDay();
            for (Usage usage : usages.values()) {
                total += usage.todayMillis;
            }
            if (currentStart > 0) {
                total += SystemClock.elapsedRealtime() - currentStart;
            }
        }
        return total;
    }

    private static void rollDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (day != currentDay) {
            currentDay = day;
            for (Usage usage : usages.values()) {
                usage.todayMillis = 0;
            }
        }
    }

    /** Closes the previous app's interval, opens the current one's, then tells the listeners. */
    static void onForegroundChanged(String prevPkg, String prevCls, String pkg, String cls) {
        long now = SystemClock.elapsedRealtime();
        synchronized (usages) {
            rollDay();
            Usage prev = usages.get(prevPkg);
            if (prev != null && currentStart > 0) {
                prev.todayMillis += now - currentStart;
            }
            Usage usage = usages.get(pkg);
            if (usage == null) {
                usage = new Usage();
                try {
                    usage.appName = String.valueOf(Utils.getPackageManager().getApplicationLabel(
                            Utils.getPackageManager().getApplicationInfo(pkg, 0)));
                } catch (Exception ignored) {
                }
                usages.put(pkg, usage);
            }
            usage.lastUsedTime = System.currentTimeMillis();
            currentStart = now;
        }

        ArrayList<ForegroundListener> current;
        synchronized (listeners) {
            current = new ArrayList<>(listeners);
        }
        for (ForegroundListener listener : current) {
            try {
                if (listener.matches(pkg)) {
                    listener.onForegroundChanged(prevPkg, prevCls, pkg, cls);
                }
            } catch (Throwable t) {
                Log2.warn("AppMonitor", "listener: " + t);
            }
        }
    }
}
