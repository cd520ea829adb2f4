/*
 * Callback that HTTPTools calls with a parsed reply or an error.
 */
package com.pririzo.loginlib.response;

/**
 * HTTPTools 的回调，泛型参数决定响应解析的目标类型
 */
public interface HttpDataResponse<T> {
    void onSuccess(T data);

    void onError(Exception e);
}
