/*
 * Keeps the shared border catalog: a per-language list cached on disk, refreshed from the cloud,
 * with border files downloaded on demand. init loads the cache on a worker thread, installs it
 * with setBorderInfo and then checks the server version. checkBorderVersion fetches only the
 * version and calls refreshBorderInfo for the full list when the version differs. setBorderInfo
 * merges local download state into an incoming list, deletes files of removed borders, broadcasts
 * piBorderChanged and schedules a delayed save. sBorderInfos and sInfoMap are read and swapped
 * under DzApplication.LOCK, and refreshBorderDownloadState tries up to four URLs before failing.
 */
package com.syrovia.cloud.border;

import android.text.TextUtils;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.net.RequestUtil;
import com.syrovia.view.DzHandler;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BorderManager implements IDzManager {
    /**
     * Request id for the download queue and the what value of each piBorderChanged broadcast.
     */
    public static final int WhatBorderList = 1;
    /**
     * Carries the current BorderInfos each time setBorderInfo runs.
     */
    public static final ProcessIntent piBorderChanged = new ProcessIntent();
    /**
     * Cache format version: init discards a saved list whose fileVersion compares lower, and
     * setBorderInfo stamps this value on the list it installs.
     */
    public static final String FileVersion = "1.3";
    /**
     * The cache file is sBorderPath + fnBorders_startName + language id + fnBorders_endExt, with
     * one file per language.
     */
    public static final String fnBorders_startName = "Borders.";
    public static final String fnBorders_endExt = ".bin";
    /**
     * Base URL for border file downloads, read from the cloud_url resource through
     * DzString.simpleEncrypt with an encrypted default; the list and version queries use
     * LoginManager.sCloudURL instead.
     */
    public static final String sCloudURL = DzString.simpleEncrypt(
            DzConfig.getString(R.string.cloud_url, DzString.simpleEncrypt("https://cloud.example:3643")));
    /**
     * Current catalog, replaced as a whole by setBorderInfo.
     */
    protected static Border.BorderInfos sBorderInfos = new Border.BorderInfos();
    /**
     * Maps DzString.toKey(downloadURL) to the entry in sBorderInfos; it carries local versions
     * across refreshes and finds the files of borders that were dropped.
     */
    protected static Map<String, Border.BorderInfo> sInfoMap = new HashMap<>();
    /**
     * Pending debounced save; it is non-null only while a save is posted and has not yet run.
     */
    protected static Runnable sAutoSaveRunnable = null;
    /**
     * Sent as the loginID parameter of both cloud queries.
     */
    public static final String sWebAPI = "Border,svg";

    /**
     * Reading and parsing the cache happen on a WorkThread, off the calling thread.
     */
    public static void init() {
        (new WorkThread() {
            @Override
            public void loop() {
                String lang = DzApplication.getActualLanguage().langID;
                String fileStr = DzFile.loadString(FilePathManager.sBorderPath + fnBorders_startName + lang + fnBorders_endExt);
                Border.BorderInfos info = null;
                if (!TextUtils.isEmpty(fileStr)) {
                    // A failed parse, or a cache with an older format such as fileVersion 1.2
                    // against 1.3, leaves info null, so loading starts from an empty list.
                    info = Border.BorderInfos.parse(fileStr, Border.BorderInfos.class);
                    if (info != null && DzString.compareToIgnoreCase(info.fileVersion, BorderManager.FileVersion) < 0)
                        info = null;
                }
                if (info == null)
                    info = new Border.BorderInfos();
                else for (Border.BorderInfo bi : info.items) {
                    // Entries that were never downloaded are skipped. A downloaded entry whose
                    // file is gone loses its local version, and the list's versionL is cleared as
                    // well.
                    if (TextUtils.isEmpty(bi.borderVersionL)) continue;
                    if (!DzFile.exists(getBorderFile(bi))) {
                        bi.borderVersionL = null;
                        info.versionL = null;
                    }
                }
                // The cache is installed before the network check so callers see borders at once.
                // The check runs with forceCheck true, so its failures are reported.
                setBorderInfo(info);
                // 联网检查
                checkBorderVersion(true);
            }
        }).start(4);
    }

    /**
     * Runs a pending save synchronously under the lock, so the latest catalog is written before
     * fini returns instead of waiting for the delayed post.
     */
    public static void fini() {
        synchronized (DzApplication.LOCK) {
            if (sAutoSaveRunnable != null) {
                sAutoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
        }
    }

    public static void checkBorderVersion() {
        checkBorderVersion(false);
    }

    /**
     * The language parameter is sent only when GlobalManager.sWebApiLanguage is set. The full list
     * is requested only when the server version differs from the cached one.
     */
    public static void checkBorderVersion(boolean forceCheck) {
        Map<String, String> params = new HashMap<>();
        params.put("loginID", sWebAPI);
        if (GlobalManager.sWebApiLanguage) {
            params.put("language", DzApplication.getActualLanguage().langID);
        }
        ApiResult.request(LoginManager.sCloudURL + "/api/version/logo", params, RequestMethod.GET, ApiResult.Version.class,
                new ApiResult.Listener<ApiResult.Version>() {
                    @Override
                    public void onSucceed(ApiResult.Version result) {
                        super.onSucceed(result);
                        boolean versionChanged;
                        synchronized (DzApplication.LOCK) {
                            // Read under the lock because setBorderInfo may swap sBorderInfos on
                            // another thread.
                            versionChanged = !android.text.TextUtils.equals(sBorderInfos.version, result.version);
                        }
                        if (versionChanged) {
                            refreshBorderInfo(forceCheck);
                        }
                    }

                    @Override
                    public void onFailed(ApiResult result) {
                        // Failures reach the base listener's handling only for forced checks; a
                        // routine check fails without reporting.
                        if (forceCheck) super.onFailed(result);
                    }
                });
    }

    /**
     * Fetches the whole list and passes it to setBorderInfo, which decides whether anything
     * actually changed.
     */
    public static void refreshBorderInfo(boolean forceCheck) {
        Map<String, String> apiParams = new HashMap<>();
        apiParams.put("loginID", sWebAPI);
        if (GlobalManager.sWebApiLanguage) {
            apiParams.put("language", DzApplication.getActualLanguage().langID);
        }
        ApiResult.request(LoginManager.sCloudURL + "/api/logo", apiParams,
                RequestMethod.GET, Border.BorderInfos.class,
                new ApiResult.Listener<Border.BorderInfos>() {
                    @Override
                    public void onSucceed(Border.BorderInfos result) {
                        super.onSucceed(result);
                        setBorderInfo(result);
                    }

                    @Override
                    public void onFailed(ApiResult result) {
                        if (forceCheck) super.onFailed(result);
                    }
                });
    }

    public static Border.BorderInfos getBorderInfos() {
        synchronized (DzApplication.LOCK) {
            return sBorderInfos;
        }
    }

    /**
     * An entry counts as ready once it is downloaded: onFinish copies borderVersion into
     * borderVersionL, and init and setBorderInfo clear it when the file is missing.
     */
    public static boolean isBorderReady(Border.BorderInfo bi) {
        return bi != null && !TextUtils.isEmpty(bi.borderVersionL);
    }

    /**
     * Uses the same naming as getBorderFullName without the #n marker, so a/b.svg becomes
     * sBorderPath + a_b.svg_dtmp. Returns null for a null entry or an empty URL.
     */
    public static String getBorderFile(Border.BorderInfo bi) {
        return bi == null || TextUtils.isEmpty(bi.downloadURL) ? null : FilePathManager.sBorderPath + bi.downloadURL.replace('/', '_') + "_dtmp";
    }

    /**
     * Reports failure at once for a null entry or an empty URL. Otherwise it builds four
     * URL-encoded URLs under sCloudURL and starts downloading from the first.
     */
    public static void refreshBorderDownloadState(final Border.BorderInfo bi, final OnBorderDownloadCallback callback) {
        if (bi == null) {
            if (callback != null) {
                callback.completion(false, null);
            }
            return;
        }

        List<String> nameList = bi.getBorderFullName();
        if(nameList == null){
            if (callback != null) {
                callback.completion(false, null);
            }
            return;
        }
        String name1 = DzFile.getFilePath(bi.downloadURL) + DzFile.fileNameWithoutExt(bi.downloadURL) + "#1" + DzFile.getExtName(bi.downloadURL); //xxx#1.svg
        String name2 = DzFile.getFilePath(bi.downloadURL) + DzFile.fileNameWithoutExt(bi.downloadURL) + "#2" + DzFile.getExtName(bi.downloadURL); //xxx#2.svg
        String name3 = DzFile.getFilePath(bi.downloadURL) + DzFile.fileNameWithoutExt(bi.downloadURL) + "#3" + DzFile.getExtName(bi.downloadURL); //xxx#3.svg
        List<String> urlList = new ArrayList<>();
        // The order matters: the plain URL comes first, then #3, #2 and #1, because downloadBorder
        // moves to the next index after each error or cancel.
        urlList.add(sCloudURL + File.separator + DzString.urlEncode(bi.downloadURL));
        urlList.add(sCloudURL + File.separator + DzString.urlEncode(name3));
        urlList.add(sCloudURL + File.separator + DzString.urlEncode(name2));
        urlList.add(sCloudURL + File.separator + DzString.urlEncode(name1));
        downloadBorder(0,bi,urlList,nameList,callback);
    }

    /**
     * Every URL variant saves to the one file named by fileNameList[0] with its #n marker removed,
     * so whichever variant succeeds lands in the same place.
     */
    private static void downloadBorder(int currIndex,final Border.BorderInfo bi,final List<String> urlList,final List<String> fileNameList,final OnBorderDownloadCallback callback){
        String path = getSaveFileName(fileNameList.get(0));
        String downloadFile = urlList.get(currIndex);

        // An existing file ends the call with success when a callback is given.
        if(DzFile.exists(path) && callback != null){
            callback.completion(true,path);
            return;
        }
        DownloadRequest request = NoHttp.createDownloadRequest(downloadFile,
                FilePathManager.sBorderPath, DzFile.getFileName(path), false, false);
        RequestUtil.unifyRequestParams(request);
        NoHttp.getDownloadQueueInstance().add(WhatBorderList, request, new DownloadListener() {
            @Override
            public void onDownloadError(int what, Exception exception) {
                synchronized (DzApplication.LOCK) {
                    // Index 3 is the last of the four URLs. Before that, each error retries with
                    // the next URL.
                    if(currIndex == 3){
                        if (callback != null) callback.completion(false,null);
                    }else{
                        downloadBorder(currIndex+1,bi,urlList,fileNameList,callback);
                    }
                }
            }

            @Override
            public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
            }

            @Override
            public void onProgress(int what, int progress, long fileCount, long speed) {
            }

            @Override
            public void onFinish(int what, String filePath) {
                // Recording the downloaded version makes isBorderReady true, and the debounced
                // save persists it.
                bi.borderVersionL = bi.borderVersion;
                saveBorderInfo();
                if(callback != null){
                    callback.completion(true,filePath);
                }
            }

            @Override
            public void onCancel(int what) {
                if(currIndex == 3){
                    if (callback != null) callback.completion(false,null);
                }else{
                    downloadBorder(currIndex+1,bi,urlList,fileNameList,callback);
                }

            }
        });
    }
    /**
     * Removes every #1, #2 and #3 marker, so sBorderPath + a_b#1.svg_dtmp becomes sBorderPath +
     * a_b.svg_dtmp; an empty or null name is returned unchanged.
     */
    protected static String getSaveFileName(String fileName){
        if(DzString.isEmpty(fileName)) return fileName;
        return fileName.replace("#1","").replace("#2","").replace("#3","");
    }
    protected static void setBorderInfo(Border.BorderInfos info) {
        if (info == null || info.items == null) return;
        boolean notify = false;
        synchronized (DzApplication.LOCK) {
            // When the incoming list equals the current one, nothing is merged or swapped, but the
            // broadcast and save below still run.
            notify = info.compareTo(sBorderInfos) != Base.CResult.Equal;
            if (notify) {
                // A list fresh from the server has no local state, so versionL and each
                // borderVersionL are copied from the previous entry with the same URL key.
                info.versionL = sBorderInfos.versionL;
                // 更新里面的版本号
                for (Border.BorderInfo bi : info.items) {
                    String url = DzString.toKey(bi.downloadURL);
                    if (sInfoMap == null || !sInfoMap.containsKey(url)) {
                        continue;
                    }
                    Border.BorderInfo bil = sInfoMap.get(url);
                    if (bil == null) continue;
                    bi.borderVersionL = bil.borderVersionL;
                    if (isBorderReady(bi)) {
                        // A downloaded entry whose file has disappeared gets both versions
                        // cleared, so it reads as not ready.
                        if (!DzFile.exists(getBorderFile(bi))) {
                            bi.borderVersion = bi.borderVersionL = null;
                        }
                    }
                }
            }
        }
        if (notify) {
            // The new key map is built outside the lock. Files of borders whose key is missing
            // from it are deleted before the swap.
            Map<String, Border.BorderInfo> infoMap = new HashMap<>();
            for (Border.BorderInfo bi : info.items) {
                infoMap.put(DzString.toKey(bi.downloadURL), bi);
            }
            synchronized (DzApplication.LOCK) {
                for (String url : sInfoMap.keySet()) {
                    if (!infoMap.containsKey(url)) {
                        DzFile.delete(getBorderFile(sInfoMap.get(url)));
                    }
                }
                sBorderInfos = info;
                sInfoMap = infoMap;
                // Stamping the current format lets the next init accept the saved file.
                sBorderInfos.fileVersion = FileVersion;
            }
        }
        // Runs whether or not the list changed, so listeners receive the current catalog every
        // time.
        piBorderChanged.sendBroadcast(WhatBorderList, sBorderInfos);
        saveBorderInfo();
    }

    /**
     * Coalesces saves: only one runnable is posted on the main handler with a 100 ms delay, and
     * calls within that window add nothing. The runnable copies the JSON and clears itself under
     * the lock, then writes outside it to the file for the list's language.
     */
    protected static void saveBorderInfo() {
        synchronized (DzApplication.LOCK) {
            if (sAutoSaveRunnable == null) {
                sAutoSaveRunnable = () -> {
                    String json = null;
                    synchronized (DzApplication.LOCK) {
                        json = sBorderInfos.toString();
                        sAutoSaveRunnable = null;
                    }
                    String lang = sBorderInfos.language;
                    DzFile.saveString(FilePathManager.sBorderPath + fnBorders_startName + lang + fnBorders_endExt, json);
                };
                DzHandler.getMainHandler().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }

    /**
     * Receives true and the local file path on success, or false and null on failure.
     */
    public interface OnBorderDownloadCallback{
        void completion(boolean success,String filePath);
    }
}
