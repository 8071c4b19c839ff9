package app.perf.di;

/**
 * Returns the module's cache field on every get(). This class creates or stores nothing.
 */
public final class CacheProvider implements r8.a_2 {
    private final PerfModule module;

    public CacheProvider(PerfModule module) {
        this.module = module;
    }

    public static CacheProvider create(PerfModule module) {
        return new CacheProvider(module);
    }

    public static l5.b_2 provideCache(PerfModule module) {
        return (l5.b_2) o8.b_2.c(module.getCache(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public l5.b_2 get() {
        return provideCache(module);
    }
}
