// Stand-in for the obfuscated Room/SQLite support library (q0.c_2: the open helper with its
// configuration b_2, callback a_2 and factory), written over android.database.sqlite.SQLiteOpenHelper.
package q0;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class c_2 {
    /** Makes the open helper for a configuration. */
    public interface Factory {
        c_2 a(b_2 configuration);
    }

    /** What the helper calls as the file is created, upgraded and opened. */
    public abstract static class a_2 {
        public final int version;

        public a_2(int version) {
            this.version = version;
        }

        public abstract void onCreate(q0.b_2 db);

        public abstract void onUpgrade(q0.b_2 db, int oldVersion, int newVersion);

        public void onOpen(q0.b_2 db) {}
    }

    /** Context, file name and callback of one database. */
    public static class b_2 {
        public final Context context;
        public final String name;
        public final c_2.a_2 callback;

        b_2(Context context, String name, c_2.a_2 callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }

        public static b_2.a_2 a(Context context) {
            return new b_2.a_2(context);
        }

        public static class a_2 {
            private final Context context;
            private String name;
            private c_2.a_2 callback;

            a_2(Context context) {
                this.context = context;
            }

            public a_2 c(String name) {
                this.name = name;
                return this;
            }

            public a_2 b(c_2.a_2 callback) {
                this.callback = callback;
                return this;
            }

            public b_2 a() {
                return new b_2(context, name, callback);
            }
        }
    }

    private final SQLiteOpenHelper helper;
    private q0.b_2 wrapped;

    public c_2(b_2 configuration) {
        final c_2.a_2 callback = configuration.callback;
        helper = new SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(wrap(db));
            }
        };
    }

    private synchronized q0.b_2 wrap(SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db)
            wrapped = new q0.b_2(db);
        return wrapped;
    }

    public q0.b_2 getWritableDatabase() {
        return wrap(helper.getWritableDatabase());
    }

    public void close() {
        helper.close();
    }
}
