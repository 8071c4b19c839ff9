package app.perf.di;

import com.google.firebase.FirebaseApp;

import dagger.internal.Preconditions;

/**
 * Each get() returns the same firebaseApp object that was passed to the module's constructor.
 */
public final class FirebaseAppProvider implements javax.inject.Provider {
    private final PerfModule module;

    public FirebaseAppProvider(PerfModule module) {
        this.module = module;
    }

    public static FirebaseAppProvider create(PerfModule module) {
        return new FirebaseAppProvider(module);
    }

    public static FirebaseApp provideFirebaseApp(PerfModule module) {
        return Preconditions.checkNotNull(module.getFirebaseApp(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public FirebaseApp get() {
        return provideFirebaseApp(module);
    }
}
