/*
 * Requests a template code from the cloud server and passes the outcome to a caller-supplied
 * callback. ShareRequest builds the request URL from the cloud base URL, login ID, template ID,
 * app category and a type value. ApiResult parses a successful reply into ShareInfo. The same
 * callback receives either the parsed ShareInfo or the failure ApiResult, so it must check the
 * object's type.
 */
package com.syrovia.cloud.share;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.OnCompleteCallback;
import com.syrovia.cloud.login.LoginManager;

import java.util.HashMap;

public interface Share {

    /**
     * Reply fields filled by fastjson from the server's JSON, one field per annotated member.
     */
    class ShareInfo extends Base {

        @JSONField
        public int type;
        @JSONField
        public String app;
        @JSONField
        public String category;
        @JSONField
        public String globalID;
        @JSONField
        public String scanURL;
        @JSONField
        public String rid;
        @JSONField
        public String downloadURL;
    }

    class ShareRequest {

        public void requestOneCode(String loginID, String globalId, String category, final OnCompleteCallback callback) {
            // The two public entry points differ only in the type query value they send, "1" here
            // and "2" in requestMoreCode.
            requestCode(loginID, globalId, category, "1", callback);
        }

        public void requestMoreCode(String loginID, String globalId, final String category, final OnCompleteCallback callback) {
            requestCode(loginID, globalId, category, "2", callback);
        }

        @SuppressWarnings("unchecked")
        public void requestCode(String loginID, String globalId, String category, String type, final OnCompleteCallback callback) {
            // Every request value travels in the URL query, which is why the params map below
            // stays empty.
            String url = LoginManager.sCloudURL + "/api/template/?loginID=" + loginID + "&templateID=" + globalId + "&app=" + category + "&type=" + type;
            HashMap<String, String> params = new HashMap<>();
            ApiResult.request(url, params, ShareInfo.class, new ApiResult.Listener<ShareInfo>() {
                @Override
                public void onSucceed(ShareInfo item) {
                    super.onSucceed(item);
                    // A null callback is allowed; the result is then only seen by the listener's
                    // own super handling.
                    if (callback != null) {
                        callback.onComplete(item);
                    }
                }

                @Override
                public void onFailed(ApiResult failed) {
                    super.onFailed(failed);
                    if (callback != null) {
                        callback.onComplete(failed);
                    }
                }
            });
        }
    }
}
