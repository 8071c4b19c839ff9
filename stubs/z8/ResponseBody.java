// Stand-in for the obfuscated HTTP library's response body (okhttp3.ResponseBody under z8),
// holding the body okhttp3 read.
package z8;

public class ResponseBody {
    private final String text;

    public ResponseBody(String text) {
        this.text = text;
    }

    public String string() {
        return text;
    }
}
