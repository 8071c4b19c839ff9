package com.cyvifen.android.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one background executor: short tasks and I/O off the calling thread.
 */
public class ThreadPool {
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pool");
        t.setDaemon(true);
        return t;
    });

    public static Executor getExecutor() {
        return executor;
    }
}
