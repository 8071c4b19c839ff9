package plugin;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;

/**
 * What the manager plugin reports about itself. The API version is kept under the key that
 * ManufacturerFeaturesManager.getManagerVersionString reads.
 */
public class PluginInfo {

    public static void setApiVersion(String version) {
        SharedPreferencesManager.getInstance().putString("ManufacturerVersionString", version == null ? "" : version);
    }
}
