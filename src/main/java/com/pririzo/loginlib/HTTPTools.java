/*
 * Sends JSON bodies by HTTP POST through one shared OkHttp client and delivers the result to an
 * HttpDataResponse on the Android main thread. The Object overload serializes with Gson and
 * delegates to the String overload. That overload adds the login token header when there is one,
 * enqueues the call, and parses a successful body into the callback's generic type argument.
 * Transport failures, non-2xx statuses and parse errors all end in onError.
 */
package com.pririzo.loginlib;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pririzo.loginlib.response.HttpDataResponse;
import com.pririzo.tracklib.YHFactory;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 基于OKHttp的网络请求类
 */
public final class HTTPTools {
    private static String TAG = HTTPTools.class.getSimpleName();
    private static final MediaType mediaType =
            MediaType.parse("application/json;charset=utf8");


    //私有变量
    private static ExecutorService service = Executors.newCachedThreadPool();
    private static Gson gson = new Gson();
    /**
     * One client serves every call, so its connection pool is reused across requests.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder().build();


    public static void post(String url, String json, HttpDataResponse callback) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        YHFactory.getLogger().debug(json);
        requestBuilder.post(RequestBody.create(mediaType, json));
        // Requests made before a token exists go out without the header.
        if(YHLogin.getInstance().getToken() != null){
            requestBuilder.addHeader("token", YHLogin.getInstance().getToken());
        }
        final Request request = requestBuilder.build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // This runs on an OkHttp worker thread, so the error is relayed through a
                // main-looper Handler and callers can touch UI in onError.
                YHFactory.getLogger().error(e.getMessage());
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Nobody will read the body, so it is closed here to release the connection.
                if (callback == null) {
                    response.close();
                    return;
                }
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The body is read on the worker thread before posting because string() does the
                // network read and consumes the body; the Runnable only uses the cached text.
                final String responseText = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        YHFactory.getLogger().debug(responseText);
                        try {
                            // Codes 200 to 299 count as success; for example, a 404 goes to
                            // onError with the status message.
                            if (response.isSuccessful()) {
                                // 通过回调实现的泛型参数决定解析的目标类型
                                Type[] types =
                                        ((ParameterizedType) callback.getClass()
                                                .getGenericInterfaces()[0])
                                                .getActualTypeArguments();
                                // Only the first interface declared by the callback's own class is
                                // inspected; if it is not parameterized, the cast throws and the
                                // catch reports it through onError.
                                if (types.length > 0) {
                                    Object result = gson.fromJson(responseText, types[0]);
                                    callback.onSuccess(result);
                                } else {
                                    callback.onSuccess(responseText);
                                }
                            } else {
                                callback.onError(new Exception(response.message()));
                            }
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                    }
                });
            }
        });
    }

    public static void post(String url, Object body, final HttpDataResponse callback) {
        post(url, gson.toJson(body), callback);
    }

}
