package signature;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

/**
 * Which packages come from a trusted source: system apps, apps the Play Store installed, and apps
 * signed with one of this app's own keys.
 */
public class SignatureChecker {

    public static boolean isTrustedPackage(PackageInfo info) {
        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return true;
        try {
            if ("com.android.vending".equals(Utils.getPackageManager().getInstallerPackageName(info.packageName))) return true;
        } catch (Exception ignored) {
        }
        return findSignature(info.packageName) != null;
    }

    /** The package's signature that matches one of this app's own, or null. */
    public static Signature findSignature(String pkg) {
        try {
            PackageManager pm = Utils.getPackageManager();
            Signature[] own = pm.getPackageInfo(CyviFenApplication.getOwnPackageName(), PackageManager.GET_SIGNATURES).signatures;
            Signature[] theirs = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (own == null || theirs == null) return null;
            for (Signature s : theirs) {
                for (Signature o : own) {
                    if (s.equals(o)) return s;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
