package com.cyvifen.android.accessibility;

/**
 * Keeps the bound accessibility service in line with the settings after they change, and checks
 * that a service the user turned on is bound.
 */
public class AccessibilityMonitor {
    private static final AccessibilityMonitor instance = new AccessibilityMonitor();

    public static AccessibilityMonitor getInstance() {
        return instance;
    }

    public void refresh() {
        MyAccessibilityService.applyEnabledState();
        AccessibilityChecker.check();
    }
}
