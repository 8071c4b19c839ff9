package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.utils.Utils;

import logging.Logger;
import popups.PopScreens;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Walks the activity through the accessibility, admin and privacy disclosures in that order,
 * skipping any whose text key returns null. The static reference is weak, so holding it does not
 * keep the activity alive.
 */
public class DisclosureManager {
    private static WeakReference instance;

    public static boolean checked = false;
    public static boolean enabled = true;

    private final Activity activity;

    private final View.OnClickListener listener;
    private final Intent intent;
    private Iterator iterator;
    private Disclosure current;
    public ArrayList disclosures;

    public DisclosureManager(Activity context, View.OnClickListener disclosureListener, Intent intent) {
        activity = context;
        listener = disclosureListener;
        this.intent = intent;
        instance = new WeakReference(this);
    }

    private void buildDisclosures() {
        disclosures = new ArrayList();
        String str = Utils.getTextByKey("accessibilityDisclaimer");
        if (str != null) {
            // Refusable disclosure; a forced refusal records accepted = false.
            disclosures.add(new Disclosure("Accessibility", "Accessibility Disclaimer", str, true) {
                @Override
                public void onAccept() {
                    // The assignment updates the in-memory flag and persists the same value in one
                    // step.
                    SharedPreferencesManager.getInstance().putBoolean("setAccessibility", InstallationFlow.accessibilityAccepted = this.accepted);
                }
            });
        }
        str = Utils.getTextByKey("adminDisclaimer");
        if (str != null) {
            disclosures.add(new Disclosure("Admin", "Device Admin Disclaimer", str, true) {
                @Override
                public void onAccept() {
                    SharedPreferencesManager.getInstance().putBoolean("setAdmin", InstallationFlow.adminAccepted = this.accepted);
                }
            });
        }
        str = Utils.getTextByKey("privacyDisclaimer");
        if (str != null) {
            // Not refusable, and its acceptance continues into handling the original intent.
            disclosures.add(new Disclosure("userAgree", "Privacy Disclaimer", str, false) {
                @Override
                public void onAccept() {
                    CyviFenApplication.instance.startDisclaimerRetry();

                    NsVpnClient.handleIntent(activity, intent);
                }
            });
        }
        iterator = disclosures.iterator();
        if (iterator.hasNext()) {
            current = (Disclosure) iterator.next();
        }
    }

    public static DisclosureManager getInstance() {
        // Throws before any manager is constructed, and returns null once the last one has been
        // collected.
        return (DisclosureManager) instance.get();
    }

    public static boolean isAccessibilityAccepted() {
        // When disclosures are disabled, every disclosure counts as accepted.
        if (!DisclosureManager.enabled) {
            return true;
        }
        // Loaded from preferences once; false if never stored.
        if (InstallationFlow.accessibilityAccepted == null) InstallationFlow.accessibilityAccepted = SharedPreferencesManager.getBoolean("setAccessibility", false);
        return InstallationFlow.accessibilityAccepted;
    }

    public static boolean isAdminAccepted() {
        if (!DisclosureManager.enabled) {
            return true;
        }
        if (InstallationFlow.adminAccepted == null) InstallationFlow.adminAccepted = SharedPreferencesManager.getBoolean("setAdmin", false);
        return InstallationFlow.adminAccepted;
    }

    /**
     * True once the iterator is exhausted, while current still points at the last disclosure. The
     * last one is therefore shown with the caller's listener. With an empty list, current stays
     * null and this is immediately true.
     */
    private boolean isDone() {
        return !iterator.hasNext();
    }

    private void onDisclosureAccepted(View view) {
        setAccepted(true);
        advance();
        show(false);
    }

    /**
     * At the end, current stays on the last item rather than moving past it.
     */
    private void advance() {
        if (iterator.hasNext()) {
            current = (Disclosure) iterator.next();
        }
    }

    public void setAccepted(boolean value) {
        current.accepted = value;
    }

    public boolean isRefusable() {
        return current.refusable;
    }

    public String getCurrentText() {
        return current.text;
    }

    public String getCurrentTitle() {
        return current.title;
    }

    /**
     * Failures while building or showing are only logged.
     */
    public void start() {
        try {
            buildDisclosures();
            show(false);
        } catch (Exception e) {
            Logger.debug("DisclosureManager", "ShowDisclosures failed: " + e);
        }
    }

    /**
     * forceRefuse marks the current disclosure refused and recurses until done. Without a
     * listener, no screen is shown and the intent is started directly.
     */
    public void show(boolean forceRefuse) {
        if (listener != null) {
            if (isDone()) {
                showLayout(activity, listener);
            } else if (forceRefuse) {
                setAccepted(false);
                advance();
                show(false);
            } else {
                showLayout(activity, v -> onDisclosureAccepted(v));
            }
        } else {
            try {
                new NsVpnClient.ActivityStartTask(activity).execute(intent);
            } catch (Throwable th) {
                Logger.debug("DisclosureManager", "MyAsyncTask().execute get error: " + th);
            }
        }
    }

    public void showLayout(Activity activity, View.OnClickListener listener) {
        activity.setContentView(PopScreens.ScreenBuilder.createPopup(listener, "disclaimer"));
    }

    public static abstract class Disclosure {
        boolean refusable;
        public boolean accepted = false;
        private final String key;
        private final String text;
        protected final String title;

        public abstract void onAccept();

        @Override
        public String toString() {
            return "DisclosureObject{" +
                    "title='" + title + '\'' +
                    ", key='" + key + '\'' +
                    ", accept=" + accepted +
                    ", disclosurePossiblyRefuse=" + refusable +
                    '}';
        }

        public Disclosure(String key, String title, String text, boolean possiblyRefuse) {
            this.text = text;
            this.title = title;
            this.refusable = possiblyRefuse;
            this.key = key;
        }
    }
}
