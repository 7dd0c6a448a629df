/*
 * Keeps the current logo catalogue for the app language and the cached logo image files. init
 * loads the per-language cache file on a worker thread, discards it if its fileVersion is older
 * than FileVersion, installs it, and then asks the server for the catalogue version. A different
 * server version triggers a full catalogue fetch. setLogoInfo is the single point that replaces
 * the static catalogue and URL map under DzApplication.LOCK, deletes cached images whose version
 * changed, broadcasts piLogoChanged and schedules a delayed save. Images are downloaded on demand
 * through the NoHttp queue, a file already present is reused, and fini flushes any save still
 * pending.
 */
package com.syrovia.cloud.logo;

import android.text.TextUtils;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.net.RequestUtil;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片模块管理器
 */
public class LogoManager implements IDzManager {
    /**
     * 保存Logo信息的文件版本号
     */
    public static final String FileVersion = "1.3";

    /**
     * The cache file name is these two parts around the language ID. For example, langID en gives
     * Logos.en.bin.
     */
    public static final String fnLogos_startName = "Logos."; // 本地缓存记录信息的文件名称：Logos.'language'.bin
    public static final String fnLogos_endExt = ".bin"; // 本地缓存记录信息的文件名称：Logos.'language'.bin

    /**
     * Sent as the loginID argument of both the version request and the catalogue request.
     */
    public static final String sWebAPI = DzString.simpleEncrypt(
            DzResource.getString(R.string.webapi_logo_type, DzString.simpleEncrypt("Label")));

    /**
     * Used both as the broadcast what for catalogue changes and as the what of each download
     * request.
     */
    public static final int WhatLogoList = 1; // 当Logo信息列表发生变化时

    /**
     * Logo变化通知
     */
    public static final ProcessIntent piLogoChanged = new ProcessIntent();

    /**
     * 当前加载的图片信息列表
     */
    protected static Logo.LogoInfos sLogoInfos = new Logo.LogoInfos();

    /**
     * 内部的图片信息映射列表
     */
    protected static Map<String, Logo.LogoInfo> sInfoMap = new HashMap<>();

    /**
     * 触发延时存储的标志锁
     */
    protected static Runnable sAutoSaveRunnable = null;

    /**
     * 初始化本模块的信息
     */
    public static void init() {
        // 启动一个后台线程
        new WorkThread() {
            @Override
            public void loop() {
                // The cache is chosen by the language in effect when init runs.
                String langID = DzApplication.getActualLanguage().langID;
                Logo.LogoInfos logoInfos = null;
                String str = DzFile.loadString(FilePathManager.sLogoPath + fnLogos_startName + langID + fnLogos_endExt);
                if (!TextUtils.isEmpty(str)) {
                    logoInfos = Logo.LogoInfos.parse(str, Logo.LogoInfos.class);
                    // Compares the version strings ignoring case. A cache stamped 1.2 sorts below
                    // 1.3 and is thrown away, the same as a file that is missing or cannot be
                    // parsed.
                    if (logoInfos != null && DzString.compareToIgnoreCase(logoInfos.fileVersion, FileVersion) < 0) {
                        logoInfos = null;
                    }
                }
                // Falls back to an empty catalogue so that setLogoInfo is never called with null.
                if (logoInfos == null) {
                    logoInfos = new Logo.LogoInfos();
                }
                // 设置一个LogoInfos信息
                setLogoInfo(logoInfos);

                // 检测本次使用的Logo版本档案
                checkLogoVersion(true);
            }
        }.start(4);
    }

    /**
     * 结束本模块
     */
    public static void fini() {
        // 检测是否保存Logo信息
        synchronized (DzApplication.LOCK) {
            // Runs the pending save right away on this thread. Java monitors are reentrant, so the
            // runnable's own lock on DzApplication.LOCK does not deadlock here.
            if (sAutoSaveRunnable != null) {
                sAutoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
        }
    }

    /**
     * 检测Logo图片版本档案信息，如果服务器有新档案，立即请求更新到服务器上最新的版本档案信息
     */
    public static void checkLogoVersion() {
        // The public no-argument form stays silent on failure.
        checkLogoVersion(false);
    }

    /**
     * 检测Logo图片版本档案信息，如果服务器有新档案，立即请求更新到服务器上最新的版本档案信息
     *
     * @param shownToast 是否需要显示异常。true-需要显示，false-不需要显示。
     */
    public static void checkLogoVersion(final boolean shownToast) {
        Map<String, String> args = new HashMap<>();
        args.put("loginID", sWebAPI);
        // The language argument is sent only when GlobalManager enables it, the same as in
        // refreshLogoInfo.
        if (GlobalManager.sWebApiLanguage) {
            args.put("language", DzApplication.getActualLanguage().langID);
        }
        String url = LoginManager.sCloudURL + "/api/version/logo";
        ApiResult.request(url, args, RequestMethod.GET, ApiResult.Version.class, new ApiResult.Listener<ApiResult.Version>() {
            @Override
            public void onSucceed(ApiResult.Version t) {
                super.onSucceed(t);
                boolean needUpdate = false;
                synchronized (DzApplication.LOCK) {
                    // Any difference counts, not only a newer version. For example, a local null
                    // and a server value of 5 both trigger a refresh.
                    if (!TextUtils.equals(sLogoInfos.version, t.version)) {
                        // 需要更新本地的图片信息
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    // The fetch runs outside the lock; its reply arrives later through
                    // setLogoInfo.
                    refreshLogoInfo(shownToast);
                }
            }

            @Override
            public void onFailed(ApiResult result) {
                // Errors stay silent unless the caller asked for toasts; init asks for them.
                if (shownToast) {
                    super.onFailed(result);
                }
            }
        });
    }

    /**
     * 获取服务器上最新的Logo图片档案信息
     *
     * @param shownToast 是否需要显示异常。true-需要显示，false-不需要显示。
     */
    public static void refreshLogoInfo(final boolean shownToast) {
        Map<String, String> args = new HashMap<>();
        args.put("loginID", sWebAPI);
        if (GlobalManager.sWebApiLanguage) {
            args.put("language", DzApplication.getActualLanguage().langID);
        }
        String url = LoginManager.sCloudURL + "/api/logo";
        ApiResult.request(url, args, RequestMethod.GET, Logo.LogoInfos.class, new ApiResult.Listener<Logo.LogoInfos>() {
            @Override
            public void onSucceed(Logo.LogoInfos t) {
                // The fetched catalogue replaces the current one through setLogoInfo, which also
                // broadcasts and saves.
                super.onSucceed(t);
                // 设置一个LogoInfos信息
                setLogoInfo(t);
            }

            @Override
            public void onFailed(ApiResult result) {
                if (shownToast) {
                    super.onFailed(result);
                }
            }
        });
    }

    /**
     * 获取当前的LogoInfos信息
     */
    public static Logo.LogoInfos getLogoInfos() {
        synchronized (DzApplication.LOCK) {
            // Returns the shared object current at that moment. A later setLogoInfo swaps in a
            // different object rather than changing this one in place.
            return sLogoInfos;
        }
    }

    /**
     * 获取当前Logo档案的缓存路径名称
     *
     * @param logoInfo 指定的Logo文件信息
     * @return 如果存在指定的Logo，返回Logo文件的路径名称，否则返回null
     */
    public static String getLogoFile(Logo.LogoInfo logoInfo) {
        // Builds the same path as LogoInfo.getLogoFile, so the two must change together.
        if (logoInfo != null && !TextUtils.isEmpty(logoInfo.downloadURL)) {
            return FilePathManager.sLogoPath + logoInfo.downloadURL.replace('/', '_') + "_dtmp";
        } else {
            return null;
        }
    }

    /**
     * 判断是否需要下载指定的Logo
     *
     * @param logoInfo   指定的Logo文件信息
     * @param onDownLoad 回调接口函数
     */
    public static void refreshLogoDownloadState(Logo.LogoInfo logoInfo, OnLogoDownloadCallback onDownLoad) {
        if (logoInfo == null) {
            // 回调处理，指定的文件不存在
            if (onDownLoad != null) {
                // A null entry is reported as failure with no file.
                onDownLoad.completion(false, null);
            }
            return;
        }
        String file = logoInfo.getLogoFile();
        if (DzString.isEmpty(file)) {
            // 回调处理，指定的文件不存在
            if (onDownLoad != null) {
                // An entry without a download URL has no cache path and is reported the same way.
                onDownLoad.completion(false, null);
            }
            return;
        }

        // The download URL is relative, so it is URL-encoded and appended to the cloud URL after a
        // separator.
        String url = LoginManager.sCloudURL + File.separator + DzString.urlEncode(logoInfo.downloadURL);
        downloadLogo(url, file, onDownLoad);
    }

    /**
     * 对指定的Logo进行下载
     *
     * @param url        下载指定文件的URL地址
     * @param file       下载保存文件的路径
     * @param onDownLoad 完成回调
     */
    private static void downloadLogo(String url, String file, OnLogoDownloadCallback onDownLoad) {
        // An existing file is trusted without a version check, because setLogoInfo deletes cache
        // files whose version changed.
        if (DzFile.exists(file) && onDownLoad != null) {
            // 下载文件已成功，回调进行处理
            onDownLoad.completion(true, file);
            return;
        }

        // Saves under sLogoPath with the cache file's name, so a finished download sits at exactly
        // the path getLogoFile returns.
        DownloadRequest request = NoHttp.createDownloadRequest(url, FilePathManager.sLogoPath, DzFile.getFileName(file), false, false);
        // Applies the shared request parameters that other requests also use.
        RequestUtil.unifyRequestParams(request);

        // what：区分下载，即使多个下载使用的是同一个下载监听。
        // request：请求对象。
        // downloadListener：下载监听listener。
        NoHttp.getDownloadQueueInstance().add(WhatLogoList, request, new DownloadListener() {
            @Override
            public void onDownloadError(int what, Exception exception) {
                // 下载错误，回调进行处理
                synchronized (DzApplication.LOCK) {
                    // The error callback runs while holding DzApplication.LOCK, unlike the finish
                    // and cancel callbacks.
                    if (onDownLoad != null) {
                        onDownLoad.completion(false, null);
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
                // 下载文件已成功，回调进行处理
                if (onDownLoad != null) {
                    // Reports the path that NoHttp wrote the file to.
                    onDownLoad.completion(true, filePath);
                }
            }

            @Override
            public void onCancel(int what) {
                // 取消下载，回调进行处理
                if (onDownLoad != null) {
                    // A cancelled download is reported the same way as a failure.
                    onDownLoad.completion(false, null);
                }
            }
        });
    }

    /**
     * 保存新的LogoInfos对象信息
     *
     * @param logoInfos 新的LogoInfos对象信息
     */
    protected static void setLogoInfo(Logo.LogoInfos logoInfos) {
        // A null catalogue or item list is ignored completely, with no broadcast and no save. Any
        // other input is always broadcast and saved, even when it equals the current one.
        if (logoInfos == null || logoInfos.items == null) return;

        // 用新的LogoInfos来更新本地的LogoInfos，并且删除版本已变化的Logo文件
        synchronized (DzApplication.LOCK) {
            // 1、如果本地Logo文件信息发现变换，先删除所有变化过的本地Logo文件
            if (logoInfos.compareTo(sLogoInfos) != Base.CResult.Equal) {
                // 1.1 对比新旧信息，删除版本有变化的本地Logo文件
                for (Logo.LogoInfo logoInfo : logoInfos.items) {
                    // Old and new entries are matched by the key of their download URL.
                    String key = DzString.toKey(logoInfo.downloadURL);
                    if (sInfoMap != null && sInfoMap.containsKey(key)) {
                        Logo.LogoInfo oldLogoFile = sInfoMap.get(key);
                        // A version change deletes the old cached image, so the next downloadLogo
                        // fetches it again. For example, an old version 2 against a new 3 deletes
                        // the file, while versions that differ only in case keep it.
                        if (oldLogoFile != null && !DzString.equalsIgnoreCase(logoInfo.logoVersion, oldLogoFile.logoVersion)) {
                            // 删除文件
                            DzFile.delete(getLogoFile(oldLogoFile));
                        }
                    }
                }

                // 1.2 创建新的Logo信息Map映射
                Map<String, Logo.LogoInfo> map = new HashMap<>();
                for (Logo.LogoInfo logoInfo : logoInfos.items) {
                    // If two items share a download URL, the later one wins in the map.
                    map.put(DzString.toKey(logoInfo.downloadURL), logoInfo);
                }
                // 1.3 直接设置，不调用set函数处理
                sLogoInfos = logoInfos;
                sInfoMap = map;
                // The stamp lets the saved cache pass the FileVersion check in init.
                sLogoInfos.fileVersion = FileVersion;
            }
        }

        // 触发刷新
        piLogoChanged.sendBroadcast(WhatLogoList, sLogoInfos);
        // 记录本次Logo信息档案
        saveLogoInfo();
    }

    /**
     * 触发自动保存Logo信息档案
     */
    protected static void saveLogoInfo() {
        synchronized (DzApplication.LOCK) {
            // Changes are debounced: while a save is pending, further calls add nothing, and the
            // single save writes whatever state is current when it runs.
            if (sAutoSaveRunnable == null) {
                sAutoSaveRunnable = () -> {
                    String str = null;
                    synchronized (DzApplication.LOCK) {
                        // Serializes and clears the pending flag under the lock, so a change made
                        // after this point schedules a new save. The file write itself happens
                        // outside the lock.
                        str = sLogoInfos.toString();
                        sAutoSaveRunnable = null;
                    }
                    String language = sLogoInfos.language;

                    // The file name comes from the catalogue's own language field, not from the
                    // current app language.
                    DzFile.saveString(FilePathManager.sLogoPath + fnLogos_startName + language + fnLogos_endExt, str);
                };
                // The save runs on the main thread after 100 ms.
                DzHandler.getMainHandler().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }

    // 对指定的Logo进行下载完成回调函数接口
    public interface OnLogoDownloadCallback {
        /**
         * Receives true with the local file path on success, and false with null otherwise.
         */
        public void completion(boolean result, String file);
    }

}
