// Stand-in for the obfuscated Room/SQLite support library (q0.f_2: a compiled statement),
// written over android.database.sqlite.SQLiteStatement.
package q0;

import android.database.sqlite.SQLiteStatement;

public class f_2 {
    private final SQLiteStatement statement;

    f_2(SQLiteStatement statement) {
        this.statement = statement;
    }

    /** Binds NULL to the 1-based index. */
    public void V(int index) { statement.bindNull(index); }

    public void H(int index, String value) { statement.bindString(index, value); }

    public void r0(int index, long value) { statement.bindLong(index, value); }

    /** Runs an UPDATE or DELETE; returns the number of rows changed. */
    public int M() { return statement.executeUpdateDelete(); }

    /** Runs an INSERT; returns the new row id, or -1. */
    public long executeInsert() { return statement.executeInsert(); }
}
