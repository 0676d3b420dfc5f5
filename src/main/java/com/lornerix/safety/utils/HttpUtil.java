/*
 * Holds one shared OkHttpClient behind a lazily created singleton and posts JSON objects as UTF-8
 * bodies to a given URL. Two methods enqueue the call and hand the outcome to the caller's
 * Callback; the third blocks and returns the response text. Every request passes through the
 * client's RetryIntercepter(3) interceptor and uses a 5-second connect and 10-second read timeout.
 */
package com.lornerix.safety.utils;

import android.util.Log;

import com.elvishew.xlog.XLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpUtil {
    private static HttpUtil httpUtil;
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;
    private boolean isCanceled = false;
    private boolean isPaused = false;
    private final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .addInterceptor(new RetryIntercepter(3))
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private HttpUtil() {
    }

    /**
     * Creates the instance on first call and returns the same one afterwards, so all callers share
     * one client and its connection pool.
     */
    public static HttpUtil get() {
        if (httpUtil == null) {
            httpUtil = new HttpUtil();
        }
        return httpUtil;
    }


    /**
     * 登录
     */
    public void login(String address, JSONObject jsonObject, Callback callback) {
        // Same request as postBody; the Callback runs on an OkHttp worker thread, not on the
        // Android main thread.
        RequestBody requestBodyPost = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , jsonObject.toString());
        Request request = new Request.Builder()
                .url(address)
                .post(requestBodyPost)
                .build();
        // enqueue returns at once; the result arrives only through callback.
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * 发送Json对象
     */
    public void postBody(String address, JSONObject jsonObject, Callback callback) {
        RequestBody requestBodyPost = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , jsonObject.toString());
        Request request = new Request.Builder()
                .url(address)
                .post(requestBodyPost)
                .build();
        mOkHttpClient.newCall(request).enqueue(callback);
    }


    /**
     * Blocks until the response is read, so it must not run on the main thread, where Android
     * throws NetworkOnMainThreadException. No status check is made, so error pages return their
     * body text, and "" means either an empty body or a caught IOException.
     */
    public String remoteRequestPost(String address, JSONObject jsonObject) {
        String result = "";
        RequestBody requestBodyPost = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , jsonObject.toString());
        Request request = new Request.Builder()
                .url(address)
                .post(requestBodyPost)
                .build();
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            result = response.body().string();
            response.close();
        } catch (IOException e) {
            Log.e("ContentValues", Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }
        return result;
    }
}
