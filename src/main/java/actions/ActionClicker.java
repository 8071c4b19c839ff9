package actions;

import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import com.cyvifen.android.accessibility.MyAccessibilityService;

import java.util.ArrayList;
import java.util.List;

import automation.ScreenAction;
import logging.Log2;

/**
 * Makes the clicks of screen actions through the accessibility service, in order: each action is
 * tried every 300 ms until it is clicked or its timeout passes.
 */
public abstract class ActionClicker {
    private static final long RETRY_PAUSE = 300;

    /**
     * allActions walks every given action with its chain, otherwise only the first one's chain.
     * keepClicked false clears the clicked marks first. inBackground runs the clicks on a new
     * thread; otherwise the caller waits for them.
     */
    public static void performAction(boolean allActions, boolean keepClicked, boolean inBackground, ScreenAction... actions) {
        if (actions == null || actions.length == 0) {
            return;
        }
        final List<ScreenAction> chain = new ArrayList<>();
        for (int i = 0; i < (allActions ? actions.length : 1); i++) {
            for (ScreenAction action = actions[i]; action != null; action = action.getNext()) {
                chain.add(action);
            }
        }
        if (!keepClicked) {
            for (ScreenAction action : chain) {
                action.clicked = false;
            }
        }
        Runnable clicks = () -> clickAll(chain);
        if (inBackground) {
            new Thread(clicks, "ActionClicker").start();
        } else {
            clicks.run();
        }
    }

    /**
     * Stops at the first action that was not clicked in time, since the later ones are on screens
     * it opens.
     */
    static void clickAll(List<ScreenAction> chain) {
        for (ScreenAction action : chain) {
            long end = SystemClock.elapsedRealtime() + action.getTimeout();
            while (!action.clicked && SystemClock.elapsedRealtime() < end) {
                if (clickOnce(action)) {
                    action.clicked = true;
                } else {
                    SystemClock.sleep(RETRY_PAUSE);
                }
            }
            if (!action.clicked) {
                Log2.log("ActionClicker", action.getName() + " not found on the screen");
                return;
            }
        }
    }

    /**
     * Clicks the first node showing one of the action's texts, or its nearest clickable parent. A
     * switch that is already on counts as clicked and is left as it is.
     */
    public static boolean clickOnce(ScreenAction action) {
        AccessibilityNodeInfo root = MyAccessibilityService.getRootNode();
        if (root == null) {
            return false;
        }
        for (String text : action.texts) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
            if (nodes == null) {
                continue;
            }
            for (AccessibilityNodeInfo node : nodes) {
                AccessibilityNodeInfo target = node;
                while (target != null && !target.isClickable()) {
                    target = target.getParent();
                }
                if (target == null || !target.isEnabled()) {
                    continue;
                }
                if (target.isCheckable() && target.isChecked()) {
                    return true;
                }
                if (target.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    return true;
                }
            }
        }
        return false;
    }
}
