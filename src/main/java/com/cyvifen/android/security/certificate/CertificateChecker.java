package com.cyvifen.android.security.certificate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.security.KeyChain;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.utils.Utils;

import java.io.File;

import logging.Log2;

/**
 * The filter's certificate: whether it is installed, and the dialog that leads the user to
 * install it. The certificate is read from the app's file CERT_FILE when present.
 */
public abstract class CertificateChecker {
    public static final int REQUEST_INSTALL = 15325;
    public static final String CERT_FILE = "filter_ca.crt";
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
                Intent install = KeyChain.createInstallIntent();
                File file = new File(CyviFenApplication.instance.getFilesDir(), CERT_FILE);
                if (file.exists()) {
                    install.putExtra(KeyChain.EXTRA_CERTIFICATE, Utils.readFileBytes(CERT_FILE));
                }
                activity.startActivityForResult(install, REQUEST_INSTALL);
                return;
            }
        } catch (Throwable t) {
            Log2.warn("CertificateChecker", "installer: " + t);
        }
        Utils.startActivitySafe(activity, new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }
}
