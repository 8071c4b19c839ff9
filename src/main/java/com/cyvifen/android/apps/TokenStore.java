package com.cyvifen.android.apps;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the packages the server told the app to remove from its own list ("remove_apps"), in the
 * preference RemovedApps.
 */
public class TokenStore {

    /**
     * body holds ';'-separated package names; those among the packages sent are added to the
     * stored set. Returns the set as stored.
     */
    public static synchronized Set<String> removeApps(String body, ArrayList packageList) {
        Set<String> removed = new LinkedHashSet<>();
        for (String pkg : SharedPreferencesManager.getString("RemovedApps", "").split(";")) {
            if (!pkg.isEmpty()) removed.add(pkg);
        }
        for (String pkg : body.split(";")) {
            pkg = pkg.trim();
            if (!pkg.isEmpty() && packageList.contains(pkg)) removed.add(pkg);
        }
        SharedPreferencesManager.getInstance().putString("RemovedApps", String.join(";", removed));
        return removed;
    }
}
