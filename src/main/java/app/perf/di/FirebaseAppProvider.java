package app.perf.di;

/**
 * Each get() returns the same firebaseApp object that was passed to the module's constructor.
 */
public final class FirebaseAppProvider implements r8.a_2 {
    private final PerfModule module;

    public FirebaseAppProvider(PerfModule module) {
        this.module = module;
    }

    public static FirebaseAppProvider create(PerfModule module) {
        return new FirebaseAppProvider(module);
    }

    public static com.google.firebase.c_2 provideFirebaseApp(PerfModule module) {
        return (com.google.firebase.c_2) o8.b_2.c(module.getFirebaseApp(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public com.google.firebase.c_2 get() {
        return provideFirebaseApp(module);
    }
}
