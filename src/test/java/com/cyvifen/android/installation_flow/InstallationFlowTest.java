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
import android.provider.Settings;
import android.widget.TextView;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.DisclosureManager;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.netsvpn.SetAdmin;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.screens.BackgroundForAutoInstallation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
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
import app.installation.ScreenActionBase;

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
        clearStatic(InstallationAutomator.class, "instance");
        // the return check runs here by direct calls, not on its timer thread
        Field started = InstallationFlow.class.getDeclaredField("checkerStarted");
        started.setAccessible(true);
        started.set(null, true);
        app = CyviFenApplication.instance;
        // Environment.isExternalStorageManager reads the first storage volume
        ShadowEnvironment.addExternalDir("sdcard");
        InstallationFlow.newUiEnabled = false;
        InstallationFlow.accessibilityAccepted = true;
        InstallationFlow.adminAccepted = true;
        ShadowSettings.setCanDrawOverlays(false);
        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        SharedPreferencesManager.getInstance().putBooleanCommit("InstallStarted", true);
    }

    @After
    public void tearDown() {
        DisclosureManager.checked = false;
        ShadowVpnService.setPrepareResult(null);
        // the preferences outlive the test's application
        SharedPreferencesManager.removeKeys("InstallStarted", "InstallationDone", "BuySubsNeeded");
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

    private void enableAccessibility() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                MyAccessibilityService.getComponent().flattenToString());
    }

    private void grantAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, SetAdmin.MyAdmin.class));
    }

    @Test
    public void launchAfterDisclosureReachesTheFirstStepScreen() throws InterruptedException {
        DisclosureManager.checked = true;
        SharedPreferencesManager.getInstance().putBooleanCommit("InstallStarted", false);
        Robolectric.buildActivity(NsVpnClient.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            started = shadowOf(CyviFenApplication.instance).getNextStartedActivity();
            if (started == null) Thread.sleep(50); // NsVpnClient routes on a worker thread
        }
        assertNotNull(started);
        assertEquals(InstallationFlow.class.getName(), started.getComponent().getClassName());
        InstallationFlow flow = open(started);
        assertEquals("START", flow.checkList.currentAction.name);
        assertEquals(app.getString(R.string.sc_install_start_title), title(flow));
    }

    @Test
    public void grantedOverlayAndAdminAreLeftBehindAndTheFlowStopsAtTheNextMissingStep() {
        enableAccessibility();
        InstallationFlow flow = open();
        assertEquals(Arrays.asList("START", "OVERLAY", "APPS_USAGE", "ACCESSIBILITY", "RESTRICTED_SETTING_IN_ACCESSIBILITY",
                "ADMIN", "VPN", "PASSWORD", "PASS_UNDERSTOOD", "CERT", "FINISH"), names(flow.checkList));
        assertEquals("OVERLAY", flow.checkList.currentAction.name);
        assertEquals(app.getString(R.string.sc_install_pre_overlay), title(flow));

        // Continue sends the user to the system screen of the step
        flow.findViewById(R.id.main_button).performClick();
        Intent settings = shadowOf(flow).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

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
                names(checkList).subList(8, 13));
        checkList.permissionMode = 3;
        checkList.buildActionList();
        assertEquals(Arrays.asList("PASS_UNDERSTOOD", "GRANT_PERMISSIONS", "CERT"), names(checkList).subList(8, 11));

        // the new UI has no welcome and no pass-understood screen
        InstallationFlow.newUiEnabled = true;
        checkList.permissionMode = 1;
        checkList.buildActionList();
        assertFalse(names(checkList).contains("START"));
        assertFalse(names(checkList).contains("PASS_UNDERSTOOD"));
    }

    @Test
    public void refusedDisclosuresLeaveOutTheirSteps() {
        InstallationFlow flow = open();
        InstallationFlow.adminAccepted = false;
        flow.checkList.buildActionList();
        List<String> names = names(flow.checkList);
        assertTrue(names.containsAll(Arrays.asList("ACCESSIBILITY", "RESTRICTED_SETTING_IN_ACCESSIBILITY")));
        assertFalse(names.contains("ADMIN"));
        assertFalse(names.contains("PASSWORD"));

        // the admin steps also rest on the accessibility disclosure
        InstallationFlow.adminAccepted = true;
        InstallationFlow.accessibilityAccepted = false;
        flow.checkList.buildActionList();
        names = names(flow.checkList);
        assertFalse(names.contains("ACCESSIBILITY"));
        assertFalse(names.contains("ADMIN"));
    }

    @Test
    public void goingBackShowsThePreviousStepAgain() {
        ShadowSettings.setCanDrawOverlays(true);
        enableAccessibility();
        InstallationFlow flow = open();
        assertEquals("ADMIN", flow.checkList.currentAction.name);
        flow.checkList.showPrevious();
        assertEquals("RESTRICTED_SETTING_IN_ACCESSIBILITY", flow.checkList.currentAction.name);
        assertFalse(flow.checkList.currentAction.isCompleted());
        assertEquals(app.getString(R.string.sc_install_pre_restricted_setting), title(flow));
    }

    @Test
    public void navigatorSelectionStartsTheChosenStep() {
        InstallationFlow flow = open();
        flow.checkList.flowNavigator.setTarget("OVERLAY", "VPN");
        flow.checkList.showNext();
        assertEquals("VPN", flow.checkList.currentAction.name);
        assertEquals(app.getString(R.string.sc_install_pre_vpn_text1), title(flow));
        // an unknown target starts again from the first step, which moves on to the first one not done
        flow.checkList.flowNavigator.select("VPN", "NO_SUCH_STEP");
        assertEquals("OVERLAY", flow.checkList.currentAction.name);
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

    @Test
    public void ownStepScreenShownByTheStepBeforeOutlastsTheSystemScreenTimeout() {
        SharedPreferencesManager.getInstance().putBooleanCommit("InstallStarted", false);
        InstallationFlow flow = open();
        flow.findViewById(R.id.main_button).performClick();
        assertEquals(app.getString(R.string.sc_install_pre_overlay), title(flow));
        ProcessChecker.EventTracker tracker = ProcessChecker.EventTracker.getInstance();
        SystemClock.sleep(InstallationFlow.SYSTEM_SCREEN_TIMEOUT + 1);
        assertFalse(tracker.isLastReturnBack());

        // Continue sends the user to the system screen, which still expires
        flow.findViewById(R.id.main_button).performClick();
        SystemClock.sleep(InstallationFlow.SYSTEM_SCREEN_TIMEOUT + 1);
        assertTrue(tracker.isLastReturnBack());
    }

    @Test
    public void automationOpensTheStageScreenOverTheBackgroundScreenAndTracksIt() {
        InstallationFlow flow = open();
        InstallationAutomator automator = InstallationAutomator.getInstance(flow.checkList);
        assertFalse(automator.allStagesDone());
        Activity background = Robolectric.buildActivity(BackgroundForAutoInstallation.class).setup().get();
        ScreenActionBase admin = (ScreenActionBase) flow.checkList.manualActions.get("ADMIN");
        automator.goToScreenWithAutomation(admin, 1000);
        assertEquals(AdminActivity.class.getName(), shadowOf(background).getNextStartedActivity().getComponent().getClassName());
        ProcessChecker.EventRecord event = ProcessChecker.EventTracker.getInstance().getLastEvent();
        assertEquals(ProcessChecker.InstallSource.AUTOMATION, event.type);
        assertEquals(3000, event.maxDuration);
    }

    @Test
    public void finishRecordsTheInstallationAndOpensTheSiteWithThePurchaseGateKept() {
        CyviFenApplication.setBuySubsNeeded(true, true);
        InstallationFlow flow = open();
        flow.checkList.flowNavigator.select("OVERLAY", "FINISH");
        assertEquals(app.getString(R.string.sc_install_finish), title(flow));
        assertFalse(CyviFenApplication.InstallationState.isInstalled());
        flow.findViewById(R.id.main_button).performClick();
        assertTrue(CyviFenApplication.InstallationState.isInstalled());
        assertTrue(flow.isFinishing());
        assertEquals(WebSite.class.getName(), shadowOf(flow).getNextStartedActivity().getComponent().getClassName());
        assertTrue(CyviFenApplication.isBuySubsNeeded());
    }
}
