package com.lge.mdm;

import android.content.ComponentName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for LG's device-management API (com.lge.mdm), which only LG devices carry and no
 * registry serves. It keeps the policies it is given, per admin, and the packages it was asked to
 * stop; it enforces nothing on the device.
 */
public class LGMDMManager {
    private static LGMDMManager instance;
    private final HashMap<String, Boolean> policies = new HashMap<>();
    private final Set<String> stoppedPackages = new HashSet<>();

    public static synchronized LGMDMManager getInstance() {
        if (instance == null)
            instance = new LGMDMManager();
        return instance;
    }

    private synchronized void setPolicy(ComponentName admin, String name, boolean allow) {
        policies.put(admin.flattenToString() + "/" + name, allow);
    }

    public void setAllowSafeMode(ComponentName admin, boolean allow) {
        setPolicy(admin, "safeMode", allow);
    }

    public void setAllowDeveloperMode(ComponentName admin, boolean allow) {
        setPolicy(admin, "developerMode", allow);
    }

    public void setAllowUsbDebugging(ComponentName admin, boolean allow) {
        setPolicy(admin, "usbDebugging", allow);
    }

    public void setAllowMultiUser(ComponentName admin, boolean allow) {
        setPolicy(admin, "multiUser", allow);
    }

    public void setAllowRemoveDeviceAdmin(ComponentName admin, boolean allow) {
        setPolicy(admin, "removeDeviceAdmin", allow);
    }

    public synchronized void forceStopApplication(ComponentName admin, String packageName) {
        stoppedPackages.add(packageName);
    }
}
