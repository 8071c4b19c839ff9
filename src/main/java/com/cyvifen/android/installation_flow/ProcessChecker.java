package com.cyvifen.android.installation_flow;

import android.os.SystemClock;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.checklist.CheckListManager;
import app.installation.InstallAction;
import logging.Log2;

/**
 * Background watchdog that sends the user back to installation when a tracked event expires.
 */
public abstract class ProcessChecker {

  static String TAG = "ProcessChecker";
  /**
   * Long.MAX_VALUE means no idle period has started.
   */
  private static long idleSince = Long.MAX_VALUE;
  private static long lastReturnTime = 0;
  private static int trials = 0;

  /**
   * Requires more than 30 s since the last return and trials ≤ 3. Because trials starts at 0, at
   * most four returns happen.
   */
  private static boolean shouldReturnBack() {
    return isCooldownElapsed() && !isTooManyTrials();
  }

  static void incrementTrials()   { trials++; }

  static boolean isIdleTooLong() {
    resetIdleTime();
    return SystemClock.elapsedRealtime() - idleSince > 10_000;
  }

  /**
   * Finishes the flow, goes to the home screen, then restarts installation with mode 2 under the
   * new UI and 1 otherwise.
   */
  private static void returnToApp() {
    try {
      Utils.log(TAG, "ReturnBack", 0);
      InstallationFlow.finishSelf();
      CyviFenApplication.instance.launchHomeIntent();
      InstallationFlow.startInstallation(InstallationFlow.newUiEnabled ? 2 : 1, CyviFenApplication.instance, -2);
    } catch (Throwable ex) {
      Utils.logException(ex, TAG, "ReturnBack " + ex, 1);
    }
  }

  private static void returnBack(String reason) {
    if (!shouldReturnBack())
      return;

    // The event is marked before recording, so the report shows the cause.
    Utils.log(TAG,"ReturnBackToInstallaionProcess " + reason + "(trials=" + getTrials() + ")", 1);
    EventTracker.getInstance().markLastReturnBack(reason);
    recordReturn();
    returnToApp();
  }

  /**
   * Runs every second. Because of the cooldown, an expired event yields at most one return per 30
   * s.
   */
  static void checkProcess() {
    if (isIdleTooLong()) {
      returnBack("IsStayingAtHomePage");
    } else if (EventTracker.getInstance().isLastReturnBack()) {
      returnBack("isCurrentEventExpired");
    }
  }

  static long getLastReturnTime() {
    return lastReturnTime;
  }

  static int getTrials() {
    return trials;
  }

  static void resetIdleTime() { idleSince = Long.MAX_VALUE; }

  public static boolean isCheckNeeded() {
    // Checks run only while admin is not installed and for 600_000 ms (10 min) after the app was
    // created.
    return !CyviFenApplication.InstallationState.adminInstalled() && (SystemClock.elapsedRealtime() - CyviFenApplication.lastCreateTime < 600_000);
  }

  static boolean isCooldownElapsed() {
    return SystemClock.elapsedRealtime() - getLastReturnTime() > 30_000;
  }

  static boolean isTooManyTrials() {
    return getTrials() > 3;
  }

  static void recordReturn() {
    incrementTrials();
    lastReturnTime = SystemClock.elapsedRealtime();
  }

  /**
   * The finally block reports events once, whether the loop ends or throws.
   */
  public static void startCheckProcessThread(final CheckListManager checkListManager) {
    new Thread() {
      @Override
      public synchronized void run() {
        try {
          while(isCheckNeeded()) {
            checkProcess();
            SystemClock.sleep(1000);
          }
        } catch(Throwable ex) {
          Utils.logException(ex, TAG, "startCheckProcess " + ex, 2);
        } finally {
          reportEvents(checkListManager);
        }
      }
    }.start();
  }

  static void reportEvents(CheckListManager checkListManager) {
    EventTracker.getInstance().reportEvents(checkListManager);
  }

  /**
   * Times are elapsedRealtime milliseconds. creationTime is reported as seconds since boot.
   */
  static class EventRecord {
    String type;
    String name;
    int maxDuration;
    long creationTime;
    long duration = 0;
    boolean returnBackApplied = false;

    String returnBackCause = "";

    EventRecord(String type, String name, int maxDuration) {
      this.type = type;
      this.name = name;
      this.maxDuration = maxDuration;
      creationTime = SystemClock.elapsedRealtime();
    }

    /**
     * Uses strict >, so an event exactly at maxDuration is not yet expired.
     */
    boolean isExpired() {
      return SystemClock.elapsedRealtime() - creationTime > maxDuration;
    }

    void logEvent(CheckListManager checkListManager) {
      Log2.report(TAG, EventTracker.TAG + toLogString(checkListManager));
    }

    String toLogString(CheckListManager checkListManager) {
      return formatField("", type) +
                      formatField("ID", name) +
                      formatField("", findStageId(name, checkListManager)) +
                      formatField("creationTime", toSeconds(creationTime)) +
                      formatField("Duration", toSeconds(duration)) +
                      formatField("MaxDuration", toSeconds(maxDuration)) +
                      formatField("ReturnBackApplied", "" + returnBackApplied) +
                      formatField("ReturnBackCause", "" + returnBackCause);
    }

    /**
     * Screen names are expected to be numeric. Non-numeric names, no match, or null actions give
     * "".
     */
    String findStageId(String screenId, CheckListManager checkListManager) {
      try {
        int screenIdNum = Integer.parseInt(screenId);
        List<InstallAction> installActions = checkListManager.actions;
        if (installActions != null) {
          for (InstallAction installAction : installActions) {
            if (installAction.matchesScreen(screenIdNum)) {
              return installAction.name;
            }
          }
        }
      } catch (Throwable ignored) {}
      return "";
    }

    /**
     * For example, ("ID","7") gives "ID:7,", and an empty name gives ":automation,".
     */
    String formatField(String name, String value) {
      return (name +":" + value + ",");
    }

    boolean isReturnBackApplied() {
      return returnBackApplied;
    }

    /**
     * Truncates, so 1999 ms gives "1".
     */
    String toSeconds(long timeInMS) {
      return String.valueOf(timeInMS / 1000);
    }

    void stop() {
      duration = SystemClock.elapsedRealtime() - creationTime;
    }

    void markReturnBack(String cause) {
      returnBackApplied = true;
      setCause(cause);
    }

    void setCause(String cause) {
      returnBackCause = cause;
    }
  }

  public static class EventTracker {
    public static String TAG = "ISR";
    private static EventTracker instance;

    List<EventRecord> events = new ArrayList<>();

    private EventTracker() {}

    public static EventTracker getInstance() {
      if (instance == null) {
        instance = new EventTracker();
      }
      return instance;
    }

    // Reports the last events (up to 101), oldest first.
    void reportEvents(CheckListManager checkListManager) {
      try {
        // The random suffix tells separate reports apart in the log.
        String tag = TAG + "-" + new Random().nextInt(1000);
        int len = events.size();
        int start = len - 1;
        Log2.report(TAG, tag + " start: " + len + " events");
        int numOfReturnBack = 0;
        // For example, len 150 gives start 149 and offsets 100..0, so events 49..149 are reported.
        // An empty list makes start -1, and nothing is reported.
        for (int offset = Math.min(100, start); offset >= 0; offset--) {
          int eventNum = start - offset;
          EventRecord ev = events.get(eventNum);
          if (ev.isReturnBackApplied()) {
            numOfReturnBack++;
          }
          Log2.report(TAG, tag + " (" + eventNum + ")" + ev.toLogString(checkListManager));
        }
        Log2.report(TAG, tag + " end, numOfReturnBack=" + numOfReturnBack);
      } catch (Throwable ex) {
          Log2.log(TAG, "Report " + ex);
      }
    }

    EventRecord getLastEvent() {
      try {
        int len = events.size();
        return len > 0 ? events.get(len - 1) : null;
      } catch (Throwable ex) {
        return null;
      }
    }

    boolean isLastReturnBack() {
      EventRecord ev = getLastEvent();
      return ev != null && ev.isExpired();
    }

    void markLastReturnBack(String reason) {
      try {
        EventRecord ev = getLastEvent();
        ev.markReturnBack(reason);
      } catch (Throwable ignored) {}
    }

    /**
     * Stops and logs the previous event before adding the new one. The newest event is logged only
     * by reportEvents, with duration 0 unless it was stopped.
     */
    void startNewEvent(String type, String name, int timeout, CheckListManager checkListManager) {
      try {
        Utils.log(TAG, "startNewEvent - Type - " + type + ", Name: " + name + ", maxDuration: " + timeout, 0);
        EventRecord ev = getLastEvent();
        if (ev != null) {
          ev.stop();
          ev.logEvent(checkListManager);
        }
        events.add(new EventRecord(type, name, timeout));
      } catch (Throwable ex) {
        Log2.log(TAG, "startNewEvent " + ex);
      }
    }
  }

  public abstract static class InstallSource {
    static String AUTOMATION = "automation";
    static String MANUAL = "manual";
    public static String SERVER = "server";
  }

}
