package filtering;

import app.updater.ConfigKeys;

/**
 * The filtering level the settings give: 2 blocks every app in the list.
 */
public abstract class FilterLevel {

    public static int get() {
        try {
            return Integer.parseInt(ConfigKeys.get(ConfigKeys.FILTER_LEVEL).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
