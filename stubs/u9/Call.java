// Stand-in for the obfuscated HTTP client library's call (Retrofit's Call under u9); the HTTP
// itself is done by okhttp3 (see OkHttpCall).
package u9;

public interface Call<T> {
    z8.Request request();

    void enqueue(Callback<T> callback);
}
