/*
 * Checks a remote server for a newer build of this app and, when one is found, offers to download
 * the APK and hand it to the installer. The public check overloads pick a context and app name and
 * test the network. checkUpdate then fetches URL_HEAD + appName + "_V.html" and parses the JSON
 * into VersionInfo. If the remote versionCode is higher, showCheckDownloadDialog offers the
 * download, and its positive button leads to showDownloadDialog and startDownload. The field
 * remoteRequest is set whenever a request is queued and cleared once it is handled or cancelled,
 * and every callback returns early if it is null. updateDialog holds whichever dialog belongs to
 * the current stage.
 */
package com.syrovia.cloud.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzClass;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzToast;
import com.syrovia.net.DzNetUtil;
import com.syrovia.net.RequestUtil;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzResource;
import com.syrovia.view.R;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.IBasicRequest;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查版本更新信息。
 */
public class DzCheckUpdate {
    public static final DzLog Log = DzLog.getLog("DzCheckUpdate");

    /** 配置版本更新服务器地址。*/
    public static String URL_HEAD = DzResource.getString(R.string.dzview_check_update_url);

    // 读取远程最新版本的文件名
    private static final String URL_TAIL = "_V.html";
    /**
     * Serves both as the suffix of the download URL and as the extension of the temporary file the
     * APK is saved to.
     */
    private static final String APK_EXT = ".apk";

    /**
     * When true, the checking dialog, the "already latest" notice and error toasts are shown; when
     * false, the check stays silent unless a newer version is found.
     */
    private boolean isManual; // 是否人工启动
    private String appName; // 远端应用的名称
    /**
     * Filled in onSucceed; showCheckDownloadDialog and showDownloadDialog read versionName from
     * it, so they only run after a successful parse.
     */
    private VersionInfo newVersion; // 最新版本的版本信息
    /**
     * Holds in turn the checking dialog, the download prompt and then the progress dialog; in
     * silent mode it stays null until a prompt is created.
     */
    private AlertDialog updateDialog; // 提示对话框
    /**
     * Kept so the download callbacks can move the progress bar of the dialog built in
     * showDownloadDialog.
     */
    private DzAlertDialog.ProgressInfo progressInfo; // 进度条信息
    // 保存检查更新的请求，检测取消更新操作时使用
    private IBasicRequest remoteRequest;

    /**
     * 检查版本更新。
     * <p>
     * 以非人工启动的方式调用：<code>check(null, false)</code>
     */
    public void check() {
        // Silent check that falls back to the application context.
        check(null, false);
    }

    /**
     * 在手机用户使用过程中，检测一遍当前版本与服务器端最新版本。
     * <p>
     * 如果判断本地存在版本较远程版本低，则进行下载更新。
     * </p>
     *
     * @param context ：当前活动Activity的语境
     */
    public void check(Context context) {
        // Manual check, so dialogs and toasts appear.
        check(context, true);
    }

    /**
     * 检查版本更新。
     *
     * @param context ：当前活动Activity的语境
     * @param isManual ：是否人工启动
     */
    public void check(Context context, boolean isManual) {
        // If there is no context and no application context either, the call returns without any
        // message.
        if (context == null) {
            context = DzApplication.getContext();
        }
        if (context == null) {
            return;
        }

        // A configured APK name takes priority; if it is empty, the name is derived from the
        // package name through DzClass.getSimpleName.
        String appName = DzResource.getString(R.string.dzview_update_apk_name);
        if (TextUtils.isEmpty(appName)) {
            appName = DzClass.getSimpleName(context.getPackageName());
        }

        check(context, appName, isManual);
    }

    /**
     * 检查版本更新。
     *
     * @param context ：当前活动Activity的语境
     * @param appName ：应用的名称
     */
    public void check(Context context, String appName) {
        check(context, appName, true);
    }

    /**
     * 检查版本更新。
     *
     * @param context ：当前活动Activity的语境
     * @param appName ：应用的名称
     * @param isManual ：是否人工启动
     */
    public void check(Context context, String appName, boolean isManual) {
        if (context == null) {
            context = DzApplication.getContext();
        }

        // Both a context and a non-empty name are required before any request is made.
        if (context == null || TextUtils.isEmpty(appName)) {
            return;
        }

        // When offline, only a manual check shows a toast, and the fields are left unchanged.
        if (!DzNetUtil.isNetworkAvailable(context)) {
            if (isManual) {
                DzToast.show(context, R.string.dzview_msg_not_open_network);
            }
            return;
        }

        // Stored before the request is made, because the response callback and startDownload read
        // these fields later.
        this.appName = appName;
        this.isManual = isManual;

        // For example, appName "demo" gives URL_HEAD + "demo_V.html".
        checkUpdate(URL_HEAD + appName + URL_TAIL, context);
    }

    /**
     * 检查更新
     */
    private void checkUpdate(final String url, final Context context) {
        // Silent mode clears updateDialog, so the response callbacks, which test it for null, do
        // not touch a dialog left over from an earlier check.
        if (isManual) {
            showCheckUpdateDialog(context);
        } else {
            updateDialog = null;
        }

        try {
            Request request = NoHttp.createStringRequest(url);
            // Always goes to the network, so a cached older version file cannot hide a new
            // release.
            request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
            RequestUtil.unifyRequestParams(request, false);

            RequestQueue queue = NoHttp.getRequestQueueInstance();
            // Assigned before queuing so the callbacks can tell a live request from one the user
            // cancelled.
            remoteRequest = request;
            queue.add(1, request, new OnResponseListener<String>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onFinish(int what) {
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    // Null here means the cancel button of the checking dialog already cancelled
                    // the check, so the response is discarded.
                    if (remoteRequest == null) {
                        return; // 已经取消继续检查
                    }
                    remoteRequest = null;

                    if (response.responseCode() == 200) {
                        newVersion = VersionInfo.parseVersion(response.get());
                        PackageInfo packageInfo = DzApplication.getPackageInfo(context);
                        // Missing package info or an unusable version file is logged, and only the
                        // checking dialog is closed; a silent check shows nothing.
                        if ((packageInfo == null) || (newVersion == null) || newVersion.isEmpty()) {
                            Log.e("Failed to check update for invalid version info!");
                            if (updateDialog != null) {
                                updateDialog.dismiss();
                            }
                            return;
                        }
                        // Only the integer versionCode is compared. For example, installed 12 and
                        // remote 13 opens the prompt, while 13 and 13 leads to the no-update
                        // notice, which only appears in manual mode.
                        if (packageInfo.versionCode < newVersion.versionCode) {
                            showCheckDownloadDialog(context, newVersion);
                        } else if (updateDialog != null) {
                            setNoUpdateStage(context);
                        }
                    } else if (updateDialog != null) {
                        updateDialog.dismiss();
                        DzToast.show(context, R.string.dzview_msg_error_requesthttp);
                    }
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    // A failure that arrives after the user cancelled is ignored.
                    if (remoteRequest != null) {
                        if (updateDialog != null) {
                            updateDialog.dismiss();
                            DzToast.show(context, R.string.dzview_msg_error_requesthttp);
                        }
                        remoteRequest = null;
                    }
                }
            });

        } catch (Exception e) {
            Log.e("DzCheckUpdate.checkUpdate() failed for " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 显示检查更新的提示框
     */
    @SuppressWarnings("deprecation")
    private void showCheckUpdateDialog(Context context) {
        // The negative button cancels the pending request and clears remoteRequest, so the success
        // and failure callbacks stop early.
        updateDialog = DzAlertDialog.show(context, R.string.dzview_title_check_update, context.getString(R.string.dzview_msg_check_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // 用户点击取消，则停止检查
                if (remoteRequest != null) {
                    remoteRequest.cancel();
                    remoteRequest = null;
                }
            }
        });
        DzAlertDialog.setButtonContent(updateDialog, AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dzview_str_cancel_check));
    }

    /**
     * 显示检查版本更新的提示框
     */
    @SuppressWarnings("deprecation")
    private void showCheckDownloadDialog(Context context, VersionInfo versionInfo) {
        // The message is built from newVersion.versionName, and a warning is added when the active
        // network is not Wi-Fi.
        String title = DzResource.getStringT(R.string.dzview_msg_update_info, newVersion.versionName);
        if (!DzNetUtil.isActiveWifi(context)) {
            title += "\n\n" + DzResource.getString(R.string.dzview_msg_no_wifi_info);
        }

        // If no dialog is showing (silent mode, or the checking dialog was closed), a new
        // OK/Cancel dialog is created on the top activity; otherwise the checking dialog is reused
        // by changing its text and buttons.
        if (updateDialog == null || !updateDialog.isShowing()) {
            // 在顶层Activity上弹出窗口
            Activity topActivity = DzApplication.getAppTopActivity();
            if (topActivity != null) {
                context = topActivity;
            }
            // A new dialog is created only when DzApplication reports the top activity's lifecycle
            // status as one of the listed codes; otherwise updateDialog is not replaced.
            if (DzApplication.isActivityLifeCycleStatusContainInArray(topActivity, new int[]{
                    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
            })) {
                updateDialog = DzAlertDialog.showOKCancel(context, R.string.dzview_title_check_update, title, null, null);
                DzAlertDialog.setAutoCommit(updateDialog, AlertDialog.BUTTON_NEGATIVE, 10);
            }
        } else {
            updateDialog.setMessage(title);
            // The reused dialog's negative button gets an empty listener in place of the
            // cancel-check listener, which no longer has anything to cancel.
            DzAlertDialog.setButtonContent(updateDialog, AlertDialog.BUTTON_NEGATIVE, R.string.DzCommon_cancel, DzAlertDialog.emptyListener);
        }

        // A final copy is needed by the listener below, and it captures the top activity if that
        // was substituted above.
        final Context fContext = context;
        DzAlertDialog.setButtonContent(updateDialog, AlertDialog.BUTTON_POSITIVE, R.string.dzview_str_download_new, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDownloadDialog(fContext);
            }
        });
    }


    /**
     * 显示下载的对话框
     */
    private void showDownloadDialog(Context context) {
        // The prompt is closed before the progress dialog opens, so only one dialog of this flow
        // is shown at a time.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        progressInfo = DzAlertDialog.showProgressBar(context, DzResource.getString(R.string.dzview_str_download_new, newVersion.versionName), context.getString(R.string.dzview_msg_downloading),
            context.getString(R.string.dzview_str_cancel_download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 用户点击取消，则停止下载
                    if (remoteRequest != null) {
                        remoteRequest.cancel();
                        remoteRequest = null;
                    }
                }
            });
        // From here on, updateDialog is the progress dialog, so the download callbacks and the
        // catch block close that dialog.
        updateDialog = progressInfo.mDialog;
        startDownload(context);
    }

    /**
     * 开始下载
     */
    private void startDownload(final Context context) {

        try {
            String directoryPath = DzResource.getString(R.string.DzCommon_app_path);
            // The target folder is the external files directory for the configured app path with
            // "Download" appended; it is created if it is missing.
            final String downDirPath = DzFile.getSafePath(DzApplication.getContext().getExternalFilesDir(directoryPath).getAbsolutePath()) + "Download";
            DzFile.ensureDirExist(downDirPath);

            final String downUrl = URL_HEAD + appName + APK_EXT;
            // A fresh temporary name, so earlier downloads in the same folder are not overwritten.
            final String fileName = DzApplication.getTempFileName(downDirPath, APK_EXT); // 下载保存的文件名
            final DownloadRequest request = NoHttp.createDownloadRequest(downUrl, downDirPath, fileName, false, false);
            RequestUtil.unifyRequestParams(request, false);
            // remoteRequest now refers to the download, so the cancel button of the progress
            // dialog can stop it and make every callback below do nothing.
            remoteRequest = request;
            NoHttp.getDownloadQueueInstance().add(1, request, new DownloadListener() {
                @Override
                public void onDownloadError(int what, Exception exception) {
                    if (remoteRequest != null) {
                        updateDialog.dismiss();
                        DzToast.show(context, R.string.dzview_msg_error_requesthttp);
                        remoteRequest = null;
                    }
                }

                @Override
                public void onStart(int what, boolean isResume, long rangeSize, Headers headers, long allCount) {
                    if (remoteRequest != null) {
                        progressInfo.setProgress(0);
                    }
                }

                @Override
                public void onProgress(int what, int progress, long fileCount, long filesCount) {
                    if (remoteRequest != null) {
                        progressInfo.setProgress(progress);
                    }
                }

                @Override
                public void onFinish(int what, String filePath) {
                    // On completion the bar is set to full, the dialog is closed and the saved
                    // file is passed to the installer; remoteRequest is then cleared so the result
                    // is handled only once.
                    if (remoteRequest != null) {
                        progressInfo.setProgress(100);
                        updateDialog.dismiss();
                        DzFile.installApk(context, filePath);
                        remoteRequest = null;
                    }
                }

                @Override
                public void onCancel(int what) {
                }
            });
        } catch (Exception e) {
            // Any exception while preparing the download resets remoteRequest, closes the dialog
            // and shows an error toast; this happens in silent mode too, because this point is
            // only reached after the user chose to download.
            Log.e("DzCheckUpdate.startDownload() failed for " + e.getMessage());
            e.printStackTrace();
            remoteRequest = null;
            if (updateDialog != null) {
                updateDialog.dismiss();
            }
            DzToast.show(context, R.string.dzview_msg_error_requesthttp);
        }
    }

    /**
     * 设置当前已是最新版本
     */
    @SuppressWarnings("deprecation")
    private void setNoUpdateStage(Context context) {
        // This runs only if the checking dialog is still visible: it becomes a "latest version"
        // notice whose close button is set to auto-commit with the value 5.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.setMessage(context.getString(R.string.dzview_msg_no_update));
            DzAlertDialog.setButtonContent(updateDialog, AlertDialog.BUTTON_NEGATIVE, R.string.str_close, DzAlertDialog.emptyListener);
            DzAlertDialog.setAutoCommit(updateDialog, AlertDialog.BUTTON_NEGATIVE, 5);
        }
    }

    /**
     * 版本信息。
     */
    public static class VersionInfo {
        /**
         * JSON keys of the version file served next to the APK.
         */
        private static final String VERSION_CODE = "versionCode";
        private static final String VERSION_NAME = "versionName";
        private static final String DESCREPTION = "description";

        /** 版本代码：该值必须定义 */
        public int versionCode;
        /** 版本名称 */
        public String versionName;
        /** 版本的简介 */
        public String description;

        /** 判断版本信息是否可用 */
        public boolean isEmpty() {
            // Unusable when versionCode is 0 or the name is empty; for example, {"versionCode":3}
            // counts as empty because it has no versionName.
            return (versionCode == 0) || TextUtils.isEmpty(versionName);
        }

        /**
         * 解析版本信息。
         *
         * @param pVersionjson 版本的Json字符串
         *
         * @return 解析后的版本信息：如果解析失败，或者无效的版本信息，则返回null
         */
        public static VersionInfo parseVersion(String pVersionjson) {
            try {
                // Malformed JSON, or a value of the wrong type, throws JSONException, which is
                // logged and leads to null.
                JSONObject versionObject = new JSONObject(pVersionjson);
                VersionInfo version = new VersionInfo();

                // A missing key leaves the default (0 or null), which isEmpty then rejects.
                if (versionObject.has(VERSION_CODE)) {
                    version.versionCode = versionObject.getInt(VERSION_CODE);
                }

                if (versionObject.has(VERSION_NAME)) {
                    version.versionName = versionObject.getString(VERSION_NAME);
                }

                if (versionObject.has(DESCREPTION)) {
                    version.description = versionObject.getString(DESCREPTION);
                }

                // Only usable versions are returned; every other path gives null, which the caller
                // checks for.
                if (!version.isEmpty()) {
                    return version;
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                Log.e("Error to Parse the JsonString : " + pVersionjson);
            }
            return null;
        }
    }
}
