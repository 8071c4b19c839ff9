package app.perf.di;

import com.google.firebase.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Returns the module's cache field on every get(). This class creates or stores nothing.
 */
public final class CacheProvider implements javax.inject.Provider {
    private final PerfModule module;

    public CacheProvider(PerfModule module) {
        this.module = module;
    }

    public static CacheProvider create(PerfModule module) {
        return new CacheProvider(module);
    }

    public static Provider provideCache(PerfModule module) {
        return Preconditions.checkNotNull(module.getCache(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Provider get() {
        return provideCache(module);
    }
}
