// Stand-in for the obfuscated HTTP client library's callback (Retrofit's Callback under u9).
package u9;

public interface Callback<T> {
    void onResponse(Call<T> call, Response<T> response);

    void onFailure(Call<T> call, Throwable t);
}
