package standin;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

import com.cyvifen.android.netsvpn.ServerClient;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Starts the app server stand-in with the test key, trusted by the app, and points SERVER_URL at it. */
public class TestServer {

    public static AppServer start(File settingsFile, File appCodesFile) throws Exception {
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestServer.class.getResourceAsStream("/standin/server.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        AppServer server = new AppServer(settingsFile, appCodesFile, "127.0.0.1", ssl);
        SettingsUpdater.getSettings().set(ConfigKeys.SERVER_URL, server.getBaseUrl());
        ServerClient.Hosts.update();
        return server;
    }

    /** Waits up to 15 s for the condition. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
