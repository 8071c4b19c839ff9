package com.cyvifen.android.installation_flow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.DynamicScreenBuilder;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import app.checklist.CheckListManager;
import app.installation.InstallAction;
import logging.Log2;

/**
 * The installation screen. It walks CheckListManager's steps: each step's screen is drawn by
 * installView, its Continue button runs the step (which sends the user to the system screen
 * that grants it), and on every return here the step is checked again before the flow moves on.
 */
public class InstallationFlow extends HiddenActivity {
    static final String TAG = "InstallationFlow";
    static final String EXTRA_SCREEN = "screen";
    static final String EXTRA_FORCE = "force_installation";
    /** A system screen the user was sent to counts as left after this long (ProcessChecker). */
    static final int SYSTEM_SCREEN_TIMEOUT = 60_000;
    /** The app's own screens do not expire while ProcessChecker runs. */
    static final int OWN_SCREEN_TIMEOUT = 600_000;

    /** The step whose screen was shown last. */
    public static InstallAction pendingScreen;
    public static boolean newUiEnabled = false;
    /** Steps the user does by hand even when the automation could do them. */
    public static final Set<String> manualActions = new HashSet<>();
    /** The disclosures' answers, loaded from the preferences by DisclosureManager. */
    public static Boolean accessibilityAccepted;
    public static Boolean adminAccepted;
    /** Before Android 10 the automation can turn the settings on after the accessibility step. */
    public static boolean isLegacyAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    /** Held by an automation pass. */
    public static final Object lock = new Object();
    /** When the running automation pass began (elapsedRealtime), 0 when none runs. */
    public static long cachedTimestamp = 0;

    private static InstallationFlow instance;
    private static boolean checkerStarted = false;

    public DynamicScreenBuilder installView;
    public CheckListManager checkList;

    /**
     * force other than 0 starts the checklist again from its first step (completed steps are
     * passed over); screen is the screen to show, negative for the next step due.
     */
    public static void startInstallation(int force, Context context, int screen) {
        Log2.log(TAG, "startInstallation force=" + force + ", screen=" + screen);
        Intent intent = new Intent(context, InstallationFlow.class)
                .putExtra(EXTRA_FORCE, force)
                .putExtra(EXTRA_SCREEN, screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Utils.startActivitySafe(context, intent);
    }

    public static void launchInstallationActivity(Context context, int screen) {
        startInstallation(0, context, screen);
    }

    /** Brings the flow back to continue with its current step. */
    public static void startFlow(Context context) {
        startInstallation(0, context, -2);
    }

    public static void finishSelf() {
        InstallationFlow flow = instance;
        if (flow != null) {
            flow.finish();
        }
    }

    /** Analytics are not part of this build: the event goes to the log. */
    public static void logFirebaseEvent(String key) {
        Log2.logEvent("InstallEvent", key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        installView = new DynamicScreenBuilder(this);
        checkList = CheckListManager.getInstance(this);
        if (!checkerStarted && ProcessChecker.isCheckNeeded()) {
            checkerStarted = true;
            ProcessChecker.startCheckProcessThread(checkList);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Each start request is handled once: its extras are consumed here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        Intent intent = getIntent();
        int force = intent.getIntExtra(EXTRA_FORCE, 0);
        int screen = intent.getIntExtra(EXTRA_SCREEN, -2);
        setIntent(new Intent(this, InstallationFlow.class));
        if (force != 0) {
            checkList.restart();
        } else {
            continueFlow(screen);
        }
    }

    /**
     * A step whose system screen was reached counts as done only if its condition now holds; one
     * still waiting on its own first screen shows that screen again.
     */
    void continueFlow(int screen) {
        InstallAction action = checkList.currentAction;
        if (screen >= 0) {
            checkList.lastStep = screen;
            action.showCurrentAction();
            return;
        }
        action.refresh(true, false);
        if (!action.isCompleted() && checkList.lastStep == action.primaryScreen) {
            action.showCurrentAction();
        } else {
            checkList.showNext();
        }
    }

    /** The Continue button of a step's own screen: the step runs, or is passed when it holds. */
    public void onContinue() {
        checkList.currentAction.startAction();
    }

    /** Shows the screen checkList.lastStep of the current step. */
    public void goToScreen() {
        checkList.currentAction.handleResult(this, checkList.lastStep);
        View button = findViewById(R.id.main_button);
        if (button != null && !button.hasOnClickListeners()) {
            button.setOnClickListener(v -> onContinue());
        }
    }

    /** The new UI's first screen of a step; doWhenFinish replaces the Continue action. */
    public void loadPreScreen(InstallAction action, Runnable doWhenFinish) {
        installView.showTitleSubtitleAndButton(action.titleRes > 0 ? action.titleRes : null,
                action.subtitleRes > 0 ? action.subtitleRes : null, R.string.button_continue, v -> {
                    if (doWhenFinish != null) {
                        doWhenFinish.run();
                    } else {
                        onContinue();
                    }
                });
    }

    /**
     * Each screen shown by hand starts a ProcessChecker event named by its screen number (the
     * automation starts its own); a system screen expires soon, the current step's own (primary)
     * screen does not.
     */
    public void trackScreen(String name, String source) {
        Log2.log(TAG, "screen " + name + " (" + source + ")");
        if (!"Manual".equals(source)) {
            return;
        }
        int timeout = checkList.lastStep == checkList.currentAction.primaryScreen ? OWN_SCREEN_TIMEOUT : SYSTEM_SCREEN_TIMEOUT;
        ProcessChecker.EventTracker.getInstance().startNewEvent(ProcessChecker.InstallSource.MANUAL,
                String.valueOf(checkList.lastStep), timeout, checkList);
    }

    public void showToast(final String message, final Context context) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    public void showAlert(int messageId) {
        new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(android.R.string.ok, null).show();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
