/*
 * IntentService base that serves as its own ServiceHost for ForegroundServiceHelper, keeping the
 * running flag and a cached class name for it.
 */
package com.cyvifen.android.MyClassesHelper;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

public abstract class MyIntentService extends IntentService implements ForegroundServiceHelper.ServiceHost {

    String cachedName;
    boolean running = false;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public MyIntentService(String name) {
        super(name);
    }

    @Override
    public Service getService() {
        return this;
    }

    @Override
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public String getName() {
        // The simple name is computed once and reused in the helper's log messages.
        if (cachedName == null) {
            cachedName = getClass().getSimpleName();
        }
        return cachedName;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onDestroy() {
        setRunning(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground check runs here, on the main thread, before the superclass queues the
        // intent for the worker thread.
        ForegroundServiceHelper.startForegroundIfNeeded(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
