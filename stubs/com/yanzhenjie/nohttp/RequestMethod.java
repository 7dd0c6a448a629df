/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): the request methods its callers use.
 */
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST, PUT, DELETE;

    public boolean allowRequestBody() {
        return this != GET;
    }
}
