/*
 * Wraps the two cloud template calls, upload and delete, around ApiResult.request. Each call
 * builds its URL from LoginManager.sCloudURL plus query arguments and reports through one
 * OnCompleteCallback. The callback gets the parsed reply object on success and the ApiResult on
 * failure, so it has to check the argument's type to tell the outcomes apart.
 */
package com.syrovia.cloud.label;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.OnCompleteCallback;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzToast;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.RequestMethod;

import java.util.Map;

public class TemplateRequest {
    public static void uploadTemplateRequest(Template.UploadTemplateInfo uploadTemplateInfo, String loginID, final OnCompleteCallback completeCallback) {
        // loginID is joined into the query string as it is, so callers must pass a value that is
        // already valid in a URL.
        String url = LoginManager.sCloudURL + "/api/template?loginID=" + loginID;
        ApiResult.request(url, uploadTemplateInfo, Template.UploadTemplateInfo.class, new ApiResult.Listener<Template.UploadTemplateInfo>() {
            @Override
            public void onSucceed(Template.UploadTemplateInfo t) {
                // Run the base listener's success handling before handing the uploaded info back
                // to the caller.
                super.onSucceed(t);
                if (completeCallback != null) {
                    completeCallback.onComplete(t);
                }
            }

            @Override
            public void onFailed(ApiResult result) {
                // A re-login status shows its own toast in place of the default failure handling;
                // a null result or any other status falls through to super.onFailed.
                if (result != null && result.statusCode == ApiResult.StatusCode_NeedRelogin) {
                    DzToast.show(DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin));
                } else {
                    super.onFailed(result);
                }
                if (completeCallback != null) {
                    // Failure still completes the callback, with the ApiResult as the argument, so
                    // the caller is never left waiting.
                    completeCallback.onComplete(result);
                }
            }
        });
    }

    public static void deleteTemplateRequest(String loginID, String templateID, final OnCompleteCallback completeCallback) {
        // Both IDs are joined into the query unencoded, for example loginID=a&templateID=7.
        String url = LoginManager.sCloudURL + "/api/template?loginID=" + loginID + "&templateID=" + templateID;
        // The null argument map is cast to Map so the compiler picks the overload that takes a map
        // and an explicit RequestMethod, here DELETE.
        ApiResult.request(url, (Map) null, RequestMethod.DELETE, Template.DeleteTemplateInfo.class, new ApiResult.Listener<Template.DeleteTemplateInfo>() {
            @Override
            public void onSucceed(Template.DeleteTemplateInfo value) {
                // Unlike upload, success here skips super.onSucceed and goes straight to the
                // callback.
                if (completeCallback != null) {
                    completeCallback.onComplete(value);
                }
            }

            @Override
            public void onFailed(ApiResult result) {
                // Every failure gets the default handling, with no re-login special case, and then
                // reaches the callback.
                super.onFailed(result);
                if (completeCallback != null) {
                    completeCallback.onComplete(result);
                }
            }

        });
    }
}
