/*
 * Stand-in for the NoHttp HTTP client library (see NoHttp.java): the response headers handed to
 * DownloadListener.onStart.
 */
package com.yanzhenjie.nohttp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Headers {
    private final Map<String, List<String>> mHeaders;

    public Headers(Map<String, List<String>> headers) {
        mHeaders = headers != null ? headers : Collections.<String, List<String>>emptyMap();
    }

    public String getValue(String key) {
        for (Map.Entry<String, List<String>> e : mHeaders.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(key) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }
}
