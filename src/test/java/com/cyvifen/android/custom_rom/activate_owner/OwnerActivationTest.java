package com.cyvifen.android.custom_rom.activate_owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.cyvifen.android.netsvpn.JsObject;
import com.cyvifen.android.netsvpn.SetAdmin;
import com.cyvifen.android.netsvpn.WebSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import activation_server.OwnerActivationServer;
import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

@RunWith(RobolectricTestRunner.class)
public class OwnerActivationTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        OwnerJs.setOnActivateOwnerProcess(false, false);
        OwnerJs.setActivateOwnerProcessCanceled(false, false);
        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        setGlobal(Settings.Global.ADB_ENABLED, 0);
    }

    private void setGlobal(String name, int value) {
        Settings.Global.putInt(app.getContentResolver(), name, value);
    }

    private static Intent launched(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Activity plainActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String screenAfterLaunch() {
        Activity current = plainActivity();
        OwnerMainScreen.launchAppropriateScreen(current);
        Intent next = launched(current);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void appropriateScreenFollowsActivationState() {
        assertNull(screenAfterLaunch());

        OwnerJs.setOnActivateOwnerProcess(true, false);
        assertEquals(OwnerFirstScreen.class.getName(), screenAfterLaunch());

        OwnerJs.setActivateOwnerProcessCanceled(true, false);
        assertEquals(OwnerSecondScreen.class.getName(), screenAfterLaunch());

        OwnerJs.setActivateOwnerProcessCanceled(false, false);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, SetAdmin.MyAdmin.class));
        assertEquals(OwnerSecondScreen.class.getName(), screenAfterLaunch());
    }

    /** Loads the page the screen builds from the stand-in server and calls the bridge as its button does. */
    private Activity openPageAndPressButton(OwnerActivationServer server, String extra) throws Exception {
        Intent intent = new Intent(app, OwnerLoginScreen.class);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        OwnerLoginScreen screen = Robolectric.buildActivity(OwnerLoginScreen.class, intent).setup().get();
        WebView webView = (WebView) ((LinearLayout) screen.findViewById(com.cyvifen.android.netsvpn.R.id.login_screen)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/mobile.php?"));

        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher call = Pattern.compile("javaObject\\.(\\w+)\\((\\d*)\\)").matcher(page);
        assertTrue(page, call.find());
        Object bridge = shadowOf(webView).getJavascriptInterface("javaObject");
        if (call.group(2).isEmpty()) {
            bridge.getClass().getMethod(call.group(1)).invoke(bridge);
        } else {
            Method m = bridge.getClass().getMethod(call.group(1), int.class);
            m.invoke(bridge, Integer.parseInt(call.group(2)));
        }
        return screen;
    }

    private static String nextScreen(Activity screen) {
        Intent next = launched(screen);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void eachPageCallbackMovesActivationToItsNextStage() throws Exception {
        OwnerActivationServer server = new OwnerActivationServer();
        try {
            // saved, as a setting from the server is: the settings update that activation starts reloads them
            ConfigKeys.WEB_SITE_URL.setValue(server.getBaseUrl());
            ConfigKeys.WEB_SITE_URL.apply();

            // The in-app site's bridge opens the pre page; its Continue starts the process and
            // opens the first stage list.
            WebSite site = Robolectric.buildActivity(WebSite.class).setup().get();
            WebView siteView = (WebView) ((ViewGroup) site.findViewById(android.R.id.content)).getChildAt(0);
            ((JsObject) shadowOf(siteView).getJavascriptInterface("javaObject")).startOwnerActivation();
            Intent pre = launched(site);
            assertEquals(OwnerLoginScreen.class.getName(), pre.getComponent().getClassName());
            assertNull(pre.getExtras());
            Activity screen = openPageAndPressButton(server, null);
            assertTrue(OwnerJs.isOnActivateOwnerProcess(false));
            assertEquals(OwnerFirstScreen.class.getName(), nextScreen(screen));

            // After enabling ADB the explanation page returns to the stage list.
            setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
            setGlobal(Settings.Global.ADB_ENABLED, 1);
            screen = openPageAndPressButton(server, "INTENT_EXTRA_EXPLAIN_ENABLE_ADB");
            assertEquals(OwnerFirstScreen.class.getName(), nextScreen(screen));

            // Done on the computer moves to the stages after activation.
            screen = openPageAndPressButton(server, "INTENT_EXTRA_PC_INSTRUCTIONS");
            assertEquals(OwnerSecondScreen.class.getName(), nextScreen(screen));

            // The finish page ends the process.
            openPageAndPressButton(server, "INTENT_EXTRA_FINISH");
            assertFalse(OwnerJs.isOnActivateOwnerProcess(false));
        } finally {
            ConfigKeys.WEB_SITE_URL.setValue("");
            ConfigKeys.WEB_SITE_URL.apply();
            server.stop();
        }
    }

    @Test
    public void finishStaysDisabledUntilDeveloperModeIsOff() {
        OwnerJs.setOnActivateOwnerProcess(true, false);
        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        ActivityController<OwnerSecondScreen> screen = Robolectric.buildActivity(OwnerSecondScreen.class).setup();
        ActivationStages.Stage finish = stage(ActivationStages.StageType.FinishOwnerActivation);
        assertFalse(finish.button.isClickable());
        assertFalse(stage(ActivationStages.StageType.TurnDeveloperModeOff).completed);

        // turned off in the settings the stage opens: back on the list, it shows the change
        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        screen.pause().stop().restart().start().resume();
        assertFalse(screen.get().isFinishing());
        assertTrue(stage(ActivationStages.StageType.TurnDeveloperModeOff).completed);
        assertTrue(stage(ActivationStages.StageType.FinishOwnerActivation).button.isClickable());
    }

    private static ActivationStages.Stage stage(ActivationStages.StageType type) {
        for (ActivationStages.Stage stage : ActivationStages.stages) {
            if (stage.type == type) {
                return stage;
            }
        }
        throw new AssertionError(type);
    }

    @Test
    public void storageResultIsTheFirstStorageEntrys() {
        String[] asked = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertFalse(PermissionHelper.isStoragePermissionGranted(asked, new int[]{0, -1, 0}));
        assertTrue(PermissionHelper.isStoragePermissionGranted(asked, new int[]{-1, 0, -1}));
        assertFalse(PermissionHelper.isStoragePermissionGranted(new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{0}));
    }

    @Test
    public void missingPermissionsAreAskedOnlyForRequiredOnesAndNotTooOften() {
        // An app-start request marks the last prompt; six minutes later others may ask again.
        PermissionHelper.requestPermissions(true, plainActivity(), 100, Manifest.permission.READ_SMS);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        HashMap<String, Boolean> map = new HashMap<>();
        map.put(Manifest.permission.GET_ACCOUNTS, true);
        map.put(Manifest.permission.ACCESS_FINE_LOCATION, false);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        Activity activity = plainActivity();
        PermissionHelper.requestMissingPermissions(activity, map, 100, false);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        PermissionHelper.requestMissingPermissions(activity, map, 100, false);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // Within five minutes of the last prompt only an app-start request asks again.
        Activity second = plainActivity();
        PermissionHelper.requestMissingPermissions(second, map, 100, false);
        assertNull(shadowOf(second).getLastRequestedPermission());
        PermissionHelper.requestMissingPermissions(second, map, 100, true);
        assertNotNull(shadowOf(second).getLastRequestedPermission());
    }
}
