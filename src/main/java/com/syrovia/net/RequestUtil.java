/*
 * Applies common settings to NoHttp requests. API requests get a 15 s connect timeout, a 30 s read
 * timeout and a JSON Accept header. The timeout overload sets one value for both. A null request
 * is ignored by every overload.
 */
package com.syrovia.net;

import com.yanzhenjie.nohttp.IBasicRequest;

/**
 * 统一设置网络请求的参数。
 */
public class RequestUtil {
    /** 接口请求的连接超时、读取超时 */
    public static final int ApiConnectTimeout = 15 * 1000;
    public static final int ApiReadTimeout = 30 * 1000;

    /**
     * 下载请求：使用全局设置。
     */
    public static void unifyRequestParams(IBasicRequest request) {
        // With isApiRequest false, the two-argument overload changes nothing, so download requests
        // keep whatever timeouts they already have.
        unifyRequestParams(request, false);
    }

    /**
     * isApiRequest 为 true 时是服务器接口请求，使用接口的超时时间，并要求返回 JSON。
     */
    public static void unifyRequestParams(IBasicRequest request, boolean isApiRequest) {
        if (request == null) {
            return;
        }
        if (isApiRequest) {
            request.setConnectTimeout(ApiConnectTimeout);
            request.setReadTimeout(ApiReadTimeout);
            request.addHeader("Accept", "application/json");
        }
    }

    /**
     * 使用指定的超时时间（毫秒）。
     */
    public static void unifyRequestParams(IBasicRequest request, int timeout) {
        if (request == null) {
            return;
        }
        request.setConnectTimeout(timeout);
        request.setReadTimeout(timeout);
    }
}
