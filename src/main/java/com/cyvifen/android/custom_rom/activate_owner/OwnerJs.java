package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.interProcessCommunication.IpcFlag;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.utils.Utils;

import logging.Log2;
import app.updater.SettingsUpdater;

/**
 * Bridge the web page calls as javaObject. These methods run off the UI thread, so screen changes
 * are posted with runOnUiThread.
 */
public class OwnerJs
{

    private final Activity activity;

    public OwnerJs(Activity activity)
    {
        this.activity = activity;
    }

    static void finishOwnerActivationProcess()
    {
        setOnActivateOwnerProcess(false, true);
        SettingsUpdater.startUpdate(false);
    }

    private static IpcFlag getOnActivateOwnerProcess()
    {
        if (onActivateProcessFlag == null) {
            onActivateProcessFlag = new IpcFlag("OnActivateOwnerProcess", false);
        }

        return onActivateProcessFlag;
    }

    /**
     * With fromPrefs, the stored value replaces the cached field; the cached value is only the
     * fallback when nothing was saved.
     */
    public static boolean isActivateOwnerProcessCanceled(boolean fromPrefs)
    {
        boolean canceled = activateProcessCanceled;

        if (fromPrefs)
        {
            canceled = SharedPreferencesManager.getBoolean("ActivateOwnerProcessCanceled", canceled);
            activateProcessCanceled = canceled;
        }

        return canceled;
    }

    public static boolean isOnActivateOwnerProcess(boolean fromPrefs)
    {
        IpcFlag onActivateOwnerProcess = getOnActivateOwnerProcess();

        if (fromPrefs)
        {
            // The stored value wins; the current flag value is only the default when the key is
            // absent.
            onActivateOwnerProcess.setValue(SharedPreferencesManager.getBoolean("OnActivateOwnerProcess", Boolean.parseBoolean(onActivateOwnerProcess.getValue())));
        }

        return Boolean.parseBoolean(onActivateOwnerProcess.getValue());
    }

    /**
     * Always false when no activation is in progress. Example: with milis 3600000 and activation
     * set two hours ago, this returns true.
     */
    public static boolean isPassedEnoughTimeFromOwnerProcessActivation(long milis)
    {

        if (!isOnActivateOwnerProcess(false)) {
            return false;
        }

        // processActivationTime is static, so after a process restart it is 0 and any uptime
        // beyond milis counts as passed.
        return SystemClock.elapsedRealtime() - processActivationTime > milis;
    }

    public static void setActivateOwnerProcessCanceled(boolean yesNo, boolean saveToPrefs)
    {
        activateProcessCanceled = yesNo;

        if (saveToPrefs)
        {
            SharedPreferencesManager.getInstance().putBoolean("ActivateOwnerProcessCanceled", activateProcessCanceled);
        }
    }

    public static void setOnActivateOwnerProcess(boolean yesNo, boolean saveToPrefs)
    {
        getOnActivateOwnerProcess().setValue(yesNo);
        // The timestamp is reset both when the process starts and when it ends.
        processActivationTime = SystemClock.elapsedRealtime();

        // Persisting also refreshes protection and accessibility state and clears the canceled
        // flag, so a new or ended process never starts out canceled.
        if (saveToPrefs) {
            SharedPreferencesManager.getInstance().putBoolean("OnActivateOwnerProcess", yesNo);
            CyviFenApplication.ProtectionState.notifyProtectionStatusChanged(false);
            MyAccessibilityService.updateState(false);
            setActivateOwnerProcessCanceled(false, true);
        }
    }

    @JavascriptInterface
    public void deviecOwnerActionInPcComplete()
    {
        try
        {
            activity.runOnUiThread(() ->
            {
                try {

                    OwnerSecondScreen.startScreen(activity);
                }
                catch (Exception ignored) {
                }
            });
            Log2.logEvent("OwnerJs", "ado server js deviecOwnerActionInPcComplete");
        }
        catch (Throwable ignored) {
        }
    }

    @JavascriptInterface
    public void deviecOwnerAdbExplainEnableFinished()
    {
        try
        {
            // Developer mode is checked before ADB; without developer mode, the device info
            // settings screen is opened instead.
            if (ActivationStages.isDeveloperModeEnabled()) {

                if (ActivationStages.isAdbEnabled()) {
                    activity.runOnUiThread(() -> OwnerFirstScreen.startScreen(activity));
                }

                else {
                    ActivationStages.openDeveloperSettings(activity);
                }
            }
            else {
                Utils.startActivitySafely(activity, new Intent("android.settings.DEVICE_INFO_SETTINGS"));
            }
        }
        catch (Throwable ignored) {
        }
    }

    @JavascriptInterface
    public void deviecOwnerFinishPageComplete()
    {
        try
        {
            // The process is ended before going home, so later screen checks see it as finished.
            finishOwnerActivationProcess();
            CyviFenApplication.instance.launchHomeIntent();
            Log2.logEvent("OwnerJs", "ado server js deviecOwnerFinishPageComplete");
            activity.runOnUiThread(() ->
            {
                try {
                    // finishAndRemoveTask also drops the task from recents; onBackPressed runs
                    // afterwards, with any failure ignored.
                    activity.finishAndRemoveTask();
                    activity.onBackPressed();
                }
                catch (Throwable ignored) {
                }
            });
        }
        catch (Throwable e)
        {
            Log2.logEvent("OwnerJs", "ado server js deviecOwnerFinishPageComplete " + e);
        }
    }

    @JavascriptInterface
    public void deviecOwnerPrePageComplete(int continueFlow)
    {
        // Only exactly 1 means continue; any other value ends the process.
        boolean continueMode = continueFlow == 1;
        try
        {
            if (continueMode) {
                setOnActivateOwnerProcess(true, true);
                activity.runOnUiThread(() -> OwnerFirstScreen.startScreen(activity));
            }

            else {
                setOnActivateOwnerProcess(false, true);
            }
            // The page is closed in both branches; in continue mode the first screen was already
            // posted.
            activity.runOnUiThread(() ->
            {
                try
                {
                    activity.finish();
                }
                catch (Throwable ignored) {
                }
            });
            // The settings update runs after either choice.
            SettingsUpdater.startUpdate(false);
            Log2.logEvent("OwnerJs", "ado server js deviecOwnerPrePageComplete continue=" + continueFlow);
        }
        catch (Throwable ignored) {
        }
    }

    private static long processActivationTime;

    private static IpcFlag onActivateProcessFlag;

    private static boolean activateProcessCanceled;
}
