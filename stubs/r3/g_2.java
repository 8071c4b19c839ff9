// Stand-in for the completed-task result type (a Play services Task) that the code names only
// under this obfuscated name: it holds a result or an error, and hands itself to a listener.
package r3;

public class g_2 {

    public interface a_2 {
        void a(g_2 task);
    }

    private final Object result;
    private final Exception error;

    public g_2(Object result, Exception error) {
        this.result = result;
        this.error = error;
    }

    /** Adds a completion listener; the task is already complete, so it is called at once. */
    public g_2 c(a_2 listener) {
        listener.a(this);
        return this;
    }

    /** Whether the task succeeded. */
    public boolean p() {
        return error == null;
    }

    /** The task's error, or null. */
    public Exception k() {
        return error;
    }

    /** The task's result. */
    public Object l() {
        return result;
    }
}
