package hub;

import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import manufacturer.features.ManufacturerFeaturesManager;

/**
 * Routes status commands to the manager plugin of the current features. The registry keeps every
 * plugin package that a maker's features registered.
 */
public class ManagerHub {

    public static final Commands commands = new Commands();

    public static ArrayList getCommands() {
        final FeatureContract contract = ManufacturerFeaturesManager.instance;
        return contract == null ? new ArrayList() : contract.getStatusCommands();
    }

    public static class Commands {

        public String getPackageName() {
            final FeatureContract contract = ManufacturerFeaturesManager.instance;
            return contract == null ? "" : contract.getManagerPackage();
        }

        /** Asks the plugin for its status again; its answers come back to SendCommands. */
        public void refresh() {
            SendCommands.sendCommandsToPlugin(getCommands(), getPackageName());
        }
    }

    public static class ManagerRegistry {
        private static ManagerRegistry registry;
        private final LinkedHashMap<String, FeatureContract> managers = new LinkedHashMap<>();

        public static synchronized ManagerRegistry getRegistry() {
            if (registry == null)
                registry = new ManagerRegistry();
            return registry;
        }

        public synchronized void register(String pkg, FeatureContract contract) {
            managers.put(pkg, contract);
        }

        public synchronized List<String> getList() {
            return new ArrayList<>(managers.keySet());
        }
    }
}
