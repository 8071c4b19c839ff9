// Stand-in for Room's obfuscated database helper (p0.b_2): running a query and dropping
// full-text sync triggers before a migration.
package p0;

import android.database.Cursor;

import androidx.room.h_2;

import java.util.ArrayList;

public class b_2 {
    public static Cursor b(h_2 db, o0.d_2 query, boolean maybeCopy) {
        return db.query(query);
    }

    /** Drops the triggers Room names room_fts_content_sync_*. */
    public static void a(q0.b_2 db) {
        ArrayList<String> names = new ArrayList<>();
        try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger' AND name LIKE ?",
                new Object[]{"room_fts_content_sync_%"})) {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        for (String name : names)
            db.F("DROP TRIGGER IF EXISTS `" + name + "`");
    }
}
