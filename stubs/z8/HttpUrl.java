// Stand-in for the obfuscated HTTP library's URL (okhttp3.HttpUrl under z8), over okhttp3.
package z8;

import java.net.URL;

public class HttpUrl {
    private final okhttp3.HttpUrl url;

    public HttpUrl(okhttp3.HttpUrl url) {
        this.url = url;
    }

    public URL toUrl() {
        return url.url();
    }

    public int port() {
        return url.port();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
