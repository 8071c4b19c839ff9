package app.perf.di;

/**
 * Nothing is cached here. Each get() asks the module again and returns whatever getPerfConfig()
 * yields at that moment.
 */
public final class PerfConfigProvider implements r8.a_2 {
    private final PerfModule module;

    public PerfConfigProvider(PerfModule module) {
        this.module = module;
    }

    public static PerfConfigProvider create(PerfModule module) {
        return new PerfConfigProvider(module);
    }

    public static com.google.firebase.perf.config.a_2 providePerfConfig(PerfModule module) {
        return (com.google.firebase.perf.config.a_2) o8.b_2.c(module.getPerfConfig(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public com.google.firebase.perf.config.a_2 get() {
        return providePerfConfig(module);
    }
}
