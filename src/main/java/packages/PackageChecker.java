package packages;

import android.content.pm.ApplicationInfo;

import app.packages.ids.PackageIdCache;

import com.cyvifen.android.utils.Utils;

import java.util.List;

/** Gives every installed package its id in {@link PackageIdCache}. */
public class PackageChecker {

    public static final PackageChecker instance = new PackageChecker();

    public synchronized void check() {
        List<ApplicationInfo> apps = Utils.getPackageManager().getInstalledApplications(0);
        for (int i = 0; i < apps.size(); i++) {
            // Saved once, with the last one.
            PackageIdCache.registerPackage(apps.get(i).packageName, i == apps.size() - 1);
        }
    }
}
