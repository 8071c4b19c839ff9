/*
 * Shows a small semi-transparent clock overlay, holding the current HH:mm time over an image kept
 * in a private file, while the device is locked or just after the system UI was in front.
 * refreshIconState and the foreground listener decide from the app in front, the keyguard state
 * and the settings whether to start this service or remove the overlay, and onStartCommand then
 * adds the view through showIcon. All state is static: the cached image, a weak reference to the
 * shown view, the window manager and one handler that repeats the time update every 20 seconds.
 * The image's next refresh time is kept in shared preferences and is pushed 14 days ahead whenever
 * the file is saved or an update is scheduled.
 */
package com.cyvifen.android.design;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvifen.android.MyClassesHelper.ForegroundServiceHelper;
import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.apps.AppMonitor;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.AppsStore;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.netsvpn.Survive;
import com.cyvifen.android.utils.Utils;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.Log2;

public class FloatIcon extends MyService {

    /**
     * Cached image; null means it is reread on the next show, or that the icon setting is off.
     */
    public static Drawable iconDrawable;
    /**
     * Weakly held so this static field does not keep the overlay view alive; get() may return null
     * once the view is collected.
     */
    public static WeakReference iconViewRef;
    /**
     * Created lazily by showIcon or scheduleUpdate; the time updates and the delayed refresh both
     * run on it.
     */
    private static Handler handler;
    private static final Intent launchIntent = new Intent(CyviFenApplication.instance, FloatIcon.class);
    private static AppMonitor.ForegroundListener stateListener;


    public FloatIcon() {
        super();

    }

    /**
     * Adds the clock icon as an overlay window and starts its time updates.
     */
    static private void showIcon() {

        try {
            // Drops any earlier overlay first, so repeated starts do not stack two icons.
            removeIcon();

            TextView textView = new TextView(CyviFenApplication.instance);
            iconViewRef = new WeakReference(textView);

            Drawable drawable = loadIconDrawable();

            // A drawable with zero minimum height is treated as unusable, and the bundled small
            // icon is used instead.
            if (drawable != null && drawable.getMinimumHeight() > 0) {
                textView.setBackground(drawable);
            } else {
                // no resource for this configuration or loading failed
                textView.setBackgroundResource(R.drawable.ns_icon_small);
            }
            updateIconTime();
            textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(Color.BLACK);

            Point size = new Point(480, 640); // width x height
            // The 480x640 fallback is overwritten with the real display size in pixels.
            getWindowManager().getDefaultDisplay().getSize(size);

            WindowManager.LayoutParams overlayParams = BlockerPopupService.createOverlayParams(true,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            overlayParams.alpha = 0.4F;

            overlayParams.gravity = Gravity.START | Gravity.TOP;
            overlayParams.height = 300;
            overlayParams.width = 300;
            // The 300x300 pixel icon sits a tenth of the screen in from the top-left corner: on a
            // 1080x2400 display x is 108 and y is 240.
            overlayParams.x = size.x / 10;
            overlayParams.y = size.y / 10;

            getWindowManager().addView(textView, overlayParams);


            if (handler == null) {
                handler = new Handler();
            }

            // Removing first keeps a single pending update task; the first tick comes 100 ms after
            // the view is added.
            handler.removeCallbacks(updateTask);
            handler.postDelayed(updateTask, 100);
        } catch (Throwable ignored) {

        }
    }

    private static Drawable loadIconDrawable() {
        // Only the value "1" enables the image; any other value clears the cache, so showIcon
        // falls back to the bundled icon.
        if (SettingsUpdater.getSettings().getSettingValue(ConfigKeys.ICON_ENABLED_SETTING).equals("1")) {
            if (iconDrawable == null) {
                iconDrawable = readIconFile();
            }
        } else {
            iconDrawable = null;
        }
        return iconDrawable;
    }

    private static Drawable readIconFile() {
        try {
            // Any failure to read or decode the file gives null, which also leads to the bundled
            // icon.
            byte[] imageBytes = Utils.readFileBytes("FloatIconFileName");
            return ExifBitmapUtils.createDrawable(imageBytes);
        } catch (Exception e) {
            return null;
        }
    }

    public static long getNextIconUpdateTime() {
        return SharedPreferencesManager.getLong("NextIconUpdateTime", 0);
    }

    private static WindowManager getWindowManager() {
        if (windowManager == null) {
            try {
                windowManager = (WindowManager) CyviFenApplication.instance.getSystemService(WINDOW_SERVICE);
            } catch (Throwable t) {
                Log2.error("FloatIcon", "On 'GetWinManager' " + t);
            }
        }
        return windowManager;
    }

    private static WindowManager windowManager;


    /**
     * False while the screen is off or protection is inactive, and for the keyguard case also
     * false unless the keyguard is in restricted input mode; otherwise the show-on-keyguard or
     * show-on-apps setting decides.
     */
    private static boolean isIconAllowed(boolean onKeyguard) {
        if (!AppsDetector.screenOn
                || !CyviFenApplication.ProtectionState.isProtectionActive()
                || (onKeyguard && !AppsDetector.getKeyguardManager().inKeyguardRestrictedInputMode())) {
            return false;
        }

        return SettingsUpdater.isSettingEnabled(onKeyguard ? ConfigKeys.SHOW_ICON_ON_KEYGUARD : ConfigKeys.SHOW_ICON_ON_APPS);
    }

    private static boolean isSurviveActive() {
        return Survive.areAllThreadsAlive();
    }

    public static void saveIconFile(byte[] bytes) {
        // The cache is cleared only when the file contents changed, so the next show rereads it.
        boolean changed = Utils.writeFileIfChanged(Activity.MODE_PRIVATE, "FloatIconFileName", bytes);
        if (changed) {
            iconDrawable = null;
        }
        // 14 days is 1,209,600,000 ms, which still fits in an int before it is added to the
        // current time.
        setNextIconUpdateTime(TimeUtil.now() + 14 * 24 * 3600 * 1000);
    }

    public static void setNextIconUpdateTime(long dateInMillis) {
        SharedPreferencesManager.getInstance().putLong("NextIconUpdateTime", dateInMillis);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void removeIcon() {
        try {
            if (getWindowManager() != null) {
                try {
                    // If the view was never added or its reference was collected, removeView
                    // throws and the error is ignored.
                    getWindowManager().removeView((View) iconViewRef.get());
                } catch (Exception ignored) {
                }
            }
            if (handler != null) {
                handler.removeCallbacks(updateTask);
            }
        } catch (Throwable t) {
            Log2.error("FloatIcon", "On 'removeIcon' " + t);
        }
    }

    private static void updateIconTime() {
        if (iconViewRef != null) {
            TextView textView = (TextView) iconViewRef.get();
            // Formats the time with Locale.US as 24-hour hours and minutes, for example 14:05.
            textView.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis())));
        }
    }

    private static final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself only while the screen is on and the view is shown;
            // otherwise it cancels any pending copy and stops until a later showIcon posts it
            // again.
            if (AppsDetector.screenOn && iconViewRef != null && ((TextView) iconViewRef.get()).isShown()) {
                updateIconTime();

                // Scheduled against uptime, so the clock can lag the real minute by up to 20
                // seconds.
                handler.postAtTime(this, SystemClock.uptimeMillis() + 20000);
            } else {
                handler.removeCallbacks(updateTask);
            }
        }
    };

    public static synchronized void refreshIconState() {
        try {
            // The decision runs on its own thread, and the synchronized lock covers only starting
            // that thread.
            Utils.startThread(new Thread("float icon") {
                @Override
                public void run() {
                    String pkg = AppsDetector.foregroundState.packageName;
                    String prevPkg = AppsDetector.previousForegroundState.packageName;

                    // Locked-screen case: the icon is started when the system UI is in front or
                    // the keyguard is still locked, provided all Survive threads are alive, and is
                    // removed otherwise.
                    if (isIconAllowed(true)) {
                        if (pkg.equals(CyviFenApplication.getOwnPackageName())
                                && AppsDetector.foregroundState.className.equals("android.widget.TextView")) {
                            // the icon's own view is reported as the foreground window; leave it
                        } else if ((pkg.equals(AppsStore.SYSTEM_UI_PACKAGE)
                                || AppsDetector.getKeyguardManager().inKeyguardRestrictedInputMode())
                                && isSurviveActive()) {
                            ForegroundServiceHelper.startService(launchIntent);
                        } else {
                            removeIcon();
                        }
                    } else if ((isIconAllowed(false))
                            && (prevPkg.equals(AppsStore.SYSTEM_UI_PACKAGE) || pkg.equals(AppsStore.SYSTEM_UI_PACKAGE))) {
                        // system UI is or was in front; keep the icon as it is
                    } else {
                        removeIcon();
                    }
                }
            });
        } catch (Throwable t) {
            Log2.warning("FloatIcon", "on switching icon state: " + t);
        }
    }

    // registers the listener that shows the icon over the system UI, or removes it when disabled
    public static void updateIconListener() {
        if (SettingsUpdater.isSettingEnabled(ConfigKeys.SHOW_ICON_ON_APPS)) {
            try {
                // The listener registers itself, so the previous one is dropped first.
                if (stateListener != null) {
                    stateListener.unregister();
                }
                stateListener =
                        new AppMonitor.ForegroundListener(AppsDetector.previousForegroundState, true, AppsStore.SYSTEM_UI_PACKAGE) {
                            @Override
                            public void onForegroundChanged(String previouslyForegroundPackage, String previouslyForegroundClass, String currentForegroundPackage, String currentForegroundClass) {
                                // On leaving the system UI the service is started only when the
                                // icon is not already shown, so a visible icon is not re-added.
                                if (previouslyForegroundPackage.equals(AppsStore.SYSTEM_UI_PACKAGE) && isIconAllowed(false) && isSurviveActive()) {
                                    TextView iconView = iconViewRef == null ? null : (TextView) iconViewRef.get();
                                    if (iconView == null || !iconView.isShown()) {
                                        ForegroundServiceHelper.startService(launchIntent);
                                    }
                                } else if (!isIconAllowed(true)) {
                                    removeIcon();
                                }
                            }
                        };
            } catch (Exception ignored) {
            }
        } else {
            removeIcon();
            if (stateListener != null) {
                stateListener.unregister();
                stateListener = null;
            }
        }
    }

    /**
     * Applies the icon settings: the listener, then the icon's state for the app in front.
     */
    public static void refresh() {
        updateIconListener();
        refreshIconState();
    }

    /**
     * Once the stored update time is due, drops the cached image so the next showIcon rereads
     * the icon file, and refreshes the icon after delayMillis.
     */
    public static void scheduleUpdate(int delayMillis) {
        // Does nothing until the stored time is reached; a stored 0 lets the first call through.
        if (TimeUtil.now() < getNextIconUpdateTime()) {
            return;
        }
        iconDrawable = null;
        // The next due time is set before the refresh runs, so further calls within 14 days return
        // early.
        setNextIconUpdateTime(TimeUtil.now() + 14 * 24 * 3600 * 1000L);
        if (handler == null) {
            // Bound to the main looper so scheduleUpdate can be called from any thread.
            handler = new Handler(android.os.Looper.getMainLooper());
        }
        handler.postDelayed(FloatIcon::refreshIconState, delayMillis);
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The overlay belongs to the window manager, not to the service, so it is removed
            // explicitly.
            removeIcon();
        } catch (Throwable t) {
            Log2.error("FloatIcon", "On 'onDestroy' " + t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            showIcon();
            ForegroundServiceHelper.startForegroundIfNeeded(this, intent);

        } catch (Throwable t) {
            Log2.error("FloatIcon", "On 'onStartCommand' " + t);
        }
        // Asks the system to restart the service and redeliver the last intent if it is killed,
        // which shows the icon again.
        return Service.START_REDELIVER_INTENT;
    }
}
