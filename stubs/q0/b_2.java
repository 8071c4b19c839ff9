// Stand-in for the obfuscated Room/SQLite support library (q0.b_2: the open database handle),
// written over android.database.sqlite.
package q0;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * An open database: plain SQL, typed queries, compiled statements and transactions.
 */
public class b_2 {
    final SQLiteDatabase db;

    public b_2(SQLiteDatabase db) {
        this.db = db;
    }

    /** Runs one SQL statement that returns no rows. */
    public void F(String sql) {
        db.execSQL(sql);
    }

    /** Runs a query whose arguments are bound with their own types (long, String, null). */
    public Cursor query(String sql, final Object[] args) {
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                Object v = args[i];
                if (v == null) query.bindNull(i + 1);
                else if (v instanceof Long) query.bindLong(i + 1, (Long) v);
                else query.bindString(i + 1, v.toString());
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    public f_2 compile(String sql) {
        return new f_2(db.compileStatement(sql));
    }

    public void beginTransaction() { db.beginTransaction(); }
    public void setTransactionSuccessful() { db.setTransactionSuccessful(); }
    public void endTransaction() { db.endTransaction(); }
}
