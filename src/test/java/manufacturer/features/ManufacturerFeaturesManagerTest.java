package manufacturer.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lge.mdm.LGMDMManager;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFeatures;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgSettings;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungFeatures;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.screens.NeedToDoRebootAfterVpnRevoke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.updater.ConfigKeys;
import app.updater.SettingFlags;
import app.updater.SettingsUpdater;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = CyviFenApplication.class)
public class ManufacturerFeaturesManagerTest {
    private static final String SAMSUNG_PLUGIN = "com.ssplgn.main";
    private CyviFenApplication app;
    private final List<SettingFlags.Flag> changed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (CyviFenApplication) RuntimeEnvironment.getApplication();
        ManufacturerFeaturesManager.instance = null;
        for (String name : new String[]{"protectedRemovalPackages", "defaultProtectedPackages", "unprotectPackages"})
            clearStatic(name);
        SharedPreferencesManager.getInstance().remove("PACKAGES_TO_PROTECT_REMOVAL").remove("PACKAGES_TO_UNPROTECT");
        ManufacturerFeaturesManager.resetAllFlags();
    }

    @After
    public void tearDown() {
        for (SettingFlags.Flag flag : changed)
            flag.setValue(null);
    }

    private void set(SettingFlags.Flag flag, String value) {
        flag.setValue(value);
        changed.add(flag);
    }

    private static void clearStatic(String name) throws Exception {
        final Field field = ManufacturerFeaturesManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private void install(String pkg) {
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static ArrayList reply(Object[]... items) {
        final ArrayList list = new ArrayList();
        for (Object[] item : items)
            list.add(new ArrayList(Arrays.asList(item)));
        return list;
    }

    private void answer(String action, long id, ArrayList returnValues) {
        app.sendBroadcast(new Intent(action).putExtra("INTENT_ID", id).putExtra("RETURN_VALUES", returnValues));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initInstancePicksTheMakersFeatures() {
        ManufacturerFeaturesManager.initInstance();
        assertSame(ManufacturerFeaturesManager.class, ManufacturerFeaturesManager.instance.getClass());

        ShadowBuild.setManufacturer("samsung");
        ManufacturerFeaturesManager.initInstance();
        assertTrue(ManufacturerFeaturesManager.instance instanceof SamsungFeatures);

        // the plugin reports the licence inactive: Samsung's features are no longer supported
        SamsungFeatures.onElmLicenceStatus(false, true);
        ManufacturerFeaturesManager.update();
        assertSame(ManufacturerFeaturesManager.class, ManufacturerFeaturesManager.instance.getClass());
        SamsungFeatures.onElmLicenceStatus(null, false);

        ShadowBuild.setManufacturer("LGE");
        ManufacturerFeaturesManager.initInstance();
        assertTrue(ManufacturerFeaturesManager.instance instanceof LgFeatures);
    }

    @Test
    public void protectedRemovalPackagesRoundTripThroughThePreferences() throws Exception {
        ManufacturerFeaturesManager.setProtectedRemoval("com.example.keep", true);
        clearStatic("protectedRemovalPackages");
        assertTrue(ManufacturerFeaturesManager.isProtectedRemoval("com.example.keep", false));
        assertTrue(ManufacturerFeaturesManager.isProtectedRemoval(app.getPackageName(), false));

        ManufacturerFeaturesManager.setProtectedRemoval("com.example.keep", false);
        clearStatic("protectedRemovalPackages");
        clearStatic("unprotectPackages");
        assertFalse(ManufacturerFeaturesManager.isProtectedRemoval("com.example.keep", false));
        assertTrue(ManufacturerFeaturesManager.getPackagesToUnprotect().contains("com.example.keep"));
    }

    @Test
    public void serverListReplacesTheStoredProtectedPackages() {
        ManufacturerFeaturesManager.setProtectedRemoval("com.example.old", true);
        set(ConfigKeys.PROTECTED_REMOVAL_SERVER_KEY, "com.example.b;;com.example.c");

        ManufacturerFeaturesManager.update();

        assertEquals(new HashSet<>(Arrays.asList(app.getPackageName(), "com.example.b", "com.example.c")),
                ManufacturerFeaturesManager.getProtectedRemovalPackages());
        assertTrue(ManufacturerFeaturesManager.getPackagesToUnprotect().contains("com.example.old"));
    }

    @Test
    public void commandsGoToThePluginAndItsResultCompletesTheCommandResult() {
        install("shop.app");
        final ArrayList commands = new ArrayList();
        SendCommands.addCommandToList(commands, "checkForUpdates", "com.example.app");

        final long id = SendCommands.sendCommandsToPlugin(commands, "shop.app");

        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("shop.app", "shop.app.api.RunApiFunction"), sent.getComponent());
        assertEquals("ACTION_RUN_API_COMMAND", sent.getAction());
        assertEquals(id, sent.getLongExtra("INTENT_ID", 0));
        assertEquals(commands, sent.getSerializableExtra("COMMANDS"));
        assertNull(SendCommands.IntentRegistry.getInstance().get(id));

        answer("shop.app.api.ACTION_FINISHED", id + 1, reply(new Object[]{"checkForUpdates", "1.0", null}));
        answer("shop.app.api.ACTION_FINISHED", id, reply(new Object[]{"checkForUpdates", "2.0", null}));

        final SendCommands.CommandResult result = (SendCommands.CommandResult) SendCommands.IntentRegistry.getInstance().get(id);
        assertEquals("2.0", result.getReturnValue());
        assertNull(result.getExceptionText());
        assertFalse(SendCommands.IntentRegistry.getInstance().containsKey(id + 1));
    }

    @Test
    public void pluginAnswersUpdateTheFlagsAndTheUnprotectList() {
        final long id = SendCommands.createIntent(new ArrayList(), SAMSUNG_PLUGIN).getLongExtra("INTENT_ID", 0);
        ManufacturerFeaturesManager.getPackagesToUnprotect().addAll(Arrays.asList("com.example.a", "com.example.b"));

        answer("com.ssplgn.main.api.ACTION_FINISHED", id, reply(
                new Object[]{"isSafeModeAllowed", false, null},
                new Object[]{"isUsbDebuggingEnabled", true, null}));
        assertTrue(ManufacturerFeaturesManager.safeModeFlag.isEnabled());
        assertFalse(ManufacturerFeaturesManager.adbDebuggingFlag.isEnabled());

        // an application-settings value without bit 4 (3) takes the package off the list; with it (5) it stays
        final HashMap<String, Integer> settings = new HashMap<>();
        settings.put("com.example.a", 3);
        settings.put("com.example.b", 5);
        answer("com.miplgn.main.api.ACTION_FINISHED", id, reply(new Object[]{"getApplicationSettingsList", settings, null}));
        assertEquals(new HashSet<>(Arrays.asList("com.example.b")), ManufacturerFeaturesManager.getPackagesToUnprotect());
    }

    @Test
    public void refreshAsksThePluginForItsStatus() {
        ShadowBuild.setManufacturer("samsung");
        set(ConfigKeys.SAMSUNG_PACKAGE_KEY, SAMSUNG_PLUGIN);
        install(SAMSUNG_PLUGIN);
        ManufacturerFeaturesManager.initInstance();

        ManufacturerFeaturesManager.getInstance().refresh();

        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(SAMSUNG_PLUGIN, sent.getComponent().getPackageName());
        final ArrayList commands = (ArrayList) sent.getSerializableExtra("COMMANDS");
        assertEquals(Arrays.asList("isElmStandardLicenceActive"), commands.get(0));
    }

    @Test
    public void activationOpensTheMissingPluginsPage() {
        ShadowBuild.setManufacturer("samsung");
        set(ConfigKeys.MANAGER_ENABLED_KEY, "1");
        set(ConfigKeys.SAMSUNG_PACKAGE_KEY, SAMSUNG_PLUGIN);
        set(ConfigKeys.SAMSUNG_URL_KEY, "https://plugins.example/samsung");
        ManufacturerFeaturesManager.initInstance();

        ManufacturerFeaturesManager.getInstance().activateCapabilitiesIfNeeded(false);

        final String url = shadowOf(app).getNextStartedActivity().getStringExtra(WebSite.EXTRA_URL);
        assertTrue(url, url.startsWith("https://plugins.example/samsung?package=" + SAMSUNG_PLUGIN));
    }

    private LgFeatures lgWithAdmin() {
        ShadowBuild.setManufacturer("lge");
        set(ConfigKeys.LG_ENABLED_KEY, "1");
        set(SettingFlags.LG_SETTINGS, "safe_mode=0;usb_debugging=1");
        CyviFenApplication.InstallationState.setInstalled(true);
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, "com.cyvifen.android.netsvpn.SetAdmin$MyAdmin"));
        LgSettings.apply(SettingFlags.LG_SETTINGS);
        ManufacturerFeaturesManager.initInstance();
        return (LgFeatures) ManufacturerFeaturesManager.instance;
    }

    @Test
    public void lgRestrictionsWaitForTheVpnDialog() {
        final LgFeatures lg = lgWithAdmin();

        LgFeatures.setVpnDialogPending(true);
        lg.applyRestrictions();
        assertFalse(ManufacturerFeaturesManager.adbDebuggingFlag.isEnabled());

        LgFeatures.setVpnDialogPending(false);
        assertTrue(ManufacturerFeaturesManager.adbDebuggingFlag.isEnabled());
        assertTrue(ManufacturerFeaturesManager.multiUserFlag.isEnabled());
        assertFalse(ManufacturerFeaturesManager.safeModeFlag.isEnabled());
        CyviFenApplication.InstallationState.setInstalled(false);
    }

    @Test
    public void turningLgOffInTheSettingsAllowsEveryPolicyAgain() throws Exception {
        LgFeatures.setVpnDialogPending(false);
        lgWithAdmin().applyRestrictions();
        final Field field = LGMDMManager.class.getDeclaredField("policies");
        field.setAccessible(true);
        final Map policies = (Map) field.get(LGMDMManager.getInstance());
        assertTrue(policies.containsValue(false));

        SettingsUpdater.runUpdate(false, "{\"" + SettingFlags.LAST_PARAM.key + "\":\"okokok\",\"" + ConfigKeys.LG_ENABLED_KEY.key + "\":\"0\"}", "0");

        assertTrue(TestServer.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(SettingsUpdater.class.getName() + "$"))));
        assertFalse(policies.containsValue(false));
        CyviFenApplication.InstallationState.setInstalled(false);
    }

    @Test
    public void closedNetworkAsksTheUserToReboot() {
        ManufacturerFeaturesManager.getInstance().setNetworkEnabled(false);

        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NeedToDoRebootAfterVpnRevoke.class.getName(), started.getComponent().getClassName());
    }
}
