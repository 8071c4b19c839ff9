/*
 * Sends batches of commands to a separate plugin app's service and handles the plugin's broadcast
 * replies, passing each per-command result to feature flags, the list of packages to unprotect, or
 * a store result listener. Callers build a command list with addCommandToList and hand it to
 * sendCommandsToPlugin, which either relays it or builds an intent with createIntent and starts
 * the plugin service. Each intent carries a random nonzero id registered in the shared
 * IntentRegistry, and onReceive drops any reply whose id is not registered. The registry maps ids
 * to CommandResult objects and prunes ids older than two minutes once it holds more than 100.
 */
package com.cyvifen.android.custom_rom.manufacturers.samsung;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;

import com.cyvifen.android.MyClassesHelper.ForegroundServiceHelper;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.interProcessCommunication.RemoteCommandRelay;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import logging.Log2;
import manufacturer.features.ManufacturerFeaturesManager;
import playstore.PlayStoreCommands;
import plugin.PluginInfo;

public class SendCommands extends BroadcastReceiver {


    /**
     * Each command becomes one nested list holding its arguments in order, appended as a single
     * element of array, so a later item's get(0) is the command name; null arguments add an empty
     * list. Failures are only logged, and the static lock is shared with the other synchronized
     * statics here.
     */
    public static synchronized void addCommandToList(ArrayList array, Object... arguments) {
        try {
            ArrayList command = new ArrayList();
            if (arguments != null)
                Collections.addAll(command, arguments);
            array.add(command);
        } catch (Exception e) {
            Log2.log("SendCommands", "AddCommandToList " + e);
        }
    }

    public static synchronized long sendCommandsToPlugin(ArrayList commands, String targetPackageName) {
        // Relayed batches return -1, a value the local path never returns, so callers can tell
        // that no local intent id exists.
        if (RemoteCommandRelay.shouldRelay()) {
            RemoteCommandRelay.relayCommands(commands, targetPackageName);
            return -1;
        }

        Intent intent;
        String logMessage = "SendCommandsToPlugin: Commands: " + commands;
        try {
            // A null target means the package reported by the features manager.
            if (targetPackageName == null) //get the correct plugin app.
                targetPackageName = ManufacturerFeaturesManager.getInstance().getManagerPackage();
            // Returning 0 means nothing was sent; it cannot clash with a real id because
            // newIntentId never hands out 0.
            if (commands == null || commands.size() <= 0 || !Utils.isPackageInstalled(targetPackageName)) //if no commands, or plugin doest exist, no need to send anything.
                return 0;

            Utils.writeLog("SendCommands", "sending commands to plugin or daughter app: " + targetPackageName, false);

            intent = createIntent(commands, targetPackageName);

            // A null result is treated as the service not being started, and the log then records
            // whether the component's package is installed and its version.
            if (ForegroundServiceHelper.startService(intent) == null) {
                ComponentName componentName = intent.getComponent();
                logMessage += "-no service named " + componentName + " (";
                if (componentName != null) {
                    String componentPackage = componentName.getPackageName();
                    boolean isPackageInstalled = Utils.isPackageInstalled(componentPackage);
                    logMessage += "is installed? " + isPackageInstalled;
                    if (isPackageInstalled)
                        logMessage += ", version: " + Utils.getPackageVersion(componentPackage);
                } else {
                    logMessage += "intentComponent is null";
                }
                logMessage += ")";
                // The exception is built only to be reported with the assembled message; it is
                // never thrown.
                Exception e = new Exception(logMessage);
                Utils.reportException(e, "SendCommands", e.toString(), 3);
            } else {
                logMessage += "sent to " + targetPackageName;
            }
            Utils.writeLog("SendCommands", logMessage, false);
        } catch (Throwable e) {
            Utils.writeLog("SendCommands", logMessage + " - got error: " + e, true);
            // Any failure also returns 0, the same as when nothing needed sending.
            return 0;
        }

        // Returns the id that createIntent stored, which the reply later carries back; it is 0 if
        // createIntent failed before storing it.
        return intent.getLongExtra("INTENT_ID", 0);
    }

    public static synchronized Intent createIntent(ArrayList commands, String targetPackageName) {
        Intent intent = new Intent();
        try {


            intent.setAction("ACTION_RUN_API_COMMAND");
            // The service name is derived from the package, so target "a.b" gives component
            // "a.b.api.RunApiFunction".
            intent.setComponent(new ComponentName(targetPackageName, targetPackageName + ".api.RunApiFunction"));
            PendingIntent pi = PendingIntent.getService(CyviFenApplication.instance, 0, new Intent(), CyviFenApplication.pendingIntentFlags);
            pi.writeToParcel(Parcel.obtain(), 0);
            intent.putExtra("RECOGNITION_PARCEL", pi);
            intent.putExtra("SLEEP_TIME_BETWEEN_RUNS", 10);


            intent.putExtra("COMMANDS", commands);

            // The id is registered before the intent is sent, so a reply that arrives quickly
            // already finds its id in the registry.
            long intentId = IntentRegistry.getInstance().newIntentId();

            intent.putExtra("INTENT_ID", intentId);
        } catch (Throwable e) {
            Log2.logError("SendCommands", e + "");
        }

        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList returnValues = null;
        try {
            String action = intent.getAction();
            Utils.writeLog("SendCommands", "receive intent  command with action=" + action, false);
            if (Utils.isNullOrEmpty(action)) {
                return;
            }

            // A reply without this extra reads as 0, which is never registered, so it is dropped
            // below.
            long intentId = intent.getLongExtra("INTENT_ID", 0);
            if (!IntentRegistry.getInstance().containsKey(intentId)) {
                Utils.writeLog("SendCommands", " SendCommands onReceive intentId " + intentId + " does not exist", false);
                return;
            }

            // Each element is expected to be a list of [command name, return value, exception
            // text].
            returnValues = (ArrayList) intent.getSerializableExtra("RETURN_VALUES");
            Utils.logWithLevel("SendCommands", "onReceive - returnValues: " + returnValues, 1);
            if (returnValues == null) {
                return;
            }

            for (Iterator iterator = returnValues.iterator(); iterator.hasNext(); ) {
                ArrayList item = (ArrayList) iterator.next();
                String cmdName = null;
                Object returnValue = null;
                String exc = null;

                // The try is per item, so one malformed or mistyped item is logged and the
                // remaining items are still handled.
                try {
                    cmdName = (String) item.get(0);
                    returnValue = item.get(1);
                    exc = (String) item.get(2);
                    Utils.writeLog("SendCommands", "cmd: " + cmdName + ", ret: " + returnValue + ", Ex: " + exc, false);

                    // The action names which plugin answered, and each plugin's command names are
                    // interpreted separately.
                    switch (action) {
                        case "com.ssplgn.main.api.ACTION_FINISHED":
                            switch (cmdName) {
                                case "isElmStandardLicenceActive":
                                    SamsungFeatures.onElmLicenceStatus((Boolean) returnValue, true);
                                    break;
                                case "isSafeModeAllowed":
                                    ManufacturerFeaturesManager.safeModeFlag.setFromObject(returnValue);
                                    AdminActivity.SafeMode.refreshSafeMode();
                                    break;
                                case "multipleUsersAllowed":
                                    ManufacturerFeaturesManager.multiUserFlag.setFromObject(returnValue);
                                    break;
                                case "isDeveloperModeAllowed":
                                    ManufacturerFeaturesManager.developerOptionsFlag.setFromObject(returnValue);
                                    break;
                                case "isUsbDebuggingEnabled":
                                    ManufacturerFeaturesManager.adbDebuggingFlag.setFromObject(returnValue);
                                    break;
                                case "getAdminRemovable":
                                    ManufacturerFeaturesManager.adminRemovalFlag.setFromObject(returnValue);
                                    break;
                                case "getApplicationUninstallationEnabled":
                                    // Here the return value is a package name; it is removed from
                                    // the unprotect list and the list is saved at once.
                                    String packageName = (String) returnValue;
                                    ManufacturerFeaturesManager.getPackagesToUnprotect().remove(packageName);
                                    ManufacturerFeaturesManager.savePackagesToUnprotect();
                                    break;
                                case "multipleUsersSupported":
                                    AppsDetector.setMonitoringEnabled((Boolean) returnValue);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case "com.miplgn.main.api.ACTION_FINISHED":
                            switch (cmdName) {
                                case "getAPIVersion":
                                    if (exc == null) {
                                        PluginInfo.setApiVersion((String) returnValue);
                                    }
                                    break;

                                case "hasRestriction":
                                    // A plain Boolean answer is ignored; only an Object[] of
                                    // [restriction name, boolean] is processed.
                                    if (returnValue instanceof Boolean) break;
                                    Object[] retValues = (Object[]) returnValue;
                                    String restrictionName = (String) retValues[0];
                                    // The flag is the inverse of the reported value, so
                                    // ["disallow_safe_mode", true] sets the safe mode flag to
                                    // false.
                                    boolean doRestrict = !((boolean) retValues[1]);
                                    switch (restrictionName) {
                                        case "disallow_safe_mode":
                                            ManufacturerFeaturesManager.safeModeFlag.setEnabledFlag(doRestrict);
                                            AdminActivity.SafeMode.refreshSafeMode();
                                            break;
                                        case "disallow_usbdebug":
                                            // The USB debug restriction drives both the ADB and
                                            // developer options flags together.
                                            ManufacturerFeaturesManager.adbDebuggingFlag.setEnabledFlag(doRestrict);
                                            ManufacturerFeaturesManager.developerOptionsFlag.setEnabledFlag(doRestrict);
                                            break;
                                    }
                                    break;

                                case "getApplicationSettingsList":
                                    HashMap packageList = ((HashMap) returnValue);

                                    for (Object obj : packageList.entrySet()) {
                                        Map.Entry entry = (Map.Entry) obj;
                                        // Values are bit flags; a package is removed when the bit
                                        // with value 4 is clear, so 6 keeps it and 3 removes it.
                                        if ((((int) entry.getValue()) & 4) == 0) {
                                            ManufacturerFeaturesManager.getPackagesToUnprotect().remove(entry.getKey());
                                        }

                                    }

                                    // Saved once after the loop instead of per removal.
                                    ManufacturerFeaturesManager.savePackagesToUnprotect();

                                    break;
                            }
                            // fall through: the store commands are handled for this action as well
                        case "shop.app.api.ACTION_FINISHED":
                            switch (cmdName) {
                                case "checkForUpdates":
                                case "getPackageInstallDetailsFromPlayApi":
                                case "getPackageInstallUrlFromPlayApi":
                                case "installShortcut":
                                    // The listener gets the reply's intent id, which matches the
                                    // id sendCommandsToPlugin returned to the caller.
                                    PlayStoreCommands.resultListener.onResult(intentId, returnValue, exc);
                            }

                            break;
                    }

                    Log2.log("SendCommands", "SendCommands got ret for func " + cmdName + ": " + returnValue + (Utils.isNullOrEmpty(exc) ? "" : ", Exception: " + exc));
                } catch (Exception e) {
                    Log2.logException("SendCommands", "SendCommands onReceive (" + cmdName + "," + (returnValue instanceof Object[] ? Arrays.toString((Object[]) returnValue) : returnValue) + "," + exc + ")", e, 0);
                }
            }
        } catch (Throwable e) {
            Log2.log("SendCommands", "On 'onReceive' " + e);
        }


    }

    /**
     * A raw map from intent id to CommandResult; a value stays null until addResult stores a
     * result for that id.
     */
    public static class IntentRegistry extends HashMap {
        private static IntentRegistry instance;
        private static final SecureRandom idGenerator = new SecureRandom();
        /**
         * Creation times are kept in a separate map so age can be checked without changing the
         * stored values.
         */
        private final HashMap<Long, Long> creationTimes = new HashMap<>();

        public static IntentRegistry getInstance() {
            if (instance == null)
                instance = new IntentRegistry();

            return instance;
        }

        /**
         * Synchronized so that picking an unused id and inserting it happen together for
         * concurrent senders.
         */
        synchronized long newIntentId() {

            long now = SystemClock.elapsedRealtime();
            long ret;
            do {
                ret = idGenerator.nextLong();
            } while (ret == 0 || containsKey(ret));
            put(ret, null);
            creationTimes.put(ret, now);
            // Pruning runs only above 100 ids and removes only ids older than 120,000 ms: an id
            // created at 10,000 is removed at 135,000 (age 125,000), so a burst of young ids can
            // keep the map above 100.
            if (getInstance().size() > 100) {
                Iterator iterator = entrySet().iterator();
                while (iterator.hasNext()) {

                    Map.Entry entry = (Map.Entry) iterator.next();
                    Long created = creationTimes.get(entry.getKey());
                    if (created != null && now - created > 120 * 1000) {
                        // Removing through the iterator avoids a concurrent modification error
                        // while looping over the entries.
                        iterator.remove();
                        creationTimes.remove(entry.getKey());
                    }
                }
            }

            return ret;
        }

        public void addResult(long id, Object returnValue, String exceptionText) {
            // Only ids this registry issued and has not pruned can receive a result; unknown ids
            // are logged and dropped, so results never create entries.
            if (containsKey(id)) {
                put(id, new CommandResult(returnValue, exceptionText));
            } else {
                Log2.log("SendCommands", "getLastSentIntentIdsAndAddData - no such id " + id);
            }
        }
    }

    /*
     *  { @param returnValue: return value from command. Can be null.
     *  @param exceptionText: exception text from command. Can be null.
     *  */
    public static class CommandResult {
        private final Object returnValue;
        private final String exceptionText;

        /**
         * The constructor is package-private, so results are created inside this package, such as
         * by addResult.
         */
        CommandResult(Object returnValue, String exceptionText) {
            this.returnValue = returnValue;
            this.exceptionText = exceptionText;
        }

        public String getExceptionText()
         {return this.exceptionText;
         }

        public Object getReturnValue()
         {return this.returnValue;
         }


    }


}
