package com.cyvifen.android.installation_flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.DisclosureManager;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.SetAdmin;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.checklist.CheckListManager;
import app.installation.AccessibilityAction;
import app.installation.InstallAction;

/** The installation flow: its start, its step list, moving on and back, and the return check. */
@RunWith(RobolectricTestRunner.class)
public class InstallationFlowTest {
    private Context app;
    private ActivityController<InstallationFlow> controller;

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // the step objects are process-wide singletons: each test builds its own list
        clearStatic(CheckListManager.class, "instance");
        clearStatic(CheckListManager.class, "actionsById");
        clearStatic(AccessibilityAction.class, "instance");
        app = CyviFenApplication.instance;
        InstallationFlow.newUiEnabled = false;
        InstallationFlow.accessibilityAccepted = false;
        InstallationFlow.adminAccepted = true;
        ShadowSettings.setCanDrawOverlays(false);
        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        SharedPreferencesManager.getInstance().putBooleanCommit("InstallStarted", true);
    }

    @After
    public void tearDown() {
        DisclosureManager.checked = false;
        ShadowVpnService.setPrepareResult(null);
    }

    private InstallationFlow open(Intent intent) {
        controller = Robolectric.buildActivity(InstallationFlow.class, intent).setup();
        return controller.get();
    }

    private InstallationFlow open() {
        InstallationFlow.startInstallation(0, app, -2);
        return open(shadowOf(CyviFenApplication.instance).getNextStartedActivity());
    }

    private static List<String> names(CheckListManager checkList) {
        List<String> names = new ArrayList<>();
        for (Object action : checkList.actions) names.add(((InstallAction) action).name);
        return names;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.dynamic_screen_title_text)).getText().toString();
    }

    private void grantAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, SetAdmin.MyAdmin.class));
    }

    @Test
    public void launchAfterDisclosureReachesTheFirstStepScreen() {
        DisclosureManager.checked = true;
        SharedPreferencesManager.getInstance().putBooleanCommit("InstallStarted", false);
        Robolectric.buildActivity(NsVpnClient.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            started = shadowOf(CyviFenApplication.instance).getNextStartedActivity();
            if (started == null) SystemClock.sleep(50);
        }
        assertNotNull(started);
        assertEquals(InstallationFlow.class.getName(), started.getComponent().getClassName());
        InstallationFlow flow = open(started);
        assertEquals("START", flow.checkList.currentAction.name);
        assertEquals(app.getString(R.string.sc_install_start_title), title(flow));
    }

    @Test
    public void grantedOverlayAndAdminAreLeftBehindAndTheFlowStopsAtTheNextMissingStep() {
        InstallationFlow flow = open();
        assertEquals(Arrays.asList("OVERLAY", "APPS_USAGE", "ADMIN", "VPN", "PASSWORD", "PASS_UNDERSTOOD", "CERT", "FINISH"),
                names(flow.checkList).subList(1, 9));
        assertEquals("OVERLAY", flow.checkList.currentAction.name);
        assertEquals(app.getString(R.string.sc_install_pre_overlay), title(flow));

        // Continue sends the user to the system screen of the step
        flow.findViewById(R.id.main_button).performClick();
        Intent settings = shadowOf(flow).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        // coming back without the permission: the step is asked again
        controller.pause().resume();
        assertEquals("OVERLAY", flow.checkList.currentAction.name);

        ShadowSettings.setCanDrawOverlays(true);
        grantAdmin();
        controller.pause().resume();
        assertEquals("VPN", flow.checkList.currentAction.name);
        assertEquals(app.getString(R.string.sc_install_pre_vpn_text1), title(flow));
    }

    @Test
    public void stepOrderForEachPermissionMode() {
        InstallationFlow flow = open();
        CheckListManager checkList = flow.checkList;
        assertEquals(1, checkList.permissionMode);
        List<String> base = names(checkList);
        checkList.permissionMode = 0;
        checkList.buildActionList();
        assertEquals(base, names(checkList));
        checkList.permissionMode = 2;
        checkList.buildActionList();
        assertEquals(Arrays.asList("PASS_UNDERSTOOD", "ALLOW_LOCATION_ACCESS", "ALLOW_PHOTOS_ACCESS", "ALLOW_SMS_ACCESS", "CERT"),
                names(checkList).subList(6, 11));
        checkList.permissionMode = 3;
        checkList.buildActionList();
        assertEquals(Arrays.asList("PASS_UNDERSTOOD", "GRANT_PERMISSIONS", "CERT"), names(checkList).subList(6, 9));

        // the new UI has no welcome and no pass-understood screen
        InstallationFlow.newUiEnabled = true;
        checkList.permissionMode = 1;
        checkList.buildActionList();
        assertFalse(names(checkList).contains("START"));
        assertFalse(names(checkList).contains("PASS_UNDERSTOOD"));
    }

    @Test
    public void acceptedDisclosuresAddTheAccessibilityStepsAndRefusedAdminDropsAdminAndPassword() {
        InstallationFlow.accessibilityAccepted = true;
        InstallationFlow.adminAccepted = false;
        InstallationFlow flow = open();
        List<String> names = names(flow.checkList);
        assertTrue(names.containsAll(Arrays.asList("ACCESSIBILITY", "RESTRICTED_SETTING_IN_ACCESSIBILITY")));
        assertFalse(names.contains("ADMIN"));
        assertFalse(names.contains("PASSWORD"));
    }

    @Test
    public void goingBackShowsThePreviousStepAgain() {
        ShadowSettings.setCanDrawOverlays(true);
        InstallationFlow flow = open();
        flow.checkList.buildActionList();
        flow.checkList.showNext();
        assertEquals("ADMIN", flow.checkList.currentAction.name);
        flow.checkList.showPrevious();
        assertEquals("APPS_USAGE", flow.checkList.currentAction.name);
        assertFalse(flow.checkList.currentAction.isCompleted());
        assertEquals(app.getString(R.string.sc_install_pre_apps_usage), title(flow));
    }

    @Test
    public void navigatorSelectionStartsTheChosenStep() {
        InstallationFlow flow = open();
        flow.checkList.flowNavigator.setTarget("OVERLAY", "VPN");
        flow.checkList.showNext();
        assertEquals("VPN", flow.checkList.currentAction.name);
        assertEquals(app.getString(R.string.sc_install_pre_vpn_text1), title(flow));
        flow.checkList.flowNavigator.select("VPN", "NO_SUCH_STEP");
        assertEquals(0, flow.checkList.currentIndex);
    }

    @Test
    public void expiredSystemScreenSendsTheUserBackOnceInThirtySeconds() {
        InstallationFlow flow = open();
        flow.checkList.lastStep = 24;
        flow.trackScreen("OVERLAY", "Manual");
        ProcessChecker.EventTracker tracker = ProcessChecker.EventTracker.getInstance();
        SystemClock.sleep(InstallationFlow.SYSTEM_SCREEN_TIMEOUT);
        assertFalse(tracker.isLastReturnBack());
        SystemClock.sleep(1);
        assertTrue(tracker.isLastReturnBack());

        shadowOf(CyviFenApplication.instance).clearNextStartedActivities();
        int trials = ProcessChecker.getTrials();
        SystemClock.sleep(31_000);
        ProcessChecker.checkProcess();
        assertEquals(trials + 1, ProcessChecker.getTrials());
        assertTrue(flow.isFinishing());
        assertTrue(tracker.getLastEvent().isReturnBackApplied());
        ProcessChecker.checkProcess();
        assertEquals(trials + 1, ProcessChecker.getTrials());
    }
}
