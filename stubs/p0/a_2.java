// Stand-in for Room's obfuscated cursor helper (p0.a_2).
package p0;

import android.database.Cursor;

public class a_2 {
    /** Index of the named column; throws IllegalArgumentException when the cursor lacks it. */
    public static int b(Cursor c, String name) {
        return c.getColumnIndexOrThrow(name);
    }
}
