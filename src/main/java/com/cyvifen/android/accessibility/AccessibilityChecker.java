package com.cyvifen.android.accessibility;

import logging.Log2;

/**
 * Checks that an accessibility service the user turned on is also bound by the system; a service
 * that is on but not bound (the system stopped it after a crash) delivers nothing.
 */
public abstract class AccessibilityChecker {
    private static volatile boolean lastOk = true;

    public static boolean check() {
        boolean ok = !MyAccessibilityService.isEnabled() || MyAccessibilityService.isRunning();
        if (ok != lastOk) {
            Log2.warn("AccessibilityChecker", ok ? "service bound again" : "service enabled but not bound");
            lastOk = ok;
        }
        return ok;
    }
}
