package com.cyvifen.android.apps;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.Log2;
import popups.PopScreens;

/**
 * Overlay service: draws a full-screen block page over every app. Started with extra BlockType;
 * type 12 (network closed after repeated VPN revokes) shows the "not connected" page.
 */
public class BlockerPopupService extends MyService {

    public static final int TYPE_NETWORK_CLOSED = 12;

    /** Next id for views built in code (PopScreens); kept clear of resource ids. */
    public static int viewIdCounter = 0x00100000;

    private static int currentType = -1;
    private static View overlayView;

    /**
     * Overlay window parameters: fullScreen makes it match the screen, otherwise size x size;
     * notFocusable keeps key input with the app below.
     */
    public static WindowManager.LayoutParams createOverlayParams(boolean fullScreen, int flags, int size, boolean notFocusable) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        if (notFocusable) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        int dim = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : size;
        return new WindowManager.LayoutParams(dim, dim, type, flags, PixelFormat.TRANSLUCENT);
    }

    private static WindowManager getWindowManager() {
        return (WindowManager) CyviFenApplication.instance.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Shows the overlay for type; -1 shows the current type again (after the screen came on),
     * 0 removes it. data is not used by the current types.
     */
    public static synchronized void updatePopup(int type, Object data) {
        if (type == -1) {
            type = currentType;
            if (type == -1) {
                return;
            }
        }
        removeOverlay();
        currentType = type;
        if (type != TYPE_NETWORK_CLOSED) {
            currentType = -1;
            return;
        }
        try {
            overlayView = PopScreens.ScreenBuilder.createPopup(null, "notConnected");
            getWindowManager().addView(overlayView, createOverlayParams(true,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    ViewGroup.LayoutParams.MATCH_PARENT, false));
        } catch (Throwable t) {
            Log2.warn("BlockerPopupService", "show overlay " + type + ": " + t);
        }
    }

    static synchronized void removeOverlay() {
        if (overlayView != null) {
            try {
                getWindowManager().removeView(overlayView);
            } catch (Throwable ignored) {
            }
            overlayView = null;
        }
    }

    static boolean isShowing() {
        return overlayView != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            updatePopup(intent.getIntExtra("BlockType", 0), null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        currentType = -1;
        super.onDestroy();
    }
}
