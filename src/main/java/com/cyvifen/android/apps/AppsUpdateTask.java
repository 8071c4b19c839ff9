/*
 * Sends one apps store's package list to the server and applies the per-command results that come
 * back. run() handles one store at a time under the class lock and skips a store whose last run
 * began under 4500 ms ago. It encodes each package through AppEntry into
 * AppsStore.sentPackagesData and sends a single "apps" request. When the response carries a
 * non-empty LastParam, it registers fresh AppsCommand objects and hands the response to every
 * registered command that applies to the store, in registry order. Those commands,
 * buildSendRequest and onBeforeRun all read the static packageList. AutoChangeScheduler keeps one
 * Timer that triggers a sync once the server-given change time has passed, and stops when that
 * time is 0 or after five firings without a reset.
 */
package com.cyvifen.android.apps;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cyvifen.android.custom_rom.manufacturers.lg.LgFeatures;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungFeatures;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.ServerClient;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.netsvpn.UserNotification;
import com.cyvifen.android.network.NetworkState;
import com.cyvifen.android.tcp_direct.TcpDomainDecide;
import com.cyvifen.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import certs.CertUtil;
import cleanup.LogCleaner;
import logging.Log2;
import manufacturer.features.ManufacturerFeaturesManager;
import app.notification.PatternHolder;
import app.updater.SettingsUpdater;
import signature.SignatureChecker;
import sync.SyncTrigger;

public class AppsUpdateTask implements Runnable {

    /**
     * Maps a list name to the elapsedRealtime at which its last accepted run began. It is static,
     * so the throttle applies across all task instances for the same list, and it is only touched
     * inside the class lock.
     */
    private final static HashMap lastRunTimes = new HashMap();

    /**
     * Passed to the request through setLastParam; the shorter constructor supplies "0".
     */
    private final String lastParam;
    private final String action;
    private final AppsStore appList;
    private final String listName;
    /**
     * Copied into the static packageList when run starts, so response entries are matched by
     * position against this list.
     */
    private final ArrayList packages;

    /**
     * Each run sets this shared list to its task's packages under the class lock, so
     * buildSendRequest and every command read the list of the run in progress.
     */
    public static ArrayList packageList;

    AppsUpdateTask(ArrayList packages, AppsStore targetAppsStore, String actionName) {
        this(packages, targetAppsStore, "0", actionName);
    }

    /**
     * targetAppsStore must be non-null, because its name is read here.
     */
    public AppsUpdateTask(ArrayList packages, AppsStore targetAppsStore, String lastUpdateParam, String actionName) {
        this.packages = packages;
        appList = targetAppsStore;
        listName = appList.name;
        lastParam = lastUpdateParam;
        action = actionName;
    }

    private static int hashPackage(String packageName) {
        return PackageUtils.getPackageHash(packageName);
    }

    private static boolean isTrustedPackage(PackageInfo info) {
        return SignatureChecker.isTrustedPackage(info);
    }

    /**
     * Formats only a string of exactly 2016 characters, as 7 rows of 288 under a header of 24 hour
     * labels, which is 12 characters per hour column. Any other length is returned unchanged for
     * the log.
     */
    private static String formatUsageGrid(String timeBits) {
        if (timeBits.length() != 2016) return timeBits;

        StringBuilder result = new StringBuilder();
        result.append("\n\t\t\t").append(buildHourHeader()).append("\n");

        for (int row = 0; row < 7; row++) {
            String dayRow = timeBits.substring(row * 288, (row + 1) * 288);
            result.append("\t\t\t").append(spaceEveryTwelve(dayRow)).append("\n");
        }
        return result.toString();
    }

    /**
     * The first label is 6 wide and the rest 12, each followed by two spaces. Each data group is
     * 12 characters plus two spaces, 14 in all, so group h starts at column 14h and label h ends
     * at column 14h+5. That places every number over the sixth character of its group.
     */
    private static String buildHourHeader() {
        StringBuilder header = new StringBuilder();
        for (int h = 0; h < 24; h++) {
            int width = (h == 0) ? 6 : 12;
            header.append(String.format(Locale.US, "%" + width + "d  ", h));
        }
        return header.toString();
    }

    /**
     * Adds two spaces after every 12th character, including after the last one when the length is
     * a multiple of 12. For example, 24 characters become "aaaaaaaaaaaa  bbbbbbbbbbbb  ".
     */
    private static String spaceEveryTwelve(String bits) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < bits.length(); i++) {
            output.append(bits.charAt(i));
            if ((i + 1) % 12 == 0)
                output.append("  ");
        }
        return output.toString();
    }

    /**
     * This stores the encoded package lines in AppsStore.sentPackagesData and returns only a
     * log summary.
     */
    private String buildSendRequest() {
        StringBuilder pkgList = new StringBuilder();
        StringBuilder specialTasks = new StringBuilder();

        int index = 0;
        // Reads the static packageList rather than the field, so run must assign it first.
        for (String pkg : (ArrayList<String>) packageList) {
            // Special packages are recorded with their position so the log shows which response
            // entry belongs to them.
            if (Utils.isSpecialPackage(pkg)) {
                specialTasks.append("package ").append(pkg).append(", index ").append(index);
            }
            // toLine ends every line with ";" even when loading fails, so line i always stands for
            // packageList index i. The packages_data and replace_index handlers rely on that
            // position.
            AppEntry entry = new AppEntry(pkg);
            pkgList.append(entry.toLine());
            index++;
        }

        String summary = "send " + index + " apps" + (specialTasks.length() == 0 ? "" : " (special: " + specialTasks + ")");
        AppsStore.sentPackagesData = pkgList.toString();
        // Drops the trailing ";" of the last line, so "a,...;b,...;" becomes "a,...;b,...". An
        // empty list leaves "".
        if (AppsStore.sentPackagesData.length() > 0) {
            AppsStore.sentPackagesData = AppsStore.sentPackagesData.substring(0, AppsStore.sentPackagesData.length() - 1);
        }

        return summary;
    }

    /**
     * Each constructor call registers its command in AppsCommand.registry under command name plus
     * list name. A new run therefore replaces the previous run's commands for this list, while a
     * LinkedHashMap keeps a replaced key in its first insertion position. remove_apps and
     * NextAutoChangeTime are registered only for the list named "self".
     */
    private void queueServerUpdates() {
        boolean isSelfMode = listName.equals("self");

        // 1. packages_data
        new AppsCommand("packages_data", listName) {

            private final StringBuilder resultLog = new StringBuilder();

            @Override public void onResponse(ServerClient.ServerResponse response) {
                // A positive limit keeps trailing empty strings, so a trailing ";" adds one entry
                // to the count compared below.
                String[] entries = responseBody.split(";", 10000);
                resultLog.append(entries.length).append(" apps");

                // Entries are applied only when their count equals the number of packages sent,
                // because entry i is matched to packageList index i.
                if (entries.length > 0 && entries.length == packageList.size()) {
                    for (int i = 0; i < entries.length; i++) {
                        String pkg = null;
                        try {
                            String entry = entries[i];
                            // The first character is the content digit and the second the flags
                            // digit. An entry shorter than two characters or holding non-digits
                            // throws, and only that entry is logged as an error.
                            int content = Integer.parseInt(entry.substring(0, 1));
                            int flags = Integer.parseInt(entry.substring(1, 2));

                            // An even flags value sets addBlocked, and any value from 2 up sets
                            // the selective time table. For example, 3 gives false and true, and 0
                            // gives true and false.
                            boolean addBlocked = flags % 2 == 0;
                            boolean selectiveTimeTableIfOn = flags >= 2;

                            // Content 5 maps to 2, and values 2, 3 and 4 shift up to 3, 4 and 5.
                            // Values 0 and 1 are left as they are, and 6 becomes 7.
                            if (content == 5) content = 2;
                            else if (content > 1) content++;

                            pkg = (String) AppsUpdateTask.packageList.get(i);
                            AppInfo appEntry = (AppInfo) appList.apps.get(pkg);

                            // A package with no entry in the store is logged and skipped; the
                            // other entries are still applied.
                            if (appEntry == null) {
                                resultLog.append("appEntry(").append(i).append(",").append(pkg).append(") is null;");
                                continue;
                            }

                            appEntry.setPermissions(content, addBlocked, selectiveTimeTableIfOn);

                            if (Utils.isSpecialPackage(pkg)) {
                                resultLog.append(pkg).append("(").append(i).append(")-data:").append(entry)
                                        .append(",content:").append(content)
                                        .append(",isAboveTime:").append(addBlocked)
                                        .append(",blockOnSelectiveTT:").append(selectiveTimeTableIfOn);
                                resultLog.append(";");
                            }
                        } catch (Exception e) {
                            resultLog.append("(").append(i).append(",").append(pkg).append(",").append(entries[i]).append(")-error: ").append(e).append(";");
                        }
                    }

                    // The whitelist, the notification entries and lastUpdateTime are refreshed
                    // only after a count match.
                    AppsDetector.whiteList.update(appList.apps);
                    UserNotification.getInstance().removeAllowedEntries(appList.apps);
                    appList.lastUpdateTime = System.currentTimeMillis();

                    resultLog.append("-").append(appList.lastUpdateTime);
                } else {
                    resultLog.append("-invalid data: sent-").append(packageList.size()).append(",received-").append(entries.length);
                    Log2.warn("UpdateApps", "got non equal number on packages update permissions: sent-" + packageList.size() + ",received-" + entries.length);
                }

                // These three calls run whether or not the counts matched.
                NsVpnService.clearNatTable();
                NsVpnService.setInterfaceReleased(true);
                NetServiceHelper.requestRestart(2);
            }

            // Replaces the truncated response summary set in handleResponse with the per-entry log
            // built above.
            @Override public String describeSuccess() {
                resultSummary = resultLog.toString();
                return super.describeSuccess();
            }
        };

        // 2. remove_apps (only in self mode)
        if (isSelfMode) {
            // The third argument marks this command as encrypted, so handleResponse reads it with
            // getDecrypted.
            new AppsCommand("remove_apps", listName, true) {
                @Override public void onResponse(ServerClient.ServerResponse response) {
                    // countApps splits without a limit, so trailing empty entries are not counted.
                    countApps();
                    TokenStore.removeApps(responseBody, packageList);
                }
            };
        }

        // 3. replace_index
        new AppsCommand("replace_index", listName) {

            private final StringBuilder resultLog = new StringBuilder();

            @Override public void onResponse(ServerClient.ServerResponse response) {
                String[] entries = responseBody.split(";", 10000);
                // The count includes every ";" entry, even those skipped below, and
                // describeSuccess shows it as "(n apps)".
                appCount = entries.length;

                for (String line : entries) {
                    String[] parts = line.split(",", 10000);
                    // Each line is "index,a,b". Lines with fewer than three parts, such as an
                    // empty trailing entry, are skipped without logging.
                    if (parts.length < 3) continue;

                    String pkg = null;
                    int i = -1;
                    try {
                        i = Integer.parseInt(parts[0]);
                        // An index outside packageList throws, and the error is logged for that
                        // line only.
                        pkg = (String) AppsUpdateTask.packageList.get(i);
                        AppInfo appEntry = (AppInfo) appList.apps.get(pkg);

                        if (appEntry == null) {
                            resultLog.append("appEntry(").append(i).append(",").append(pkg).append(") is null;");
                            continue;
                        }

                        appEntry.replaceIndex(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));

                        if (Utils.isSpecialPackage(pkg)) {
                            resultLog.append(pkg).append("(").append(i).append(")-data:")
                                    .append(Arrays.toString(parts)).append(";");
                        }

                    } catch (Exception e) {
                        resultLog.append("(").append(i).append(",").append(pkg).append(",").append(line).append(")-error: ").append(e).append(";");
                    }
                }
            }

            @Override public String describeSuccess() {
                resultSummary = resultLog.toString();
                return super.describeSuccess();
            }

            // Resets every sent package's index to -1 before the response is applied, so packages
            // the server omits keep -1. handleResponse calls this even when the body is empty.
            @Override protected void onBeforeRun(ArrayList packages) {
                super.onBeforeRun(packages);
                for (String pkg : (ArrayList<String>) packages) {
                    AppInfo appEntry = (AppInfo) appList.apps.get(pkg);
                    if (appEntry == null) continue;

                    appEntry.setIndex(-1);
                }
            }
        };

        // 4. NextAutoChangeTime (only in self mode)
        if (isSelfMode) {
            // The body is passed as a seconds string, and a non-numeric value throws inside
            // handleResponse, which records it as this command's error.
            new AppsCommand("NextAutoChangeTime", listName) {
                @Override
                public void onResponse(ServerClient.ServerResponse response) {
                    AutoChangeScheduler.setNextChangeTime(responseBody);
                }
            };
        }

        // 5. tt: the list's time table, which checkTimeLimits reads after the commands
        new AppsCommand("tt", listName) {
            @Override public void onResponse(ServerClient.ServerResponse response) {
                appList.filter.timeTable = responseBody;
            }
        };
    }

    /**
     * The method locks both the instance and the class. The class lock serializes every run
     * because packageList and the command registry are static.
     */
    @Override
    public synchronized void run() {
        synchronized (AppsUpdateTask.class) {
            packageList = packages;
            StringBuilder runResultMsg = new StringBuilder("UpdateApps");
            long workStartTime = SystemClock.elapsedRealtime();
            long actionsStartTime = 0;

            ServerClient.ServerRequest proxy = null;

            if (appList == null) {
                runResultMsg.append(" - AppList is null");
                Log2.info("UpdateApps", runResultMsg.toString());
                return;
            }

            runResultMsg.append(" for '").append(listName).append("'");

            // For example, if the last start was at 10000 ms and now is 13000 ms, the gap of 3000
            // is under 4500 and the run returns without updating the stored time.
            Long lastRunTime = (Long) lastRunTimes.get(listName);
            long requiredDelay = 4500L;

            if (lastRunTime != null && lastRunTime > 0) {
                long timeDiff = workStartTime - lastRunTime;
                if (timeDiff < requiredDelay) {
                    runResultMsg.append(" - not passed require delay (")
                            .append(timeDiff).append(",")
                            .append(requiredDelay).append(")");
                    Log2.info("UpdateApps", runResultMsg.toString());
                    return;
                }
            }

            // The start time is recorded before the request, so a run that later fails still
            // counts toward the throttle.
            lastRunTimes.put(listName, workStartTime);

            // Stays "failed" unless the response has a non-empty LastParam, and only "okokok" lets
            // the commands run.
            String lastParamVal = "failed";

            try {
                String debugInfo = buildSendRequest();
                // Response fields packages_data and tt, and the request parameter packages_names,
                // are written to the request log through the three static formatters below. An
                // empty package list changes the log file name to end in "not_app".
                proxy = new ServerClient.ServerRequest("apps", listName).setLastParam(lastParam);
                actionsStartTime = 0;

                proxy.withParamLoggers(new String[]{"packages_names"}, new ServerClient.ServerRequest.ResponseHandler[]{AppsUpdateTask::appendPackageNames})
                        .withResponseLoggers(new String[]{"packages_data", "tt"}, new ServerClient.ServerRequest.ResponseHandler[]{AppsUpdateTask::appendPackageData, AppsUpdateTask::appendTimeTable})
                        .enableLogging()
                        .setLogFile("log_apps_" + listName + "_" + ((packageList == null || packageList.isEmpty()) ? "not_" : "") + "app", null)
                        .addLogLine("action: " + action)
                        .addLogLine("listName: " + listName)
                        .addLogLine("activeList: " + (AppsDetector.currentAppsStore == null? "null" : AppsDetector.currentAppsStore.name));

                runResultMsg.append(" (cmdId").append(proxy.getCmdId()).append(", action: ").append(action).append(") - ").append(debugInfo);

                long preSendTime = SystemClock.elapsedRealtime();
                ServerClient.send(proxy);
                // A non-zero value tells the finally block that send returned. If send throws, it
                // stays 0 and no actions time is logged.
                actionsStartTime = SystemClock.elapsedRealtime();

                runResultMsg.append(" - Connected: ").append(proxy.connected)
                        .append(" (").append(actionsStartTime - preSendTime).append(")");

                if (proxy.connected) {
                    if (proxy.getResponseParam("LastParam").length() > 0) {
                        lastParamVal = "okokok";
                    }

                    if (lastParamVal.equals("okokok")) {
                        runResultMsg.append(" and got valid data (").append(proxy.response.getSummary()).append("): [");

                        String processingErrors = "";
                        LogCleaner.clean(listName);
                        // Registering the commands right before dispatch makes them the current
                        // run's instances for this list.
                        queueServerUpdates();

                        // The registry is static and may also hold commands registered elsewhere,
                        // so appliesTo keeps only those whose target is empty or this store.
                        // handleResponse catches its own exceptions, so one failing command does
                        // not stop the rest.
                        for (AppsCommand command : (Collection<AppsCommand>) AppsCommand.registry.values()) {
                            if (!command.appliesTo(appList)) {
                                continue;
                            }

                            command.handleResponse(proxy.response);
                            runResultMsg.append(command.describe()).append("#");
                        }
                        runResultMsg.append("] ");

                        // Each follow-up step has its own try so a failure does not skip the later
                        // steps. Their stack traces are collected and thrown together once all
                        // steps have run.
                        try {
                            if (TcpDomainDecide.proxyIsEnabled()) {
                                TcpDomainDecide.setDomainToEdit();
                                TcpDomainDecide.updateDomainIfNeeded();
                            }
                        } catch (Throwable error) {
                            processingErrors += SettingsUpdater.formatStackTrace(error);
                            runResultMsg.append("proxy dealing error: ").append(error);
                        }

                        try {
                            // Runs after the commands so it sees the time table the tt command
                            // just stored.
                            appList.checkTimeLimits(false);
                        } catch (Throwable error) {
                            processingErrors += SettingsUpdater.formatStackTrace(error);
                            runResultMsg.append("CheckTimeLimits error:").append(error).append(",");
                        }

                        try {
                            appList.saveInFile(true, "");
                        } catch (Throwable error) {
                            processingErrors += SettingsUpdater.formatStackTrace(error);
                            runResultMsg.append("SaveInFile error:").append(error).append(",");
                        }

                        try {
                            ManufacturerFeaturesManager.instance.applyAllFeatures();
                            // The safe-mode update runs only when a prevention set exists, after
                            // the manufacturer features have been applied.
                            if (AdminActivity.SafeMode.safeModePreventionSet != null) {
                                // OEM-specific workaround
                                if (ManufacturerFeaturesManager.instance instanceof LgFeatures
                                        || (ManufacturerFeaturesManager.instance instanceof SamsungFeatures && SamsungFeatures.needsSafeModeDelay())) {
                                    Thread.sleep(2000);
                                }
                                AdminActivity.SafeMode.updateSafeModePrevention();
                            }
                        } catch (Throwable error) {
                            processingErrors += SettingsUpdater.formatStackTrace(error);
                            runResultMsg.append("ManufacturerFeaturesManager dealing OR SafeMode error:").append(error);
                        }

                        if (!processingErrors.isEmpty()) {
                            // The combined error reaches the outer catch, which reports it once
                            // for the whole run.
                            throw new Exception(processingErrors);
                        }

                    } else {
                        try {
                            proxy.addLogLine("validation of last params fail (last param: " + lastParamVal + ")");
                        } catch (Exception ignore) {}

                        Log2.warn("UpdateApps", "UpdateApps connected but failed to get last param data");
                        runResultMsg.append(", invalid data (LastParamVal is ").append(lastParamVal).append(")");
                    }
                }
            } catch (Exception error) {
                Utils.reportError(error, "UpdateApps", listName + " - get error in update apps: " + error, 3);
            } finally {
                // Always logs the run summary and closes the request, including on early errors.
                long finalTime = SystemClock.elapsedRealtime();
                boolean connected = actionsStartTime != 0;
                if (connected) runResultMsg.append(", actions time=").append(finalTime - actionsStartTime);
                Log2.info("UpdateApps", runResultMsg.toString());
                if (proxy != null) {
                    proxy.close();
                }
            }
        }
    }

    /**
     * Writes one tab-indented "index, name" line per ";" part. A value that splits to a single
     * empty part writes only the header; for example, "a;b" adds "0 a" and "1 b".
     */
    private static void appendPackageNames(Map.Entry entry, StringBuilder log) {
        String packageNames = (String) entry.getValue();
        String[] parts = packageNames.split(";");
        log.append("packages_names:\n");
        if (!(parts.length <= 0 || TextUtils.isEmpty(parts[0]))) {
            for (int i = 0; i < parts.length; i++) {
                log.append("\t\t\t").append(i).append("\t").append(parts[i]).append("\n");
            }
        }
    }

    /**
     * If splitting fails, the raw value is appended instead, which is "null" when the value was
     * missing.
     */
    private static void appendPackageData(Map.Entry entry, StringBuilder log) {
        log.append("packages_data:");
        String packagesData = null;
        try {
            packagesData = (String) entry.getValue();
            String[] parts = packagesData.split(";");
            if (!(parts.length <= 0 || TextUtils.isEmpty(parts[0]))) {
                for (int i = 0; i < parts.length; i++) {
                    log.append(i).append("-").append(parts[i]).append(";");
                }
            }
        } catch (Exception e) {
            log.append(packagesData);
        }
    }

    /**
     * An empty time table adds only a newline; any other value goes through formatUsageGrid.
     */
    private static void appendTimeTable(Map.Entry entry, StringBuilder log) {
        String timeTables = null;
        try {
            timeTables = (String) entry.getValue();
            if (TextUtils.isEmpty(timeTables))
                log.append("\n");
            else
                log.append("\t\ttt:").append(AppsUpdateTask.formatUsageGrid(timeTables));
        } catch (Exception e) {
            log.append(timeTables);
        }
    }

    /**
     * Collects one package's attributes and encodes them as one comma-separated line. Any
     * attribute whose lookup fails keeps its default value.
     */
    public static class AppEntry {

        String packageName;

        private String apkPath = null;

        boolean isSystemApp;
        int versionCode= 0;
        boolean hasInternetPermission;
        String installerName = "";
        String certIssuer = "";
        long apkSize = 0;
        int targetSdk = 0;
        boolean isTrusted;
        int hash = 0;
        int category = 0;
        long bytesUsed = 0;
        boolean signedByCyvifen;
        /**
         * Grows with each appended field; toLine does not reset it, so a second call would append
         * another line.
         */
        String line = "";
        long installTime = 0;
        String certName = "";

        public AppEntry(String pkgName) {
            packageName = pkgName;
        }

        public boolean isSignedByCyvifen() {
            return signedByCyvifen;
        }

        void appendField(String toAppend) {
            appendFieldWithComma(toAppend, true);
        }

        /**
         * The comma is added in finally, so the field count stays fixed even if the concatenation
         * fails.
         */
        void appendFieldWithComma(String toAppend, boolean appendComma) {
            try {
                line += toAppend;
            } catch (Exception ignore) {
            } finally {
                if (appendComma) line += ",";
            }
        }

        /**
         * The method is static synchronized, so issuer lookups are serialized on the AppEntry
         * class. Commas and semicolons are removed because they separate fields and lines. It
         * returns "" when nothing matches or the lookup throws.
         */
        synchronized static String getIssuerOrganization(Signature signature) {
            try {
                String extracted = CyviFenApplication.getIssuerName(signature, "");
                Matcher matcher = PatternHolder.organizationPattern.matcher(extracted);
                if (matcher.find()) {
                    String match = matcher.group(1);
                    return match == null ? "" : match.replace(",", "").replace(";", "");
                }
            } catch (Exception ex) {
                Log2.error("UpdateApps", "getApkIssuerOrganizationName ", ex, 0);
            }
            return "";
        }

        /** Picks the signature with the largest encoded size. */
        public static Signature primarySignature(Signature[] sigs) {
            // A null array gives null and a single signature is returned as is. On a tie in size,
            // the earliest signature is kept.
            if (sigs == null) return null;
            if (sigs.length == 1) return sigs[0];

            int maxLen = 0, best = 0;
            for (int i = 0; i < sigs.length; i++) {
                int len = sigs[i].toByteArray().length;
                if (len > maxLen) {
                    maxLen = len;
                    best = i;
                }
            }
            return sigs[best];
        }

        /**
         * A null permissions array throws inside the try and counts as no internet permission.
         */
        boolean requestsInternet(String[] permissions) {
            try {
                for (String perm : permissions)
                    if (perm.equals(Manifest.permission.INTERNET))
                        return true;
            } catch (Exception ignore) {}
            return false;
        }

        /**
         * Writes 15 fields in a fixed order, the package name first and certName last, without a
         * trailing comma. The name is appended before loadInfo, so a package that fails to load
         * still yields "pkg,;" and keeps its position.
         */
        public String toLine() {
            try {
                appendField(packageName);
                loadInfo();
                appendField("" + versionCode);
                appendField(isSystemApp ? "1" : "0");
                appendField(hasInternetPermission ? "1" : "0");
                // A null installer name is appended as the text "null".
                appendField(installerName);
                appendField(certIssuer);
                appendField(apkSize + "");
                appendField(targetSdk + "");
                appendField(isTrusted ? "1" : "0");
                appendField(hash + "");
                appendField(category + "");
                appendField(bytesUsed + "");
                appendField(signedByCyvifen ? "1" : "0");
                appendField(installTime + "");
                appendFieldWithComma(certName, false);
            } catch (Throwable ignore) {
            } finally {
                line += ";";
            }
            return line;
        }

        int categoryOf(String packageName) { return  PackageUtils.getPackageCategory(packageName); }

        long bytesUsedOf(String packageName) { return PackageUtils.getPackageBytesUsed(packageName); }

        public AppEntry loadInfo() throws Exception {
            PackageManager pm = Utils.getPackageManager();

            PackageInfo info;
            // An installed package is read from the package manager. Otherwise an apk path is
            // required, or the method throws.
            if (Utils.isPackageInstalled(packageName)) {
                info = pm.getPackageInfo(packageName, 4160);
            } else if (Utils.isNullOrEmpty(apkPath)) {
                throw new Exception("try to get PackageInfo for '" + packageName + "' but it not installed and not apk file");
            } else {
                info = pm.getPackageArchiveInfo(apkPath, 4160);
            }

            if (info == null) {
                throw new Exception("try to get PackageInfo for '" + packageName + "' but it null");
            }

            // Each attribute has its own try, so one failed lookup leaves that field's default and
            // the rest are still filled.
            try {
                versionCode = info.versionCode;
            } catch (Exception ignore) {
            }

            Signature signature = primarySignature(info.signatures);

            try {
                isSystemApp = AppInfo.isSystemApp(info.applicationInfo.flags, false);
            } catch (Exception ignore) {
            }

            try {
                hasInternetPermission = requestsInternet(info.requestedPermissions);
            } catch (Exception ignore) {
            }

            try {
                installerName = pm.getInstallerPackageName(packageName);
            } catch (Exception ignore) {
            }

            try {
                certIssuer = getIssuerOrganization(signature);
            } catch (Exception ignore) {
            }

            try {
                apkSize = new File(info.applicationInfo.publicSourceDir).length();
            } catch (Exception ignore) {
            }

            try {
                targetSdk = info.applicationInfo.targetSdkVersion;
            } catch (Exception ignore) {
            }

            try {
                isTrusted = AppsUpdateTask.isTrustedPackage(info);
            } catch (Exception ignore) {
            }

            try {
                hash = AppsUpdateTask.hashPackage(packageName);
            } catch (Exception ignore) {
            }

            try {
                category = categoryOf(packageName);
            } catch (Exception ignore) {
            }

            try {
                bytesUsed = bytesUsedOf(packageName);
            } catch (Exception ignore) {
            }

            try {
                // Depends on isTrusted and certIssuer, which are set earlier in this method, so it
                // must stay after them.
                signedByCyvifen = isTrusted && SignatureChecker.findSignature(packageName) != null && certIssuer.contains("Cyvifen");
            } catch (Throwable ignore) {
            }

            try {
                // Converts milliseconds to whole seconds; for example, 5500 ms becomes 5.
                installTime = info.firstInstallTime / 1000;
            } catch (Throwable ignore) {
            }

            try {
                // System apps keep an empty certName.
                if (!isSystemApp)
                    certName = CertUtil.getCertName(signature);
            } catch (Throwable ignore) {
            }

            return this;
        }

    }

    /**
     * Represents a single server command related to apps, processed by {@link AppsUpdateTask}.
     *
     * <p>Instances are registered by name in a global registry. After a server response arrives,
     * matching commands are invoked via the abstract {@link #onResponse} method.</p>
     *
     * <p>This class also tracks response status and summary metadata.</p>
     */
    public abstract static class AppsCommand {

        /**
         * Keys are command name plus list name; for example, "tt" for list "self" becomes
         * "ttself". Names passed to setDependencies must use this same combined form.
         */
        static LinkedHashMap registry = new LinkedHashMap(3);

        final String       commandName;
        public final String targetList;
        /**
         * Starts true and becomes false only on a dependency error or an exception in
         * handleResponse.
         */
        protected boolean  succeeded;
        protected String   resultSummary;
        private final boolean encrypted;
        protected String   responseBody;
        protected Throwable error;
        /**
         * -1 means no count, so describeSuccess shows no "(n apps)" prefix.
         */
        protected int      appCount = -1;
        private String[]   dependencies = null;

        protected AppsCommand(String command) { this(command, ""); }

        protected final void countApps() {
            try { appCount = responseBody.split(";").length; }
            catch (Exception ignore) {}
        }

        protected AppsCommand(String command, String listName) { this(command, listName, false); }

        /**
         * Construction alone registers the command, replacing any command with the same key, so it
         * takes part in the next dispatch without further calls.
         */
        protected AppsCommand(String command, String listName, boolean isEncrypted) {
            commandName = command;
            succeeded = true;
            encrypted = isEncrypted;
            targetList = listName;
            registry.put(command + listName, this);
        }

        /**
         * Called when the server response is received.
         * @param response Server response.
         */
        public abstract void onResponse(ServerClient.ServerResponse response);

        /** Called before running, with the packages of the run in progress. */
        protected void onBeforeRun(ArrayList packages) {}

        /** Called when the response is empty. Override to handle custom logic. */
        protected void onEmptyResponse() {}

        public final void handleResponse(ServerClient.ServerResponse response) {
            try {
                responseBody = encrypted ? response.getDecrypted(commandName) : response.get(commandName);
                // A null body is summarized as "null", and one over 50 characters by its length; a
                // 120-character body gives "response length: 120".
                resultSummary = (responseBody == null) ? "null" :
                        responseBody.length() > 50 ? "response length: " + responseBody.length() :
                                responseBody;

                // A dependency's error is read as it stands when this command runs, so a
                // dependency later in registry order has not handled the current response yet. A
                // skipped command has no error of its own, so describeFailure shows just "name
                // fail".
                if (dependencies != null) {
                    for (String dep : dependencies) {
                        AppsCommand dependency = (AppsCommand) registry.get(dep);
                        if (dependency != null && dependency.error != null) {
                            succeeded = false;
                            return;
                        }
                    }
                }

                // Receives the static packageList of the run in progress, before the empty-body
                // check.
                onBeforeRun(packageList);

                // A null or empty body calls onEmptyResponse instead, and onResponse is not
                // called.
                if (TextUtils.isEmpty(responseBody)) {
                    onEmptyResponse();
                } else {
                    onResponse(response);
                }

            } catch (Exception e) {
                error = e;
                succeeded = false;
            }
        }

        public void setDependencies(String... deps) {
            dependencies = deps;
        }

        /**
         * An empty target list matches every store.
         */
        public final boolean appliesTo(AppsStore targetAppsStore) {
            return targetList.isEmpty() || targetList.equals(targetAppsStore.name);
        }

        public final String describe() {
            // describeFailure repeats the command name, so a failure reads like "tt:tt fail".
            return commandName + ":" + (succeeded ? describeSuccess() : describeFailure());
        }

        public String describeFailure() {
            return commandName + " fail" + (error != null ? " (got error: " + error + ")" : "");
        }

        public String describeSuccess() {
            // For example, appCount 12 and summary "ok" give "(12 apps) ok".
            return ((appCount >= 0 ? "(" + appCount + " apps) " : "") + resultSummary);
        }
    }

    public abstract static class AutoChangeScheduler {

        /**
         * Grows by one each time a passed change time triggers a sync. setNextChangeTime resets
         * it, and at 5 scheduling stops.
         */
        static int failCount = 0;
        /**
         * Cached change time in milliseconds, loaded lazily from preferences; 0 means no pending
         * change.
         */
        static Long nextChangeTime;
        private static Timer timer;

        /**
         * If the stored time is not in the future, the task runs delayMs from now instead.
         * newTimer cancels the previous timer, so only one task is pending.
         */
        static void scheduleAfter(int delayMs) {
            long nextChange = getNextChangeTime();
            if (!isInFuture(nextChange)) {
                nextChange = TimeUtil.now() + delayMs;
            }
            Date date = new Date();
            date.setTime(nextChange);
            newTimer().schedule(createTimerTask(), date);
        }

        private static void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        static void onTimerFired() {
            incrementFailCount();
            SyncTrigger.trigger(true, false, "periodic");
        }

        /**
         * Passing 0 makes the task run at once when the stored time has already passed.
         */
        public static void scheduleIfDue() {
            if (!shouldStopScheduling(getNextChangeTime())) {
                scheduleAfter(0);
            }
        }

        static TimerTask createTimerTask() {
            return new TimerTask() {
                @Override
                public synchronized void run() {
                    long nextChangeTime = getNextChangeTime();
                    if (!shouldStopScheduling(nextChangeTime)) {
                        scheduleAfter(120000);
                        if (!isInFuture(nextChangeTime) && NetworkState.isConnected()) {
                            onTimerFired();
                        }
                    }
                }
            };
        }

        /**
         * After the first load, only setNextChangeTime changes the cached value.
         */
        static long getNextChangeTime() {
            if (nextChangeTime == null) {
                nextChangeTime = SharedPreferencesManager.getLong("NextAutoChangeTime", 0L);
            }
            return nextChangeTime;
        }

        static synchronized Timer newTimer() {
            cancelTimer();
            timer = new Timer();
            return timer;
        }

        static int getFailCount() { return failCount; }

        static void incrementFailCount() {failCount++;}

        static boolean isInFuture(long time) { return time > TimeUtil.now(); }

        /**
         * Stops on time 0 or five unreset firings, and cancels any pending timer as a side effect.
         */
        static boolean shouldStopScheduling(long time) {
            boolean stop = time == 0 || getFailCount() >= 5;
            if (stop) cancelTimer();
            return stop;
        }

        static void setNextChangeTime(String rawSeconds) {
            // Converts seconds to milliseconds; a non-numeric value throws before any state
            // changes.
            long time = (Long.parseLong(rawSeconds) * 1000);
            // A future time gets 120000 ms added, and a past or current time is stored as 0, which
            // stops scheduling. For example, "1000" becomes 1000000 ms and, if still in the
            // future, is stored as 1120000.
            long next = isInFuture(time) ? time + 120000L : 0;
            nextChangeTime = next;
            Log2.debug("ManageNextAskServerAboutApps", "setNextTimeAskServerAboutApps: " + Utils.formatTime(nextChangeTime, false));
            SharedPreferencesManager.getInstance().putLong("NextAutoChangeTime", next);
            // A new server time clears earlier failures, and scheduleIfDue then restarts the
            // timer.
            resetFailCount();
            scheduleIfDue();
        }

        static void resetFailCount() {
            failCount = 0;
        }

    }
}
