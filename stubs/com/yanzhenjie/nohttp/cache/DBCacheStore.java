/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): the response cache, which the
 * app switches off; this stand-in never caches.
 */
package com.yanzhenjie.nohttp.cache;

import android.content.Context;

public class DBCacheStore {
    public DBCacheStore(Context context) {
    }

    public DBCacheStore setEnable(boolean enable) {
        return this;
    }
}
