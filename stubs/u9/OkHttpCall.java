// Stand-in for the obfuscated HTTP client library: a u9.Call that hands on to okhttp3 and reads
// the reply as a z8.ResponseBody.
package u9;

import java.io.IOException;

import z8.ResponseBody;

public class OkHttpCall implements Call<ResponseBody> {
    private final okhttp3.Call call;

    public OkHttpCall(okhttp3.Call call) {
        this.call = call;
    }

    @Override
    public z8.Request request() {
        return new z8.Request(call.request());
    }

    @Override
    public void enqueue(final Callback<ResponseBody> callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(OkHttpCall.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                try (okhttp3.ResponseBody raw = response.body()) {
                    ResponseBody body = response.isSuccessful() && raw != null ? new ResponseBody(raw.string()) : null;
                    callback.onResponse(OkHttpCall.this, new Response<>(response.code(), body));
                }
            }
        });
    }
}
