// Stand-in for Room's obfuscated database configuration (androidx.room.a_2).
package androidx.room;

import android.content.Context;

public class a_2 {
    /** Makes the open helper. */
    public final q0.c_2.Factory a;
    public final Context b;
    /** The database file name. */
    public final String c;
    public final boolean allowMainThreadQueries;
    /** Drop and recreate the tables when the version changes. */
    public final boolean destructiveMigration;

    a_2(q0.c_2.Factory factory, Context context, String name, boolean allowMainThreadQueries, boolean destructiveMigration) {
        this.a = factory;
        this.b = context;
        this.c = name;
        this.allowMainThreadQueries = allowMainThreadQueries;
        this.destructiveMigration = destructiveMigration;
    }
}
