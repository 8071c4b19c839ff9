package app.perf.di;

/**
 * Cache and executor share the type l5.b_2, so only the provider used tells them apart.
 */
public final class ExecutorProvider implements r8.a_2 {
    private final PerfModule module;

    public ExecutorProvider(PerfModule module) {
        this.module = module;
    }

    public static ExecutorProvider create(PerfModule module) {
        return new ExecutorProvider(module);
    }

    public static l5.b_2 provideExecutor(PerfModule module) {
        return (l5.b_2) o8.b_2.c(module.getExecutor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public l5.b_2 get() {
        return provideExecutor(module);
    }
}
