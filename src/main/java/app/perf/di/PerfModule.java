package app.perf.di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

/**
 * Holds the four objects given to the constructor and returns them unchanged. The remote config
 * and session getters return each class's shared getInstance() object on every call.
 */
public class PerfModule {
    private final com.google.firebase.c_2 firebaseApp;
    private final m5.e_2 transport;
    private final l5.b_2 cache;
    private final l5.b_2 executor;

    public PerfModule(com.google.firebase.c_2 firebaseApp, m5.e_2 transport, l5.b_2 cache, l5.b_2 executor) {
        this.firebaseApp = firebaseApp;
        this.transport = transport;
        this.cache = cache;
        this.executor = executor;
    }

    com.google.firebase.perf.config.a_2 getPerfConfig() {
        return com.google.firebase.perf.config.a_2.f();
    }

    com.google.firebase.c_2 getFirebaseApp() {
        return firebaseApp;
    }

    m5.e_2 getTransport() {
        return transport;
    }

    l5.b_2 getCache() {
        return cache;
    }

    RemoteConfigManager getRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    SessionManager getSessionManager() {
        return SessionManager.getInstance();
    }

    l5.b_2 getExecutor() {
        return executor;
    }
}
