/*
 * Keeps the catalog of logo entries in memory, in a per-language cache file and in step with the
 * cloud server, and downloads each entry's image into a local cache. init loads the cached JSON on
 * a worker thread, clears the local version of any entry whose image file is missing, then
 * installs the catalog through setLogoInfos and asks the server for its version. When the server
 * version differs, refreshLogoInfos fetches the full list, and setLogoInfos swaps the shared
 * static catalog and its URL-keyed map under DzApplication.LOCK, deletes images of dropped
 * entries, broadcasts the change and queues downloads. DownloadStatus runs at most three downloads
 * at a time, and saves are merged into one delayed runnable on the main handler. Public readers
 * block in waitReady until the init stage reaches 2.
 */
package com.syrovia.yinlifun.cloud;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.net.DzNetUtil;
import com.syrovia.net.RequestUtil;
import com.syrovia.view.DzContext;
import com.syrovia.view.DzHandler;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 【标贴管理】
 * Logo 管理器
 */
public class LogoManager implements IDzManager {
    public static final DzLog Log = DzLog.getLog("LogoManager");

    /**
     * 标贴变化时发送的广播请求参数
     */
    static public final int WhatLogoList = 1;

    /**
     * 管理器的广播请求定义
     */
    static public final ProcessIntent piLogoChanged = new ProcessIntent();

    /**
     * Web API 访问时携带的 loginID 参数
     */
    public static final String sWebAPI = "inniFun,svg";

    /**
     * 标贴消息配置文件格式，用于处理软件升级导致的配置文件格式变化
     */
    public static final String FileVersion = "1.3";

    /**
     * 下载标贴缓存文件名的前缀和后缀定义
     */
    public static final String fnLogos_startName = "Logos.";
    /**
     * The cache file name is prefix, language ID and extension, so for a language ID such as en it
     * is sLogoPath plus "Logos.en.bin".
     */
    public static final String fnLogos_endExt = ".bin";

    /**
     * 当前的初始化阶段：
     * 0 - 未初始化
     * 1 - 正在初始化基本配置参数
     * 2 - 正在自动下载标贴
     */
    static protected volatile int sInitStage = 0;

    /**
     * 当前版本支持的所有标贴信息
     */
    static protected Logo.LogoInfos sLogoInfos = new Logo.LogoInfos();

    /**
     * 标贴辅助 Map
     */
    static protected Map<String, Logo.LogoInfo> sMapInfos = new HashMap<String, Logo.LogoInfo>();

    /**
     * 自动保存配置参数执行体
     */
    static protected Runnable sAutoSaveRunnable = null;

    /**
     * 初始化管理器
     */
    static public void init() {
        // 1# 初始化并加载本地信息
        sInitStage = 1;
        // The loading runs off the calling thread; anything that calls waitReady meanwhile spins
        // until this thread sets stage 2 further down.
        new WorkThread() {
            @Override
            public void loop() {
                String     lang = DzApplication.getActualLanguage().langID;    // 根据当前设置的显示语言选择配置文件

                String fname = FilePathManager.sLogoPath + fnLogos_startName + lang + fnLogos_endExt;
                Logo.LogoInfos ploads = null;                                       // 从本地配置文件加载的信息
                String json = DzFile.loadString(fname);                             // 1.1 读取本地的配置文件
                if (!TextUtils.isEmpty(json)) {                                     // 1.2 如果局部配置文件存在
                    ploads = Logo.LogoInfos.parse(json, Logo.LogoInfos.class);      // 1.3 解析本地配置参数
                    // The versions are compared as strings, ignoring case, so a cached file whose
                    // fileVersion sorts below FileVersion is dropped here as if it did not exist.
                    if (ploads != null                                              // 1.4 配置文件解析成功
                            && DzString.compareToIgnoreCase(ploads.fileVersion, FileVersion) < 0) {  // 1.5 检查文件格式版本，如果低于当前软件，则强制刷新
                        ploads = null;                                              // 局部配置文件存在但无法成功加载，相当于没有读到配置信息
                    }
                }

                // When the first pass gave nothing, the same file is read and parsed again; in
                // this pass a version mismatch only rewrites fileVersion and schedules a save, and
                // a file that still cannot be parsed becomes an empty catalog that the server will
                // fill.
                if (ploads == null) {                                               // 如果局部配置文件不存在或解析失败，就重新读取配置文件
                    json = DzFile.loadString(fname);
                    ploads = Logo.LogoInfos.parse(json, Logo.LogoInfos.class);      // 读取本地配置解析
                    if (ploads != null                                              // 配置文件是否存在且解析正确
                            && !DzString.equals(ploads.fileVersion, FileVersion)) {  // 检查文件格式版本，如果有差异，需要重新保存
                        ploads.fileVersion = FileVersion;                    // 修改版本号然后重新保存配置文件
                        saveLogoInfos();
                    }
                    if (ploads == null) {                                           // 如果配置文件也读取失败，则生成一个空配置信息类在后续代码中从服务器更新
                        ploads = new Logo.LogoInfos();
                    }
                } else {                                                            // 如果局部配置文件存在，则重新读取各标贴文件的版本，防止有缺失
                    // An entry with a server version but no local version is first treated as
                    // downloaded; if its cache file is then missing, both its local version and
                    // the catalog's versionL are cleared, so downloadLogos will fetch it again
                    // because logoVersionL no longer equals logoVersion.
                    for (Logo.LogoInfo info : ploads.items) {
                        if (DzString.isEmpty(info.logoVersionL)
                                && !DzString.isEmpty(info.logoVersion)) {
                            info.logoVersionL = info.logoVersion;
                        }
                        String f = getLogoFile(info);                               // 根据标贴对象的 URL 计算本地缓存标贴文件名
                        if (!DzFile.exists(f)) {
                            info.logoVersionL = null;
                            ploads.versionL = null;
                        }
                    }
                }

                // The catalog is published before the stage becomes 2, so a waitReady caller never
                // sees stage 2 with an unset catalog.
                sLogoInfos = ploads;                                                // 记录本地的配置信息
                sInitStage = 2;                                                     // 更新初始化阶段为：正在自动下载标贴

                // 2 检查版本更新并完成标贴下载
                setLogoInfos(ploads);                                               // 刷新本地配置相对应的标贴文件
                // Passing true makes a failed version check silent, because this is a background
                // check rather than one the user asked for.
                checkLogoVersion(true);                                             // 刷新服务器端已配置的标贴信息
            }
        }.start(4);
    }

    /**
     * Runs any pending delayed save at once on the calling thread, so catalog changes still
     * waiting for the main handler are written before shutdown.
     */
    public static void fini() {
        synchronized (DzApplication.LOCK) {
            // 把未保存的Logo信息存储起来
            if (sAutoSaveRunnable != null) {
                sAutoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
        }
    }

    /**
     * 从服务器检查标贴的库更新
     */
    public static void checkLogoVersion() {
        checkLogoVersion(false);
    }

    /**
     * Blocks in waitReady until init finishes, then asks the server for its catalog version. Any
     * difference from the local version string, including either side being null, triggers a full
     * refresh; an equal version ends here.
     */
    public static void checkLogoVersion(final boolean auto) {
        waitReady();
        Map<String, String> params = new HashMap<String, String>();
        params.put("loginID", sWebAPI);
        // The language parameter is sent only when the global sWebApiLanguage flag is set, so the
        // same server call can be language-neutral.
        if (GlobalManager.sWebApiLanguage) {
            params.put("language", DzApplication.getActualLanguage().langID);
        }
        ApiResult.request(LoginManager.sCloudURL + "/api/version/logo", params, RequestMethod.GET, ApiResult.Version.class, new ApiResult.Listener<ApiResult.Version>() {
            @Override
            public void onSucceed(final ApiResult.Version result) {
                super.onSucceed(result);

                boolean mustRequest = false;
                synchronized (DzApplication.LOCK) {
                    if (!TextUtils.equals(sLogoInfos.version, result.version)) {
                        mustRequest = true;
                    }
                }

                if (mustRequest) {
                    refreshLogoInfos();
                }
            }

            @Override
            public void onFailed(ApiResult result) {
                // An automatic check fails silently; a manual check lets the base listener handle
                // the failure.
                if (!auto) super.onFailed(result);
            }
        });
    }

    /**
     * 从服务器刷新标贴消息列表
     */
    public static void refreshLogoInfos() {
        waitReady();
        Map<String, String> params = new HashMap<String, String>();
        params.put("loginID", sWebAPI);
        if (GlobalManager.sWebApiLanguage) {
            params.put("language", DzApplication.getActualLanguage().langID);
        }
        ApiResult.request(LoginManager.sCloudURL + "/api/logo", params, RequestMethod.GET, Logo.LogoInfos.class, new ApiResult.Listener<Logo.LogoInfos>() {
            @Override
            public void onSucceed(final Logo.LogoInfos result) {
                super.onSucceed(result);
                // The downloaded list goes through setLogoInfos, which decides whether anything
                // really changed before it saves, broadcasts or downloads.
                setLogoInfos(result);
            }

            @Override
            public void onFailed(ApiResult result) {
                super.onFailed(result);
            }
        });
    }

    /**
     * 获取所有的标贴消息
     *
     * @return 返回一个当前的标贴消息列表，你不能修改这个列表！
     */
    public static Logo.LogoInfos getLogoInfos() {
        waitReady();
        synchronized (DzApplication.LOCK) {
            // The shared instance is returned as it is; the lock only orders this read with the
            // swaps in setLogoInfos.
            return sLogoInfos;
        }
    }

    /**
     * 获取所有的标贴的分组信息，返回从一级分组名称到标贴信息的映射关系
     */
    public static LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> getLogoMaps() {
        // Builds a two-level grouping from each entry's groupName split on "/". LinkedHashMap
        // keeps the order in which groups first appear in the catalog. For example, the entries
        // "A/B", "A/C" and "D/B" give A mapped to B and C, and D mapped to B. The grouping is
        // rebuilt on every call.
        LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> ret = new LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>>();

        Logo.LogoInfos infos = getLogoInfos();
        if (infos == null) {
            return null;
        }

        if (infos.items != null) {
            for (Logo.LogoInfo i : infos.items) {
                String[] groups = DzString.split(i.groupName, "/");
                // A groupName that does not split into exactly two parts, such as "A" or "A/B/C",
                // keeps the entry out of every group.
                if (groups == null || groups.length != 2) {
                    continue;
                }

                String primary = groups[0];
                String secondary = groups[1];

                if (ret.containsKey(primary)) {
                    LinkedHashMap<String, List<Logo.LogoInfo>> subMap = ret.get(primary);
                    if (subMap.containsKey(secondary)) {
                        List<Logo.LogoInfo> itemList = subMap.get(secondary);
                        itemList.add(i);
                    } else {
                        List<Logo.LogoInfo> itemList = new ArrayList<Logo.LogoInfo>();
                        itemList.add(i);
                        subMap.put(secondary, itemList);
                    }
                } else {
                    LinkedHashMap<String, List<Logo.LogoInfo>> subMap = new LinkedHashMap<String, List<Logo.LogoInfo>>();
                    List<Logo.LogoInfo> itemList = new ArrayList<Logo.LogoInfo>();
                    itemList.add(i);
                    subMap.put(secondary, itemList);

                    ret.put(primary, subMap);
                }
            }
        }

        return ret;
    }

    /**
     * 获取所有的一级标贴分组列表
     */
    public static List<String> getLogoPrimaryGroupList() {
        // The primary group names come back in the order they first appear in the catalog.
        LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> infoMap = getLogoMaps();
        List<String> ret = new ArrayList<String>();

        if (infoMap != null) {
            for (Map.Entry<String, LinkedHashMap<String, List<Logo.LogoInfo>>> i : infoMap.entrySet()) {
                ret.add(i.getKey());
            }
        }

        return ret;
    }

    /**
     * 获取指定一级分组的所有二级分组列表
     */
    public static List<String> getLogoSecondaryGroupList(String primary) {
        List<String> ret = new ArrayList<String>();
        // An empty or unknown primary group gives an empty list rather than null.
        if (DzString.isEmpty(primary)) {
            return ret;
        }

        LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> infoMap = getLogoMaps();
        if (infoMap != null && infoMap.containsKey(primary)) {
            LinkedHashMap<String, List<Logo.LogoInfo>> subMap = infoMap.get(primary);
            if (subMap != null) {
                for (Map.Entry<String, List<Logo.LogoInfo>> i : subMap.entrySet()) {
                    ret.add(i.getKey());
                }
            }
        }

        return ret;
    }

    /**
     * 获取指定的二级分组中的所有标贴列表
     */
    public static List<Logo.LogoInfo> getLogoInfoList(String totalGroup) {
        List<Logo.LogoInfo> ret = new ArrayList<Logo.LogoInfo>();
        if (DzString.isEmpty(totalGroup)) {
            return ret;
        }

        // totalGroup must have the form "primary/secondary"; any other shape returns an empty
        // list.
        String[] groups = DzString.split(totalGroup, "/");
        if (groups == null || groups.length != 2) {
            return ret;
        }

        LinkedHashMap<String, LinkedHashMap<String, List<Logo.LogoInfo>>> infoMap = getLogoMaps();
        if (infoMap != null && infoMap.containsKey(groups[0])) {
            LinkedHashMap<String, List<Logo.LogoInfo>> subMap = infoMap.get(groups[0]);
            if (subMap != null && subMap.containsKey(groups[1])) {
                // The list comes from a grouping built for this call, but its elements are the
                // shared LogoInfo objects of the catalog.
                ret = subMap.get(groups[1]);
            }
        }

        return ret;
    }

    /**
     * 判断当前标贴文件是否已成功下载
     */
    public static boolean isLogoReady(Logo.LogoInfo info) {
        // Ready only means the entry has a non-empty local version; the file itself is not checked
        // here, because init and setLogoInfos already clear the local version when the file is
        // missing.
        return info != null && !TextUtils.isEmpty(info.logoVersionL);
    }

    /**
     * 根据标贴信息返回其对应的缓存文件名
     *
     * @param info 标贴对象
     * @return 对应的缓存文件名，当文件不存在时仍返回文件名用于在后续的逻辑中创建文件
     */
    public static String getLogoFile(Logo.LogoInfo info) {
        if (info == null || TextUtils.isEmpty(info.downloadURL)) {
            return null;
        }
        // The file name comes from the download URL with every '/' turned into '_', so
        // "logo/a.png" becomes sLogoPath plus "logo_a.png_dtmp". An entry with no URL has no cache
        // file and returns null.
        return FilePathManager.sLogoPath + info.downloadURL.replace('/', '_') + "_dtmp";
    }

    /**
     * 根据标贴信息加载其对应的缓存标贴图片
     *
     * @param info 标贴对象
     */
    public static Bitmap getLogoImage(Logo.LogoInfo info) {
        String fn = getLogoFile(info);
        return DzBitmap.loadFile(fn);
    }

    /**
     * 根据标贴信息加载其对应的缓存标贴图片
     *
     * @param info      标贴对象
     * @param reqWidth  指定要求图片宽度
     * @param reqHeight 指定要求图片高度
     * @param maxMemory 指定要求图片最大内存大小
     */
    public static Bitmap getLogoImage(Logo.LogoInfo info, int reqWidth, int reqHeight, int maxMemory) {
        String fn = getLogoFile(info);
        return DzBitmap.loadFile(fn, reqWidth, reqHeight, maxMemory);
    }

    /**
     * 根据 JSON 格式的标贴方案信息刷新下载标贴文件
     */
    protected static int setLogoInfos(String json) {
        // Empty or unparsable JSON returns -1, the same code as a catalog with no change.
        if (TextUtils.isEmpty(json)) {
            return -1;
        }

        Logo.LogoInfos infos = Logo.LogoInfos.parse(json, Logo.LogoInfos.class);
        if (infos == null) {
            return -1;
        }

        return setLogoInfos(infos);
    }

    /**
     * 根据解析好的标贴方案信息刷新下载标贴文件
     *
     * @return -1 表示方案无效或没有变化； 0 表示方案有效但有变化刷新； >0 表示下载中
     */
    protected static int setLogoInfos(Logo.LogoInfos logoInfos) {
        // Brings a new catalog into the shared state. After init, the local versions of unchanged
        // URLs are carried over so that only new or outdated images are downloaded. Example return
        // values: unchanged with nothing pending gives -1, changed with all images present gives
        // 0, and four images still to fetch gives 4.
        if (logoInfos == null || logoInfos.items == null) {
            return -1;
        }

        // 先判断该方案与现有标贴信息是否发生变化，如果没有变化就不用再刷新了
        boolean isChanged = false;
        synchronized (DzApplication.LOCK) {
            if (sInitStage >= 2) {   // 只有在初始化后才需要判断
                // Once init is done, local download state is carried over only when the new
                // catalog differs; entries whose URL is not in sMapInfos get a null local version,
                // so they are queued for download.
                isChanged = logoInfos.compareTo(sLogoInfos) != Base.CResult.Equal;

                if (isChanged) {
                    logoInfos.versionL = sLogoInfos.versionL;

                    // 把新的标贴与原有地标贴进行比对，除了新标贴文件无需处理外，其它的均可相互拷贝版本号
                    for (Logo.LogoInfo s : logoInfos.items) {
                        String key = DzString.toKey(s.downloadURL);
                        if (sMapInfos.containsKey(key)) {
                            s.logoVersionL = sMapInfos.get(key).logoVersionL;
                            // A carried-over entry that counts as ready but whose cache file is
                            // gone is reset, together with the catalog's versionL.
                            if (isLogoReady(s)) {
                                String f = getLogoFile(s);                               // 根据标贴对象的 URL 计算本地缓存标贴文件名
                                if (!DzFile.exists(f)) {
                                    s.logoVersionL = null;
                                    logoInfos.versionL = null;
                                }
                            }
                        } else {
                            s.logoVersionL = null;
                        }
                    }
                }
            } else {    // 在初始化前需要重新判断已有的标贴文件是否都存在
                // Before stage 2 there is no previous map to compare with, so each entry's file is
                // checked for existence and the catalog is always treated as changed.
                for (Logo.LogoInfo s : logoInfos.items) {
                    String f = getLogoFile(s);                               // 根据标贴对象的 URL 计算本地缓存标贴文件名
                    if (!DzFile.exists(f)) {
                        s.logoVersionL = null;
                        logoInfos.versionL = null;
                    }
                }

                isChanged = true;
            }
        }

        if (isChanged) {
            // 标贴发生变化
            // 把下载的URL作为键值重建标贴Map
            Map<String, Logo.LogoInfo> logoInfoMap = new HashMap<String, Logo.LogoInfo>();
            // The map is keyed by the normalised download URL, so if two entries share a URL only
            // the last one is kept.
            for (Logo.LogoInfo s : logoInfos.items) {
                logoInfoMap.put(DzString.toKey(s.downloadURL), s);
            }

            // 检查标贴变化情况，自动删除不存在的原有标贴图片
            synchronized (DzApplication.LOCK) {
                // Images whose URL was in the old map but is not in the new one are deleted from
                // the cache.
                for (String s : sMapInfos.keySet()) {
                    if (!logoInfoMap.containsKey(s)) {
                        DzFile.delete(getLogoFile(sMapInfos.get(s)));
                    }
                }

                sLogoInfos = logoInfos;
                sMapInfos = logoInfoMap;
                sLogoInfos.fileVersion = FileVersion;     //　重新把文件版本号赋为当前版本
            }
            // The broadcast is sent after the lock is released and carries the newly installed
            // catalog.
            piLogoChanged.sendBroadcast(WhatLogoList, sLogoInfos);
        }

        // Saving and downloading happen only from stage 2 on; downloadLogos(true) queues whatever
        // is still outdated, even when nothing changed.
        if (sInitStage >= 2) {
            if (isChanged) {
                saveLogoInfos();
            }

            int downloadCount = downloadLogos(true);
            if (downloadCount > 0) {
                return downloadCount;
            }
        }

        return isChanged ? 0 : -1;
    }

    /**
     * Tracks one batch of image downloads, with queued entries and running requests both keyed by
     * the normalised download URL. Its methods change these maps only while DzApplication.LOCK is
     * held.
     */
    static class DownloadStatus {
        /**
         * Becomes true when any download in this batch fails.
         */
        boolean errorOccured;

        /**
         * Entries queued but not yet started.
         */
        final Map<String, Logo.LogoInfo> waitingLogos = new HashMap<String, Logo.LogoInfo>();

        /**
         * Requests currently running, at most three after each triggerRequests call.
         */
        final Map<String, DownloadRequest> mapRequests = new HashMap<String, DownloadRequest>();

        /**
         * Counts cache files moved into place successfully; every fifth one triggers an interim
         * broadcast.
         */
        int finishedCount;

        /**
         * Starts queued downloads until three are running. Callers hold DzApplication.LOCK,
         * because the maps are shared with the download callbacks.
         */
        void triggerRequests() {
            while (!waitingLogos.isEmpty() && mapRequests.size() < 3) {
                final Logo.LogoInfo logoInfo = DzArrays.first(waitingLogos.values());
                // The entry is removed from the waiting map before it is added to mapRequests, so
                // it is in exactly one of the two maps once this step is done.
                waitingLogos.remove(DzString.toKey(logoInfo.downloadURL));
                String downloadURL = LoginManager.sCloudURL + File.separator + DzString.urlEncode(logoInfo.downloadURL);
                // The temporary file keeps the extension of the final cache file name.
                final String tempFileName = DzApplication.getTempFileName(FilePathManager.sTempPath, DzFile.getExtName(getLogoFile(logoInfo)));
                DownloadRequest downloadRequest = NoHttp.createDownloadRequest(downloadURL, FilePathManager.sTempPath, tempFileName, false, false);
                RequestUtil.unifyRequestParams(downloadRequest);

                NoHttp.getDownloadQueueInstance().add(1, downloadRequest, new DownloadListener() {
                    @Override
                    public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                    }

                    @Override
                    public void onProgress(int what, int progress, long fileCount, long speed) {
                    }

                    @Override
                    public void onFinish(int what, final String fileName) {
                        // The file move runs on a worker thread, while onFinished below frees the
                        // download slot at once, so the next download can start before this move
                        // completes.
                        new WorkThread() {
                            @Override
                            public void loop() {
                                String toFileName = LogoManager.getLogoFile(logoInfo);
                                DzFile.delete(toFileName);
                                // The map values are the same objects as the catalog items, so
                                // setting logoVersionL here also marks the catalog entry as
                                // downloaded.
                                if (DzFile.move(fileName, toFileName)) {
                                    boolean isLast = false;
                                    synchronized (DzApplication.LOCK) {
                                        String k = DzString.toKey(logoInfo.downloadURL);
                                        if (sMapInfos.containsKey(k)) {
                                            sMapInfos.get(k).logoVersionL = logoInfo.logoVersion;

                                            // The whole catalog counts as downloaded only when
                                            // every entry's local version equals its server
                                            // version; its versionL is then set to version.
                                            isLast = true;  // 判断所有的标贴是否都已处理完成
                                            for (Logo.LogoInfo s : sLogoInfos.items) {
                                                if (!TextUtils.equals(s.logoVersionL, s.logoVersion)) {
                                                    isLast = false;
                                                    break;
                                                }
                                            }

                                            if (isLast) {
                                                sLogoInfos.versionL = sLogoInfos.version;
                                            }

                                            // 先保存状态
                                            saveLogoInfos();

                                            // 判断是否需要在过程中更新
                                            ++finishedCount;
                                            // Listeners are told when all entries are done and
                                            // also after every fifth success, for example at 5, 10
                                            // and 15, so progress shows during long batches.
                                            isLast = isLast || finishedCount % 5 == 0;
                                        }

                                        if (isLast) {
                                            piLogoChanged.sendBroadcast(WhatLogoList, sLogoInfos);
                                        }
                                    }
                                } else {
                                    // If the move fails, the temporary file is discarded and the
                                    // version stays outdated, so the next downloadLogos call
                                    // retries it.
                                    DzFile.delete(fileName);
                                }
                            }
                        }.start(4);

                        onFinished(logoInfo, true);
                    }

                    @Override
                    public void onCancel(int what) {
                        // A cancelled download only frees its slot; the entry stays outdated.
                        onFinished(logoInfo, false);
                    }

                    @Override
                    public void onDownloadError(int what, Exception exception) {
                        synchronized (DzApplication.LOCK) {
                            if (!errorOccured) {
                                errorOccured = true;
                            }
                            onFinished(logoInfo, false);
                        }
                    }
                });
                if (downloadRequest != null) {
                    mapRequests.put(DzString.toKey(logoInfo.downloadURL), downloadRequest);
                }
            }
        }

        // logoInfo 是否还在下载列表中
        boolean contains(Logo.LogoInfo logoInfo) {
            String key = DzString.toKey(logoInfo.downloadURL);
            synchronized (DzApplication.LOCK) {
                return mapRequests.containsKey(key) || waitingLogos.containsKey(key);
            }
        }

        // logoInfo 下载完成的处理
        void onFinished(Logo.LogoInfo logoInfo, boolean downOk) {
            synchronized (DzApplication.LOCK) {
                // Frees the slot and starts the next queued download. When nothing is left, the
                // batch is dropped, so the next downloadLogos call starts a new one with its
                // counters at zero.
                mapRequests.remove(DzString.toKey(logoInfo.downloadURL));
                triggerRequests();
                if (mapRequests.isEmpty() && waitingLogos.isEmpty()) {
                    sDownloadStatus = null;
                }
            }
        }
    }

    /**
     * The single running download batch, or null when idle; it is read and replaced under
     * DzApplication.LOCK.
     */
    static DownloadStatus sDownloadStatus;

    /**
     * 根据标贴配置和当前网络类型情况刷新下载，未强制时只在 WiFi 下下载
     */
    protected static int downloadLogos(boolean byState) {
        // When byState is true the Wi-Fi check is skipped; setLogoInfos always passes true.
        if (!byState) {
            if (!DzNetUtil.isActiveWifi(DzContext.getApplicationContext())) {
                return 0;
            }
        }

        synchronized (DzApplication.LOCK) {
            if (sDownloadStatus == null) {
                sDownloadStatus = new DownloadStatus();
            }

            // Entries whose local version differs from the server version are queued unless they
            // are already waiting or running, so repeated calls do not queue the same download
            // twice.
            for (Logo.LogoInfo s : sLogoInfos.items) {
                if (!TextUtils.equals(s.logoVersionL, s.logoVersion)
                        && !sDownloadStatus.contains(s)) {
                    String key = DzString.toKey(s.downloadURL);
                    sDownloadStatus.waitingLogos.put(key, s);
                }
            }

            sDownloadStatus.triggerRequests();
            // Returns the number of outstanding downloads: with seven outdated entries and an idle
            // queue, three start and four wait, giving 7.
            return sDownloadStatus.mapRequests.size() + sDownloadStatus.waitingLogos.size();
        }
    }

    /**
     * 确保管理器已初始化完成
     */
    protected static void waitReady() {
        // Checks every 50 ms and blocks the caller until init's worker thread sets stage 2; an
        // interrupt ends the wait early, possibly before stage 2.
        while (sInitStage != 2) {
            try {
                Thread.sleep(50);
            } catch (Throwable e) {
                break;
            }
        }
    }

    /**
     * 保存标贴消息配置参数到本地配置文件，该动作不会导致程序卡顿
     */
    protected static void saveLogoInfos() {
        synchronized (DzApplication.LOCK) {
            // Only one save is pending at a time; further calls before it runs are absorbed, and
            // because the runnable serialises the catalog when it runs, it still records those
            // later changes.
            if (sAutoSaveRunnable == null) {
                sAutoSaveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String json;
                        String fname;
                        synchronized (DzApplication.LOCK) {
                            json = sLogoInfos.toString();
                            // The pending save is cleared under the lock while the JSON is taken,
                            // so a change after this point schedules a new save.
                            sAutoSaveRunnable = null;
                        }

                        // The file name uses the catalog's own language field, not the current
                        // display language that init uses.
                        String lang = sLogoInfos.language;
                        fname = FilePathManager.sLogoPath + fnLogos_startName + lang + fnLogos_endExt;
                        DzFile.saveString(fname, json);
                    }
                };

                // The save runs on the main thread 100 ms later, including the file write.
                DzHandler.getMainHandler().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }
}
