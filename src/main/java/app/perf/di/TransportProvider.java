package app.perf.di;

/**
 * get() goes through the static provideTransport, so both paths apply the same o8.b_2.c call.
 */
public final class TransportProvider implements r8.a_2 {
    private final PerfModule module;

    public TransportProvider(PerfModule module) {
        this.module = module;
    }

    public static TransportProvider create(PerfModule module) {
        return new TransportProvider(module);
    }

    public static m5.e_2 provideTransport(PerfModule module) {
        return (m5.e_2) o8.b_2.c(module.getTransport(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public m5.e_2 get() {
        return provideTransport(module);
    }
}
