package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

@RunWith(RobolectricTestRunner.class)
public class SetAdminTest {

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, SetAdmin.MyAdmin.class);
        CyviFenApplication.appRunning = true;
    }

    @After
    public void tearDown() {
        SettingsUpdater.getSettings().set(ConfigKeys.CLOSE_ADMIN_SCREEN, null);
    }

    private void setProtectionActive(boolean active) {
        CyviFenApplication.InstallationState.setInstalled(active);
    }

    @Test
    public void adminScreenAsksForAdminAndClosesWhenEnabled() {
        AdminActivity screen = Robolectric.buildActivity(AdminActivity.class).setup().get();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(asked.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION).contains(app.getString(R.string.app_name)));
        assertSame(screen, AdminActivity.getCurrentActivity());

        // The user enables the admin: MyAdmin closes the asking screen when protection is on.
        shadowOf(dpm).setActiveAdmin(admin);
        setProtectionActive(true);
        SettingsUpdater.getSettings().set(ConfigKeys.CLOSE_ADMIN_SCREEN, "1");
        new SetAdmin.MyAdmin().onEnabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void disableRequestBlocksWhenEligible() {
        shadowOf(dpm).setActiveAdmin(admin);
        setProtectionActive(true);
        CharSequence message = new SetAdmin.MyAdmin().onDisableRequested(app, new Intent());
        assertEquals(app.getString(R.string.cancel_admin_request), message.toString());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(SharedPreferencesManager.getBoolean("PermanentBlock", false));

        setProtectionActive(false);
        assertEquals(app.getString(R.string.cancel_admin_disable_processes),
                new SetAdmin.MyAdmin().onDisableRequested(app, new Intent()).toString());

        CyviFenApplication.appRunning = false;
        assertEquals("", new SetAdmin.MyAdmin().onDisableRequested(app, new Intent()).toString());
    }

    @Test
    public void provisionedOwnerRestrictsOnlyWhileProtectionIsOn() {
        shadowOf(dpm).setDeviceOwner(admin);
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);

        setProtectionActive(true);
        new SetAdmin.MyAdmin().onProfileProvisioningComplete(app, new Intent());
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT));
        assertTrue(dpm.isUninstallBlocked(admin, app.getPackageName()));

        setProtectionActive(false);
        new SetAdmin.MyAdmin().onProfileProvisioningComplete(app, new Intent());
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT));
        assertFalse(dpm.isUninstallBlocked(admin, app.getPackageName()));
    }
}
