/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): the answer to a Request.
 */
package com.yanzhenjie.nohttp.rest;

/**
 * Holds a request's status code, result and any exception; success means no exception.
 */
public class Response<T> {
    private final Request<T> mRequest;
    private final int mResponseCode;
    private final T mResult;
    private final Exception mException;

    Response(Request<T> request, int responseCode, T result, Exception exception) {
        mRequest = request;
        mResponseCode = responseCode;
        mResult = result;
        mException = exception;
    }

    public Request<T> request() {
        return mRequest;
    }

    public int responseCode() {
        return mResponseCode;
    }

    public T get() {
        return mResult;
    }

    public boolean isSucceed() {
        return mException == null;
    }

    public Exception getException() {
        return mException;
    }
}
