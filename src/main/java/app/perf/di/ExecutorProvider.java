package app.perf.di;

import com.google.firebase.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Cache and executor share Firebase's Provider type, so only the provider used tells them apart.
 */
public final class ExecutorProvider implements javax.inject.Provider {
    private final PerfModule module;

    public ExecutorProvider(PerfModule module) {
        this.module = module;
    }

    public static ExecutorProvider create(PerfModule module) {
        return new ExecutorProvider(module);
    }

    public static Provider provideExecutor(PerfModule module) {
        return Preconditions.checkNotNull(module.getExecutor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Provider get() {
        return provideExecutor(module);
    }
}
