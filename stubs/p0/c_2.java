// Stand-in for Room's obfuscated table description (p0.c_2 with its column a_2): what a table
// should hold, read back from SQLite and compared.
package p0;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class c_2 {
    public final String name;
    public final Map<String, a_2> columns;
    public final Set foreignKeys;
    public final Set indices;

    public c_2(String name, Map<String, a_2> columns, Set foreignKeys, Set indices) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indices = indices;
    }

    /** Reads the table's columns with PRAGMA table_info; a missing table gives no columns. */
    public static c_2 a(q0.b_2 db, String tableName) {
        Map<String, a_2> columns = new HashMap<>();
        try (Cursor c = db.query("PRAGMA table_info(`" + tableName + "`)", null)) {
            int nameIndex = c.getColumnIndex("name");
            int typeIndex = c.getColumnIndex("type");
            int notNullIndex = c.getColumnIndex("notnull");
            int pkIndex = c.getColumnIndex("pk");
            while (c.moveToNext()) {
                String name = c.getString(nameIndex);
                columns.put(name, new a_2(name, c.getString(typeIndex), c.getInt(notNullIndex) != 0, c.getInt(pkIndex)));
            }
        }
        return new c_2(tableName, columns, new java.util.HashSet(), new java.util.HashSet());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof c_2)) return false;
        c_2 other = (c_2) o;
        return Objects.equals(name, other.name) && Objects.equals(columns, other.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns);
    }

    @Override
    public String toString() {
        return "TableInfo{name='" + name + "', columns=" + columns.values() + '}';
    }

    public static class a_2 {
        public final String name;
        public final String type;
        public final boolean notNull;
        public final int primaryKeyPosition;

        public a_2(String name, String type, boolean notNull, int primaryKeyPosition) {
            this.name = name;
            this.type = type == null ? "" : type.toUpperCase(java.util.Locale.US);
            this.notNull = notNull;
            this.primaryKeyPosition = primaryKeyPosition;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof a_2)) return false;
            a_2 other = (a_2) o;
            return name.equals(other.name) && type.equals(other.type) && notNull == other.notNull
                    && primaryKeyPosition == other.primaryKeyPosition;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type, notNull, primaryKeyPosition);
        }

        @Override
        public String toString() {
            return name + " " + type + (notNull ? " NOT NULL" : "") + (primaryKeyPosition > 0 ? " PK" + primaryKeyPosition : "");
        }
    }
}
