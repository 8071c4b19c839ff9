package com.cyvifen.android.interProcessCommunication;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.io.File;

/**
 * A named value shared by the app's processes through a small file. A persistent flag lives in the
 * files folder and survives restarts; the others live in the cache folder. A newer-check decides
 * whether a value another process wrote replaces the one this process holds.
 */
public class IpcFlag {
    public interface NewerCheck {
        boolean isNewer(IpcFlag flag, String otherValue);
    }

    private final String name;
    private String value;
    private boolean persistent = false;
    private NewerCheck newerCheck;

    public IpcFlag(String name, String defaultValue) {
        this.name = name;
        this.value = defaultValue;
    }

    public IpcFlag(String name, boolean defaultValue) {
        this(name, String.valueOf(defaultValue));
    }

    public IpcFlag setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    public IpcFlag setNewerCheck(NewerCheck check) {
        this.newerCheck = check;
        return this;
    }

    private File file() {
        File dir = persistent ? CyviFenApplication.instance.getFilesDir() : CyviFenApplication.instance.getCacheDir();
        return new File(dir, "ipc_" + name);
    }

    public synchronized String getValue() {
        try {
            File f = file();
            if (f.exists()) {
                String stored = Utils.readFile(f.getAbsolutePath());
                if (newerCheck == null || newerCheck.isNewer(this, stored)) value = stored;
            }
        } catch (Throwable ignored) {
        }
        return value;
    }

    public String get() {
        return getValue();
    }

    public synchronized void setValue(String newValue) {
        value = newValue;
        try {
            Utils.writeFile(file().getAbsolutePath(), newValue);
        } catch (Throwable ignored) {
        }
    }

    public void setValue(long newValue) {
        setValue(String.valueOf(newValue));
    }

    public void setValue(int newValue) {
        setValue(String.valueOf(newValue));
    }

    public void setValue(boolean newValue) {
        setValue(String.valueOf(newValue));
    }

    public void set(long newValue) {
        setValue(newValue);
    }
}
