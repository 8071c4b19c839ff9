package com.cyvifen.android.screens;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;

import logging.Log2;

/**
 * The overlay over every screen while the installation's automation runs: it shows the progress
 * message and covers the screen, so the user's touches do not interrupt the clicks. Calls may come from any
 * thread; the window work runs on the main thread.
 */
public abstract class FrontOfInstallationAutomation {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile TextView view;

    public static boolean isShown() {
        return view != null;
    }

    public static void show(final float alpha) {
        mainHandler.post(() -> {
            if (view != null) {
                return;
            }
            try {
                Context context = CyviFenApplication.instance;
                TextView text = new TextView(context);
                text.setGravity(Gravity.CENTER);
                text.setTextSize(22);
                text.setBackgroundColor(context.getResources().getColor(R.color.install_overlay_bkg));
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                params.alpha = alpha;
                getWindowManager().addView(text, params);
                view = text;
            } catch (Throwable t) {
                Log2.log("FrontOfInstallation", "show " + t);
            }
        });
    }

    public static void setMessage(final String message) {
        mainHandler.post(() -> {
            if (view != null) {
                view.setText(message);
            }
        });
    }

    /** now removes the overlay on the calling thread when that is the main thread. */
    public static void dismiss(boolean now) {
        Runnable remove = () -> {
            TextView shown = view;
            view = null;
            if (shown != null) {
                try {
                    getWindowManager().removeView(shown);
                } catch (Throwable t) {
                    Log2.log("FrontOfInstallation", "dismiss " + t);
                }
            }
        };
        if (now && Looper.myLooper() == Looper.getMainLooper()) {
            remove.run();
        } else {
            mainHandler.post(remove);
        }
    }

    private static WindowManager getWindowManager() {
        return (WindowManager) CyviFenApplication.instance.getSystemService(Context.WINDOW_SERVICE);
    }
}
