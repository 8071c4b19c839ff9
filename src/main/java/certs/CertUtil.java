package certs;

import android.content.pm.Signature;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Certificate helpers: the common name of an app's signing certificate, and the state of the
 * filter's certificate setup.
 */
public class CertUtil {

    private static final Pattern COMMON_NAME = Pattern.compile("(?:^|,\\s*)CN=([^,]*)");

    /** The CN of the certificate's subject, "" when it has none. */
    public static String getCertName(Signature signature) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
        Matcher m = COMMON_NAME.matcher(cert.getSubjectX500Principal().getName());
        return m.find() ? m.group(1).replace(",", "").replace(";", "") : "";
    }

    /** Records that the user accepted the certificate setup; persist keeps it in the preferences. */
    public static void setup(boolean accepted, boolean persist) {
        certAccepted = accepted;
        if (persist) {
            SharedPreferencesManager.getInstance().putBoolean("CertSetupAccepted", accepted);
        }
    }

    public static boolean certAccepted;
}
