// Stand-in for the obfuscated HTTP library's request (okhttp3.Request under z8), over okhttp3.
package z8;

public class Request {
    private final okhttp3.Request request;

    public Request(okhttp3.Request request) {
        this.request = request;
    }

    public HttpUrl url() {
        return new HttpUrl(request.url());
    }
}
