package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;
import standin.TestServer;

/**
 * The app's start on its host (here Robolectric): boots the application from the manifest,
 * starts the app-server stand-in (settings and app codes from src/test/resources/standin) and
 * points SERVER_URL at it, launches NsVpnClient with a launcher intent, prints the screen the
 * launch routes to and what it shows, accepts it, and prints the next screen; at the end, what
 * the server received. The device has Play services (the host's part). Run: see README (not one
 * of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = FcmRegistrarTest.ShadowGoogleApiAvailability.class)
public class AppStart {
    private static boolean systemScreen;

    @Test
    public void start() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");   // a device has a shared storage volume
        Settings.Secure.putString(CyviFenApplication.appContext.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e2a91c07d4b68");
        AppServer server = TestServer.start(new File("src/test/resources/standin/start-settings.json"),
                new File("src/test/resources/standin/start-app-codes.txt"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity client = Robolectric.buildActivity(NsVpnClient.class, launch).setup().get();
        Activity screen = null;
        for (int wait = 0; screen == null && wait < 40; wait++) {
            screen = show(client);
            if (screen == null) try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        for (int i = 0; screen != null && i < 6; i++) {
            View button = findClickable(screen.getWindow().getDecorView());
            if (button == null) break;
            System.out.println("-> pressing \"" + (button instanceof TextView ? ((TextView) button).getText() : "") + "\"");
            button.performClick();
            Activity next = null;
            for (int wait = 0; next == null && !systemScreen && wait < 40; wait++) {   // the routing runs off the UI thread
                next = show(screen);
                if (next == null) try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
            if (systemScreen) break;                                  // the system's screen is the host's part
            if (next == null) {                                       // same screen, new content
                System.out.println("screen: " + screen.getClass().getName() + " (same)");
                printText(screen);
            }
            else screen = next;
        }
        for (int seen = -1; seen != server.getRequests().size(); Thread.sleep(3000))   // until the app is quiet
            seen = server.getRequests().size();
        System.out.println("the app server received:");
        for (Map<String, String> request : server.getRequests())
            System.out.println("  " + request.get("cmd") + " " + request.getOrDefault("param", ""));
        server.stop();
    }

    private static void printText(Activity a) {
        StringBuilder text = new StringBuilder();
        collectText(a.getWindow().getDecorView(), text);
        System.out.println("shows: " + text.toString().trim());
    }

    /** Starts the activity that from asked for, prints it, returns it (null when none). */
    private static Activity show(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) next = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        if (next.getComponent() == null) {
            System.out.println("sends the user to the system screen: " + next);
            systemScreen = true;
            return null;
        }
        System.out.println("screen: " + next.getComponent().getClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
            printText(c.get());
            return c.get();
        } catch (Exception e) {
            throw new IllegalStateException("could not show " + next.getComponent().getClassName(), e);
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
