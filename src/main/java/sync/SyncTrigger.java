package sync;

import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.utils.ThreadPool;

import logging.Log2;

/**
 * Starts an app-list sync with the server on the thread pool. A sync asked for while one is
 * running is dropped unless force is set.
 */
public class SyncTrigger {

    private static volatile boolean running;

    /** full asks the server for every app (see {@link Manager#syncApps}). */
    public static void trigger(boolean force, final boolean full, final String reason) {
        if (running && !force) {
            Log2.debug("SyncTrigger", "sync running, dropped: " + reason);
            return;
        }
        ThreadPool.getExecutor().execute(() -> {
            running = true;
            try {
                Manager.syncApps(full, reason);
            } catch (Throwable t) {
                Log2.warn("SyncTrigger", reason + ": " + t);
            } finally {
                running = false;
            }
        });
    }
}
