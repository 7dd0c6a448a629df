/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): the only cache mode its callers use.
 */
package com.yanzhenjie.nohttp.rest;

public enum CacheMode {
    ONLY_REQUEST_NETWORK
}
