/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): a request whose answer is read
 * as text.
 */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class Request<T> extends BasicRequest {
    private CacheMode mCacheMode = CacheMode.ONLY_REQUEST_NETWORK;

    public Request(String url, RequestMethod method) {
        super(url, method);
    }

    /**
     * The mode is stored but never read; every request here goes to the network.
     */
    public void setCacheMode(CacheMode cacheMode) {
        mCacheMode = cacheMode;
    }

    @SuppressWarnings("unchecked")
    protected T parseResponse(byte[] body) {
        return (T) new String(body, StandardCharsets.UTF_8);
    }

    HttpURLConnection open() throws IOException {
        return connect();
    }

    static byte[] read(HttpURLConnection connection) throws IOException {
        return readAll(openStream(connection));
    }

    void post(Runnable runnable) {
        postToMain(runnable, false);
    }
}
