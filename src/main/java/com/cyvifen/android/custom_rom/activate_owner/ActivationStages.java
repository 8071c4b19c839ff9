package com.cyvifen.android.custom_rom.activate_owner;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import java.util.ArrayList;

/**
 * The stages of device-owner activation as OwnerMainScreen lists them. Before activation
 * (OwnerFirstScreen): enable ADB, remove the accounts, activate from a computer, or cancel. After
 * it (OwnerSecondScreen): turn developer mode off, then finish. Each stage's state is read from
 * the device.
 */
public abstract class ActivationStages {

    public enum StageType {
        EnableAdb, RemoveAccounts, ActivateOnPc, ReverseProcess, TurnDeveloperModeOff, FinishOwnerActivation
    }

    public static class Stage {
        public final StageType type;
        public final String title;
        public final String description;
        public final String buttonText;
        public boolean completed;
        public boolean hideButton;
        public TextView titleView;
        public TextView descriptionView;
        public Button button;

        Stage(StageType type, int titleId, int descriptionId, int buttonTextId) {
            Context context = CyviFenApplication.instance;
            this.type = type;
            this.title = context.getString(titleId);
            this.description = context.getString(descriptionId);
            this.buttonText = context.getString(buttonTextId);
        }

        public boolean isAfterActivation() {
            return type == StageType.TurnDeveloperModeOff || type == StageType.FinishOwnerActivation;
        }
    }

    public static ArrayList<Stage> stages;

    public static synchronized void init() {
        if (stages != null) {
            return;
        }
        ArrayList<Stage> list = new ArrayList<>();
        list.add(new Stage(StageType.EnableAdb, R.string.owner_stage_adb_title, R.string.owner_stage_adb_description, R.string.owner_stage_adb_button));
        list.add(new Stage(StageType.RemoveAccounts, R.string.owner_stage_accounts_title, R.string.owner_stage_accounts_description, R.string.owner_stage_accounts_button));
        list.add(new Stage(StageType.ActivateOnPc, R.string.owner_stage_pc_title, R.string.owner_stage_pc_description, R.string.owner_stage_pc_button));
        list.add(new Stage(StageType.ReverseProcess, R.string.owner_stage_reverse_title, R.string.owner_stage_reverse_description, R.string.owner_stage_reverse_button));
        list.add(new Stage(StageType.TurnDeveloperModeOff, R.string.owner_stage_developer_off_title, R.string.owner_stage_developer_off_description, R.string.owner_stage_developer_off_button));
        list.add(new Stage(StageType.FinishOwnerActivation, R.string.owner_stage_finish_title, R.string.owner_stage_finish_description, R.string.owner_stage_finish_button));
        stages = list;
    }

    public static void refreshStages() {
        init();
        for (Stage stage : stages) {
            stage.completed = isStageDone(stage.type);
        }
    }

    public static boolean isStageDone(StageType type) {
        switch (type) {
            case EnableAdb:
                return isAdbEnabled();
            case RemoveAccounts:
                return AccountManager.get(CyviFenApplication.instance).getAccounts().length == 0;
            case ActivateOnPc:
                return isOwnerActivated();
            case ReverseProcess:
                return OwnerJs.isActivateOwnerProcessCanceled(false);
            case TurnDeveloperModeOff:
                return !isDeveloperModeEnabled();
            case FinishOwnerActivation:
                return !OwnerJs.isOnActivateOwnerProcess(false);
            default:
                return false;
        }
    }

    public static void runStage(StageType type, Activity activity) {
        switch (type) {
            case EnableAdb:
                openLoginPage(activity, "INTENT_EXTRA_EXPLAIN_ENABLE_ADB");
                break;
            case RemoveAccounts:
                Utils.startActivitySafely(activity, new Intent(Settings.ACTION_SYNC_SETTINGS));
                break;
            case ActivateOnPc:
                openLoginPage(activity, "INTENT_EXTRA_PC_INSTRUCTIONS");
                break;
            case ReverseProcess:
                // A canceled process moves on to the second screen, where it is finished.
                OwnerJs.setActivateOwnerProcessCanceled(true, true);
                OwnerMainScreen.launchAppropriateScreen(activity);
                break;
            case TurnDeveloperModeOff:
                openDeveloperSettings(activity);
                break;
            case FinishOwnerActivation:
                openLoginPage(activity, "INTENT_EXTRA_FINISH");
                break;
        }
    }

    private static void openLoginPage(Activity activity, String extra) {
        Utils.startActivitySafely(activity, new Intent(activity, OwnerLoginScreen.class).putExtra(extra, true));
    }

    public static boolean isOwnerActivated() {
        return DeviceOwnerManager.isDeviceOwner();
    }

    public static boolean isDeveloperModeEnabled() {
        return Settings.Global.getInt(CyviFenApplication.instance.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public static boolean isAdbEnabled() {
        return Settings.Global.getInt(CyviFenApplication.instance.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    public static void openDeveloperSettings(Activity activity) {
        Utils.startActivitySafely(activity, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }
}
