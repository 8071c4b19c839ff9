// Stand-in for Room's obfuscated insertion adapter (o0.b_2): binds one entity into the insert
// statement its subclass gives and runs it.
package o0;

import androidx.room.h_2;

public abstract class b_2<T> extends e_2 {
    public b_2(h_2 database) {
        super(database);
    }

    /** Binds the entity's fields to the statement's parameters. */
    public abstract void g(q0.f_2 stmt, T value);

    public final void h(T value) {
        final q0.f_2 stmt = a();
        try {
            g(stmt, value);
            stmt.executeInsert();
        } finally {
            f(stmt);
        }
    }
}
