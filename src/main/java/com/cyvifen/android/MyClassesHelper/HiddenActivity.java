/*
 * Base activity that tracks created activities and records pause and resume times. Each onCreate
 * adds the activity to a shared list capped at 50 and makes it the current instance, and onPause
 * clears that instance. onPause and onResume stamp the boot-relative clock into two persistent
 * IpcFlag counters, which isResumedAfterPause compares. resetActivities launches the home intent,
 * finishes every listed activity and empties the list.
 */
package com.cyvifen.android.MyClassesHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvifen.android.interProcessCommunication.IpcFlag;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.security.certificate.CertificateChecker;
import com.cyvifen.android.security.certificate.CertificateResult;
import com.cyvifen.android.utils.Utils;

import java.util.Iterator;
import java.util.Vector;

@SuppressLint("Registered")
public class HiddenActivity extends Activity {

    /**
     * Activities in creation order, oldest first. Entries leave only through the cap in
     * pushActivity or through resetActivities, so destroyed activities stay listed until then.
     */
    private static final Vector sActivities = new Vector(50);
    private static HiddenActivity sInstance;
    private static IpcFlag sLastPaused = null;
    private static IpcFlag sLastResumed = null;
    public boolean pendingFinish = false;
    private boolean alive;

    public HiddenActivity() {
    }

    public static void pushActivity(Activity activity) {
        try {
            sActivities.add(activity);

            // Keep only the 50 most recent activities
            while (sActivities.size() > 50) {
                // Example: adding the 51st activity makes the size 51, so the oldest entry is
                // removed and the size is back to 50.
                Activity removed = (Activity) sActivities.firstElement();
                sActivities.remove(removed);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finishing does not remove entries, so the clear after it is what empties the list. Any
     * exception is swallowed, and the steps after it are skipped.
     */
    public static void resetActivities() {
        try {
            CyviFenApplication.instance.launchHomeIntent();
            finishAllActivities();
            sActivities.clear();
        } catch (Exception e) {
        }
    }

    public static void finishAllActivities() {
        // A failure in one finish is logged, and the loop moves on to the remaining activities.
        Iterator it = sActivities.iterator();

        while (it.hasNext()) {
            Activity activity = (Activity) it.next();
            try {
                finishActivity(activity);
            } catch (Throwable t) {
                Utils.logException(t, "HiddenActivity", "Error in finish " + activity.getLocalClassName() + ": " + t, 1);
            }
        }
    }

    public static HiddenActivity getInstance() {
        return sInstance;
    }

    /**
     * The counter stores its number as a string, and before any markPaused it holds the default
     * "0".
     */
    public static long getLastPausedTime() {
        return Long.parseLong(getLastPausedCounter().getValue());
    }

    public static long getLastResumedTime() {
        return Long.parseLong(getLastResumedCounter().getValue());
    }

    public static int getActivityCount() {
        return sActivities.size();
    }

    /**
     * Created on first use. The newer check reports an incoming value as newer only when its
     * number is strictly larger than the stored one.
     */
    private static IpcFlag getLastPausedCounter() {
        if (sLastPaused == null) {
            sLastPaused = new IpcFlag("LastPaused", "0")
                    .setPersistent(true).setNewerCheck((flag, otherValue) -> isLastPausedNewer(flag, otherValue));
        }
        return sLastPaused;
    }

    private static IpcFlag getLastResumedCounter() {
        if (sLastResumed == null) {
            sLastResumed = new IpcFlag("LastResumed", "0")
                    .setPersistent(true).setNewerCheck((flag, otherValue) -> isLastResumedNewer(flag, otherValue));
        }
        return sLastResumed;
    }

    /**
     * Both times come from elapsedRealtime, in milliseconds since boot. Example: paused at 4000
     * and resumed at 5000 gives true; with neither marked, both are 0 and the result is false.
     */
    public static boolean isResumedAfterPause() {
        return getLastResumedTime() > getLastPausedTime();
    }

    private static boolean isLastPausedNewer(IpcFlag flag, String otherValue) {
        long lastTime = Long.parseLong(flag.getValue());
        long otherTime = Long.parseLong(otherValue);
        return otherTime > lastTime;
    }

    private static boolean isLastResumedNewer(IpcFlag flag, String otherValue) {
        long lastTime = Long.parseLong(flag.getValue());
        long otherTime = Long.parseLong(otherValue);
        return otherTime > lastTime;
    }

    private static void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    public static void markPaused() {
        getLastPausedCounter().setValue(SystemClock.elapsedRealtime());
    }

    public static void markResumed() {
        getLastResumedCounter().setValue(SystemClock.elapsedRealtime());
    }

    public String getTagName() {
        return getClass().getSimpleName();
    }

    public boolean isAlive() {
        return alive;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_INSTALL with RESULT_OK is forwarded to CertificateResult. Other results reach
        // only the superclass.
        if (requestCode == CertificateChecker.REQUEST_INSTALL) {
            if (resultCode == RESULT_OK) {
                CertificateResult.handleActivityResult(data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SharedPreferencesManager.isInitialized()) {
            Utils.logDebug(getTagName() + " - onCreate");
        }

        try {
            pushActivity(this);

            // The most recently created activity becomes the instance that getInstance returns.
            HiddenActivity.sInstance = this;
            alive = true;
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // alive is cleared before the superclass runs, so isAlive already returns false during the
        // rest of teardown.
        alive = false;
        super.onDestroy();
        Utils.logDebug(getTagName() + " - onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.logDebug(getTagName() + " - onPause");
        markPaused();
        // getInstance returns null from here until another HiddenActivity is created, since
        // onResume does not restore it.
        sInstance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.logDebug(getTagName() + " - onResume");
        markResumed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.logDebug(getTagName() + " - onStart");
    }
}
