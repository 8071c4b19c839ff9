package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on its host (here Robolectric): boots the application from the manifest,
 * launches NsVpnClient with a launcher intent, prints the screen the launch routes to and what
 * it shows, accepts it, and prints the next screen. Run: see README (not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity client = Robolectric.buildActivity(NsVpnClient.class, launch).setup().get();
        Activity screen = show(client);
        for (int i = 0; screen != null && i < 5; i++) {
            View button = findClickable(screen.getWindow().getDecorView());
            if (button == null) break;
            System.out.println("-> pressing \"" + (button instanceof TextView ? ((TextView) button).getText() : "") + "\"");
            button.performClick();
            ShadowLooper.idleMainLooper();
            screen = show(screen);
        }
    }

    /** Starts the activity that from asked for, prints it, returns it (null when none). */
    private static Activity show(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) next = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("screen: (none started" + (next != null ? ", intent " + next : "") + ")");
            return null;
        }
        System.out.println("screen: " + next.getComponent().getClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
            StringBuilder text = new StringBuilder();
            collectText(c.get().getWindow().getDecorView(), text);
            System.out.println("shows: " + text.toString().trim());
            return c.get();
        } catch (Exception e) {
            System.out.println("could not show it: " + e);
            return null;
        }
    }

    private static void collectText(View v, StringBuilder out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), out);
    }

    private static View findClickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findClickable(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
