package app.perf.di;

import com.google.android.datatransport.TransportFactory;

import dagger.internal.Preconditions;

/**
 * get() goes through the static provideTransport, so both paths apply the same Preconditions.checkNotNull call.
 */
public final class TransportProvider implements javax.inject.Provider {
    private final PerfModule module;

    public TransportProvider(PerfModule module) {
        this.module = module;
    }

    public static TransportProvider create(PerfModule module) {
        return new TransportProvider(module);
    }

    public static TransportFactory provideTransport(PerfModule module) {
        return Preconditions.checkNotNull(module.getTransport(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public TransportFactory get() {
        return provideTransport(module);
    }
}
