package com.cyvifen.android.security.certificate;

import android.content.Intent;

import logging.Log2;

/**
 * The answer of the system's certificate installer (request 15325, RESULT_OK only).
 */
public abstract class CertificateResult {
    public static void handleActivityResult(Intent data) {
        Log2.info("CertificateResult", "certificate installed");
        CertificateChecker.setInstalled(true);
    }
}
