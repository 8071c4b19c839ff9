// Stand-in for Room's obfuscated entry point (androidx.room.g_2): builds the generated
// <Database>_Impl class for a database class, as Room does.
package androidx.room;

import android.content.Context;

public class g_2 {
    public static <T extends h_2> Builder<T> a(Context context, Class<T> klass, String name) {
        return new Builder<>(context, klass, name);
    }

    public static class Builder<T extends h_2> {
        private final Context context;
        private final Class<T> klass;
        private final String name;
        private boolean allowMainThreadQueries;
        private boolean destructiveMigration;

        Builder(Context context, Class<T> klass, String name) {
            this.context = context;
            this.klass = klass;
            this.name = name;
        }

        /** Drop and recreate the tables on a version change instead of failing. */
        public Builder<T> c() {
            destructiveMigration = true;
            return this;
        }

        /** Allow queries on the main thread. */
        public Builder<T> a() {
            allowMainThreadQueries = true;
            return this;
        }

        /** Builds the database; the file is opened on first use. */
        public T b() {
            T db;
            try {
                db = klass.cast(Class.forName(klass.getName() + "_Impl").getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create " + klass.getName() + "_Impl", e);
            }
            db.init(new a_2(q0.c_2::new, context, name, allowMainThreadQueries, destructiveMigration));
            return db;
        }
    }
}
