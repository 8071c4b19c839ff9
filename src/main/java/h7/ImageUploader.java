package h7;

import app.updater.ConfigKeys;

import com.cyvifen.android.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sends one image to the image-check server (the IMAGE_CHECK_URL setting) as a multipart POST:
 * fields cmd, name, retry and the given params, and the image as part "image".
 */
public class ImageUploader {
    /** The image-check server's one call: a multipart POST to the base URL itself. */
    interface ImageCheckService {
        @POST(".")
        Call<ResponseBody> upload(@Body MultipartBody body);
    }

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void upload(String cmd, String imageName, ArrayList params, byte[] image,
                              Callback<ResponseBody> callback, boolean firstTry) {
        MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("cmd", cmd)
                .addFormDataPart("name", imageName == null ? "" : imageName)
                .addFormDataPart("retry", firstTry ? "0" : "1");
        for (Object o : params) {
            Utils.Param param = (Utils.Param) o;
            body.addFormDataPart(param.name, param.value);
        }
        body.addFormDataPart("image", imageName, RequestBody.create(MediaType.parse("image/jpeg"), image));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ConfigKeys.get(ConfigKeys.IMAGE_CHECK_URL))
                .client(client)
                .build();
        retrofit.create(ImageCheckService.class).upload(body.build()).enqueue(callback);
    }
}
