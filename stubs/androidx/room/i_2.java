// Stand-in for Room's obfuscated open-helper callback (androidx.room.i_2) and its delegate
// (i_2.a_2): creates the tables on first open, checks the identity hash in room_master_table
// on every open, and on a version change drops and recreates the tables when the builder asked
// for destructive fallback.
package androidx.room;

import android.database.Cursor;

public class i_2 extends q0.c_2.a_2 {
    private androidx.room.a_2 configuration;
    private final a_2 delegate;
    private final String identityHash;
    private final String legacyHash;

    public i_2(androidx.room.a_2 configuration, a_2 delegate, String identityHash, String legacyHash) {
        super(delegate.version);
        this.configuration = configuration;
        this.delegate = delegate;
        this.identityHash = identityHash;
        this.legacyHash = legacyHash;
    }

    @Override
    public void onCreate(q0.b_2 db) {
        delegate.a(db);
        writeIdentity(db);
        delegate.c(db);
    }

    @Override
    public void onUpgrade(q0.b_2 db, int oldVersion, int newVersion) {
        if (configuration == null || !configuration.destructiveMigration)
            throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion
                    + " was required but not found.");
        delegate.b(db);
        delegate.a(db);
    }

    @Override
    public void onOpen(q0.b_2 db) {
        String stored = readIdentity(db);
        if (stored == null) {
            // Tables made before the identity was kept: check them, then record the identity.
            delegate.g(db);
            writeIdentity(db);
        } else if (!identityHash.equals(stored) && !legacyHash.equals(stored)) {
            throw new IllegalStateException("The schema of database changed without a new version number: identity "
                    + stored + ", expected " + identityHash);
        }
        delegate.d(db);
        configuration = null;
    }

    private static String readIdentity(q0.b_2 db) {
        try (Cursor c = db.query("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                new Object[]{"room_master_table"})) {
            if (!c.moveToFirst())
                return null;
        }
        try (Cursor c = db.query("SELECT identity_hash FROM room_master_table WHERE id = ?", new Object[]{42L})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private void writeIdentity(q0.b_2 db) {
        db.F("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        q0.f_2 stmt = db.compile("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)");
        stmt.r0(1, 42);
        stmt.H(2, identityHash);
        stmt.executeInsert();
    }

    /** The generated schema code: a creates, b drops, c/d run on create/open, e/f after/before a
     * migration, g checks the tables against the expected schema. */
    public abstract static class a_2 {
        public final int version;

        public a_2(int version) {
            this.version = version;
        }

        public abstract void a(q0.b_2 db);

        public abstract void b(q0.b_2 db);

        protected abstract void c(q0.b_2 db);

        public abstract void d(q0.b_2 db);

        public abstract void e(q0.b_2 db);

        public abstract void f(q0.b_2 db);

        protected abstract void g(q0.b_2 db);
    }
}
