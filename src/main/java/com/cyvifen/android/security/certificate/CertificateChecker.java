package com.cyvifen.android.security.certificate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.security.KeyChain;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.utils.Utils;

import logging.Log2;

/**
 * The filter's certificate: whether it is installed, and the dialog that leads the user to
 * install it.
 */
public abstract class CertificateChecker {
    public static final int REQUEST_INSTALL = 15325;
    private static final String KEY_INSTALLED = "CertificateInstalled";

    public static boolean isInstalled() {
        return SharedPreferencesManager.getBoolean(KEY_INSTALLED, false);
    }

    static void setInstalled(boolean installed) {
        SharedPreferencesManager.getInstance().putBoolean(KEY_INSTALLED, installed);
    }

    /**
     * Explains with the message messageId, then opens the installer for a result (HiddenActivity
     * hands it to CertificateResult), or the security settings when the certificate is installed
     * from the files or the installer cannot open.
     */
    public static void showDialog(final Activity activity, int messageId) {
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> openInstaller(activity))
                .show();
    }

    static void openInstaller(Activity activity) {
        try {
            if (CertificateSettings.preCertInstall) {
                activity.startActivityForResult(KeyChain.createInstallIntent(), REQUEST_INSTALL);
                return;
            }
        } catch (Throwable t) {
            Log2.warn("CertificateChecker", "installer: " + t);
        }
        Utils.startActivitySafe(activity, new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }
}
