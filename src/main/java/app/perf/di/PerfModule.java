package app.perf.di;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

/**
 * Holds the four objects given to the constructor and returns them unchanged. The remote config
 * and session getters return each class's shared getInstance() object on every call.
 */
public class PerfModule {
    private final FirebaseApp firebaseApp;
    private final TransportFactory transport;
    private final Provider cache;
    private final Provider executor;

    public PerfModule(FirebaseApp firebaseApp, TransportFactory transport, Provider cache, Provider executor) {
        this.firebaseApp = firebaseApp;
        this.transport = transport;
        this.cache = cache;
        this.executor = executor;
    }

    ConfigResolver getPerfConfig() {
        return ConfigResolver.getInstance();
    }

    FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    TransportFactory getTransport() {
        return transport;
    }

    Provider getCache() {
        return cache;
    }

    RemoteConfigManager getRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    SessionManager getSessionManager() {
        return SessionManager.getInstance();
    }

    Provider getExecutor() {
        return executor;
    }
}
