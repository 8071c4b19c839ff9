package app.perf.di;

import com.google.firebase.perf.session.SessionManager;

import dagger.internal.Preconditions;

/**
 * Each get() goes through the module to SessionManager.getInstance(), so all callers receive the
 * same session manager.
 */
public final class SessionManagerProvider implements javax.inject.Provider {
    private final PerfModule module;

    public SessionManagerProvider(PerfModule module) {
        this.module = module;
    }

    public static SessionManagerProvider create(PerfModule module) {
        return new SessionManagerProvider(module);
    }

    public static SessionManager provideSessionManager(PerfModule module) {
        return Preconditions.checkNotNull(module.getSessionManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SessionManager get() {
        return provideSessionManager(module);
    }
}
