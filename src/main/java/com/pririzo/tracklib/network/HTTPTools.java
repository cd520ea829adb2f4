/*
 * Posts JSON bodies over a shared OkHttp client that keeps cookies in memory per host, and reports
 * results to an HttpDataResponse directly on OkHttp's background thread. The Object overload
 * serializes with Gson and delegates to the String overload. A successful response is parsed into
 * the type named by the callback's generic argument. Transport errors, non-2xx statuses and parse
 * failures go to onError.
 */
package com.pririzo.tracklib.network;

import android.util.Log;

import com.google.gson.Gson;
import com.pririzo.tracklib.YHFactory;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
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

    // 自实现一个简单的Cookie机制
    private static final ConcurrentHashMap<String, List<Cookie>> cookieStore =  new ConcurrentHashMap<>();


    //私有变量
    private static ExecutorService service = Executors.newCachedThreadPool();
    private static Gson gson = new Gson();
    private static OkHttpClient okHttpClient =
            new OkHttpClient.Builder().cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookie) {
                    // Each response replaces the whole list for its host rather than merging, so a
                    // response setting one cookie drops the others saved earlier for that host.
                    cookieStore.put(url.host(), cookie);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = cookieStore.get(url.host());
                    // An unseen host gets an empty list instead of null.
                    return cookies == null ? new ArrayList<Cookie>() : cookies;
                }
            }).build();


    public static void post(String url, String json, HttpDataResponse callback) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        YHFactory.getLogger().info(json);
        requestBuilder.post(RequestBody.create(mediaType, json));
        final Request request = requestBuilder.build();
        Log.i(TAG, json);

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "onFailure " + e.getMessage());
                if (callback != null) {
                    // Callbacks here run on the OkHttp worker thread, not the main thread, so any
                    // UI work must be posted by the callback itself.
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // With no callback the body is never read, so the response is closed to free the
                // connection.
                if (callback == null) {
                    response.close();
                    return;
                }
                final String resp = response.body().string();
                Log.d(TAG, resp);
                try {
                    if (response.isSuccessful()) {
                        // 通过回调实现的泛型参数决定解析的目标类型
                        Type[] types =
                                ((ParameterizedType) callback.getClass()
                                        .getGenericInterfaces()[0])
                                        .getActualTypeArguments();
                        // The cast above needs the callback class's first declared interface to be
                        // parameterized; otherwise the exception is caught and sent to onError.
                        if (types.length > 0) {
                            Object result = gson.fromJson(resp, types[0]);
                            callback.onSuccess(result);
                        } else {
                            callback.onSuccess(resp);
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

    public static void post(String url, Object body, final HttpDataResponse callback) {
        post(url, gson.toJson(body), callback);
    }

}
