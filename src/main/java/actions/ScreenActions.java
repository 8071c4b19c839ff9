package actions;

import automation.ScreenAction;

/**
 * The clicks the automation makes on each system screen of the installation: the switch or button
 * labels to look for, in the order they are met.
 */
public abstract class ScreenActions {
    public static ScreenAction DEFAULT_ACTION;
    public static ScreenAction[] overlay;
    public static ScreenAction[] admin;
    public static ScreenAction[] storageManager;
    public static ScreenAction[] appsUsage;
    public static ScreenAction[] vpn;

    /**
     * Builds the actions once. Each array is a stage; its first action leads a chain through
     * ScreenAction.then.
     */
    public static synchronized void init() {
        if (DEFAULT_ACTION != null) {
            return;
        }
        DEFAULT_ACTION = new ScreenAction("DEFAULT", 10_000, "Allow", "OK");
        overlay = new ScreenAction[]{new ScreenAction("OVERLAY", 15_000, "Allow display over other apps", "Allow permission", "Permit drawing over other apps")};
        ScreenAction adminActivate = new ScreenAction("ADMIN", 15_000, "Activate this device admin app", "Activate");
        admin = new ScreenAction[]{adminActivate};
        storageManager = new ScreenAction[]{new ScreenAction("STORAGE_MANAGER", 15_000, "Allow access to manage all files", "Allow access to all files")};
        appsUsage = new ScreenAction[]{new ScreenAction("APPS_USAGE", 15_000, "Permit usage access", "Allow usage tracking")};
        vpn = new ScreenAction[]{new ScreenAction("VPN", 10_000, "OK", "Allow")};
    }
}
