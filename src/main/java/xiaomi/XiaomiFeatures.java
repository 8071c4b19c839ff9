package xiaomi;

import java.util.ArrayList;

import app.updater.ConfigKeys;
import manufacturer.features.ManufacturerFeaturesManager;

import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;

/**
 * Xiaomi devices: the manager plugin app holds the restrictions; its answers (API version,
 * restrictions, application settings) come back through SendCommands.
 */
public class XiaomiFeatures extends ManufacturerFeaturesManager {

    public XiaomiFeatures() {
        super(ConfigKeys.XIAOMI_ENABLED_KEY, ConfigKeys.XIAOMI_PACKAGE_KEY, ConfigKeys.XIAOMI_PLUGIN_NAME_KEY, ConfigKeys.XIAOMI_URL_KEY);
    }

    /** Xiaomi's own system (MIUI, HyperOS) names its version in ro.miui.ui.version.name. */
    public static boolean isXiaomiSupported() {
        try {
            final Object version = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, "ro.miui.ui.version.name", "");
            return version != null && !version.toString().isEmpty();
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public boolean isManagerSupported() {
        return isXiaomiSupported();
    }

    @Override
    public boolean isActiveMode(ActiveMode mode) {
        return mode != ActiveMode.ACTIVE_ON_APP && isManagerInstalled();
    }

    @Override
    public ArrayList getStatusCommands() {
        final ArrayList commands = new ArrayList();
        SendCommands.addCommandToList(commands, "getAPIVersion");
        SendCommands.addCommandToList(commands, "hasRestriction", "disallow_safe_mode");
        SendCommands.addCommandToList(commands, "hasRestriction", "disallow_usbdebug");
        SendCommands.addCommandToList(commands, "getApplicationSettingsList");
        return commands;
    }

    @Override
    public void applySecurityFeatures() {
        sendManagerCommands();
    }
}
