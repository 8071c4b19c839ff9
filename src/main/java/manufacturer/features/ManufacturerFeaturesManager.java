/*
 * Picks one device-specific feature implementation, keeps it in the static instance field, and
 * holds the shared state that every implementation reads. initInstance chooses the class from the
 * manufacturer and the settings, and getInstance creates it on first use. Feature flags and the
 * sets of removal-protected and unprotected packages live in static fields, are loaded lazily from
 * shared preferences and are written back on each change. updateProtectedRemovalFromServer
 * reconciles the protected set with a server list. Most instance hooks are empty or return false
 * in this class, so a plain instance reports itself inactive and unsupported.
 */
package manufacturer.features;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lge.mdm.LGMDMManager;
import com.cyvifen.android.custom_rom.activate_owner.ActivateOwnerFeatures;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFeatures;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungFeatures;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.screens.BackgroundForDialog;
import com.cyvifen.android.screens.NeedToDoRebootAfterVpnRevoke;
import com.cyvifen.android.security.certificate.CertificateChecker;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.utils.Utils;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

import actions.ActionClicker;
import actions.ScreenActions;
import download.Downloader;
import hub.FeatureContract;
import hub.ManagerHub;
import logging.Log2;
import root.RunTasks;
import xiaomi.XiaomiFeatures;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManufacturerFeaturesManager implements FeatureContract {

    /**
     * The current implementation. initInstance replaces it on every call, and getInstance fills it
     * when it is null.
     */
    public static ManufacturerFeaturesManager instance = null;
    /**
     * Maps an SSID to the time in milliseconds at which addWifiNetworksAsync added it. The map is
     * static, so all instances share it. While an SSID has an entry, that network is not added
     * again.
     */
    public static HashMap<String, Long> ssidTimestamps = new HashMap<>();
    /**
     * Each flag reads its state from preferences under "FAP_" plus its name when this class is
     * initialised. If the read fails, the state is -1.
     */
    public static final FeatureFlag adminRemovalFlag = new FeatureFlag("AdminRmoval");
    public static final FeatureFlag developerOptionsFlag = new FeatureFlag("DeveloperOptions");
    public static final FeatureFlag adbDebuggingFlag = new FeatureFlag("AdbDebugging");
    public static final FeatureFlag multiUserFlag = new FeatureFlag("MultiUser");
    public static final FeatureFlag safeModeFlag = new FeatureFlag("SafeMode");
    /**
     * Makes the threads started by addWifiNetworksAsync on this instance run one after another.
     */
    Object wifiLock = new Object();
    /**
     * The four keys are read through SettingsUpdater. They are all null for the private
     * constructor, which makes getManagerPackage return "----".
     */
    private final ConfigKeys.Key enabledKey;
    private final ConfigKeys.Key packageNameKey;
    private final ConfigKeys.Key pluginNameKey;
    /**
     * True only for the four-key constructor. initInstance calls installManagerIfNeeded only when
     * it is set, and activateCapabilitiesIfNeeded returns at once when it is not.
     */
    private final boolean managed;
    /**
     * Holds the apply threads started by applyAllFeatures to one at a time, so their four steps
     * never interleave.
     */
    private final Object applyLock = new Object();

    /**
     * Cache of the "PACKAGES_TO_UNPROTECT" preference. It stays null until getPackagesToUnprotect
     * first runs.
     */
    private static Set unprotectPackages = null;

    private final ConfigKeys.Key urlKey;

    /**
     * Empty hook. initManagers calls it once on a fresh instance of each manufacturer class.
     */
    protected void onInitialize() {

    }

    /**
     * Builds an unmanaged instance with no package. hasNoPackage is then true, so installPlugin
     * and getAdminComponent do nothing for it.
     */
    private ManufacturerFeaturesManager() {
        enabledKey = null;
        packageNameKey = null;
        pluginNameKey = null;
        managed = false;
        urlKey = null;
    }

    /**
     * Builds a managed instance whose package, plugin name, URL and enabled state all come from
     * the given setting keys.
     */
    public ManufacturerFeaturesManager(final ConfigKeys.Key enabledKey, final ConfigKeys.Key packageNameKey, final ConfigKeys.Key pluginNameKey, final ConfigKeys.Key urlKey) {
        this.enabledKey = enabledKey;
        this.packageNameKey = packageNameKey;
        this.pluginNameKey = pluginNameKey;
        this.managed = true;
        this.urlKey = urlKey;
    }

    /**
     * A three-valued flag that is persisted on every change. The state is -1 when unknown and
     * otherwise 0 or 1, and only 1 counts as enabled.
     */
    public static class FeatureFlag {
        private int state = -1;
        String name;

        FeatureFlag(String name) {
            this.name = name;
            loadState();
        }

        private int getState() {
            return state;
        }

        private void saveState() {
            final String key = "FAP_" + name;
            SharedPreferencesManager.getInstance().putInt(key, state);
        }

        public boolean isEnabled() {
            return state == 1;
        }

        public boolean isDisabled() {
            return !isEnabled();
        }


        /**
         * Inverts the stored value for callers. A state of 1 gives "0", any other value except -1
         * gives "1", and -1 is returned unchanged as "-1".
         */
        public String getStateString() {
            if (getState() == -1)
                return String.valueOf(-1);
            return getState() == 1 ? String.valueOf(0) : String.valueOf(1);
        }

        /**
         * Synchronized so that the write to memory and the save to preferences happen together for
         * concurrent callers.
         */
        public synchronized void setState(int state) {
            this.state = state;
            saveState();
        }

        /**
         * Compares by reference with Boolean.TRUE and Boolean.FALSE, so only those two instances
         * map to 0 and 1. A null value, any other Boolean instance, and a non-Boolean object
         * (which throws ClassCastException) all become -1.
         */
        public void setFromObject(Object obj) {
            try {
                final Boolean val = (Boolean) obj;
                if (val == Boolean.TRUE)
                    setState(0);
                else if (val == Boolean.FALSE)
                    setState(1);
                else
                    setState(-1);
            } catch (Throwable th) {
                setState(-1);
            }
        }

        /**
         * true stores 0 and false stores 1. Any error from saving is swallowed, and by then the
         * new state is already set in memory.
         */
        public void setEnabledFlag(boolean enabled) {
            try {
                if (enabled)
                    setState(0);
                else
                    setState(1);
            } catch (Throwable th) {
            }
        }


        /**
         * Reads the key that saveState writes. A missing key or a failing read gives -1.
         */
        void loadState() {
            try {
                final String key = "FAP_" + name;
                state = SharedPreferencesManager.getInt(key, -1);
            } catch (Throwable th) {
                state = -1;
            }
        }

    }

    /**
     * The stored level must parse as an integer, otherwise NumberFormatException reaches the
     * caller. In this class applyLevel just returns false.
     */
    public static void applyStoredLevel() {
        final int level = Integer.parseInt(SettingsUpdater.getSettings().getValue(ConfigKeys.STORED_LEVEL_KEY));
        getInstance().applyLevel(level);
    }

    /**
     * True only when the manager is active on an LG or Samsung device, the last app version is
     * between 1 and 4114, and the app was created less than 1000*60*30 = 1,800,000 ms (30 minutes)
     * ago. For example, version 4100 and ten minutes of uptime give true, while version 0 gives
     * false. Any exception gives false.
     */
    public static boolean isManagerRecentlyActive()
    {
        boolean isRecentlyActive = false;
        try{
            if (getInstance().isManagerActive() && (isLgDevice() || isSamsungDevice())) {
                final int lastAppVersion = CyviFenApplication.InstallationState.getLastAppVersion();
                final boolean isOldVersion = lastAppVersion > 0 && lastAppVersion < 4115;
                final boolean isFreshStart = SystemClock.elapsedRealtime() - CyviFenApplication.lastCreateTime < 1000*60*30;
                if (isFreshStart && isOldVersion)
                    isRecentlyActive = true;
            }
        }catch (Exception e){
        }
        return isRecentlyActive;
    }

    /**
     * Copies the preference set into a new HashSet on first use. Later add and remove calls change
     * that copy, and the savePackagesToUnprotect methods write it back.
     */
    public static Set getPackagesToUnprotect() {
        if (unprotectPackages == null) {
            final Set pkgs = SharedPreferencesManager.getStringSet("PACKAGES_TO_UNPROTECT", new HashSet());
            unprotectPackages = new HashSet(pkgs);
        }
        return unprotectPackages;
    }

    /**
     * Reads the field directly rather than through getInstance, so it never triggers
     * initialisation. It returns "not_init" when there is no instance yet.
     */
    public static String getManufacturerName() {
        final ManufacturerFeaturesManager current = instance;
        if (current == null)
            return "not_init";
        return current.getClass().getSimpleName();
    }

    /**
     * Runs treatRoot first and only logs a failure. If the manager is inactive, it resets every
     * flag and returns on the caller's thread. Otherwise it returns as soon as the thread starts,
     * before any feature has been applied.
     */
    public synchronized void applyAllFeatures() {
        Log2.debug("features manager", "on Apply All Features");
        try {
            RunTasks.treatRoot();
        } catch (Throwable e) {
            Log2.info("ManufacturerFeaturesMan", "fail to call to  RunTasks.treatRoot: " + e);
        }

        if (!isManagerActive()) {
            Log2.error("ManufacturerFeaturesMan", "NOT ManagerActive");
            resetAllFlags();
            return;
        }
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Overlapping calls queue on applyLock, and each one runs device, security,
                    // app and update features in that order.
                    synchronized (applyLock) {
                        Log2.debug("features manager", "applying all features");
                        applyDeviceFeatures();
                        applySecurityFeatures();
                        applyAppFeatures();
                        applyUpdateFeatures();
                        Log2.debug("features manager", "finished applying all features");
                    }
                } catch (Throwable e) {
                    Log2.debug("features manager", "ApplyAllFeatures " + e);
                }
            }
        };
        t.start();
    }



    public void applySecurityFeatures() {

    }

    public boolean needsRoot() {
        return false;
    }

    public void applyUpdateFeatures() {

    }

    public void applyDeviceFeatures() {

    }

    public void applyAppFeatures() {

    }

    /**
     * Default that applies nothing and reports false.
     */
    public boolean applyLevel(final int level) {
        return false;
    }

    /**
     * The working protected set: the defaults plus what was persisted. It is filled by
     * initProtectedSets.
     */
    private static Set protectedRemovalPackages;
    /**
     * Built once. The server update never removes these packages, but setProtectedRemoval with
     * false still can.
     */
    private static Set defaultProtectedPackages;

    /**
     * Persists the whole unprotect set after each single addition.
     */
    private static void addToUnprotect(String pkg) {
        getPackagesToUnprotect().add(pkg);
        savePackagesToUnprotect();
    }

    /**
     * A null collection is ignored and nothing is saved.
     */
    private static void addAllToUnprotect(Collection pkgs) {
        if (pkgs != null) {
            getPackagesToUnprotect().addAll(pkgs);
            savePackagesToUnprotect();
        }
    }

    /**
     * Reads unprotectPackages directly, so the cache must already have been loaded through
     * getPackagesToUnprotect. An empty set removes the preference key instead of storing an empty
     * set.
     */
    public static void savePackagesToUnprotect()
    {
        if (unprotectPackages.size() > 0)
            SharedPreferencesManager.getInstance().putStringSet("PACKAGES_TO_UNPROTECT", unprotectPackages);
        else
            SharedPreferencesManager.getInstance().remove("PACKAGES_TO_UNPROTECT");
    }

    /**
     * Runs two passes over one collection. The first unprotects packages that are not defaults,
     * not in the hub registry and not a ";"-separated token of the server value. The second
     * protects every server token. For example, a set {own, a, b}, the server value "b;c" and an
     * empty registry give a removed and recorded as unprotected, then b and c added, ending with
     * {own, b, c}.
     */
    public static void updateProtectedRemovalFromServer(){
        final String protectedRemovalServer = SettingsUpdater.getSettings().getValue(ConfigKeys.PROTECTED_REMOVAL_SERVER_KEY);
        // Calling getProtectedRemovalPackages first initialises defaultProtectedPackages, which
        // the loop below reads directly.
        final Set protectedApps = getProtectedRemovalPackages();

        Log2.error("ManufacturerFeaturesMan", "updatePkgToProtectRemovalByEntry - protected apps list before: " + protectedApps + ", get from server: " + protectedRemovalServer);

        // one collection serves both the removing and the adding pass
        Collection pkgs = new HashSet();
        try {
            for (Iterator iterator = protectedApps.iterator(); iterator.hasNext();) {
                String pkg = (String) iterator.next();
                if (!defaultProtectedPackages.contains(pkg))
                    if ((!ManagerHub.ManagerRegistry.getRegistry().getList().contains(pkg)) && (!Utils.containsToken(protectedRemovalServer, pkg, ";")))
                        pkgs.add(pkg);
            }
            // Changes the set only after the loop ends, so the iterator never sees a change while
            // it runs.
            if (!pkgs.isEmpty()) {
                updateProtectedRemovalSet(pkgs, false);
                // Cleared after the removal, or after its failure below, so the adding pass starts
                // empty.
                pkgs.clear();
            }
        } catch (Throwable th) {
            Log2.error("ManufacturerFeaturesMan", "updatePkgToProtectRemovalByEntry - Error in removing (" + pkgs + "): " + th);
            pkgs.clear();
        }

        // An empty server value skips the adding pass, so only the removals take effect.
        if (protectedRemovalServer.isEmpty())
            return;
        // Empty tokens, as in "a;;b", are skipped below. Packages added here stay in the unprotect
        // set if they were already in it.
        String[] serverApps = protectedRemovalServer.split(";");
        try {
            for (int i = 0; i < serverApps.length; i++) {
                String pkg = serverApps[i];
                if (!Utils.isNullOrEmpty(pkg))
                    pkgs.add(pkg);
            }
            if (!pkgs.isEmpty()) {
                updateProtectedRemovalSet(pkgs, true);
            }
        } catch (Throwable th) {
            Log2.error("ManufacturerFeaturesMan", "updatePkgToProtectRemovalByEntry - Error in adding (" + pkgs + "): " + th);

        }

        // protectedApps is the same set object, so this log shows the contents after both passes.
        Log2.error("ManufacturerFeaturesMan", "updatePkgToProtectRemovalByEntry - protected apps list after: " + protectedApps);

    }

    /**
     * initProtectedSets is cheap after its first run, because both sets are then non-null.
     */
    protected static Set getProtectedRemovalPackages() {
        initProtectedSets();
        return protectedRemovalPackages;
    }

    /**
     * Null or empty names are ignored. Unprotecting records the package in the unprotect set
     * before removing it. Either branch then persists the whole protected set.
     */
    public static void setProtectedRemoval(String pkg, boolean isProtected) {
        if (Utils.isNullOrEmpty(pkg))
            return;
        if (isProtected) {
            getProtectedRemovalPackages().add(pkg);
        } else {
            addToUnprotect(pkg);
            getProtectedRemovalPackages().remove(pkg);
        }
        SharedPreferencesManager.getInstance().putStringSet("PACKAGES_TO_PROTECT_REMOVAL", protectedRemovalPackages);
    }

    /**
     * Expects protectedRemovalPackages to be initialised already; its only caller does that first.
     */
    private static void updateProtectedRemovalSet(Collection pkgs, boolean isProtect) {
        if (isProtect) {
            protectedRemovalPackages.addAll(pkgs);
        } else {
            addAllToUnprotect(pkgs);
            protectedRemovalPackages.removeAll(pkgs);
        }
        SharedPreferencesManager.getInstance().putStringSet("PACKAGES_TO_PROTECT_REMOVAL", protectedRemovalPackages);
    }

    /**
     * For a manager package "x.y", the component class is "x.y.sec.SetAdmin$MyAdmin". It returns
     * null for an instance with no package.
     */
    public static ComponentName getAdminComponent() {
        final ManufacturerFeaturesManager mfm = getInstance();
        if (mfm.hasNoPackage())
            return null;
        String pkg = mfm.getManagerPackage();
        return new ComponentName(pkg, pkg + ".sec.SetAdmin$MyAdmin");
    }

    /**
     * When checkProtectionState is false, membership in the set alone decides. When it is true,
     * protection must also be active.
     */
    public static boolean isProtectedRemoval(String pkg, boolean checkProtectionState) {
        return ((CyviFenApplication.ProtectionState.isProtectionActive()) || (!checkProtectionState)) && (getProtectedRemovalPackages().contains(pkg));
    }

    /**
     * "----" is the value getManagerPackage returns when there is no package key. It also matches
     * if the setting itself holds "----".
     */
    private boolean hasNoPackage() {
        return getManagerPackage().equals("----");
    }

    /**
     * Returns -1 when the package is not installed, and also when the lookup throws
     * NameNotFoundException after the install check.
     */
    public final int getManagerVersionCode() {
        if (!isManagerInstalled())
            return -1;
        try {
            return Utils.getPackageInfo(getManagerPackage()).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public String getManagerVersionString() {
        return SharedPreferencesManager.getString("ManufacturerVersionString", "");
    }


    public final String getManagerPackage() {
        return packageNameKey == null ? "----" : SettingsUpdater.getSettings().getValue(packageNameKey);

    }

    /**
     * Both conditions are needed: the manufacturer must be "lge" and the LG MDM classes must load
     * on the device.
     */
    public static boolean isLgDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("lge") && isLgMdmAvailable();
    }

    /**
     * Only NoClassDefFoundError counts as unavailable. Any other error from getInstance reaches
     * the caller.
     */
    private static boolean isLgMdmAvailable() {
        try {
            LGMDMManager.getInstance();
        } catch (NoClassDefFoundError e) {
            return false;
        }
        return true;
    }

    public static boolean isLgManager() {
        return (isLgDevice()) && (getInstance() instanceof LgFeatures) && LgFeatures.isLgSupported();
    }


    /**
     * Compares the lowercased manufacturer exactly, so name must be lowercase:
     * isManufacturer("Oppo") is always false.
     */
    public static boolean isManufacturer(String name)
    {
        return Build.MANUFACTURER.toLowerCase().equals(name);
    }

    public static boolean isOppoDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("oppo");
    }

    public static boolean isCustomRomDevice() {
        return ActivateOwnerFeatures.isActivateOwnerEnabled();
    }

    public static boolean isGoogleDevice()
    {
        return Build.MANUFACTURER.equalsIgnoreCase("google");
    }

    public static boolean isSamsungDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }


    public static boolean isXiaomiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }


    /**
     * Does nothing when the plugin package is not installed.
     */
    public void sendManagerCommands() {
        if (!isManagerInstalled())
            return;
        SendCommands.sendCommandsToPlugin(ManagerHub.getCommands(), null);
    }

    /**
     * Registers this instance with the hub under its package. sendManagerCommands then checks
     * installation again, so commands go out only if the package is installed by then.
     */
    public void installManagerIfNeeded() {
        if (!isManagerInstalled()) {
            ManagerHub.ManagerRegistry.getRegistry().register(getManagerPackage(), this);
            sendManagerCommands();
        }
    }

    public void showCertificate(Activity activity, int messageId) {
        showCertificateWithList(activity, messageId, null);
    }

    /**
     * In this class the serials list is ignored and only the message is shown.
     */
    public void showCertificateWithList(Activity activity, int messageId, ArrayList serials) {
        CertificateChecker.showDialog(activity, messageId);
    }

    public boolean isFileAllowed(File file) {
        return true;
    }

    // installs or updates the manager plugin, through a web page, the worker, Google Play or a download
    protected void installPlugin(boolean update) {
        try {
            // Returns when there is no package. Without update, it also returns when the plugin is
            // already installed.
            final String pkg = getManagerPackage();
            if (hasNoPackage())
                return;
            final boolean enabled = SettingsUpdater.isSettingEnabled(enabledKey);
            final boolean installed = isManagerInstalled();
            if (!update && installed)
                return;
            final String pluginName = SettingsUpdater.getSettings().getValue(pluginNameKey);
            final String url = SettingsUpdater.getSettings().getValue(urlKey);
            // A configured URL takes priority. The plugin page opens with close_web_page=1, and no
            // other install path is tried.
            if (!TextUtils.isEmpty(url)) {
                Map params = new HashMap<>(1);
                params.put("close_web_page", "1");
                WebSite.Loader.openPluginPage(url, pkg, pluginName, enabled, installed, null, false, params, null);
                return;
            }
            // Otherwise the worker is used when it is available and the setting is enabled. Play
            // Store builds only show a toast. Any other build downloads the plugin, passing 5 for
            // an update and 4 for an install. Every exception is swallowed.
            if (Worker.isAvailable() && enabled) {
                HashMap extras = new HashMap<>();
                extras.put("PACKAGE_EXTRA_NAME", pkg);
                Manager.sendAction(update ? "ACTION_UPDATE_PLUGIN_PACKAGE" : "ACTION_INSTALL_PLUGIN_PACKAGE", extras);
            } else if (CyviFenApplication.isPlayStoreBuild()) {
                Utils.showToast(R.string.open_google_play_to_install_plugin, CyviFenApplication.instance);
            } else {
                Downloader.download(pluginName, update ? 5 : 4, false, "", pkg, false, false);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Reapplies the protection profile, then calls onInitialize on a new, discarded instance of
     * each of the four manufacturer classes.
     */
    private static void initManagers() {
        CyviFenApplication.ProtectionState.reapplyProfile();

        new ActivateOwnerFeatures().onInitialize();
        new SamsungFeatures().onInitialize();
        new LgFeatures().onInitialize();
        new XiaomiFeatures().onInitialize();
    }


    /**
     * Defaults are built once: the app's own package, plus the manager package on a Samsung device
     * with a matching manager, on an LG manager, or on any Xiaomi device. getInstance here may
     * itself trigger initInstance.
     */
    private static void initProtectedSets() {
        if (defaultProtectedPackages == null) {
            defaultProtectedPackages = new HashSet();
            defaultProtectedPackages.add(CyviFenApplication.getOwnPackageName());
            final ManufacturerFeaturesManager mfm = getInstance();
            if (((isSamsungDevice() && SamsungFeatures.isManagerMatch(mfm)) || isLgManager() || (isXiaomiDevice()))) {
                defaultProtectedPackages.add(mfm.getManagerPackage());
            }
        }
        // Loaded once from preferences. Later calls keep the in-memory set, which every change
        // also persists.
        if (protectedRemovalPackages == null) {
            protectedRemovalPackages = new HashSet();
            protectedRemovalPackages.addAll(defaultProtectedPackages);
            final Set<String> pkgs = SharedPreferencesManager.getStringSet("PACKAGES_TO_PROTECT_REMOVAL", new HashSet());
            protectedRemovalPackages.addAll(pkgs);

        }

    }


    /**
     * When startIfNeeded is true, it uses a plain instance and runs initManagers only on the very
     * first creation. Otherwise it checks, in priority order, custom ROM, Samsung with a supported
     * manager, LG, and Xiaomi with support plus either the enabled setting or the installed
     * package, falling back to the plain class. Every throwable is swallowed, so a failure before
     * assignment leaves the previous instance, possibly null.
     */
    public static void initInstance() {
        try {
            if (CyviFenApplication.startIfNeeded()) {
                // Read before the assignment below, which always makes instance non-null.
                final boolean isStartup = instance == null;

                instance = new ManufacturerFeaturesManager();

                if (isStartup) {
                    initManagers();
                }
            } else if (isCustomRomDevice()) {
                instance = new ActivateOwnerFeatures();
            } else if (isSamsungDevice() && new SamsungFeatures().isManagerSupported()) {
                instance = new SamsungFeatures();
            } else if (isLgDevice()) {
                instance = new LgFeatures();
            } else if (isXiaomiDevice() && XiaomiFeatures.isXiaomiSupported() && (SettingsUpdater.isSettingEnabled(ConfigKeys.XIAOMI_ENABLED_KEY) || Utils.isPackageInstalled(SettingsUpdater.getSettings().getValue(ConfigKeys.XIAOMI_PACKAGE_KEY)))) {
                instance = new XiaomiFeatures();
            } else {
                instance = new ManufacturerFeaturesManager();
            }
            try {
                final String manufacturerName = getManufacturerName();
                Log2.info("ManufacturerFeaturesMan", "new instance of ManufacturerFeaturesManager is " + manufacturerName);
                // Saves the chosen class name under the key "manufacturarName", spelled exactly as
                // other code must read it.
                Utils.Storage.saveString("manufacturarName", manufacturerName);
            } catch (Throwable e) {
            }
            if (instance.managed)
                instance.installManagerIfNeeded();

        } catch (Throwable th) {
        }
    }

    /**
     * setEnabledFlag(true) stores state 0 in each of the five flags and persists it.
     */
    public static void resetAllFlags() {
        adminRemovalFlag.setEnabledFlag(true);
        developerOptionsFlag.setEnabledFlag(true);
        adbDebuggingFlag.setEnabledFlag(true);
        multiUserFlag.setEnabledFlag(true);
        safeModeFlag.setEnabledFlag(true);
    }

    /**
     * Lazy creation. If initInstance fails before assigning, this returns null.
     */
    public static ManufacturerFeaturesManager getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }


    protected final boolean isManagerInstalled() {
        return Utils.isPackageInstalled(getManagerPackage());
    }

    /**
     * Installs the plugin, not as an update, only when it is missing.
     */
    protected void onManagerActivated() {
        if (!isManagerInstalled())
            installPlugin(false);
    }

    /**
     * Unmanaged instances return at once. install is passed to shouldActivate as active, and any
     * failure is only logged.
     */
    public void activateCapabilitiesIfNeeded(final boolean install) {
        if (!managed)
            return;

        try {
            Log2.debug("features manager", "ActivateManagerCapabilitiesIfNeeded starting");
            if (shouldActivate(install, false)) {
                onManagerActivated();
            }
        } catch (Throwable th) {
            Log2.debug("features manager", "ActivateManagerCapabilitiesIfNeeded " + th);
        }
    }

    public synchronized void onStateChanged(boolean newState)
    {

    }

    /**
     * The list must allow remove and add when it contains Chrome. List.remove(Object) drops the
     * first match, so ["com.android.chrome", "a"] becomes ["a", "com.android.chrome"].
     */
    public static void stopApps(List list) {

        // move chrome to the end of the list
        if (list.contains("com.android.chrome")) {
            list.remove("com.android.chrome");
            list.add(list.size(), "com.android.chrome");
        }
        getInstance().stopAppsInternal(list);
    }

    /**
     * Acts only while the manager is active. It skips the app itself, the manager plugin and the
     * current hub package. A one-element list goes straight to stopAppsInternal, without the
     * Chrome reordering.
     */
    public static void stopAppIfActive(final String pkg)
    {
        try {
            if ((getInstance().isManagerActive())) {
                if (Utils.isNullOrEmpty(pkg))
                    return;
                if (pkg.equals(CyviFenApplication.getOwnPackageName())) //never stop this app
                    return;
                if (pkg.equals(getInstance().getManagerPackage())) //don't stop the manager plugin
                    return;
                if (pkg.equals(ManagerHub.commands.getPackageName())) //don't stop current manager hub
                    return;

                getInstance().stopAppsInternal(Collections.singletonList(pkg));
            }
        } catch (Throwable th) {
            Log2.error("ManufacturerFeaturesMan", "on ManufacturerFeaturesManager stopAppIfManagerActive: got error " + th);
        }
    }

    public void refreshStatus() {
        ManagerHub.commands.refresh();
    }

    /** After new settings: they may pick other features, and the protected packages follow the server's list. */
    public static void update() {
        // Always builds a new instance, even when one already exists.
        initInstance();
        updateProtectedRemovalFromServer();
    }

    public static void applySettings() {
        applyStoredLevel();
    }

    /**
     * Checks activation without installing, then asks the hub to refresh.
     */
    public void refresh() {
        activateCapabilitiesIfNeeded(false);
        refreshStatus();
    }

    /** Called after repeated VPN revokes: the network stays closed until the user restarts the device. */
    public void setNetworkEnabled(boolean enabled) {
        // Only disabling shows the prompt; enabling does nothing here.
        if (!enabled)
            showRebootPrompt();
    }

    /**
     * Default that stops nothing.
     */
    protected void stopAppsInternal(List list) {
    }

    /**
     * Returns false when the manager key is disabled or protection is off. If those checks throw,
     * execution continues as though both had passed. A null feature key then gives true.
     */
    public boolean isEnabledFor(final ConfigKeys.Key managerKey, final ConfigKeys.Key keyFeature) {
        try {
            if (!SettingsUpdater.isSettingEnabled(managerKey))
                return false;

            if (!CyviFenApplication.ProtectionState.isProtectionActive())
                return false;
        } catch (Throwable th) {
        }

        if (keyFeature == null)
            return true;

        return SettingsUpdater.isSettingEnabled(keyFeature);
    }

    /**
     * With active true, an installed admin is required. Then the app must not need to start,
     * activate-owner must be off, the manager setting must be on, and isManagerSupported must be
     * true, which it never is in this class. Exceptions give false.
     */
    public boolean shouldActivate(boolean active, boolean always) {
        if (!CyviFenApplication.InstallationState.adminInstalled() && active)
            return false;
        try {
            return !CyviFenApplication.startIfNeeded()
                    && !ActivateOwnerFeatures.isActivateOwnerEnabled()
                    && ((SettingsUpdater.isSettingEnabled(ConfigKeys.MANAGER_ENABLED_KEY))
                    && isManagerSupported());
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Returns 0 when the manager is disabled or protection is off, and checks that throw fall
     * through. The max level setting must parse as an integer, or NumberFormatException reaches
     * the caller.
     */
    protected int getMaxLevel() {
        try {
            if (!SettingsUpdater.isSettingEnabled(ConfigKeys.MANAGER_ENABLED_KEY))
                return 0;

            if (!CyviFenApplication.ProtectionState.isProtectionActive())
                return 0;
        } catch (Throwable th) {
        }
        return Integer.parseInt(SettingsUpdater.getSettings().getValue(ConfigKeys.MAX_LEVEL_KEY));
    }

    public void onLevelChanged(int level) {

    }

    /**
     * isActiveMode returns false in this class, so a plain instance is never active and
     * applyAllFeatures resets the flags.
     */
    public boolean isManagerActive() {
        return isActiveMode(ActiveMode.ACTIVE_ANY_WAY);
    }


    public void startGPS(int level) {
        Log2.error("ManufacturerFeaturesMan", "startGPS");
    }

    public boolean isActiveMode(ActiveMode mode) {
        return false;
    }

    public boolean isManagerSupported() {
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from the application context,
     * not from an Activity. Failures are ignored.
     */
    protected void showRebootPrompt() {

        try {
            Utils.startActivitySafely(CyviFenApplication.instance, new Intent(CyviFenApplication.instance.getApplicationContext(), NeedToDoRebootAfterVpnRevoke.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable th) {
        }
    }

    public void stopGps() {
        Log2.error("ManufacturerFeaturesMan", "stopGPSIfNeeded");
    }

    public boolean isAppAllowed(String pkg) {
        return true;
    }

    /**
     * Acts only when disabling permissions for the app's own package, by asking the user through
     * the dialog screen. Every element of permissions must be a String, or toArray throws
     * ArrayStoreException.
     */
    public void applyRuntimePermissions(String pkg, boolean disable, List permissions) {
        Log2.error("ManufacturerFeaturesMan", "applyRuntimePermissions");
        if (disable && pkg.equals(CyviFenApplication.getOwnPackageName())) {
            try {
                BackgroundForDialog.Permissions.requestPermissions((String[]) permissions.toArray(new String[]{}));
            } catch (Throwable th) {
                Log2.error("ManufacturerFeaturesMan", th.toString());
            }
        }
    }



    public boolean needsReboot() {
        return false;
    }

    public void onNetworkTimeout(String ssid, long bssid) {

    }

    /**
     * Acts only when fewer saved Wi-Fi keys exist than timestamps. It then drops the timestamps of
     * SSIDs in the incoming networks, making them eligible to be added again. For example,
     * timestamps {A, B}, one Wi-Fi key and networks {A} leave {B}.
     */
    public void removeStaleEntries(final HashMap<String, String> networks, ArrayList<?> wifiKeys) {
        if (wifiKeys.size() < ssidTimestamps.size()) {
            for (Iterator<Map.Entry<String, Long>> iterator = ssidTimestamps.entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry<String, Long> entry = iterator.next();
                if (networks.containsKey(entry.getKey())) {
                    iterator.remove();
                }
            }
        }
    }


    /**
     * Passed to isActiveMode; isManagerActive asks with ACTIVE_ANY_WAY.
     */
    public enum ActiveMode {
        ACTIVE_ON_APP,
        ACTIVE_ON_PLUGIN,
        ACTIVE_ANY_WAY
    }


    /**
     * Reads networks on a background thread, so callers should not change it afterwards.
     * Configured keys carry the "nssid" prefix.
     */
    protected void addWifiNetworksAsync(final HashMap<String, String> networks) {
        final ArrayList<String> ssidKeys = new ArrayList<>();
        try {
            final Thread t = new Thread() {
                @Override
                public void run() {
                    synchronized (wifiLock) {
                        final ArrayList<?> wifiKeys = Utils.getWifiNetworkKeys();
                        removeStaleEntries(networks, wifiKeys);
                        final long nowTime = System.currentTimeMillis();
                        for (final Map.Entry<String, String> ssid : networks.entrySet()) {
                            ssidKeys.add("nssid" + ssid.getKey());
                            // Adds an SSID only if it is neither configured nor timestamped. It
                            // records the time first, performs the default screen action, adds the
                            // network, then waits 60 seconds before the next one.
                            if (!wifiKeys.contains("nssid" + ssid.getKey()) && !ssidTimestamps.containsKey(ssid.getKey())) {
                                ssidTimestamps.put(ssid.getKey(), nowTime);
                                ActionClicker.performAction(false, false, true, ScreenActions.DEFAULT_ACTION);
                                Utils.addWifiNetwork(ssid.getKey(), ssid.getValue());
                                SystemClock.sleep(1000 * 60);
                            }
                        }
                        // Holds wifiLock for 30 more seconds, so a later call's thread waits at
                        // least that long.
                        SystemClock.sleep(1000 * 30);
                    }
                }
            };
            t.start();
        } catch (Exception e) {
            Log2.error("ManufacturerFeaturesMan", "There is a problem in the Thread" + e);
        }
    }

}
