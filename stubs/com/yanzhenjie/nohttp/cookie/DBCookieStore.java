/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): the cookie store, which the app
 * switches off; this stand-in keeps no cookies.
 */
package com.yanzhenjie.nohttp.cookie;

import android.content.Context;

public class DBCookieStore {
    public DBCookieStore(Context context) {
    }

    public DBCookieStore setEnable(boolean enable) {
        return this;
    }
}
