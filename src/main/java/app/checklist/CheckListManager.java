package app.checklist;

import android.os.Build;

import app.installation.AccessibilityAction;
import app.installation.AdminAction;
import installation.AfterAccessibilityAction;
import app.installation.AppsUsageAction;
import installation.CertificateAction;
import installation.FilesPermissionAction;
import app.installation.FinishAction;
import installation.GrantPermissionsAction;
import app.installation.InstallAction;
import installation.ManufacturerHardeningAction;
import installation.OverlayAction;
import installation.PassUnderstoodAction;
import installation.PasswordAction;
import installation.PermissionAccessAction;
import installation.RestrictedSettingAction;
import app.installation.ScreenActionBase;
import installation.StartAction;
import app.installation.StorageManagerAction;
import app.installation.VpnAction;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;
import manufacturer.features.ManufacturerFeaturesManager;

import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.installation_flow.StageNavigator;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.DisclosureManager;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.security.certificate.CertificateSettings;
import com.cyvifen.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import protection.ProtectionState;
import logging.Log2;
import actions.ScreenActions;

/**
 * Orders the install steps and tracks the current one. actionsById is static and filled once, so
 * every manager shares actions built with the first manager as owner.
 */
public class CheckListManager {
    private static HashMap actionsById;
    private static volatile CheckListManager instance;
    public static Set sentFirebaseLogs;
    public int currentIndex;
    public InstallAction currentAction;
    public int lastStep;
    private InstallationFlow flow;
    public StageNavigator flowNavigator;
    public List actions = new ArrayList();
    public HashMap manualActions = new HashMap();
    public int permissionMode = 0;

    /**
     * Call getSentFirebaseLogs() first, because this does not load the set. The whole set is
     * rewritten to prefs on each call.
     */
    public static void recordFirebaseLog(String key) {
        sentFirebaseLogs.add(key);
        SharedPreferencesManager.getInstance().putStringSet("senededFirebaseLog", sentFirebaseLogs);
    }

    /**
     * Double-checked singleton. With no instance yet, a null flow returns an unstored manager, but
     * building it still fills the static action table.
     */
    public static CheckListManager getInstance(InstallationFlow installationFlow) {
        if (instance == null) {
            synchronized (CheckListManager.class) {
                if (instance == null) {
                    if (installationFlow == null) {
                        return new CheckListManager(null);
                    }
                    instance = new CheckListManager(installationFlow);
                }
            }
        }
        // This runs on every call, so a null argument clears the flow of the existing instance and
        // all its actions.
        instance.setFlow(installationFlow);
        return instance;
    }

    public static Set getSentFirebaseLogs() {
        if (sentFirebaseLogs != null) {
            return sentFirebaseLogs;
        }
        Set<String> stringSet = new HashSet();
        stringSet = SharedPreferencesManager.getStringSet("senededFirebaseLog", stringSet);
        // Copied so that later add() calls change this set, not the one Prefs returned.
        sentFirebaseLogs = new HashSet(stringSet);
        return sentFirebaseLogs;
    }

    private CheckListManager(InstallationFlow installationFlow) {
        this.flow = installationFlow;
        this.flowNavigator = new StageNavigator(this);
        InstallAction screen = InstallationFlow.pendingScreen;

        // Must be set before buildActionList reads it. Mode 3 adds GRANT_PERMISSIONS, mode 2 the
        // ALLOW_* steps, and modes 0 and 1 add nothing. This constructor never picks 2.
        if (!CertificateSettings.preCertInstall) {
            this.permissionMode = 3;
        } else if (!InstallationFlow.newUiEnabled)  {
            this.permissionMode = 1;
        } else {
            this.permissionMode = 0;
        }

        ScreenActions.init();
        initActions();
        buildActionList();
    }

    /**
     * An unregistered name adds null to the list. Screen actions named in
     * InstallationFlow.manualActions stay listed but are kept out of this.manualActions.
     */
    private void addAction(String actionName) {
        InstallAction action = (InstallAction) actionsById.get(actionName);
        this.actions.add(action);
        if (action instanceof ScreenActionBase) {
            ScreenActionBase screenAction = (ScreenActionBase) action;
            if (screenAction.screenActions != null) {
                if (!InstallationFlow.manualActions.isEmpty() && InstallationFlow.manualActions.contains(actionName)) {
                    if (this.manualActions.containsKey(screenAction.name)) {
                        this.manualActions.remove(screenAction.name);
                    }
                    Log2.log("CheckList", actionName + " will be installed manually");
                    return;
                }
                this.manualActions.put(screenAction.name, screenAction);
            }
        }
    }

    /**
     * Runs once per process. The CERT variant and FilesPermissionAction follow preCertInstall at
     * that first run and are not rebuilt later.
     */
    private void initActions() {
        if (actionsById != null) {
            return;
        }
        actionsById = new HashMap();
        registerAction(new StartAction(this));
        registerAction(AccessibilityAction.getInstance(this));
        registerAction(new OverlayAction(this));
        registerAction(new RestrictedSettingAction(this));
        registerAction(new AdminAction(this));
        registerAction(new AfterAccessibilityAction(this));
        registerAction(new StorageManagerAction(this));
        registerAction(new AppsUsageAction(this));

        registerAction(new ManufacturerHardeningAction(this));

        CertificateAction certificateAction;
        if (!CertificateSettings.preCertInstall) {
            registerAction(new FilesPermissionAction(this));
            certificateAction = new CertificateAction(this);
            certificateAction.applyDefaults();
        } else {
            certificateAction = new CertificateAction(R.string.sc_install_pre_cert_text1, R.string.sc_install_pre_cert_text2, this);
        }
        registerAction(certificateAction);
        registerAction(new VpnAction(this));
        registerAction(new PasswordAction(this));
        registerAction(new PermissionAccessAction("ALLOW_PHOTOS_ACCESS", 170, 174, 2, this));
        registerAction(new PermissionAccessAction("ALLOW_LOCATION_ACCESS", 160, 164, 2, this));
        registerAction(new PermissionAccessAction("ALLOW_SMS_ACCESS", 180, 184, 2, this));
        registerAction(new PermissionAccessAction("ALLOW_NOTIFICATIONS_ACCESS", 210, 214, 2, this));
        registerAction(new PassUnderstoodAction(this));
        registerAction(new GrantPermissionsAction(this));
        registerAction(new FinishAction(this));
    }

    private void registerAction(InstallAction action) {
        actionsById.put(action.name, action);
    }

    /**
     * Clears completion on both the step being left and the step returned to, so
     * advancePastCompleted will not skip back over it.
     */
    public void showPrevious() {
        this.currentAction.setCompleted(false);
        this.currentIndex--;
        if (this.currentIndex < 0) {
            this.currentIndex = 0;
        }
        setCurrentAction((InstallAction) this.actions.get(this.currentIndex));
        this.lastStep = this.currentAction.primaryScreen;
        this.currentAction.setCompleted(false);
        this.currentAction.showScreen(this.flow, null);
    }

    /**
     * There is no end bound. If every remaining step qualifies, actions.get throws
     * IndexOutOfBoundsException.
     */
    public InstallAction advancePastCompleted(boolean checkCompleted) {
        while (this.currentAction.isCompleted() || (checkCompleted && this.currentAction.checkAndRecord(true, false))) {
            this.currentIndex++;
            setCurrentAction((InstallAction) this.actions.get(this.currentIndex));
        }
        return this.currentAction;
    }

    public InstallAction getAction(String tag) {
        return (InstallAction) actionsById.get(tag);
    }

    public InstallationFlow getFlow() {
        return this.flow;
    }

    /**
     * Any Throwable is logged and swallowed, possibly after currentIndex has already moved.
     */
    public void showNext() {
        Utils.writeLog("CheckList", "ShowNext: CurrentAction " + (this.currentAction == null ? "null" : this.currentAction.name), 0);
        try {
            // A pending navigator selection takes precedence over the next action
            if (this.flowNavigator.isPending()) {
                this.flowNavigator.applySelection();
                return;
            }
            advancePastCompleted(false);
            this.currentAction.startAction();
        } catch (Throwable th) {
            Utils.logException(th, "CheckList", "ShowNext: CurrentAction " + (this.currentAction == null ? "null" : this.currentAction.name), 0);
        }
    }

    /**
     * Skips the first incomplete step only if its name contains RESTRICTED_SETTING, marking it
     * done without showing a screen.
     */
    public void skipRestrictedSetting() {
        advancePastCompleted(false);
        if (this.currentAction.name.contains("RESTRICTED_SETTING")) {
            this.currentAction.setCompleted(true);
            this.currentIndex++;
            setCurrentAction((InstallAction) this.actions.get(this.currentIndex));
        }
    }

    public boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Completion flags are kept, so showNext skips steps that are still completed.
     */
    public void restart() {
        this.currentIndex = 0;
        this.lastStep = 0;
        setCurrentAction((InstallAction) this.actions.get(0));
        showNext();
    }

    /**
     * Matching uses contains, so RESTRICTED_SETTING_IN_ACCESSIBILITY takes the first branch.
     */
    public void updateAccessibility() {
        if (this.currentAction.name.contains("ACCESSIBILITY")) {
            this.currentAction.setCompleted(true);
        } else if (this.currentAction.name.contains("RESTRICTED_SETTING")) {
            this.currentAction.setCompleted(false);
        }
    }

    public void setCurrentAction(InstallAction installAction) {
        this.currentAction = installAction;
    }

    public void setFlow(InstallationFlow flow) {
        if (this.flow == null || !this.flow.equals(flow)) {
            this.flow = flow;
            for (InstallAction action : (Collection<InstallAction>) actionsById.values()) {
                action.setInstallationFlow(flow);
            }
        }
    }

    /**
     * Call order is the step order. OVERLAY, APPS_USAGE and ADMIN each have an early and a late
     * slot, and each appears at most once.
     */
    public void buildActionList() {
        this.actions.clear();
        if (!InstallationFlow.newUiEnabled) {
            addAction("START");
        }
        boolean android13 = isAndroid13OrLater();
        boolean overlayRequired = InstallationFlow.isLegacyAndroid;
        boolean overlayAdded = !overlayRequired && ProtectionState.needsOverlay();
        if (overlayAdded) {
            addAction("OVERLAY");
        }
        boolean appsUsageAdded = android13;
        if (appsUsageAdded) {
            addAction("APPS_USAGE");
        }
        boolean accessibilityOptionEnabled = SettingsUpdater.isSettingEnabled(ConfigKeys.accessibilityOption);
        if (accessibilityOptionEnabled && DisclosureManager.isAccessibilityAccepted()) {
            addAction("ACCESSIBILITY");
            if (android13) {
                addAction("RESTRICTED_SETTING_IN_ACCESSIBILITY");
            }
            if (overlayRequired) {
                addAction("AFTER_ACCESSIBILITY");
            }
        }
        // A failing check counts as false. When true, ADMIN comes before MANUFACTURER_HARDENING
        // and no permission step is added.
        boolean activateManufacturerFeatures = false;
        try {
            activateManufacturerFeatures = ManufacturerFeaturesManager.getInstance().shouldActivate(false, false);
        } catch (Throwable th) {
        }
        if (activateManufacturerFeatures) {
            if (DisclosureManager.isAdminAccepted() && DisclosureManager.isAccessibilityAccepted()) {
                addAction("ADMIN");
            }
            addAction("MANUFACTURER_HARDENING");
        }
        StorageManagerAction.isAllFilesAccessMissing();
        // Steps not added earlier in the flow come after the hardening steps
        if (!overlayAdded && ProtectionState.needsOverlay()) {
            addAction("OVERLAY");
        }
        if (!appsUsageAdded) {
            addAction("APPS_USAGE");
        }
        if (!activateManufacturerFeatures && DisclosureManager.isAdminAccepted() && DisclosureManager.isAccessibilityAccepted()) {
            addAction("ADMIN");
        }
        addAction("VPN");
        if (DisclosureManager.isAdminAccepted() && DisclosureManager.isAccessibilityAccepted()) {
            addAction("PASSWORD");
        }
        if (!InstallationFlow.newUiEnabled) {
            addAction("PASS_UNDERSTOOD");
        }
        if (!activateManufacturerFeatures) {
            int mode = this.permissionMode;
            if (mode == 2) {
                addAction("ALLOW_LOCATION_ACCESS");
                addAction("ALLOW_PHOTOS_ACCESS");
                if (!DeviceInfo.isChromeBook()) {
                    addAction("ALLOW_SMS_ACCESS");
                }
            } else if (mode == 3) {
                addAction("GRANT_PERMISSIONS");
            }
        }
        if (!CertificateSettings.preCertInstall) {
            addAction("FILES_PERMISSION_INSIST");
            addAction("CERT");
        } else {
            addAction("CERT");
        }
        addAction("FINISH");
        // VPN, CERT and FINISH are always added, so get(0) is in range.
        this.currentIndex = 0;
        this.lastStep = 0;
        setCurrentAction((InstallAction) this.actions.get(0));
    }
}
