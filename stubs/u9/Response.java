// Stand-in for the obfuscated HTTP client library's response (Retrofit's Response under u9).
package u9;

public class Response<T> {
    private final int code;
    private final T body;

    public Response(int code, T body) {
        this.code = code;
        this.body = body;
    }

    /** The body of a successful (2xx) response, else null. */
    public T body() {
        return body;
    }

    public int code() {
        return code;
    }
}
