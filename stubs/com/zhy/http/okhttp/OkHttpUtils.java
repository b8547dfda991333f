/* Stand-in for okhttputils, which no registry serves: the members that the app calls, on okhttp3.
   Callbacks run on the main thread. */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static final OkHttpClient client = new OkHttpClient();
    private HttpUrl.Builder url;

    public static OkHttpUtils get() {
        return new OkHttpUtils();
    }

    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public OkHttpUtils url(String url) {
        this.url = HttpUrl.get(url).newBuilder();
        return this;
    }

    /**
     * A null map throws here; okhttputils' GetBuilder skips null or empty params.
     */
    public OkHttpUtils params(Map<String, String> params) {
        params.forEach(url::addQueryParameter);
        return this;
    }

    public OkHttpUtils build() {
        return this;
    }

    public <T> void execute(Callback<T> callback) {
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onError(call, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    if (!response.isSuccessful()) {
                        // okhttputils reports a failed status with its own message; this stub says
                        // HTTP and the code.
                        throw new IOException("HTTP " + response.code());
                    }
                    T result = callback.parseNetworkResponse(response);
                    runOnMain(() -> callback.onResponse(result));
                } catch (Exception e) {
                    runOnMain(() -> callback.onError(call, e));
                }
            }
        });
    }
}
