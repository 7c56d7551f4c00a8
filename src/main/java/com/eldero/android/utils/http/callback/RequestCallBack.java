/*
 * Gets a request's result, or a failure code and message.
 */
package com.eldero.android.utils.http.callback;

public interface RequestCallBack<T> {
    void onSuccess(T data);

    void onFail(int code, String msg);
}
