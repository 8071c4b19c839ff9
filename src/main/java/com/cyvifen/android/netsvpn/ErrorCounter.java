package com.cyvifen.android.netsvpn;

import logging.Logger;

/**
 * Counts tunnel errors by code (5 connect, 6 read, 7 write) and logs each tenth of a kind.
 */
public class ErrorCounter {
    private static final ErrorCounter INSTANCE = new ErrorCounter();
    private final int[] counts = new int[16];

    public static ErrorCounter getInstance() {
        return INSTANCE;
    }

    public synchronized void increment(int code) {
        int index = Math.max(0, Math.min(code, counts.length - 1));
        if (++counts[index] % 10 == 1) {
            Logger.info("ErrorCounter", "error " + code + " happened " + counts[index] + " times");
        }
    }
}
