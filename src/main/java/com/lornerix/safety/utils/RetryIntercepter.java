package com.lornerix.safety.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retries by re-running the chain in place; any response that is not 2xx counts as a failure,
 * including 4xx.
 */
public class RetryIntercepter implements Interceptor {
    public int maxRetry;//最大重试次数

    public RetryIntercepter(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int retryNum = 0;//假如设置为3次重试的话，则最大可能请求4次（默认1次+3次重试）
        System.out.println("retryNum=" + retryNum);
        // An IOException thrown here or in the loop bypasses the retries and propagates to the
        // caller.
        Response response = chain.proceed(request);
        // With maxRetry 3 and every response failing, there are 4 attempts in total and the last
        // response is returned. Each failed response is closed before retrying.
        while (!response.isSuccessful() && retryNum < maxRetry) {
            retryNum++;
            response.close();
            System.out.println("retryNum=" + retryNum);
            response = chain.proceed(request);
        }
        return response;
    }
}
