/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): runs requests on worker threads
 * and calls the listener back on the main looper. Any HTTP answer counts as succeeded (the caller
 * checks the code); a connection or read failure counts as failed.
 */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.error.TimeoutError;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestQueue {
    private final ThreadPoolExecutor mExecutor;

    public RequestQueue(int threadPoolSize) {
        int n = Math.max(1, threadPoolSize);
        mExecutor = new ThreadPoolExecutor(n, n, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NoHttp-request");
                t.setDaemon(true);
                return t;
            }
        });
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) {
                    return;
                }
                request.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(what);
                    }
                });
                Response<T> response;
                boolean ok;
                try {
                    HttpURLConnection connection = request.open();
                    int code = connection.getResponseCode();
                    byte[] body = Request.read(connection);
                    connection.disconnect();
                    response = new Response<>(request, code, request.parseResponse(body), null);
                    ok = true;
                } catch (SocketTimeoutException e) {
                    response = new Response<>(request, -1, null, new TimeoutError(e.getMessage()));
                    ok = false;
                } catch (Exception e) {
                    response = new Response<>(request, -1, null, e);
                    ok = false;
                }
                final Response<T> fResponse = response;
                final boolean fOk = ok;
                request.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fOk) {
                            listener.onSucceed(what, fResponse);
                        } else {
                            listener.onFailed(what, fResponse);
                        }
                        listener.onFinish(what);
                    }
                });
            }
        });
    }

    public void stop() {
        mExecutor.shutdown();
    }
}
