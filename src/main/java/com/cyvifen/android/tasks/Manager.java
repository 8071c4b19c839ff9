package com.cyvifen.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.cyvifen.android.MyClassesHelper.ForegroundServiceHelper;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.AppsStore;
import com.cyvifen.android.apps.AppsUpdateTask;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.ServerClient;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.utils.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import logging.Log2;

/**
 * Runs the app's background tasks on the thread pool, and hands actions and tasks to the
 * {@link Worker} service.
 */
public class Manager {

    public static void run(BackgroundTasks task) {
        run(task, new HashMap());
    }

    public static void run(final BackgroundTasks task, final Map extras) {
        ThreadPool.getExecutor().execute(() -> {
            try {
                runNow(task, extras);
            } catch (Throwable t) {
                Log2.warn("Tasks", task + " failed: " + t);
            }
        });
    }

    static void runNow(BackgroundTasks task, Map extras) throws Exception {
        switch (task) {
            case SyncAppsFromServer:
                syncApps(true, "SyncAppsFromServer");
                break;
            case SyncCuteButtonFromServer:
                ServerClient.ServerRequest request = new ServerClient.ServerRequest("cute_button");
                try {
                    ServerClient.send(request);
                    if (request.connected) {
                        SharedPreferencesManager.getInstance().putString("CuteButton", request.getResponseParam("data"));
                    }
                } finally {
                    request.close();
                }
                break;
            case InstallApkFromPath:
                installApk((String) extras.get("PACKAGE_EXTRA_PATH"));
                break;
        }
    }

    /**
     * Syncs the current app list with the server: full sends "0" as the last-update parameter so
     * the server answers for every app, otherwise the time of the list's last update.
     */
    public static void syncApps(boolean full, String action) {
        if (AppsDetector.currentAppsStore == null) {
            AppsDetector.rescan();
        }
        AppsStore list = AppsDetector.currentAppsStore;
        ArrayList packages = new ArrayList(list.apps.keySet());
        String lastParam = full ? "0" : String.valueOf(list.lastUpdateTime / 1000);
        new AppsUpdateTask(packages, list, lastParam, action).run();
    }

    private static void installApk(String path) throws Exception {
        Context context = CyviFenApplication.instance;
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id);
             InputStream in = new FileInputStream(path);
             OutputStream out = session.openWrite("apk", 0, new File(path).length())) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            session.fsync(out);
            out.close();
            Intent done = new Intent(context, Worker.class).setAction("ACTION_INSTALL_DONE");
            session.commit(android.app.PendingIntent.getService(context, id, done, CyviFenApplication.pendingIntentFlags).getIntentSender());
        }
    }

    /** The app's background services: the foreground detector. */
    public static void startServices() {
        ForegroundServiceHelper.startService(new Intent(CyviFenApplication.instance, AppsDetector.class));
    }

    /** Hands an action with its string extras to the worker. */
    public static void sendAction(String action, HashMap extras) {
        Intent intent = new Intent(CyviFenApplication.instance, Worker.class).setAction(action);
        putExtras(intent, extras);
        ForegroundServiceHelper.startService(intent);
    }

    /** An intent that makes the worker run the named task with these extras. */
    public static Intent buildTaskIntent(String taskName, Map extras, boolean foreground) {
        Intent intent = new Intent(CyviFenApplication.instance, Worker.class)
                .putExtra("task", taskName).putExtra("IS_FOREGROUND_SERVICE", foreground);
        putExtras(intent, extras);
        return intent;
    }

    private static void putExtras(Intent intent, Map extras) {
        if (extras == null) return;
        for (Object key : extras.keySet()) {
            Object value = extras.get(key);
            intent.putExtra(String.valueOf(key), value == null ? null : String.valueOf(value));
        }
    }
}
