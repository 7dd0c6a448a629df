/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): what string and download
 * requests share.
 */
package com.yanzhenjie.nohttp;

public interface IBasicRequest {
    void cancel();

    boolean isCanceled();

    void setConnectTimeout(int timeout);

    void setReadTimeout(int timeout);

    void addHeader(String key, String value);
}
