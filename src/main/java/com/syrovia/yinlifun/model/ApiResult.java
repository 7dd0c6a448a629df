/*
 * Wraps server calls and their replies. Every request overload ends in the Map-based one. That
 * overload builds a NoHttp string request, adds the shared parameters and the caller's parameters,
 * and runs it on its own one-thread queue. The reply body is turned into a statusCode plus
 * resultInfo by parse(), and the outcome is sent to a Listener. Listener's default onFailed turns
 * each status code into a toast message. VersionItems compares two versioned item lists so callers
 * can tell what changed.
 */
package com.syrovia.yinlifun.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzMD5;
import com.syrovia.common.DzToast;
import com.syrovia.net.DzNetUtil;
import com.syrovia.net.RequestUtil;
import com.syrovia.view.DzResource;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.error.TimeoutError;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiResult {
    /**
     * Codes up to 32 are read from the statusCode key of a reply body.
     */
    public static final int StatusCode_Success = 0;
    public static final int StatusCode_Exception = 1;
    public static final int StatusCode_ErrorParam = 2;
    // 提示升级客户端
    public static final int StatusCode_NeedUpgrade = 9;
    // 密码错误
    public static final int StatusCode_WrongPassword = 10;
    // 需要设置出货密码
    public static final int StatusCode_NeedFactory = 11;
    // 该帐户非公共帐户
    public static final int StatusCode_NoPublicVisit = 12;
    // 数据过期，需重新登录
    public static final int StatusCode_NeedRelogin = 19;
    // 无效的对象
    public static final int StatusCode_InvalidObj = 20;
    // 无效的文件
    public static final int StatusCode_InvalidFile = 21;
    // 名称重复
    public static final int StatusCode_DuplicateName = 30;
    // 新旧密码相同
    public static final int StatusCode_SamePassword1 = 31;
    /**
     * Shares its message with StatusCode_SamePassword1 in Listener.onFailed.
     */
    public static final int StatusCode_SamePassword2 = 32;
    // 网络不可用
    public static final int StatusCode_NetNotAvailable = 90;
    // 网络请求失败
    public static final int StatusCode_NetRequestFailed = 91;
    // 请求超时
    public static final int StatusCode_RequestTimeout = 92;
    // 网络返回错误
    public static final int StatusCode_NetWrongCode = 93;

    public static class Version extends Base {
        @JSONField
        public String version;
    }

    /**
     * Sends a GET request with no parameters.
     */
    public static <T> Request<String> request(String url, Class<T> clazz, final Listener<T> listener) {
        return request(url, (Map<String, String>) null, RequestMethod.GET, clazz, listener);
    }

    public static <T> Request<String> request(String url, Base fields, Class<T> clazz, final Listener<T> listener) {
        return request(url, fields, RequestMethod.POST, clazz, listener);
    }

    public static <T> Request<String> request(String url, Base fields, RequestMethod method, Class<T> clazz, final Listener<T> listener) {
        // A null object leaves the map null, so the final overload adds no parameters.
        HashMap<String, String> fieldMap = null;
        if (fields != null) {
            fieldMap = new HashMap<>();
            fields.fieldsToMap(fieldMap);
        }
        return request(url, fieldMap, method, clazz, listener);
    }

    /**
     * Sends a POST with the given map as its parameters.
     */
    public static <T> Request<String> request(String url, Map<String, String> map, Class<T> clazz, final Listener<T> listener) {
        return request(url, map, RequestMethod.POST, clazz, listener);
    }

    /**
     * Returns the queued request at once; the listener's callbacks run later, from the queue. If
     * building or queueing the request throws, the method returns null.
     */
    public static <T> Request<String> request(String url, Map<String, String> map, RequestMethod method, Class<T> clazz, final Listener<T> listener) {
        try {
            Request<String> r = NoHttp.createStringRequest(url, method);
            RequestUtil.unifyRequestParams(r, true);

            // An empty map is skipped, so only the shared parameters are sent.
            if (map != null && map.size() > 0) {
                r.add(map);
            }

            // Every call goes to the network; no cached reply is ever used.
            r.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);

            // Stored before queueing so the caller can reach the live request through
            // getRequest().
            if (listener != null) {
                listener.mRequest = r;
            }

            // A new queue with one thread is made for each call, and onFinish stops it. Each queue
            // therefore serves exactly this one request, and the 'what' value of 1 needs no check.
            final RequestQueue queue = NoHttp.newRequestQueue(1);
            final Class<T> cls = clazz;
            queue.add(1, r, new OnResponseListener<String>() {
                @Override
                public void onStart(int what) {
                    if (listener != null) {
                        listener.onStart();
                    }
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    if (listener != null) {
                        // Only HTTP 200 bodies are parsed. Any other HTTP code becomes
                        // StatusCode_NetWrongCode, with the raw Response as resultInfo.
                        int code = response.responseCode();
                        if (code == 200) {
                            ApiResult r = ApiResult.parse(response.get(), cls);
                            // parse() gives null when the body is not a JSON object or has no
                            // statusCode key.
                            if (r == null) {
                                listener.onFailed(new ApiResult(StatusCode_NetWrongCode, response));
                            } else if (r.statusCode == StatusCode_Success) {
                                T t = null;
                                try {
                                    // parse() has already converted resultInfo to clazz for status
                                    // 0, so this gives the typed object. A reply without
                                    // resultInfo leaves t null and goes to the branch below.
                                    t = (T) r.resultInfo;
                                } catch (Throwable e) {
                                    r = new ApiResult(StatusCode_Exception, e.getMessage());
                                    listener.onFailed(r);
                                }
                                if (t != null) {
                                    listener.onSucceed(t);
                                } else if (r.statusCode == StatusCode_Success) {
                                    listener.onFailed(new ApiResult(StatusCode_Exception, response));
                                }
                            } else {
                                // A server error code is passed on as it is. resultInfo holds an
                                // Exception object for code 1 and text for the other codes.
                                listener.onFailed(r);
                            }
                        } else {
                            ApiResult r = new ApiResult(StatusCode_NetWrongCode, response);
                            listener.onFailed(r);
                        }
                    }
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    if (listener != null) {
                        java.lang.Exception exception = response.getException();
                        // A timeout is checked first. For any other failure, whether the network
                        // is available decides between NetRequestFailed and NetNotAvailable. For
                        // example, a refused connection while online gives 91.
                        if (exception instanceof SocketTimeoutException || exception instanceof TimeoutError) {
                            // 请求超时
                            ApiResult r = new ApiResult(StatusCode_RequestTimeout, response);
                            listener.onFailed(r);
                        } else if (DzNetUtil.isNetworkAvailable(DzApplication.getContext())) {
                            // 网络请求失败
                            ApiResult r = new ApiResult(StatusCode_NetRequestFailed, response);
                            listener.onFailed(r);
                        } else {
                            // 网络不可用
                            ApiResult r = new ApiResult(StatusCode_NetNotAvailable, response);
                            listener.onFailed(r);
                        }
                    }
                }

                @Override
                public void onFinish(int what) {
                    // Called after success and after failure, so the per-call queue is always shut
                    // down.
                    queue.stop();
                }
            });

            return r;
        } catch (Throwable e) {
            // When building the request throws, the listener gets no callback at all, and the
            // caller gets null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The shape of resultInfo when statusCode is 1. Inside ApiResult this name hides
     * java.lang.Exception, which is why onFailed above writes the full name.
     */
    public static class Exception extends Base {
        @JSONField
        public String message;

        @JSONField
        public String stackTrace;
    }

    /**
     * The callbacks are empty by default, so a subclass overrides only what it needs. mRequest is
     * set by request() before the request is queued.
     */
    public static class Listener<T> {
        protected Request<String> mRequest;

        public Request<String> getRequest() {
            return mRequest;
        }

        public void onStart() {
        }

        public void onSucceed(T resultInfo) {
        }

        /**
         * Any code without its own case uses the general message, formatted with the number. This
         * covers 0, 1, 2, 91 and 93. For example, an HTTP 500 reply gives code 93, and the toast
         * shows general_net_error filled with 93.
         */
        public void onFailed(ApiResult result) {
            String msg;
            switch (result.statusCode) {
                // 提示升级客户端
                case StatusCode_NeedUpgrade:
                    msg = DzResource.getString(R.string.dzview_msg_client_need_upgrade);
                    break;

                // 密码错误
                case StatusCode_WrongPassword:
                    msg = DzResource.getString(R.string.api_error_wrong_password);
                    break;

                // 需要设置出货密码
                case StatusCode_NeedFactory:
                    msg = DzResource.getString(R.string.api_error_need_factory);
                    break;

                // 该帐户非公共帐户
                case StatusCode_NoPublicVisit:
                    msg = DzResource.getString(R.string.api_error_no_public_visit);
                    break;

                // 数据过期，需重新登录
                case StatusCode_NeedRelogin:
                    msg = DzResource.getString(R.string.api_error_need_relogin);
                    break;

                // 无效的对象
                case StatusCode_InvalidObj:
                    msg = DzResource.getString(R.string.api_error_invalid_obj);
                    break;

                // 无效的文件
                case StatusCode_InvalidFile:
                    msg = DzResource.getString(R.string.api_error_invalid_file);
                    break;

                // 名称重复
                case StatusCode_DuplicateName:
                    msg = DzResource.getString(R.string.api_error_duplicate_name);
                    break;

                // 新旧密码相同
                case StatusCode_SamePassword1:
                case StatusCode_SamePassword2:
                    msg = DzResource.getString(R.string.api_error_same_password);
                    break;

                // 请求超时
                case StatusCode_RequestTimeout:
                    msg = DzResource.getString(R.string.net_request_timeout);
                    break;

                // 网络不可用
                case StatusCode_NetNotAvailable:
                    msg = DzResource.getString(R.string.dzview_msg_not_open_network);
                    break;

                default:
                    msg = DzResource.getString(R.string.general_net_error, result.statusCode);
                    break;
            }
            DzToast.show(msg);
        }
    }

    /**
     * Uses statusCode to decide the type of resultInfo: 0 is converted to clazz, 1 to Exception,
     * and any other code is read as text. For example, {"statusCode":10,"resultInfo":"bad"} gives
     * statusCode 10 with resultInfo "bad". Any parse failure gives null.
     */
    public static <T> ApiResult parse(String s, Class<T> clazz) {
        try {
            JSONObject jo = Base.parse(s);
            if (jo != null && jo.containsKey("statusCode")) {
                ApiResult r = new ApiResult();
                r.statusCode = jo.getIntValue("statusCode");
                if (r.statusCode == StatusCode_Success) {
                    r.resultInfo = jo.getObject("resultInfo", clazz);
                } else if (r.statusCode == StatusCode_Exception) {
                    r.resultInfo = jo.getObject("resultInfo", Exception.class);
                } else {
                    // Kept separate so the status code is still returned when resultInfo can't be
                    // read as text; resultInfo then stays null.
                    try {
                        r.resultInfo = jo.getString("resultInfo");
                    } catch (Throwable e) {
                    }
                }
                return r;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public ApiResult() {
    }

    /**
     * request() uses this to pair a locally set code with the Response, an error message or a
     * parse result.
     */
    public ApiResult(int statusCode, Object resultInfo) {
        this.statusCode = statusCode;
        this.resultInfo = resultInfo;
    }

    public int statusCode;
    public Object resultInfo;

    /**
     * A null password is hashed as an empty one, so null and "" give the same digest. An "@" is
     * added to the text before the MD5 is taken.
     */
    public static String hashPassword(String password) {
        if (password == null) {
            password = "";
        }
        return DzMD5.getMD5(password + "@");
    }

    /**
     * A versioned list as served by the server. The header fields describe the whole set, and
     * items holds the entries. items starts as an empty list, so a list built locally is never
     * null until JSON sets it.
     */
    public static abstract class VersionItems<T extends Base.CBase> extends Base {
        @JSONField
        public String version;

        @JSONField
        public String versionL;

        @JSONField
        public String language;  // 语言

        @JSONField
        public String type;

        @JSONField
        public String defaultFontName;

        @JSONField
        public String defaultFontNameF;

        @JSONField
        public List<T> items = new ArrayList<>();

        /**
         * Of the header fields, only version is compared; versionL, language, type and the default
         * font names are ignored. For example, with an equal version and one item whose content
         * changed, union(Equal, ContentChanged) gives ContentChanged.
         */
        public CResult compareTo(VersionItems<T> another) {
            if (another == null) {
                return CResult.BothChanged;
            }

            return Base.CBase.union((TextUtils.equals(version, another.version) ? CResult.Equal : CResult.VersionChanged),
                    compareTo(items, another.items));
        }

        /**
         * Items are compared by position, so the same entries in a different order count as
         * changed. A null list and an empty list are equal to each other. A difference in size, or
         * a null entry facing a non-null one, gives BothChanged. Otherwise the results for each
         * pair are folded with union. For example, VersionChanged then ContentChanged folds to
         * BothChanged.
         */
        public static <T extends Base.CBase> CResult compareTo(List<T> list1, List<T> list2) {
            if (list1 == null || list1.isEmpty()) {
                if (list2 == null || list2.isEmpty()) {
                    return CResult.Equal;
                } else {
                    return CResult.BothChanged;
                }
            } if (list2 == null || list2.isEmpty()) {
                return CResult.BothChanged;
            }

            if (list1.size() != list2.size()) {
                return CResult.BothChanged;
            }

            CResult result = CResult.Equal;
            for (int i = 0; i < list1.size(); ++i) {
                Base.CBase base1 = list1.get(i);
                Base.CBase base2 = list2.get(i);
                if (base1 == null) {
                    if (base2 != null) {
                        return CResult.BothChanged;
                    }
                } else if (base2 == null) {
                    return CResult.BothChanged;
                } else {
                    result = Base.CBase.union(result, base1.compareTo(base2));
                    // BothChanged absorbs every other result under union, so the rest of the list
                    // can't change the outcome.
                    if (result == CResult.BothChanged) {
                        return CResult.BothChanged;
                    }
                }
            }

            return result;
        }
    }
}
