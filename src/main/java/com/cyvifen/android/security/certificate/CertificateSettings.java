package com.cyvifen.android.security.certificate;

/**
 * How the filter's certificate is installed. With preCertInstall the system installer is opened
 * directly; without it the certificate is saved to the files first (which needs the files
 * permission) and installed from the security settings.
 */
public abstract class CertificateSettings {
    public static boolean preCertInstall = true;
}
