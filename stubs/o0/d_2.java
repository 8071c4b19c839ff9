// Stand-in for Room's obfuscated query holder (o0.d_2): a SELECT with its bound arguments.
package o0;

public class d_2 {
    public final String sql;
    final Object[] args;

    private d_2(String sql, int argCount) {
        this.sql = sql;
        this.args = new Object[argCount];
    }

    public static d_2 c(String sql, int argCount) {
        return new d_2(sql, argCount);
    }

    /** Binds a long to the 1-based index. */
    public void r0(int index, long value) {
        args[index - 1] = value;
    }

    public Object[] getArgs() {
        return args;
    }

    /** Releases the query: its arguments are cleared. */
    public void g() {
        java.util.Arrays.fill(args, null);
    }
}
