// Stand-in for Room's obfuscated database base class (androidx.room.h_2), over
// android.database.sqlite through q0.c_2.
package androidx.room;

import android.database.Cursor;
import android.os.Looper;

import java.util.List;

public abstract class h_2 {
    /** The open database, set by the open helper's delegate. */
    protected volatile q0.b_2 a;
    /** Database callbacks; this stand-in registers none. */
    protected List<Object> h;

    private q0.c_2 openHelper;
    private final e_2 invalidationTracker;
    private boolean allowMainThreadQueries;

    public h_2() {
        invalidationTracker = f();
    }

    protected abstract e_2 f();

    protected abstract q0.c_2 g(a_2 configuration);

    void init(a_2 configuration) {
        allowMainThreadQueries = configuration.allowMainThreadQueries;
        openHelper = g(configuration);
    }

    /** Hands the open database to the invalidation tracker. */
    protected void n(q0.b_2 db) {
        invalidationTracker.database = db;
    }

    /** Refuses the main thread unless the builder allowed it. */
    public void b() {
        if (!allowMainThreadQueries && Looper.getMainLooper() != null && Looper.getMainLooper().isCurrentThread())
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
    }

    private q0.b_2 database() {
        return openHelper.getWritableDatabase();
    }

    /** Begins a transaction. */
    public void c() {
        b();
        database().beginTransaction();
    }

    /** Marks the current transaction successful. */
    public void r() {
        database().setTransactionSuccessful();
    }

    /** Ends the current transaction: it commits if marked successful, else rolls back. */
    public void h() {
        database().endTransaction();
    }

    public Cursor query(o0.d_2 query) {
        b();
        return database().query(query.sql, query.getArgs());
    }

    public q0.f_2 compileStatement(String sql) {
        b();
        return database().compile(sql);
    }

    public void close() {
        openHelper.close();
    }
}
