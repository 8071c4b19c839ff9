package com.cyvifen.android.tasks;

/** The tasks {@link Manager} runs in the background, by name. */
public enum BackgroundTasks {
    /** Sends the current app list to the server and applies its reply (AppsUpdateTask). */
    SyncAppsFromServer,
    /** Fetches the floating button's content from the server into the preference CuteButton. */
    SyncCuteButtonFromServer,
    /** Installs the APK at the extra PACKAGE_EXTRA_PATH. */
    InstallApkFromPath
}
