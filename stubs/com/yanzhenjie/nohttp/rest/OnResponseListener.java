/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): called back on the main looper.
 */
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
