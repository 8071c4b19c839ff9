package app.perf.di;

import com.google.firebase.perf.config.ConfigResolver;

import dagger.internal.Preconditions;

/**
 * Nothing is cached here. Each get() asks the module again and returns whatever getPerfConfig()
 * yields at that moment.
 */
public final class PerfConfigProvider implements javax.inject.Provider {
    private final PerfModule module;

    public PerfConfigProvider(PerfModule module) {
        this.module = module;
    }

    public static PerfConfigProvider create(PerfModule module) {
        return new PerfConfigProvider(module);
    }

    public static ConfigResolver providePerfConfig(PerfModule module) {
        return Preconditions.checkNotNull(module.getPerfConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ConfigResolver get() {
        return providePerfConfig(module);
    }
}
