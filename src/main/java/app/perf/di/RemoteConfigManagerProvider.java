package app.perf.di;

import com.google.firebase.perf.config.RemoteConfigManager;

/**
 * Stores nothing itself. Each get() reaches RemoteConfigManager.getInstance() through the module,
 * so every caller shares that one manager.
 */
public final class RemoteConfigManagerProvider implements r8.a_2 {
    private final PerfModule module;

    public RemoteConfigManagerProvider(PerfModule module) {
        this.module = module;
    }

    public static RemoteConfigManagerProvider create(PerfModule module) {
        return new RemoteConfigManagerProvider(module);
    }

    public static RemoteConfigManager provideRemoteConfigManager(PerfModule module) {
        return (RemoteConfigManager) o8.b_2.c(module.getRemoteConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public RemoteConfigManager get() {
        return provideRemoteConfigManager(module);
    }
}
