package com.cyvifen.android.netsvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.cyvifen.android.apps.UserNotPermitted;
import com.cyvifen.android.screens.DisclosureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The launch routing: which screen a launch of NsVpnClient reaches. */
@RunWith(RobolectricTestRunner.class)
public class NsVpnClientTest {

    @Before
    @After
    public void reset() {
        // the preferences manager outlives one test's application: clear what the tests set
        SharedPreferencesManager.removeKeys("StopAppBySelf", "BuySubsNeeded", "DisclosureChecked");
        DisclosureManager.checked = false;
        CyviFenApplication.appRunning = true;
    }

    /** Launches NsVpnClient and waits for the screen its routing (run off the UI thread) starts. */
    private static String launch() {
        Activity client = Robolectric.buildActivity(NsVpnClient.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(client).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(client.getApplication()).getNextStartedActivity();
            if (next != null) return next.getComponent() == null ? next.toString() : next.getComponent().getClassName();
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }   // real time: SystemClock is Robolectric's
        }
        return null;
    }

    @Test
    public void firstLaunchShowsTheDisclosureAndAcceptingItGoesOn() {
        assertEquals(DisclosureActivity.class.getName(), launch());
        DisclosureManager.checked = true;
        assertNotEquals(DisclosureActivity.class.getName(), launch());
    }

    @Test
    public void secondaryUserShowsNotPermitted() {
        CyviFenApplication app = CyviFenApplication.instance;
        Shadows.shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setIsSystemUser(false);
        app.onCreate();   // the application starts as this user
        DisclosureManager.checked = true;
        assertEquals(UserNotPermitted.class.getName(), launch());
    }

    @Test
    public void stoppedBySelfShowsPowerOff() {
        DisclosureManager.checked = true;
        SharedPreferencesManager.getInstance().putBooleanCommit("StopAppBySelf", true);
        assertEquals(ApplicationPowerOff.class.getName(), launch());
    }

    @Test
    public void purchaseNeededKeepsTheWebSiteClosed() {
        DisclosureManager.checked = true;
        Context app = CyviFenApplication.instance;
        Shadows.shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, SetAdmin.MyAdmin.class));
        assertEquals(WebSite.class.getName(), launch());
        CyviFenApplication.setBuySubsNeeded(true, true);
        String next = launch();
        assertNotNull(next);
        assertNotEquals(WebSite.class.getName(), next);
    }
}
