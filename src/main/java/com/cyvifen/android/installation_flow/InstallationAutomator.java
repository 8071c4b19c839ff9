package com.cyvifen.android.installation_flow;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.screens.BackgroundForAutoInstallation;
import com.cyvifen.android.screens.FrontOfInstallationAutomation;
import com.cyvifen.android.utils.Utils;

import java.lang.ref.WeakReference;

import actions.ActionClicker;
import automation.ScreenAction;
import app.checklist.CheckListManager;
import app.installation.FinishAction;
import app.installation.ScreenActionBase;
import logging.Log2;
import foreground.ForegroundState;

/**
 * Runs the permission stages in the fixed order of stageKeys over a blank background screen, then
 * returns to the installation flow. There is a single instance.
 */
public class InstallationAutomator {
  public static boolean enabled = true;
  /**
   * This order is the order stages are attempted. Keys that are absent from manualActions are
   * skipped.
   */
  private static final String[] stageKeys =
      {"OVERLAY", "ADMIN", "STORAGE_MANAGER", "APPS_USAGE", "VPN"};
  public static boolean running = false;
  private static volatile InstallationAutomator instance;
  /**
   * Set through setBackgroundActivity. Holding it weakly lets a finished background screen be
   * collected.
   */
  WeakReference backgroundActivityRef;
  private final CheckListManager flowState;
  private InstallationFlow installationFlow;

  private InstallationAutomator(CheckListManager flowState) {
    this.flowState = flowState;
    if (flowState != null)
      installationFlow = flowState.getFlow();
  }

  // Unless forced, reuse the background screen if it is already in front.
  private boolean prepareBackground(boolean forcePrepare, boolean fullPrepare) {
    // Checks for 300 ms whether the background screen is already in front. Otherwise it clears the
    // environment and waits up to 2000 ms for a fresh one.
    if (!forcePrepare && waitForBackgroundScreen(300)) {
      return true;
    }
    prepareEnvironment(fullPrepare);
    popBackgroundScreen();
    if (!waitForBackgroundScreen(2000)) {
      return false;
    }
    return true;
  }

  /**
   * Returns false only when there is nothing to automate. It also returns true when starting the
   * thread throws. The worker holds InstallationFlow.lock, so only one pass runs at a time.
   */
  public boolean start() {
    try {
      if (flowState.manualActions.size() > 0 && !allStagesDone() && enabled) {
        new Thread() {
          @Override
          public void run() {
            try {
              synchronized (InstallationFlow.lock) {
                // Rechecked under the lock because a pass that ran first clears enabled, and later
                // calls must then do nothing.
                if (!enabled) {
                  return;
                }
                if (retryPrepare()) {
                  startAutomation();
                  enabled = false;
                  finishAndReturn();
                } else {
                  finishAndReturn();
                }
              }
            } catch (Throwable ex) {
              Log2.log("AutomateInstallationFlo", "automate run " + ex);
            }
          }
        }.start();
      } else {
        Log2.log("AutomateInstallationFlo", "no stages to automate");
        return false;
      }
    } catch (Throwable ex) {
      Log2.log("AutomateInstallationFlo", "Automate " + ex);
    }
    return true;
  }

  /**
   * A negative trial clears the message. Otherwise the message shows the processing text followed
   * by the trial number.
   */
  private void updateProgress(int trial) {
    try {
      if (!FrontOfInstallationAutomation.isShown()) {
        FrontOfInstallationAutomation.show(InstallationFlow.newUiEnabled ? 1.0f : 0.85f);
      }
      FrontOfInstallationAutomation.setMessage(trial >= 0 ? flowState.getFlow().getString(R.string.auto_installation_processing) + " " + trial : "");
    } catch (Throwable ignored) {}
  }

  private void finishAndReturn() {
    try {
      Utils.log("AutomateInstallationFlo", "FinishAndReturnToInstallation - CurrentAction: " + flowState.currentAction.name, 0);
      // Cleared here; startAutomation sets it when a pass begins.
      InstallationFlow.cachedTimestamp = 0;
      prepareEnvironment(false);
      FrontOfInstallationAutomation.dismiss(true);
      // Falls back to the application context once the flow activity is gone.
      ContextWrapper context = installationFlow != null ? installationFlow : CyviFenApplication.instance;
      InstallationFlow.startInstallation(0, context, -2);
      // Nothing is restarted after the final action.
      if (flowState.currentAction instanceof FinishAction) {
        return;
      }
      if (installationFlow != null)
        Utils.runOnUiThread(installationFlow, () -> {
          try {
            SystemClock.sleep(100);
            flowState.currentAction.startAction();
          } catch (Throwable ex) {
            Utils.logException(ex, "AutomateInstallationFlo", "FinishAndReturnToInstallation - in runOnUiThread: " + ex, 0);
          }
        });
    } catch (Throwable ex) {
      Utils.logException(ex, "AutomateInstallationFlo", "FinishAndReturnToInstallation " + ex, 2);
    } finally {
      // Dismissed again so the overlay goes away even when an earlier step threw.
      FrontOfInstallationAutomation.dismiss(true);
    }
  }

  private void popBackgroundScreen() {
    try {
      InstallationFlow activity = flowState.getFlow();
      // CLEAR_TASK only takes effect together with NEW_TASK. With both, the screen starts in a
      // fresh task.
      Intent intentBackgroundActivity = new Intent(activity, BackgroundForAutoInstallation.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      Utils.startActivity(activity, intentBackgroundActivity);
    } catch (Throwable ex) {
      Utils.logException(ex, "AutomateInstallationFlo", "exception in start 'PopBackgroundScreen' activity: " + ex, 3);
    }
  }

  /**
   * Polls every 100 ms until maxDuration. Any exception, such as an unset current activity, counts
   * as "not shown".
   */
  private boolean waitForBackgroundScreen(int maxDuration) {
    try {
      long startTime = SystemClock.elapsedRealtime();
      while (SystemClock.elapsedRealtime() - startTime < maxDuration) {
        if (ForegroundState.currentActivity.equals(BackgroundForAutoInstallation.class.getName())) {
          return true;
        }
        SystemClock.sleep(100);
      }
    } catch (Throwable ignored) { }
    return false;
  }

  private void prepareEnvironment(boolean reset) {
    try {
      if (reset)
        ForegroundState.reset(5);
      finishBackgroundActivity();
      removeInstallationFlow();
      Utils.cleanUpEnvironment();
    } catch (Throwable ignored) { }
  }

  private void finishBackgroundActivity() {
    try {
      if (backgroundActivityRef != null && backgroundActivityRef.get() != null) {
        ((Activity) backgroundActivityRef.get()).finish();
      }
    } catch (Exception ex) {
      Utils.logException(ex, "AutomateInstallationFlo", "PrepareEnvironment finishing BackgroundForAutoInstallation " + ex, 1);
    }
  }

  private void removeInstallationFlow() {
    try {
      Utils.log("AutomateInstallationFlo", "removeInstallationFlow", 0);
      if (installationFlow != null) {
        installationFlow.finish();
      }
    } catch (Throwable ex) {
      Utils.logException(ex, "AutomateInstallationFlo", "PrepareEnvironment finishing installation flow: " + ex, 1);
    }
  }

  /**
   * Always rebuilds the background screen, without resetting ForegroundState, and clears the
   * progress text.
   */
  private boolean retryPrepare() {
    boolean ret = prepareBackground(true, false);
    updateProgress(-1);
    return ret;
  }

  /**
   * The 30 s budget is checked only before each stage, so a stage begun at 29 s still runs to its
   * own timeout. trial counts only the stages that are actually attempted.
   */
  private void startAutomation() {
    try {
      Utils.log("AutomateInstallationFlo", "StartAutomation", 0);
      long startTime = InstallationFlow.cachedTimestamp = SystemClock.elapsedRealtime();
      int trial = 0;
      for (String stageKey : stageKeys) {
        ScreenActionBase stage = (ScreenActionBase) flowState.manualActions.get(stageKey);
        if (stage == null) continue;
        if (SystemClock.elapsedRealtime() - startTime > 30_000) {
          break;
        }
        boolean allActionsDisabled = true;
        for (ScreenAction screenAction : stage.screenActions) {
          // A stage qualifies only if every screen action is non-null and disabled. An empty array
          // qualifies, and runStageAction then fails on index 0.
          if (!(screenAction != null && ScreenAction.isDisabled(screenAction))) {
            allActionsDisabled = false;
            break;
          }
        }
        if (allActionsDisabled && !stage.checkSuccess(false, false)) {
          try{
            CheckListManager.getSentFirebaseLogs().remove(stage.name);
          } catch (Throwable ignore) {}
          trial++;
          // The first try reuses the background screen. The retry forces a full prepare with a
          // ForegroundState reset.
          boolean success = runStageAction(true, stage, trial);
          if (!success) {
            success = runStageAction(false, stage, trial);
          }
          stage.refresh(false, false);
          stage.recordScreenShown(false, false, success);
        }
      }
    } catch (Throwable ex) {
      Utils.logException(ex, "AutomateInstallationFlo", "StartAutomation: " + ex, 1);
    }
  }

  /**
   * Walks the getNext chain. A null action gives true, and any exception gives false.
   */
  private boolean areAllActionsClicked(ScreenAction action) {
    try {
      ScreenAction actionInContext = action;
      while (actionInContext != null) {
        if (!actionInContext.clicked)
          return false;
        actionInContext = actionInContext.getNext();
      }
      return true;
    } catch (Throwable ex) {
      return false;
    }
  }

  /**
   * The timeout is measured from before prepareBackground, so up to about 2.3 s of preparing
   * counts against it. A fully clicked chain counts as success even when checkSuccess is still
   * false.
   */
  private boolean runStageAction(boolean firstTry, ScreenActionBase stage, int trial) {
    try {
      running = true;
      long startTime = SystemClock.elapsedRealtime();
      prepareBackground(!firstTry, !firstTry);
      updateProgress(trial);
      ScreenAction action = stage.screenActions[0];
      if (action.requiresClicker()) {
        // The first flag is true when the stage has more than one screen action.
        ActionClicker.performAction(stage.screenActions.length > 1, false, true, stage.screenActions);
      }
      goToScreenWithAutomation(stage, action.getTimeout());
      while (true) {
        if (SystemClock.elapsedRealtime() - startTime >= action.getTimeout()) {
          Log2.log("AutomateInstallationFlo", "action " + action.getName() + " failed after " + (SystemClock.elapsedRealtime() - startTime) + " mseconds");
          return false;
        }
        SystemClock.sleep(200);
        if (stage.checkSuccess(false, false)) {
          Log2.log("AutomateInstallationFlo", "action " + action.getName() + " succeeded after " + (SystemClock.elapsedRealtime() - startTime) + " mseconds");
          return true;
        }
        if (areAllActionsClicked(action)) {
          Log2.log("AutomateInstallationFlo", "action " + action.getName() + " clicked after " + (SystemClock.elapsedRealtime() - startTime) + " mseconds");
          return true;
        }
      }
    } catch (Exception ex) {
      Log2.log("AutomateInstallationFlo", "AutomateStage " + ex);
      return false;
    } finally {
      running = false;
    }
  }

  /**
   * The tracking event is given the action timeout plus 2000 ms. ProcessChecker acts once the last
   * event expires. If the background screen is gone, the resulting exception is only logged and
   * the stage is not started.
   */
  public void goToScreenWithAutomation(ScreenActionBase stage, int timeoutMs) {
    try {
      String screenId = stage.name;
      ProcessChecker.EventTracker.getInstance().startNewEvent(ProcessChecker.InstallSource.AUTOMATION, screenId, timeoutMs + 2000, flowState);
      Utils.log("install", "GoToScreenWithAutomation " + screenId, 1);
      installationFlow.hideKeyboard();
      stage.startAction((Activity) backgroundActivityRef.get());
      installationFlow.trackScreen(screenId, "Auto");
    } catch (Throwable ex) {
      Utils.logException(ex, "install", "GoToScreenWithAutomation: " + ex, 3);
    }
  }

  /**
   * Returns true for an empty map and false on any exception.
   */
  public boolean allStagesDone() {
    try {
      for (Object stage : flowState.manualActions.values()) {
        if (!((ScreenActionBase) stage).checkSuccess(true, false))
          return false;
      }
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  public void setBackgroundActivity(Activity activity) {
    backgroundActivityRef = new WeakReference(activity);
  }

  /**
   * Double-checked locking on a volatile field. Only the first caller's flowState is used; later
   * arguments are ignored.
   */
  public static InstallationAutomator getInstance(CheckListManager flowState) {
    if (instance == null) {
      synchronized (InstallationAutomator.class) {
        if (instance == null) {
          instance = new InstallationAutomator(flowState);
        }
      }
    }
    return instance;
  }
}
