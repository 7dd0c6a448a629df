/*
 * Keeps the app's font catalogue, the availability state of each font and a small typeface cache,
 * and downloads font archives from the cloud service. init loads the cached catalogue for the
 * current language on a worker thread, then asks the server for its catalogue version; a mismatch
 * fetches the full list through refreshFontInfos, which goes through setFontInfos to rebuild
 * sFontStatus and start downloads of outdated fonts. The shared static state (catalogue, status
 * map, typeface cache, auto-download maps) is guarded by DzApplication.LOCK. Most readers call
 * waitReady first, so they block while init is still loading. Changes are announced through
 * piFontChanged with WhatFontList or WhatFontStatus.
 */
package com.syrovia.cloud.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.net.DzNetUtil;
import com.syrovia.net.RequestUtil;
import com.syrovia.view.DzContext;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类名：字体管理类<br>
 * 描述：用于管理所有的字体信息<br>
 */
public abstract class FontManager implements IDzManager {
    public static final DzLog Log = DzLog.getLog("FontManager");

    /**
     * 字体更新带过来的key(回调第一个参数)
     */
    public static final int WhatFontList = 1;

    /**
     * 字体下载过程信息带过来的key(回调第一个参数)
     */
    public static final int WhatFontStatus = 2;

    /**
     * <span lang="zh-cn">服务器通讯需用的APIKEY</span>
     */
    public static final String sWebAPI = DzString.simpleEncrypt(DzResource.getString(R.string.webapi_font_type, DzString.simpleEncrypt("Label")));

    /**
     * Broadcast channel for font changes. WhatFontList carries the new FontInfos, or nothing after
     * deleteFont. WhatFontStatus carries a DownloadingInfo while a download runs and a
     * FontStatusInfo once it finishes successfully.
     */
    public static final ProcessIntent piFontChanged = new ProcessIntent();

    public static final String otherFontGroupName = "Other";

    /**
     * 字体库版本文件(缓存文件)文件名前半部分
     */
    public static final String fnFonts_startName = "Fonts.";

    /**
     * 字体库版本文件(缓存文件)文件名后半部分
     */
    public static final String fnFonts_endExt = ".bin";

    /**
     * 0 before init, 1 while the init worker loads the cached catalogue, 2 afterwards. waitReady
     * spins while it is 1, and setFontInfos only compares, saves and downloads once it reaches 2.
     * It is volatile so spinning threads see the worker's write.
     */
    protected static volatile int sInitStage = 0;

    /**
     * Current catalogue. setFontInfos replaces the whole object, and its items also hold the
     * on-disk fonts that getOtherFontInfos appends.
     */
    protected static Font.FontInfos sFontInfos = new Font.FontInfos();

    /**
     * <span lang="zh-cn">用来存储将要执行自动下载的字体</span>
     */
    protected static Map<String, String> willAutoDownloadFontNameDict;

    /**
     * <span lang="zh-cn">用来存储已通过自动下载的字体</span>
     */
    protected static Map<String, String> didAutoDownloadedFontNameDict;

    /**
     * IsAvailable and NotAvailable are decided by whether getFontFile finds a matching file in the
     * font directory, not by the result of a download.
     */
    public static enum FontStatus {
        /**
         * 不可用
         */
        NotAvailable,

        /**
         * 可用
         */
        IsAvailable,

        /**
         * 正在下载中
         */
        IsDownloading,

    }

    /**
     * Status of one font. setFontInfos may keep an existing entry and only point its fontInfo at
     * the newer catalogue item.
     */
    public static class FontStatusInfo {
        public Font.FontInfo fontInfo;

        public FontStatus fontStatus;

        public FontStatusInfo(Font.FontInfo fontInfo, FontStatus fontStatus) {
            this.fontInfo = fontInfo;
            this.fontStatus = fontStatus;
        }

    }

    /**
     * Live progress of one download. It stays in sFontStatus as the entry for its key until the
     * listener's onFinish replaces it with a plain FontStatusInfo.
     */
    public static class DownloadingInfo extends FontStatusInfo {

        /**
         * Bytes received, taken from the file count in onProgress; set to totalSize on finish when
         * the size was known.
         */
        public long downloaded;

        /**
         * Total size from allCount in onStart. Zero or less means unknown, and then downloaded is
         * not filled in at finish.
         */
        public long totalSize;

        /**
         * 下载进度(0~100)
         */
        public int percent;

        /**
         * 下载文件的临时文件名
         */
        protected String tmpFile;

        /**
         * Held so that setFontInfos can cancel the request when its font leaves the catalogue.
         */
        protected DownloadRequest request;

        /**
         * A new download starts in IsDownloading with zero progress.
         */
        public DownloadingInfo(Font.FontInfo fontInfo) {
            super(fontInfo, FontStatus.IsDownloading);
        }

    }

    /**
     * Keyed by DzString.toKey(fontName). setFontInfos swaps in a whole new map, while downloadFont
     * and its listener replace single entries under the lock.
     */
    protected static Map<String, FontStatusInfo> sFontStatus = new HashMap<String, FontStatusInfo>();

    /**
     * A loaded typeface plus a used flag that the delayed eviction pass in getFontTypeface reads.
     */
    protected static class FontCache {
        final Font.FontInfo fontInfo;

        final Typeface fontTypeface;

        boolean isUsed;

        FontCache(Font.FontInfo fontInfo, Typeface fontTypeface) {
            // A new entry starts as used, so an eviction pass that is already pending does not
            // drop it at once.
            this.isUsed = true;

            this.fontInfo = fontInfo;
            this.fontTypeface = fontTypeface;
        }
    }

    /**
     * Typeface cache keyed by FontInfo. It is cleared whenever setFontInfos installs a changed
     * catalogue, because the FontInfo objects are replaced.
     */
    protected final static Map<Font.FontInfo, FontCache> sFontCaches = new HashMap<Font.FontInfo, FontCache>();

    /**
     * Pending eviction task. Non-null means a pass is already scheduled and the used flags have
     * already been reset.
     */
    protected static Runnable sAutoFreeFontCaches = null;

    /**
     * Sets stage 1 before starting the worker, so any later caller of waitReady blocks until the
     * cached catalogue is loaded.
     */
    public static void init(Context context) {
        sInitStage = 1;
        new WorkThread() {

            @Override
            public void loop() {
                //加载本地缓存的字库信息
                String langID = DzApplication.getActualLanguage().langID;
                // The cache file name depends on the current language, as Fonts.<langID>.bin in
                // the font directory, while saveFontInfos names the file from the catalogue's own
                // language field.
                String fontFileNames = FilePathManager.sFontPath + fnFonts_startName + langID + fnFonts_endExt;
                if (DzFile.exists(fontFileNames)) {
                    String info = DzFile.loadString(fontFileNames);
                    // The stage is still 1 here, so setFontInfos installs the parsed list without
                    // comparing, saving or starting downloads.
                    setFontInfos(info);
                }

                // Stage 2 must be set before checkFontVersion runs below: it calls waitReady,
                // which would otherwise spin forever on this same thread.
                sInitStage = 2;

                if (sFontInfos != null) {
                    changeDefaultFont();
                }

                //更新map
                refreshFontMap();

                //列出所有已经下载好了的字体名称
                DzArrayList<String> mFontFiles = DzFile.listFilesWithExtName(FilePathManager.sFontPath, ".ttf", ".ttc", ".otf");
                // Each font file already on disk is recorded as downloaded under its bare name, so
                // needDownload refuses it until downloadFonts sees a newer server version.
                if (mFontFiles != null) {
                    //将所有已经下载好了的字体名称，加入已下载字典
                    for (String fontFile : mFontFiles) {

                        //去掉后缀得到字体名称
                        fontFile = DzFile.fileNameWithoutExt(fontFile);

                        addFontToDidAutoDownloadedFontNameDict(fontFile);
                    }
                }

                //检查最新字库版本
                checkFontVersion(true);
            }
        }.start(4);
    }

    /**
     * 判断是否为系统默认字体，主要是防止用户删除默认的字体
     *
     * @param fontNameFull 字体名字的全拼
     * @return 如果是需要排除的字体(黑体、新宋体、Arial) 返回true
     */
    public static boolean notSupportedFont(final String fontNameFull) {
        // An empty or null name gives false.
        if (DzString.isEmpty(fontNameFull)) {
            return false;
        }
        // The extension is dropped first, so "Arial.ttf" and "Arial" both match, and the
        // comparison ignores case.
        String fontName = DzFile.fileNameWithoutExt(fontNameFull);

        //判断字体是否属于系统默认字体
        if (DzString.equalsIgnoreCase(fontName, "黑体")
                || DzString.equalsIgnoreCase(fontName, "新宋体")
                || DzString.equalsIgnoreCase(fontName, "Arial")) {
            return true;
        }
        return false;
    }

    /**
     * 从字体文件里面读取默认字体名称设置到控件与管理类中
     */
    private static void changeDefaultFont() {
        // Copies the catalogue's default font name into both editor holders, which then follow
        // each catalogue reload that calls this.
        EnvironmentManager.DefaultFontName = sFontInfos.defaultFontName;
        FontControl.sDefaultFontName = sFontInfos.defaultFontName;
    }

    /**
     * 默认字体文件不存在时下载默认字体，并刷新默认字体与字体名称集合
     */
    private static void refreshCache() {
        // Only the .ttf file of the default font is checked. An .otf or .ttc copy does not prevent
        // the downloadFont call, though needDownload may still refuse it.
        String defaultFontFile = FilePathManager.sFontPath + sFontInfos.defaultFontName + ".ttf";
        if (!DzFile.exists(defaultFontFile)) {
            // A null status means the default font has no entry in sFontStatus, and nothing is
            // downloaded.
            FontStatusInfo downloadingInfo = getFontStatus(sFontInfos.defaultFontName);
            if (downloadingInfo != null) {
                downloadFont(downloadingInfo.fontInfo);
            }
        }

        changeDefaultFont();

        refreshFontMap();
    }

    /**
     * 将FONTS放入MAP中
     */
    private static void refreshFontMap() {
        // Builds a fresh name-to-localized-name map, skipping entries without a name, and
        // publishes it with a single assignment at the end.
        List<Font.FontInfo> fonts = FontManager.sFontInfos.items;
        Map<String, String> fontnameMap = new HashMap<String, String>();
        if (null != fonts && fonts.size() > 0) {
            for (Font.FontInfo fontInfo : fonts) {
                if (null != fontInfo && (!TextUtils.isEmpty(fontInfo.fontName))) {
                    fontnameMap.put(fontInfo.fontName, fontInfo.fontNameL);
                }
            }
        }
        fontNameMap = fontnameMap;
    }

    public static void fini() {
        // Runs a save that saveFontInfos has scheduled but not yet run, on the calling thread, so
        // the catalogue is written before shutdown.
        synchronized (DzApplication.LOCK) {
            Runnable autoSaveRunnable = sAutoSaveRunnable;
            if (autoSaveRunnable != null) {
                autoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
        }
    }


    /**
     * <span lang="zh-cn">所有字体的名称对应集合</span>
     */
    private static Map<String, String> fontNameMap = new HashMap<String, String>();

    /**
     * Returns null rather than an empty map when no names are known, so callers must check for
     * null. Otherwise the shared live map is returned, and the download listener also adds to it.
     */
    public static Map<String, String> getFontNameMap() {
        if (fontNameMap == null || fontNameMap.size() <= 0) {
            return null;
        }
        return fontNameMap;
    }


    /**
     * <span lang="zh-cn">添加字体到voidWillAutoDownload队列中</span>
     */
    public static void addFontToWillAutoDownloadFontNameDict(String fontNameKey) {
        // Keys are stored as given, without DzString.toKey, unlike sFontStatus. The value only
        // repeats the key.
        synchronized (DzApplication.LOCK) {
            if (willAutoDownloadFontNameDict == null) {
                willAutoDownloadFontNameDict = new HashMap<String, String>();
            }
            willAutoDownloadFontNameDict.put(fontNameKey, fontNameKey);
        }
    }

    /**
     * <span lang="zh-cn">移除字体到voidWillAutoDownload队列中</span>
     */
    public static void removeFontToWillAutoDownloadFontNameDict(String fontNameKey) {
        synchronized (DzApplication.LOCK) {
            willAutoDownloadFontNameDict.remove(fontNameKey);
        }
    }

    /**
     * <span lang="zh-cn">添加字体到voidDidAutoDownloaded队列中</span>
     */
    public static void addFontToDidAutoDownloadedFontNameDict(String fontNameKey) {
        synchronized (DzApplication.LOCK) {
            if (didAutoDownloadedFontNameDict == null) {
                didAutoDownloadedFontNameDict = new HashMap<String, String>();
            }
            didAutoDownloadedFontNameDict.put(fontNameKey, fontNameKey);
        }
    }

    /**
     * <span lang="zh-cn">移除字体到voidDidAutoDownloaded队列中</span>
     */
    public static void removeFontToDidAutoDownloadedFontNameDict(String fontNameKey) {
        synchronized (DzApplication.LOCK) {
            didAutoDownloadedFontNameDict.remove(fontNameKey);
        }
    }

    /**
     * 检查字库版本
     */
    public static void checkFontVersion() {
        // A manual check: a failure reaches the base listener, and an unchanged version forces
        // downloads even without Wi-Fi.
        checkFontVersion(false);
    }

    /**
     * 检查字库版本
     *
     * @param isAutoCheck 是否自动检查
     */
    public static void checkFontVersion(final boolean isAutoCheck) {
        FontManager.waitReady();

        // 获取版本信息
        Map<String, String> params = new HashMap<String, String>();

        // 字库不需要提供用户登录信息，直接使用通用的APIKEY即可
        params.put("loginID", sWebAPI);

        // 当前用户语言
        if (GlobalManager.sWebApiLanguage)
            params.put("language", DzApplication.getActualLanguage().langID);

        // Asks only for the catalogue version. The full list is fetched only when this version
        // differs from the local one.
        ApiResult.request(LoginManager.sCloudURL + "/api/version/font", params, RequestMethod.GET, ApiResult.Version.class, new ApiResult.Listener<ApiResult.Version>() {
            @Override
            public void onSucceed(final ApiResult.Version data) {
                super.onSucceed(data);
                boolean needRefresh = false;
                synchronized (DzApplication.LOCK) {
                    // The versions are compared as strings under the lock because another thread
                    // can swap sFontInfos.
                    if (!TextUtils.equals(sFontInfos.version, data.version)) {
                        needRefresh = true;
                    }
                }
                // When the versions match, only outdated downloaded fonts are fetched again:
                // automatic checks do so only on Wi-Fi, manual checks always.
                if (needRefresh) {
                    // 如果服务器字库版本号跟现有的字库版本号不一致，则更新服务器的字库列表
                    refreshFontInfos(new OnRefreshFontCallback() {
                        @Override
                        public void onSuccess(int willDownload) {
                            // willDownload is the number of downloads started. It is 0 for a
                            // changed list with nothing to fetch, and -1 when nothing changed,
                            // which shows no toast.
                            if (willDownload > 0) {
                                DzToast.show(DzResource.getString(R.string.font_refresh_count, willDownload));
                            } else if (willDownload == 0) {
                                // 无可更新字库时给予提示
                                DzToast.show(DzResource.getString(R.string.font_refresh_over));
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                } else {
                    // 如果在服务器字库版本号跟现有的字库版本号一致，则检查下现有的字库是不是有下载完毕
                    downloadFonts(!isAutoCheck);
                }
            }

            @Override
            public void onFailed(final ApiResult apiResult) {
                // Automatic checks skip the base listener's failure handling.
                if (!isAutoCheck)
                    super.onFailed(apiResult);
            }
        });
    }

    /**
     * Result of refreshFontInfos. onSuccess receives the return value of setFontInfos.
     */
    public interface OnRefreshFontCallback {
        /**
         * 更新字体信息成功
         *
         * @param willDownload 更新数量
         */
        void onSuccess(int willDownload);

        /**
         * 更新字体信息失败
         */
        void onFailed();
    }

    /**
     * 更新字体
     *
     * @param callback 回调
     */
    public static void refreshFontInfos(final OnRefreshFontCallback callback) {
        FontManager.waitReady();

        // 获取字库列表
        Map<String, String> params = new HashMap<String, String>();

        // 字库不需要提供用户登录信息，直接使用通用的APIKEY即可
        params.put("loginID", sWebAPI);

        // 当前用户语言
        if (GlobalManager.sWebApiLanguage)
            params.put("language", DzApplication.getActualLanguage().langID);

        // Fetches the full catalogue. setFontInfos may already start downloads before the callback
        // runs.
        ApiResult.request(LoginManager.sCloudURL + "/api/font", params, RequestMethod.GET, Font.FontInfos.class, new ApiResult.Listener<Font.FontInfos>() {
            @Override
            public void onSucceed(final Font.FontInfos data) {
                super.onSucceed(data);
                // Installs and compares the list, saves it and starts downloads; the return codes
                // are those of setFontInfos.
                int willDownload = setFontInfos(data);

                // 检查默认字体并刷新字体名称集合
                refreshCache();

                // refreshCache has already run here, so the default font name and the name map are
                // current when the callback fires.
                if (callback != null) callback.onSuccess(willDownload);
            }

            @Override
            public void onFailed(final ApiResult apiResult) {
                super.onFailed(apiResult);
                if (callback != null) callback.onFailed();
            }
        });
    }

    /**
     * <span lang="zh-cn">获取字体版本文件内容</span>
     */
    public static Font.FontInfos getFontInfos() {
        FontManager.waitReady();
        synchronized (DzApplication.LOCK) {
            // Returns the live catalogue object itself. The lock only orders this read against a
            // concurrent swap.
            return sFontInfos;
        }
    }

    /**
     * <span lang="zh-cn">设置字体版本</span>
     */
    public static int setFontInfos(final String content) {
        // Empty or unparsable text gives -1, the same code as "nothing changed".
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        Font.FontInfos fontInfos = Font.FontInfos.parse(content, Font.FontInfos.class);
        if (fontInfos == null) {
            return -1;
        }
        return setFontInfos(fontInfos);
    }

    /**
     * Returns -1 when the input is unusable or nothing changed; otherwise the number of downloads
     * started, or 0 when the list changed but none started. For example, during init (stage 1) any
     * valid list returns 0.
     */
    protected static int setFontInfos(final Font.FontInfos fontInfos) {
        if (fontInfos == null) return -1;

        List<Font.FontInfo> items = fontInfos.items;
        if (items == null) return -1;

        // 得到其它类的字体集合
        List<Font.FontInfo> listOtherFont = getOtherFontInfos(fontInfos);

        // Font files on disk that the list lacks are appended to the passed items list itself, so
        // the caller's object changes and the comparison below includes them.
        if (listOtherFont.size() > 0) {
            for (Font.FontInfo info : listOtherFont) {
                items.add(info);
            }
        }

        // Starts as "changed", so that while init is in stage 1 the list is installed without any
        // comparison.
        int hasChange = 1;
        synchronized (DzApplication.LOCK) {
            if (sInitStage >= 2) {
                // An equal list leaves the current catalogue and its status map untouched.
                hasChange = (fontInfos.compareTo(sFontInfos) != Base.CResult.Equal ? 1 : 0);
                if (hasChange != 0) {
                    // The server list carries no local versions, so versionL and each font's
                    // fontVersionL are copied from current state. A font without a status entry
                    // gets null, meaning "never downloaded", and downloadFonts skips it.
                    fontInfos.versionL = sFontInfos.versionL;
                    for (Font.FontInfo fi : fontInfos.items) {
                        String fontKey = DzString.toKey(fi.fontName);
                        if (sFontStatus.containsKey(fontKey)) {
                            // For example, the server lists A at version 3 and the old status
                            // entry for A had fontVersionL 2. The new item gets 2, so
                            // downloadFonts later sees 2 ≠ 3 and fetches A again.
                            fi.fontVersionL = sFontStatus.get(fontKey).fontInfo.fontVersionL;
                        } else {
                            fi.fontVersionL = null;
                        }
                    }
                }
            }
        }

        if (hasChange != 0) {
            // oldInfos maps each key to the new FontInfo, and newInfos maps each key to a status
            // still to be decided. A later duplicate name overwrites an earlier one.
            final Map<String, Font.FontInfo> oldInfos = new HashMap<String, Font.FontInfo>();
            Map<String, FontStatusInfo> newInfos = new HashMap<String, FontStatusInfo>();
            for (Font.FontInfo fi : fontInfos.items) {
                oldInfos.put(DzString.toKey(fi.fontName), fi);
                newInfos.put(DzString.toKey(fi.fontName), null);
            }
            synchronized (DzApplication.LOCK) {
                sFontInfos = fontInfos;
                for (String fontKey : sFontStatus.keySet()) {
                    final FontStatusInfo fsi = sFontStatus.get(fontKey);
                    // A font that is still listed keeps its status object, including a running
                    // DownloadingInfo, with its fontInfo pointed at the new item.
                    if (newInfos.containsKey(fontKey)) {
                        fsi.fontInfo = oldInfos.get(fontKey);
                        newInfos.put(fontKey, fsi);
                    } else {
                        // For a font dropped from the list, any running request is cancelled and
                        // the temp archive is deleted 200 ms later on the main handler. The
                        // installed font file is deleted as well.
                        if (fsi.fontStatus == FontStatus.IsDownloading) {
                            if (((DownloadingInfo) fsi).request != null) {
                                ((DownloadingInfo) fsi).request.cancel();
                            }

                            final String tmpFile = ((DownloadingInfo) fsi).tmpFile;
                            if (!TextUtils.isEmpty(tmpFile)) {
                                DzHandler.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        DzFile.delete(tmpFile);
                                    }
                                }, 200);
                            }
                        }

                        DzFile.delete(getFontFile(fsi.fontInfo));
                    }
                }
                for (String fontKey : newInfos.keySet()) {
                    FontStatusInfo fsi = newInfos.get(fontKey);
                    if (fsi == null) {
                        // A new font is IsAvailable only if a file with its name is already in the
                        // font directory.
                        FontStatus status = (TextUtils.isEmpty(getFontFile(oldInfos.get(fontKey))) ? FontStatus.NotAvailable : FontStatus.IsAvailable);
                        fsi = new FontStatusInfo(oldInfos.get(fontKey), status);
                        newInfos.put(fontKey, fsi);
                    }
                }
                sFontStatus = newInfos;
                // Cached typefaces are dropped because their FontInfo keys belong to the replaced
                // list.
                sFontCaches.clear();
            }
            // The broadcast is sent outside the lock.
            piFontChanged.sendBroadcast(WhatFontList, fontInfos);
        }

        // Saving and downloading wait for stage 2, so the init load neither rewrites the file it
        // has just read nor starts downloads.
        if (sInitStage >= 2) {
            if (hasChange != 0) {
                saveFontInfos();
            }
            // Runs even when nothing changed, forced regardless of Wi-Fi, so outdated fonts are
            // tried again. A positive count takes priority as the return value.
            int willDownload = downloadFonts(true);
            if (willDownload > 0) return willDownload;
        }
        return (hasChange != 0 ? 0 : -1);
    }

    /**
     * 删除字库并发出通知
     *
     * @param fontInfo 字库信息
     */
    public static void deleteFont(final Font.FontInfo fontInfo) {
        if (fontInfo == null) return;

        String fontName = fontInfo.fontName;
        // isFileInDir checks only where the .ttf name resolves, not whether the file exists. The
        // .otf and .ttc copies are therefore deleted as well, unless the name leaves the font
        // directory, for example through a path separator.
        if (isFileInDir(FilePathManager.sFontPath, fontName + ".ttf")) {
            String ttfPath = FilePathManager.sFontPath + fontName + ".ttf";
            String otfPath = FilePathManager.sFontPath + fontName + ".otf";
            String ttcPath = FilePathManager.sFontPath + fontName + ".ttc";
            // 删除3种文件
            DzFile.delete(ttfPath);
            DzFile.delete(otfPath);
            DzFile.delete(ttcPath);
        }

        // 重置字库状态信息
        String fontKey = DzString.toKey(fontName);
        synchronized (DzApplication.LOCK) {
            if (sFontStatus.containsKey(fontKey)) {
                // The entry is kept but marked NotAvailable, so getFontTypeface by name returns
                // null. A typeface already in sFontCaches stays there.
                sFontStatus.get(fontKey).fontStatus = FontStatus.NotAvailable;
            }
        }

        // 删除本地已存在字库的字典集合对应的信息
        removeFontFromDowmloadDict(fontName);

        // 发送更新字库的广播
        piFontChanged.sendBroadcast(WhatFontList);
    }

    /**
     * 从自动下载的字典中移除字体
     *
     * @param fontName 字体全名
     */
    public static void removeFontFromDowmloadDict(final String fontName) {
        // Clearing the name from both maps lets needDownload accept it again. The name is used as
        // given, not passed through toKey.
        synchronized (DzApplication.LOCK) {
            if (willAutoDownloadFontNameDict != null) {
                // 删除已存在的字体
                willAutoDownloadFontNameDict.remove(fontName);
            }

            if (didAutoDownloadedFontNameDict != null) {
                // 删除已存在的字体
                didAutoDownloadedFontNameDict.remove(fontName);
            }
        }
    }

    /**
     * <span lang="zh-cn">判断字体文件是否为支持的类型(.ttf/.otf/.ttc)</span>
     */
    public static boolean isSupportedFont(String fontFile) {
        if (DzString.isEmpty(fontFile)) {
            return false;
        }

        //  获取文件的后缀名
        String extName = DzFile.getExtName(fontFile);
        // The extension is compared ignoring case against values that include the leading dot.
        return DzString.equalsIgnoreCase(extName, ".ttf")
                || DzString.equalsIgnoreCase(extName, ".otf")
                || DzString.equalsIgnoreCase(extName, ".ttc");
    }

    /**
     * Resolves by name. Only an IsAvailable status leads to loading the typeface; unknown,
     * NotAvailable and downloading fonts give null.
     */
    public static Typeface getFontTypeface(String fontKey) {
        fontKey = DzString.toKey(fontKey);
        if (TextUtils.isEmpty(fontKey)) {
            return null;
        }

        Font.FontInfo fontInfo;

        waitReady();
        synchronized (DzApplication.LOCK) {
            if (!sFontStatus.containsKey(fontKey)) {
                return null;
            }

            FontStatusInfo fsi = sFontStatus.get(fontKey);
            if (fsi == null || fsi.fontStatus != FontStatus.IsAvailable) {
                return null;
            }

            fontInfo = fsi.fontInfo;
        }

        // The typeface is loaded after the lock is released.
        return getFontTypeface(fontInfo);
    }

    /**
     * Does not check the status; it loads whatever file getFontFile finds for the font's name.
     */
    public static Typeface getFontTypeface(Font.FontInfo fontInfo) {
        if (fontInfo == null) {
            return null;
        }

        waitReady();
        synchronized (DzApplication.LOCK) {
            // The first lookup with no pass pending marks every cached typeface unused and
            // schedules an eviction pass one second later. Lookups within that window mark their
            // entries used again.
            if (sAutoFreeFontCaches == null) {
                for (FontCache fontCache : sFontCaches.values()) {
                    fontCache.isUsed = false;
                }
                sAutoFreeFontCaches = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (DzApplication.LOCK) {
                            sAutoFreeFontCaches = null;

                            // At least two entries are always kept. Unused ones are removed in map
                            // order until two remain: with five cached and one used, three unused
                            // ones go, leaving the used one and one unused.
                            if (sFontCaches.size() > 2) {
                                // Iterates over a copy so that entries can be removed from the map
                                // during the loop.
                                List<FontCache> allCaches = new ArrayList<FontCache>(sFontCaches.values());
                                for (FontCache fontCache : allCaches) {
                                    if (!fontCache.isUsed) {
                                        sFontCaches.remove(fontCache.fontInfo);
                                        if (sFontCaches.size() <= 2) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                DzHandler.getMainHandler().postDelayed(sAutoFreeFontCaches, 1000);
            }

            FontCache fontCache = sFontCaches.get(fontInfo);
            if (fontCache != null) {
                fontCache.isUsed = true;
                return fontCache.fontTypeface;
            }
        }

        // The file lookup and Typeface creation run outside the lock. Two threads may both load
        // the same font, and the later put wins.
        String fontFile = getFontFile(fontInfo);

        Typeface fontTypeface = null;
        if (!TextUtils.isEmpty(fontFile)) {
            try {
                // Any Throwable from a bad file is caught. The null result is not cached, so the
                // next call tries again.
                fontTypeface = Typeface.createFromFile(fontFile);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (fontTypeface == null) {
            return null;
        }

        synchronized (DzApplication.LOCK) {
            sFontCaches.put(fontInfo, new FontCache(fontInfo, fontTypeface));
        }
        return fontTypeface;
    }

    public static FontStatusInfo getFontStatus(String fontKey) {
        if (TextUtils.isEmpty(fontKey)) return null;
        waitReady();

        // The key is normalized after the empty check, to match the keys of sFontStatus.
        fontKey = DzString.toKey(fontKey);
        synchronized (DzApplication.LOCK) {
            if (!sFontStatus.containsKey(fontKey)) {
                return null;
            }
            return sFontStatus.get(fontKey);
        }
    }

    public static FontStatusInfo getFontStatus(final Font.FontInfo fontInfo) {
        if (fontInfo == null) return null;

        return getFontStatus(fontInfo.fontName);
    }

    /**
     * Starts one font download and returns its DownloadingInfo. It returns the existing one when
     * the font is already downloading, or null when needDownload refuses the key or the font has
     * no status entry.
     */
    public static DownloadingInfo downloadFont(final String fontKey) {
        if (TextUtils.isEmpty(fontKey)) return null;

        // 如果本地存在该字体，则不重复下载
        if (!needDownload(fontKey)) {
            // needDownload refuses any key already in the will-download or did-download map. A
            // font is offered again only after removeFontFromDowmloadDict, deleteFont, or when
            // downloadFonts finds a newer server version.
            return null;
        }

        // 加入到将要下载的字典中
        addFontToWillAutoDownloadFontNameDict(fontKey);

        // From here on the key is in the will-download map, so a second call with the same key
        // returns null at needDownload.
        final FontStatusInfo fontStatusInfo = getFontStatus(fontKey);
        if (fontStatusInfo == null) {
            return null;
        }

        if (fontStatusInfo.fontStatus == FontStatus.IsDownloading) {
            return ((DownloadingInfo) fontStatusInfo);
        }

        String downloadUrl = fontStatusInfo.fontInfo.downloadURL;
        // Falls back to <cloud URL>/font/<URL-encoded font name>.zip when the catalogue gives no
        // valid URL.
        if (!DzString.isValidURL(downloadUrl)) {
            String zipName = DzString.urlEncode(fontStatusInfo.fontInfo.fontName) + ".zip";
            downloadUrl = LoginManager.sCloudURL + "/font/" + zipName;
        }

        // The archive goes under a fresh temp file name in the temp directory.
        String tmpFile = DzApplication.getTempFileName(FilePathManager.sTempPath, ".zip");
        final DownloadingInfo downloadingInfo = new DownloadingInfo(fontStatusInfo.fontInfo);
        DownloadRequest request = NoHttp.createDownloadRequest(downloadUrl, FilePathManager.sTempPath, tmpFile, false, false);
        downloadingInfo.request = request;
        RequestUtil.unifyRequestParams(request);
        Log.i("FontManager.downloadFont(" + fontStatusInfo.fontInfo.fontName + ") start ...");
        // Queued with what set to 1. The callbacks below come from NoHttp's download queue.
        NoHttp.getDownloadQueueInstance().add(1, request, new DownloadListener() {
            @Override
            public void onDownloadError(int what, Exception e) {
                // A network error goes through the same finish path as a failed install.
                onFinish(false);
            }

            @Override
            public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                // Progress is reset when the transfer starts, and listeners are told at once.
                downloadingInfo.totalSize = allCount;
                downloadingInfo.downloaded = 0;
                downloadingInfo.percent = 0;
                piFontChanged.sendBroadcast(WhatFontStatus, downloadingInfo);
            }

            @Override
            public void onProgress(int what, int progress, long fileCount, long speed) {
                downloadingInfo.downloaded = fileCount;
                downloadingInfo.percent = progress;
                piFontChanged.sendBroadcast(WhatFontStatus, downloadingInfo);
            }

            @Override
            public void onCancel(int what) {

            }

            @Override
            public void onFinish(int what, String filePath) {
                // Progress is finalized before installation, so listeners see 100% while the
                // archive is still being unpacked.
                if (downloadingInfo.totalSize > 0) {
                    downloadingInfo.downloaded = downloadingInfo.totalSize;
                }
                downloadingInfo.percent = 100;
                downloadingInfo.tmpFile = filePath;
                Font.FontInfo fontInfo = downloadingInfo.fontInfo;
                // 初始化并设置
                if (null != fontInfo && (!fontNameMap.containsKey(fontInfo.fontName))) {
                    fontNameMap.put(fontInfo.fontName, fontInfo.fontNameL);
                }
                piFontChanged.sendBroadcast(WhatFontStatus, downloadingInfo);

                // Unpacking and moving run on a worker thread, not in the download callback.
                new WorkThread() {
                    @Override
                    public void loop() {
                        boolean result = false;
                        // The font name must resolve to a direct child of the temp directory;
                        // otherwise the archive is deleted and the download counts as failed.
                        if (!isFileInDir(FilePathManager.sTempPath, downloadingInfo.fontInfo.fontName)) {
                            DzFile.delete(downloadingInfo.tmpFile);
                            onFinish(false);
                            return;
                        }
                        String destDir = FilePathManager.sTempPath + downloadingInfo.fontInfo.fontName;
                        // Entry names in the zip are read as GBK, and the archive is unpacked into
                        // a folder named after the font.
                        if (DzFile.unZipFile(downloadingInfo.tmpFile, destDir, "GBK")) {
                            // Only the first extracted file named "<fontName>.<anything>" is
                            // installed. Everything else goes away with the folder.
                            String srcFile = DzFile.getFirstFile(destDir, downloadingInfo.fontInfo.fontName + ".*");
                            if (!TextUtils.isEmpty(srcFile)) {
                                String destFile = FilePathManager.sFontPath + DzFile.getFileName(srcFile);
                                // Any older copy with the same file name is deleted before the
                                // move.
                                DzFile.delete(destFile);
                                result = DzFile.move(srcFile, destFile);
                                if (result) {
                                    synchronized (DzApplication.LOCK) {
                                        // Marks this font as current. If every font with a local
                                        // version now matches its server version, the list-level
                                        // versionL is advanced too: with A at 2/2 and B at null/3,
                                        // B is ignored as never downloaded, and versionL becomes
                                        // version.
                                        downloadingInfo.fontInfo.fontVersionL = downloadingInfo.fontInfo.fontVersion;
                                        boolean allChanged = true;
                                        for (Font.FontInfo fi : sFontInfos.items) {
                                            if (fi.fontVersionL != null && !TextUtils.equals(fi.fontVersionL, fi.fontVersion)) {
                                                allChanged = false;
                                                break;
                                            }
                                        }
                                        if (allChanged) {
                                            sFontInfos.versionL = sFontInfos.version;
                                        }
                                        saveFontInfos();
                                    }
                                }
                            }
                        }
                        // The extracted folder and the archive are removed whether or not the
                        // install succeeded.
                        DzFile.delete(destDir);
                        DzFile.delete(downloadingInfo.tmpFile);
                        onFinish(result);
                    }
                }.start(4);
            }

            private void onFinish(final boolean result) {
                // The status comes from whether a file exists, not from result. A failed update of
                // a font whose old file is still present therefore leaves it IsAvailable.
                FontStatus status = (TextUtils.isEmpty(getFontFile(downloadingInfo.fontInfo)) ? FontStatus.NotAvailable : FontStatus.IsAvailable);
                final FontStatusInfo fontStatusInfo = new FontStatusInfo(downloadingInfo.fontInfo, status);
                synchronized (DzApplication.LOCK) {
                    sFontStatus.put(DzString.toKey(downloadingInfo.fontInfo.fontName), fontStatusInfo);
                }
                // Only a success moves the key from the will-download map to the did-download map.
                // After a failure the key stays in the will-download map.
                if (result) {
                    removeFontToWillAutoDownloadFontNameDict(fontKey);
                    addFontToDidAutoDownloadedFontNameDict(fontKey);
                    piFontChanged.sendBroadcast(WhatFontStatus, fontStatusInfo);
                } else {
                    DzToast.show(DzContext.getActiveContext(), R.string.file_download_net_error);
                }

                Log.i("FontManager.downloadFont(" + downloadingInfo.fontInfo.fontName + ") " + (result ? "success." : "failed!"));
            }
        });

        // The DownloadingInfo is stored after the request is queued. toKey is applied here, while
        // the auto-download maps keep the key as passed.
        synchronized (DzApplication.LOCK) {
            sFontStatus.put(DzString.toKey(fontKey), downloadingInfo);
        }
        piFontChanged.sendBroadcast(WhatFontStatus, downloadingInfo);

        return downloadingInfo;
    }

    /**
     * 判断文件名是否直接位于指定目录下
     */
    private static boolean isFileInDir(String dir, String name) {
        // Both paths are canonicalized, and the file's parent must be the directory itself:
        // "a.ttf" passes, while "x/a.ttf" and "../a.ttf" fail. Existence is not checked, an
        // IOException gives false, and a null dir resolves to the working directory.
        if (TextUtils.isEmpty(name)) return false;
        try {
            File base = new File(dir == null ? "" : dir).getCanonicalFile();
            File file = new File(base, name).getCanonicalFile();
            return base.equals(file.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    public static DownloadingInfo downloadFont(final Font.FontInfo fontInfo) {
        if (fontInfo == null) return null;

        return downloadFont(fontInfo.fontName);
    }

    /**
     * <span lang="zh-cn">判断传入的字体是否需要重新下载</span>
     */
    protected static boolean needDownload(String fontKey) {
        // Creates both maps lazily. A key can be downloaded only when it is in neither map.
        synchronized (DzApplication.LOCK) {
            if (willAutoDownloadFontNameDict == null) {
                willAutoDownloadFontNameDict = new HashMap<String, String>();
            }
            if (didAutoDownloadedFontNameDict == null) {
                didAutoDownloadedFontNameDict = new HashMap<String, String>();
            }

            return !willAutoDownloadFontNameDict.containsKey(fontKey) && !didAutoDownloadedFontNameDict.containsKey(fontKey);
        }
    }

    /**
     * Fetches again each font whose local version exists and differs from the server version, and
     * returns how many downloads started. For example, A at local 1 / server 2 is fetched, B with
     * local null is skipped, and C at 2/2 is skipped, giving 1.
     */
    protected static int downloadFonts(boolean force) {
        int willDownload = 0;

        // Without force, downloads are allowed only on an active Wi-Fi connection.
        if (!force && !DzNetUtil.isActiveWifi(DzContext.getApplicationContext())) {
            return 0;
        }

        synchronized (DzApplication.LOCK) {
            for (Font.FontInfo fi : sFontInfos.items) {
                if (fi.fontVersionL != null && !TextUtils.equals(fi.fontVersionL, fi.fontVersion)) {
                    // Removing the name from the did-download map lets needDownload accept it
                    // again.
                    if (didAutoDownloadedFontNameDict != null) {
                        didAutoDownloadedFontNameDict.remove(fi.fontName);
                    }
                    // downloadFont takes the same lock again, which synchronized allows on the
                    // thread that already holds it.
                    if (downloadFont(fi) != null) willDownload++;
                }
            }
        }
        return willDownload;
    }

    /**
     * Returns at once in stage 0 or 2. An interrupt or any other Throwable from sleep ends the
     * wait early.
     */
    protected static void waitReady() {
        while (sInitStage == 1) {
            try {
                Thread.sleep(50);
            } catch (Throwable e) {
                break;
            }
        }
    }

    /**
     * Pending debounced save. Non-null means one is already posted.
     */
    protected static Runnable sAutoSaveRunnable = null;

    /**
     * Debounces writes: calls within 100 ms share one save posted to the main handler. That save
     * takes the catalogue text under the lock and writes it outside the lock.
     */
    protected static void saveFontInfos() {
        synchronized (DzApplication.LOCK) {
            if (sAutoSaveRunnable == null) {
                sAutoSaveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String content;
                        synchronized (DzApplication.LOCK) {
                            content = sFontInfos.toString();
                            sAutoSaveRunnable = null;
                        }
                        // The file name uses the catalogue's own language field, while init reads
                        // the file named from DzApplication's current language.
                        String language = sFontInfos.language;
                        String path = FilePathManager.sFontPath + fnFonts_startName + language + fnFonts_endExt;
                        DzFile.saveString(path, content);
                    }
                };
                DzHandler.getMainHandler().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }


    /**
     * 获取字体文件
     *
     * @param fontInfo 字体信息
     * @return 字体文件路径
     */
    protected static String getFontFile(final Font.FontInfo fontInfo) {
        // Returns "" for null or when no file in the font directory has this name without its
        // extension, ignoring case. With several matches, such as .ttf and .otf, the first listed
        // wins.
        if (fontInfo == null) return "";

        List<String> files = DzFile.listFilesNeeded(FilePathManager.sFontPath, new DzString.IsNeeded() {
            @Override
            public boolean isNeeded(String text) {
                //获取去后缀名的文件名称
                return DzString.equalsIgnoreCase(DzFile.fileNameWithoutExt(text), fontInfo.fontName);
            }
        });
        if (files == null || files.size() <= 0) {
            return "";
        }
        return FilePathManager.sFontPath + files.get(0);
    }

    /**
     * 获取不在服务器字库列表中的其它类字体
     *
     * @param fontInfos 字体信息
     * @return 其它类字体信息列表
     */
    public static List<Font.FontInfo> getOtherFontInfos(Font.FontInfos fontInfos) {

        List<Font.FontInfo> infos = fontInfos.items;

        Map<String, Font.FontInfo> mFontNames = new HashMap<String, Font.FontInfo>();
        // 将fontInfos中的所有字体放在字典mFontNames中
        for (Font.FontInfo fontInfo : infos) {
            // A later item with the same name replaces the earlier one in this lookup.
            mFontNames.put(fontInfo.fontName, fontInfo);
        }

        List<String> saveNames = new ArrayList<String>();
        File[] files = DzDirectory.listFiles(FilePathManager.sFontPath);
        if (files.length > 0) {
            for (File file : files) {
                // 是否为支持的字体文件
                if (FontManager.isSupportedFont(file.getName())) {
                    // The extension is stripped, so "A.ttf" and "A.otf" both add the name "A", and
                    // it can appear twice.
                    String fName = DzFile.fileNameWithoutExt(file.getName());
                    // 将文件名加入数组中
                    saveNames.add(fName);
                }
            }
        }

        //获取fontInfos不存在，但是文件夹中存在的字体
        List<Font.FontInfo> mFoundInfos = new ArrayList<Font.FontInfo>();
        String groupName = DzResource.getString(R.string.str_user_other_font);
        for (String s : saveNames) {
            // Names are compared exactly here, while getFontFile ignores case, so a file
            // "arial.ttf" next to a catalogue entry "Arial" is added as another font.
            if (!mFontNames.containsKey(s)) {
                Font.FontInfo f = new Font.FontInfo();
                f.fontName = s;
                f.fontNameL = s;
                f.fontNameF = s;
                // Null versions keep these fonts out of downloadFonts and out of the versionL
                // check in the download listener.
                f.fontVersion = null;
                f.fontVersionL = null;
                // 自定义分组
                f.groupName = groupName;
                mFoundInfos.add(f);
            }
        }

        return mFoundInfos;
    }

    /**
     * 获取所有字体的（全拼：Font.FontInfo)集合
     *
     * @param fontInfos 字体信息
     * @return 字体名称与字体信息的集合
     */
    public static Map<String, Font.FontInfo> getFontNamesFromFontInfos(Font.FontInfos fontInfos) {
        // 如果fontInfos 是空的
        if (null == fontInfos) {
            // A null catalogue or an empty one gives a new empty map, never null.
            return new HashMap<String, Font.FontInfo>();
        }
        List<Font.FontInfo> items = fontInfos.items;
        // 如果fontInfos 没内容
        if (items == null || items.size() <= 0) {
            return new HashMap<String, Font.FontInfo>();
        }

        // Keys are the raw font names. A later item with the same name replaces an earlier one.
        Map<String, Font.FontInfo> itemsMap = new HashMap<String, Font.FontInfo>();
        for (Font.FontInfo item : items) {
            itemsMap.put(item.fontName, item);
        }

        return itemsMap;
    }

}
