/*
 * Plain Service base that serves as its own ServiceHost for ForegroundServiceHelper, so subclasses
 * get the running flag, the name and foreground promotion on each start command.
 */
package com.cyvifen.android.MyClassesHelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class MyService extends Service implements ForegroundServiceHelper.ServiceHost {

    boolean running = false;
    String cachedName = null;

    public MyService() {
        super();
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
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind unless a subclass overrides this.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start whose intent carries IS_FOREGROUND_SERVICE is promoted here, but only on the
        // first command while the service is not yet marked running.
        ForegroundServiceHelper.startForegroundIfNeeded(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
