package app.perf.di;

import com.google.firebase.perf.config.RemoteConfigManager;

import dagger.internal.Preconditions;

/**
 * Stores nothing itself. Each get() reaches RemoteConfigManager.getInstance() through the module,
 * so every caller shares that one manager.
 */
public final class RemoteConfigManagerProvider implements javax.inject.Provider {
    private final PerfModule module;

    public RemoteConfigManagerProvider(PerfModule module) {
        this.module = module;
    }

    public static RemoteConfigManagerProvider create(PerfModule module) {
        return new RemoteConfigManagerProvider(module);
    }

    public static RemoteConfigManager provideRemoteConfigManager(PerfModule module) {
        return Preconditions.checkNotNull(module.getRemoteConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public RemoteConfigManager get() {
        return provideRemoteConfigManager(module);
    }
}
