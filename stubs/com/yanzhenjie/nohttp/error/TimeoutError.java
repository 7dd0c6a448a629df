/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): reported when a connection or
 * read times out.
 */
package com.yanzhenjie.nohttp.error;

public class TimeoutError extends Exception {
    public TimeoutError(String message) {
        super(message);
    }
}
