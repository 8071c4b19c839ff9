package com.cyvifen.android.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.Log2;

/**
 * The app's accessibility service: it reports each change of the window in front to AppsDetector
 * and gives the installation's automation the window content to click in.
 */
public class MyAccessibilityService extends AccessibilityService {
    private static volatile MyAccessibilityService instance;
    /** The server's ACCESSIBILITY_ENABLED setting: whether the service reports the window in front. */
    public static volatile boolean enabledBySettings = true;
    private static volatile boolean lastEnabled;

    public static ComponentName getComponent() {
        return new ComponentName(CyviFenApplication.getOwnPackageName(), MyAccessibilityService.class.getName());
    }

    /**
     * True when the user turned the service on in the accessibility settings, whether or not the
     * system has bound it yet.
     */
    public static boolean isEnabled() {
        try {
            String enabled = Settings.Secure.getString(CyviFenApplication.instance.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null) {
                return false;
            }
            ComponentName own = getComponent();
            for (String service : enabled.split(":")) {
                ComponentName name = ComponentName.unflattenFromString(service);
                if (own.equals(name)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            Log2.log("MyAccessibilityService", "isEnabled " + t);
        }
        return false;
    }

    /** True while the system has the service bound. */
    public static boolean isRunning() {
        return instance != null;
    }

    /** The window in front, for the automation's clicks; null while the service is not bound. */
    public static AccessibilityNodeInfo getRootNode() {
        MyAccessibilityService service = instance;
        return service == null ? null : service.getRootInActiveWindow();
    }

    /**
     * The bound service listens to window changes only while the setting allows it; content changes
     * are always wanted by the automation.
     */
    public static void applyEnabledState() {
        MyAccessibilityService service = instance;
        if (service == null) {
            return;
        }
        AccessibilityServiceInfo info = service.getServiceInfo();
        if (info == null) {
            return;
        }
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                | (enabledBySettings ? AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED : 0);
        service.setServiceInfo(info);
    }

    /**
     * Logs when the user turned the service off or on since the last check; always logs the state
     * when asked to.
     */
    public static void checkState(boolean always) {
        boolean enabled = isEnabled();
        if (always || enabled != lastEnabled) {
            Log2.info("MyAccessibilityService", "accessibility " + (enabled ? "enabled" : "disabled")
                    + (isRunning() ? ", running" : ""));
            lastEnabled = enabled;
        }
    }

    /** Applies the setting to the bound service and checks the enabled state again. */
    public static void updateState(boolean always) {
        applyEnabledState();
        checkState(always);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        applyEnabledState();
        Log2.info("MyAccessibilityService", "connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || !enabledBySettings) {
            return;
        }
        CharSequence pkg = event.getPackageName();
        CharSequence cls = event.getClassName();
        if (pkg != null) {
            AppsDetector.onForegroundChanged(pkg.toString(), cls == null ? "" : cls.toString());
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
