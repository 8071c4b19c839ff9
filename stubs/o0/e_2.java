// Stand-in for Room's obfuscated shared statement (o0.e_2): one compiled statement per DAO
// operation, reused while it is not in use.
package o0;

import androidx.room.h_2;

public abstract class e_2 {
    private final h_2 database;
    private q0.f_2 statement;
    private boolean inUse;

    public e_2(h_2 database) {
        this.database = database;
    }

    /** The SQL of this statement. */
    public abstract String d();

    /** Takes the statement; a second taker while it is in use gets a fresh one. */
    public synchronized q0.f_2 a() {
        database.b();
        if (inUse)
            return database.compileStatement(d());
        if (statement == null)
            statement = database.compileStatement(d());
        inUse = true;
        return statement;
    }

    public synchronized void f(q0.f_2 stmt) {
        if (stmt == statement)
            inUse = false;
    }
}
