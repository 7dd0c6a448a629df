/*
 * Fetches a label template from the cloud by its identifier and writes the returned content to a
 * .wdfx file in the given folder, reporting the outcome through a callback. A single shared
 * instance is created lazily. Each request sends a GET with the identifier as the templateID
 * parameter, and the reply is handled in ApiResult's listener.
 */
package com.syrovia.cloud.ribbon;

import android.content.Context;
import android.text.TextUtils;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.label.Template;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.yanzhenjie.nohttp.RequestMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * 从云端下载耗材对应的标签模板（GET /api/template?templateID=）。
 */
public class RibbonTemplateDownloader {
    public interface OnRibbonDownloadTemplateListener {
        /**
         * @param filePath 保存的模板文件（saveDir/templateID.wdfx）
         */
        void onResult(boolean ok, String filePath);
    }

    protected static RibbonTemplateDownloader sInstance;

    /**
     * Synchronized, so concurrent first calls all receive the same lazily created instance.
     */
    public static synchronized RibbonTemplateDownloader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RibbonTemplateDownloader();
        }
        return sInstance;
    }

    public void requestTemplate(final String globalID, final String saveDir, final OnRibbonDownloadTemplateListener listener) {
        // An empty identifier fails at once without any network call and reports no path.
        if (TextUtils.isEmpty(globalID)) {
            if (listener != null) listener.onResult(false, null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("templateID", globalID);
        ApiResult.request(LoginManager.sCloudURL + "/api/template", params, RequestMethod.GET, Template.TemplateResult.class,
                new ApiResult.Listener<Template.TemplateResult>() {
                    @Override
                    public void onSucceed(Template.TemplateResult result) {
                        // The file name comes from the reply's templateID when it has one;
                        // otherwise the requested identifier is used.
                        String templateID = result == null || TextUtils.isEmpty(result.templateID) ? globalID : result.templateID;
                        String filePath = DzFile.getSafePath(saveDir) + DzFile.fileNameWithoutExt(templateID) + ".wdfx";
                        // Success needs a reply with non-empty content, an existing or newly
                        // created folder, and a successful write. Because of short-circuiting, the
                        // folder is only created when there is content to write. The path is still
                        // reported when ok is false.
                        boolean ok = result != null && !DzString.isEmpty(result.templateContent)
                                && DzFile.ensureDirExist(DzFile.getSafePath(saveDir)) && DzFile.saveString(filePath, result.templateContent);
                        if (listener != null) listener.onResult(ok, filePath);
                    }

                    @Override
                    public void onFailed(ApiResult result) {
                        // Runs the base class's failure handling first, then reports failure with
                        // no path.
                        super.onFailed(result);
                        if (listener != null) listener.onResult(false, null);
                    }
                });
    }
}
