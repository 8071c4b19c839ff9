package location;

import android.location.Location;
import android.location.LocationManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/** The device's last known location, refreshed from the location providers by update(). */
public class LocationHelper {

    private static Location lastLocation;

    public static synchronized void update() {
        LocationManager lm = (LocationManager) CyviFenApplication.instance.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location best = lastLocation;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException ignored) {
                // no location permission
            }
        }
        lastLocation = best;
    }

    public static synchronized Location getLastLocation() {
        return lastLocation;
    }
}
