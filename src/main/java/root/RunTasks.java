package root;

import java.io.File;

import logging.Log2;

/**
 * Root handling: finds once per process whether the device is rooted (an su binary in a system
 * path), when the features manager applies its features.
 */
public class RunTasks {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/vendor/bin/su", "/su/bin/su"};
    private static Boolean rooted = null;

    public static synchronized void treatRoot() {
        if (rooted != null)
            return;
        rooted = false;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                rooted = true;
                break;
            }
        }
        Log2.info("RunTasks", "device rooted: " + rooted);
    }
}
