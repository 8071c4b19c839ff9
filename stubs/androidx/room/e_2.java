// Stand-in for Room's obfuscated invalidation tracker (androidx.room.e_2): it knows the tables
// of its database and the open database they live in. Nothing here observes changes.
package androidx.room;

import java.util.Map;

public class e_2 {
    final String[] tableNames;
    volatile q0.b_2 database;

    public e_2(h_2 owner, Map shadowTables, Map viewTables, String... tableNames) {
        this.tableNames = tableNames;
    }
}
