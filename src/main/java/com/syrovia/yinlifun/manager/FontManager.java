/*
 * Keeps the list of cloud label fonts, a per-name status table and a cache of loaded Typefaces,
 * and downloads font archives into the font folder. init loads the list on a background LoopTask,
 * then sets sInitStage to 2 and asks the server whether the list version changed; most public
 * methods first block in waitReady until that stage. setFontInfos rebuilds sFontStatus from a new
 * list and starts downloads for fonts whose installed version is outdated. downloadFont swaps in a
 * DownloadingInfo, queues a NoHttp download, then unzips and installs the file on another
 * LoopTask. Shared state is guarded by DzApplication.sLock, and changes are broadcast through
 * piFontChanged.
 */
package com.syrovia.yinlifun.manager;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.AssetUtils;
import com.syrovia.common.ChangeNotifier;
import com.syrovia.common.DzApplication;
import com.syrovia.common.FileUtils;
import com.syrovia.common.LoopTask;
import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.common.ToastUtils;
import com.syrovia.editor.label.manager.PathManager;
import com.syrovia.net.HttpConfig;
import com.syrovia.net.NetworkUtils;
import com.syrovia.view.AppContext;
import com.syrovia.view.MainHandler;
import com.syrovia.view.ResUtils;
import com.syrovia.yinlifun.model.ApiResult;
import com.syrovia.yinlifun.model.Base;
import com.syrovia.yinlifun.model.Font;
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
 * 字体管理类，管理云标签字体的下载、更新等功能。
 */
public abstract class FontManager {
    
    // 日志打印对象
    public static final Logger Log = Logger.create("FontManager");

    // 字体接口使用的登录标识
    public static final String sWebAPI = StringUtils.safe(ResUtils.getString(R.string.webapi_font_type, StringUtils.safe("YinLiFun")));

    // 字体版本信息改变消息的 what 定义
    public static final int WhatFontList   = 1;
    
    // 字体状态改变消息的 what 定义
    public static final int WhatFontStatus = 2;
    
    // 字体信息改变通知器，消息类型为 WhatFontList 或 WhatFontStatus。
    public static final ChangeNotifier piFontChanged = new ChangeNotifier();

    /**
     * 字体状态，用于标识字体当前的状态
     */
    public static enum FontStatus {
        NotAvailable,    // 表示字体无法使用
        IsAvailable,     // 表示字体可以使用
        IsDownloading;   // 表示字体正在下载
    }
    
    /**
     * 字体状态信息，{@link #getFontStatus(String)} 的返回对象，用于标识字体当前的状态和信息。
     */
    public static class FontStatusInfo {
        
        /**
         * 字体信息
         */
        public Font.FontInfo fontInfo;
        
        /**
         * 字体状态
         */
        public FontStatus fontStatus;

        public FontStatusInfo(Font.FontInfo fontInfo, FontStatus fontStatus) {
            this.fontInfo = fontInfo;
            this.fontStatus = fontStatus;
        }

    }

    /**
     * 字体下载信息，当 {@link #getFontStatus(String)} 返回状态为 {@link FontStatus#IsDownloading} 时返回此对象。
     */
    public static class DownloadingInfo extends FontStatusInfo {
        
        /**
         * 当前已经下载的字节数（仅在下载开始后有效）
         */
        public long    downloaded;
        
        /**
         * 总共需要下载的字节数（仅在下载开始后有效）
         */
        public long    totalSize;
        
        /**
         * 当前下载的完成百分比，取值在0~100之间
         */
        public int     percent;
        
        /**
         * 字体下载完成后的临时文件，在解压完成后会删除此文件。
         */
        protected String tmpFile;
        
        /**
         * 字体下载过程中的下载请求，用于中断下载。
         */
        protected DownloadRequest request;
        
        /**
         * Status is fixed to IsDownloading; downloaded, totalSize and percent stay 0 until the
         * queue reports onStart.
         */
        public DownloadingInfo(Font.FontInfo fontInfo) {
            super(fontInfo, FontStatus.IsDownloading);
        }
    }

    // 字体版本集
    public static final String fnFonts        = "Fonts.bin";

    // 字体版本信息记录
    protected static Font.FontInfos sFontInfos = new Font.FontInfos();
    
    // 字体名字查找表，Key 为注册的字体名称，Value 为相关字体信息。
    protected static Map<String, FontStatusInfo> sFontStatus = new HashMap<String, FontManager.FontStatusInfo>();
    
    // 字体缓存对象
    protected static class FontCache {
        /**
         * Cleared on every entry when a free pass is scheduled, and set again by a cache hit or on
         * creation, so only entries not requested within that second can be dropped.
         */
        boolean isUsed = true; // 指示字体缓存是否已经被使用
        final Font.FontInfo   fontInfo;
        final Typeface fontTypeface;
        FontCache(Font.FontInfo fontInfo, Typeface fontTypeface) {
            this.fontInfo = fontInfo;
            this.fontTypeface = fontTypeface;
        }
    }

    // 字体资源的句柄对象缓存列表（自动清理时最多保留两个未使用字体以外的缓存），为避免反复加载字体资源，保留名字查找表。
    protected static final Map<Font.FontInfo, FontCache> sFontCaches = new HashMap<Font.FontInfo, FontCache>();
    
    // 缓存对象的自动清理对象
    protected static Runnable sAutoFreeFontCaches;
    
    // 字体相关信息文件保存对象
    protected static Runnable sAutoSaveRunnable;
    
    // 标识字体版本信息管理类的初始化阶段
    protected static volatile int sInitStage;

    /**
     * 初始化字体管理类，应该在应用程序启动后调用一次即可。
     * 
     * @param context 上下文
     */
    public static void init(final Context context) {
        // Stage 1 means loading has started: waitReady keeps blocking, and setFontInfos adopts a
        // list without comparing, saving or downloading until the stage becomes 2.
        sInitStage = 1;

        new LoopTask() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void loop() {
                String fontsPath = PathManager.sFontPath + fnFonts;

                // Seeding happens only when Fonts.bin is absent: the bundled version record and
                // four bundled fonts are copied into the font folder under the names that
                // getFontFile searches for.
                if (!FileUtils.exists(fontsPath)) {
                    // 如果字体版本记录文件不存在，则尝试从 APK 包内复制保存临时字体版本记录
                    Log.d("FontManager.init() clone start ...");
                    AssetUtils.copyAsset(context, fnFonts, fontsPath);
                    AssetUtils.copyAsset(context, "SIMHEI.ttf", PathManager.sFontPath + "黑体.ttf");
                    AssetUtils.copyAsset(context, "KATONG.ttf", PathManager.sFontPath + "卡通简体.ttf");
                    AssetUtils.copyAsset(context, "HAPPY.ttf", PathManager.sFontPath + "快乐体.ttf");
                    AssetUtils.copyAsset(context, "WENYI.ttf", PathManager.sFontPath + "文艺体.ttf");

                    Log.d("FontManager.init() clone finished.");
                }

                // 设置字体版本信息
                FontManager.setFontInfos(FileUtils.readText(fontsPath));
                // Stage 2 is set only after the local list is in place, and it must be set before
                // checkFontVersion, which calls waitReady on this same thread and would otherwise
                // keep polling.
                sInitStage = 2;

                // 检查服务器端的字体版本信息，若需要更新，则自动后台进行字体更新
                checkFontVersion(true);
            }
        }.start(4);
    }

    /**
     * 反初始化字体管理类，应该在应用程序退出时调用一次即可。
     */
    public static void fini() {
        // A pending delayed save is run here, under the lock, so Fonts.bin is written before exit
        // instead of waiting for the main handler.
        synchronized (DzApplication.sLock) {
            if (sAutoSaveRunnable != null) {
                // 如果有延时保存对象没完成，则需要立即退出前进行保存
                sAutoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
        }

    }

    /**
     * 立即从服务器获取当前最新的字体版本信息，如果需要则自动更新字体。
     */
    public static void checkFontVersion() {
        // A manual check reports failures, and its downloads do not require the network check that
        // downloadFonts applies to automatic runs.
        checkFontVersion(false);
    }

    /**
     * 立即从服务器获取当前最新的字体版本信息，如果需要则自动更新字体。
     * 
     * @param auto 是否为自动检查，若为 true 则不提示失败信息，且仅在网络可用时下载字体
     */
    public static void checkFontVersion(final boolean auto) {
        // Blocks until init has loaded the local list, so the version comparison below sees it.
        waitReady();

        Map<String, String> params = new HashMap<String, String>();
        params.put(LoginManager.sLoginIDName, sWebAPI); // 设定 loginID
        // The language parameter is sent only when the webapi_language setting is enabled.
        if (GlobalManager.sWebApiLanguage) {
            params.put("language", DzApplication.getSettings().language);
        }

        // 从字体服务器获取当前最新的字体版本信息。
        ApiResult.request(LoginManager.sCloudURL + "/api/version/font", params, RequestMethod.GET, ApiResult.Version.class,
            new ApiResult.Listener<ApiResult.Version>() {

                @Override
                public void onSucceed(ApiResult.Version result) {
                    super.onSucceed(result);

                    // 判断字体版本是否不同
                    boolean isChanged = false;

                    synchronized (DzApplication.sLock) {
                        // Only the list version strings are compared. When they differ, the full
                        // list is fetched and setFontInfos starts the downloads; otherwise
                        // outdated fonts in the current list are downloaded here. An automatic
                        // check passes false, so its downloads need an available network.
                        isChanged = !TextUtils.equals(sFontInfos.version, result.version);
                    }

                    if (isChanged) {
                        // 重新下载最新的字体版本信息列表
                        refreshFontInfos();
                    } else {
                        // 执行下载过程
                        downloadFonts(!auto);
                    }
                }

                @Override
                public void onFailed(ApiResult result) {
                    // Automatic checks stay silent, so the base listener's failure handling runs
                    // only for manual checks.
                    if (!auto) {
                        super.onFailed(result);
                    }
                }

            });
    }

    /**
     * 立即从服务器从远程下载最新的字体版本信息。
     * 
     */
    public static void refreshFontInfos() {
        ToastUtils.show(ResUtils.getString(R.string.font_refresh_now));
        
        waitReady();

        Map<String, String> params = new HashMap<String, String>();
        params.put(LoginManager.sLoginIDName, sWebAPI); // 设定 loginID
        if (GlobalManager.sWebApiLanguage) {
            params.put("language", DzApplication.getSettings().language);
        }

        // 从字体服务器获取当前最新的字体版本信息。
        ApiResult.request(LoginManager.sCloudURL + "/api/font", params, RequestMethod.GET, Font.FontInfos.class, new ApiResult.Listener<Font.FontInfos>() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void onSucceed(Font.FontInfos objResult) {
                super.onSucceed(objResult);
                
                // Maps the setFontInfos result to a message. Positive is the number of downloads
                // started; 0 means the list changed but nothing was started; -1 means nothing
                // changed. For example, a list equal to the local one with every installed font
                // current gives -1 and the font_refresh_none message.
                int result = setFontInfos(objResult);
                
                if(result > 0){
                	ToastUtils.show(ResUtils.getString(R.string.font_refresh_count,result));
                }else if(result == 0){
                	ToastUtils.show(ResUtils.getString(R.string.font_refresh_over));
                }else{
                	ToastUtils.show(ResUtils.getString(R.string.font_refresh_none));
                }
            }

            @Override
            public void onFailed(ApiResult result) {
                super.onFailed(result);
            }

        });
    }

    /**
     * 获取当前已有的字体版本信息。
     * 
     * @return 返回当前已有的字体版本信息（只读，为避免资源泄漏等问题，请不要改写包含的对象属性）
     */
    public static Font.FontInfos getFontInfos() {
        // Returns the shared object itself. sFontInfos is replaced as a whole when the list
        // changes, so a caller holding an older reference keeps seeing the older list.
        waitReady();
        synchronized (DzApplication.sLock) {
            return sFontInfos;
        }
    }

    /**
     * 设置新的字体版本信息，并立即进行字体更新。
     * 
     * @param objCheck 字体版本信息
     * @return 返回开始下载的字体数量；若字体信息已更新但无需下载则返回 0，否则返回 -1
     */
    public static int setFontInfos(String objCheck) {
        // Empty or unparsable text returns -1, the same value as an unchanged list, and leaves all
        // state untouched.
        if (TextUtils.isEmpty(objCheck)) {
            return -1;
        }

        Font.FontInfos fontInfos = Font.FontInfos.parse(objCheck, Font.FontInfos.class);
        if (fontInfos == null) {
            return -1;
        }

        return setFontInfos(fontInfos);
    }

    /**
     * Core of both overloads. It adopts a parsed list, rebuilds the status table, saves, and
     * starts downloads; see the String overload for the return values.
     */
    protected static int setFontInfos(final Font.FontInfos fontInfos) {
        if (fontInfos == null || fontInfos.items == null) {
            return -1;
        }

        // Starts as true so that the call made by init, while the stage is still 1, always adopts
        // the list without comparing it.
        boolean isChanged = true;
        synchronized (DzApplication.sLock) {
            if (sInitStage >= 2) {
                // A changed list from the server carries no local install state, so versionL and
                // each font's fontVersionL are copied from the current status entries by
                // normalized name. A font new to the list gets null, which downloadFonts skips.
                isChanged = fontInfos.compareTo(sFontInfos) != Base.CResult.Equal;

                if (isChanged) {
                    // 字体版本发生变化，需要加载最新的字典表
                    
                    // 保留已下载字体的本地版本号
                    fontInfos.versionL = sFontInfos.versionL;
                    for (Font.FontInfo fontInfo : fontInfos.items) {
                        String fontName = StringUtils.normalize(fontInfo.fontName);
                        if (sFontStatus.containsKey(fontName)) {
                            fontInfo.fontVersionL = sFontStatus.get(fontName).fontInfo.fontVersionL;
                        } else {
                            fontInfo.fontVersionL = null;
                        }
                    }
                }
            }
        }

        if (isChanged) {
            // Built outside the lock. Every name starts with a null slot, so after the merge below
            // a null marks a font that has no existing status entry.
            Map<String, Font.FontInfo> newFontInfos = new HashMap<String, Font.FontInfo>();
            Map<String, FontStatusInfo> newFontStatus = new HashMap<String, FontStatusInfo>();
            for (Font.FontInfo fontInfo : fontInfos.items) {
                newFontInfos.put(StringUtils.normalize(fontInfo.fontName), fontInfo);
                newFontStatus.put(StringUtils.normalize(fontInfo.fontName), null);
            }

            synchronized (DzApplication.sLock) {
                sFontInfos = fontInfos;

                // 重建字体表
                for (String fontName : sFontStatus.keySet()) {
                    // An existing entry whose name is still listed keeps its status object,
                    // including an active DownloadingInfo, but is pointed at the new FontInfo. An
                    // entry whose name was dropped has its download cancelled and its installed
                    // font file deleted.
                    FontStatusInfo fontStatus = sFontStatus.get(fontName);
                    if (newFontStatus.containsKey(fontName)) {
                        fontStatus.fontInfo = newFontInfos.get(fontName);
                        newFontStatus.put(fontName, fontStatus);
                    } else {
                        // 状态表中多余的字体信息，立即进行删除
                        if (fontStatus.fontStatus == FontManager.FontStatus.IsDownloading) {
                            if (((DownloadingInfo) fontStatus).request != null) {
                                ((DownloadingInfo) fontStatus).request.cancel();
                            }

                            // 如果正在下载字体文件，则补充字体下载的文件删除功能
                            final String tmpFile = ((DownloadingInfo) fontStatus).tmpFile;
                            if (!TextUtils.isEmpty(tmpFile)) {
                                // The temp archive is deleted 200 ms later on the main handler,
                                // not straight after cancel.
                                MainHandler.get().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        FileUtils.delete(tmpFile);
                                    }
                                }, 200);
                            }
                        }

                        // 删除相关字体文件
                        FileUtils.delete(getFontFile(fontStatus.fontInfo));
                    }
                }

                for (String fontName : newFontStatus.keySet()) {
                    // 最新的字体信息表中的新增字体信息，进行初始化
                    FontStatusInfo fontStatus = newFontStatus.get(fontName);
                    // A name with no previous entry gets its status from whether a matching file
                    // already exists; a seeded "name.ttf" file makes that font IsAvailable at
                    // once.
                    if (fontStatus == null) {
                        FontStatus status;

                        // 添加状态表中不存在的字体状态
                        if (TextUtils.isEmpty(getFontFile(newFontInfos.get(fontName)))) {
                            status = FontManager.FontStatus.NotAvailable;
                        } else {
                            status = FontManager.FontStatus.IsAvailable;
                        }

                        fontStatus = new FontStatusInfo(newFontInfos.get(fontName), status);
                        newFontStatus.put(fontName, fontStatus);
                    }
                }

                // Swapping the whole map drops removed names. Cached Typefaces are cleared so that
                // lookups load again for the new list's entries.
                sFontStatus = newFontStatus;

                // 释放字体缓存
                sFontCaches.clear();
            }

            // 发送字体信息改变的消息
            piFontChanged.notifyChanged(WhatFontList, fontInfos);
        }

        // Before init reaches stage 2 nothing is saved or downloaded. For example, a changed list
        // with three outdated installed fonts returns 3, and a changed list with none returns 0.
        if (sInitStage >= 2) {
            if (isChanged) {
                // 保存字体版本信息文件
                saveFontInfos();
            }

            // 执行下载过程
            int downloadFonts = downloadFonts(true);
            if (downloadFonts > 0) {
                return downloadFonts;
            }
        }
        return isChanged ? 0 : -1;
    }

    /**
     * 获取字体的 Typeface 对象，若字体 Typeface 对象已缓存，则立即返回，否则将会立即加载字体文件创建 Typeface 对象并缓存，可能需要较长的时间。若字体文件由于下载过程无法获取，则返回 null。
     * 
     * @param fontName 字体名字
     * @return 返回字体的 Typeface 对象
     */
    public static Typeface getFontTypeface(String fontName) {
        // The name is normalized the same way as the sFontStatus keys. An empty name returns null
        // without waiting for init.
        if (TextUtils.isEmpty(fontName = StringUtils.normalize(fontName))) {
            return null;
        }

        Font.FontInfo fontInfo;
        waitReady();
        synchronized (DzApplication.sLock) {
            if (!sFontStatus.containsKey(fontName)) {
                return null;
            }

            fontInfo = sFontStatus.get(fontName).fontInfo;
        }

        return getFontTypeface(fontInfo);
    }

    /**
     * 获取字体的 Typeface 对象，若字体 Typeface 对象已缓存，则立即返回，否则将会立即加载字体文件创建 Typeface 对象并缓存，可能需要较长的时间。若字体文件由于下载过程无法获取，则返回 null。
     * 
     * @param fontInfo 字体信息
     * @return 返回字体的 Typeface 对象
     */
    public static Typeface getFontTypeface(Font.FontInfo fontInfo) {
        if (fontInfo == null) {
            return null;
        }

        waitReady();
        synchronized (DzApplication.sLock) {
            // The first lookup with no pass pending marks every cached entry unused and schedules
            // a free pass one second later. The pass drops unused entries until at most 2 remain
            // and keeps used ones regardless. For example, with 5 cached and 1 looked up in that
            // second, 3 unused entries are removed, leaving the used one and one other.
            if (sAutoFreeFontCaches == null) {
                for (FontCache fontCache : sFontCaches.values()) {
                    fontCache.isUsed = false;
                }
                // 自动释放未使用的字体缓存对象，缓存数量不超过2个时停止释放
                sAutoFreeFontCaches = new Runnable() {

                    public void run() {
                        synchronized (DzApplication.sLock) {
                            // Clearing the field first lets the next lookup schedule a new pass.
                            sAutoFreeFontCaches = null;
                            if (sFontCaches.size() > 2) {
                                List<FontCache> keepFonts = new ArrayList<FontCache>(sFontCaches.values());
                                for (FontCache fontCache : keepFonts) {
                                    if (fontCache.isUsed) {
                                        continue;
                                    }

                                    // 释放字体缓存
                                    sFontCaches.remove(fontCache.fontInfo);
                                    if (sFontCaches.size() <= 2) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                };

                MainHandler.get().postDelayed(sAutoFreeFontCaches, 1000);
            }

            // A hit is marked used so the pending pass keeps it.
            FontCache fontCache = sFontCaches.get(fontInfo);
            if (fontCache != null) {
                fontCache.isUsed = true;

                return fontCache.fontTypeface;
            }
        }

        // The file lookup and Typeface creation run outside the lock because they can be slow. Any
        // throwable from createFromFile yields null, and nothing is cached in that case.
        String fontFile = getFontFile(fontInfo);

        Typeface fontTypeface = null;
        if (!TextUtils.isEmpty(fontFile)) {
            try {
                fontTypeface = Typeface.createFromFile(fontFile);
            } catch (Throwable evt) {
                evt.printStackTrace();
            }
        }

        if (fontTypeface == null) {
            return null;
        }

        synchronized (DzApplication.sLock) {
            // 更新字体缓存
            sFontCaches.put(fontInfo, new FontCache(fontInfo, fontTypeface));
            return fontTypeface;
        }
    }

    /**
     * 获取指定字体的当前状态信息，若指定字体未加载或不支持此字体，则返回 null。
     * 
     * @param fontName 字体名，必须与字体文件中指定的字体名完全一致
     * @return 返回字体状态信息，若指定字体未加载或不支持此字体，则返回 null，请先 {@link #downloadFont(String) 下载字体} 后再尝试调用本方法。
     */
    public static FontStatusInfo getFontStatus(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }

        waitReady();
        fontName = StringUtils.normalize(fontName);
        synchronized (DzApplication.sLock) {
            if (!sFontStatus.containsKey(fontName)) {
                return null;
            }

            // Returns the live shared entry; for a download in progress, its progress fields keep
            // changing after return.
            return sFontStatus.get(fontName);
        }
    }
    
    /**
     * 获取指定字体的当前状态信息，若指定字体未加载或不支持此字体，则返回 null。
     * 
     * @param fontInfo 字体信息
     * @return 返回字体状态信息，若指定字体未加载或不支持此字体，则返回 null，请先 {@link #downloadFont(String) 下载字体} 后再尝试调用本方法。
     */
    public static FontStatusInfo getFontStatus(Font.FontInfo fontInfo) {
        if (fontInfo == null) {
            return null;
        }

        // Lookup is by name only, so any FontInfo whose name matches a listed font resolves to
        // that font's entry.
        return getFontStatus(fontInfo.fontName);
    }

    /**
     * 从远程服务器下载指定的字体信息到本地（这是一个后台异步操作，需要侦听 {@link #piFontChanged}，<br>
     * 字体状态变为已下载{@link FontManager.FontStatus#IsAvailable}时，则判断字体已经更新完成），并返回当前字体的下载状态信息。
     * 
     * @param fontName 字体名，必须与字体文件中指定的字体名完全一致
     * @return 返回当前字体的下载状态信息
     */
    public static DownloadingInfo downloadFont(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }

        // This first lookup waits for init; the entry is then read again under the lock before it
        // is replaced.
        FontStatusInfo fontInfo = getFontStatus(fontName);
        if (fontInfo == null) {
            return null;
        }

        // The entry is checked and stored under one lock before the request is queued; from then
        // on, calls for this font return this DownloadingInfo.
        final DownloadingInfo downloadingInfo;
        synchronized (DzApplication.sLock) {
            fontInfo = sFontStatus.get(StringUtils.normalize(fontName));
            if (fontInfo == null) {
                return null;
            }

            // 如果字体正在下载，则直接返回当前的下载信息
            switch (fontInfo.fontStatus) {
            case IsDownloading:
                return (DownloadingInfo) fontInfo;
            default:
                break;
            }

            // Any state other than IsDownloading, including IsAvailable, starts a fresh download.
            downloadingInfo = new DownloadingInfo(fontInfo.fontInfo);
            sFontStatus.put(StringUtils.normalize(fontName), downloadingInfo);
        }
        piFontChanged.notifyChanged(WhatFontStatus, downloadingInfo);

        // 准备下载请求参数
        String url = LoginManager.sCloudURL + "/font/" + StringUtils.encodeUrl(fontInfo.fontInfo.fontName) + ".zip";
        // The request and the full temp path are stored on the entry so that setFontInfos can
        // cancel the download and delete the file if the font leaves the list.
        final String tmpFile = DzApplication.createTempFileName(PathManager.sTempPath, ".zip");
        final DownloadRequest request = NoHttp.createDownloadRequest(url, PathManager.sTempPath, tmpFile, false, false);
        downloadingInfo.request = request;
        downloadingInfo.tmpFile = new File(PathManager.sTempPath, tmpFile).getPath();
        
        HttpConfig.apply(request);

        Log.d("FontManager.downloadFont(" + fontInfo.fontInfo.fontName + ") start ...");

        // 添加到请求队列中
        NoHttp.getDownloadQueueInstance().add(1, request, new DownloadListener() {

            @Override
            public void onDownloadError(int what, Exception exception) {
                // Errors skip unzipping, and onFinish(false) recomputes the status from the font
                // folder.
                onFinish(false);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onFinish(int what, String filePath) {
                // downloaded is set to totalSize only when onStart reported a positive total.
                if (downloadingInfo.totalSize > 0) {
                    downloadingInfo.downloaded = downloadingInfo.totalSize;
                }
                downloadingInfo.percent = 100;
                downloadingInfo.tmpFile = filePath;

                piFontChanged.notifyChanged(WhatFontStatus, downloadingInfo);

                // 在异步过程中检查更新、解压字体文件信息
                new LoopTask() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void loop() {
                    	
                        // The archive is extracted into a temp subfolder named after the font,
                        // with GBK used for entry names. If that name does not resolve inside
                        // sTempPath, unzip is skipped and result stays false. The first file
                        // matching "fontName.*" must also lie inside the extract folder before it
                        // replaces the copy in the font folder.
                        String fontDir = PathManager.sTempPath + downloadingInfo.fontInfo.fontName;
                        boolean inTempPath = isPathInside(PathManager.sTempPath, fontDir);
                        
                        boolean result = inTempPath && FileUtils.unzip(downloadingInfo.tmpFile, fontDir,"GBK");
                        String ttfFile;
                        if (result && !TextUtils.isEmpty(ttfFile = FileUtils.findFile(fontDir, downloadingInfo.fontInfo.fontName + ".*"))
                                && isPathInside(fontDir, ttfFile)) {
                            String outputFile = PathManager.sFontPath + FileUtils.getFileName(ttfFile);
                            FileUtils.delete(outputFile);
                            result = FileUtils.copyFile(ttfFile, outputFile);
                            if (result) {
                                synchronized (DzApplication.sLock) {
                                    // Records the installed version. versionL takes the list
                                    // version only when no font has a non-null fontVersionL that
                                    // differs from fontVersion. For example, with two outdated
                                    // fonts, the first to finish leaves versionL as it is, and the
                                    // second updates it and shows the toast.
                                    downloadingInfo.fontInfo.fontVersionL = downloadingInfo.fontInfo.fontVersion;
                                    boolean showToast = true;
                                    for (Font.FontInfo fontInfo : sFontInfos.items) {
                                        if (fontInfo.fontVersionL != null && !TextUtils.equals(fontInfo.fontVersionL, fontInfo.fontVersion)) {
                                            showToast = false;
                                            break;
                                        }
                                    }
                                    if(showToast){
                                    	sFontInfos.versionL = sFontInfos.version;
                                    	ToastUtils.show(ResUtils.getString(R.string.font_refresh_over));
                                    }
                                    saveFontInfos();
                                }
                            }
                        } else {
                            result = false;
                        }
                        // The extract folder is deleted only when it was confirmed to be under
                        // sTempPath; the downloaded archive is always deleted.
                        if (inTempPath) {
                            FileUtils.delete(fontDir);
                        }
                        FileUtils.delete(downloadingInfo.tmpFile);

                        onFinish(result);
                    }

                }.start(4);
            }

            @SuppressWarnings("synthetic-access")
            protected void onFinish(boolean result) {
                // The final status comes from the font folder, not from result. A failed update of
                // a font that was already installed returns to IsAvailable with the old file.
                FontStatusInfo fontStatus = new FontStatusInfo(downloadingInfo.fontInfo, 
                		TextUtils.isEmpty(getFontFile(downloadingInfo.fontInfo)) ? FontManager.FontStatus.NotAvailable : FontManager.FontStatus.IsAvailable);

                synchronized (DzApplication.sLock) {sFontStatus.put(StringUtils.normalize(downloadingInfo.fontInfo.fontName), fontStatus);}

                piFontChanged.notifyChanged(WhatFontStatus, fontStatus);
                if (!result) {
                    ToastUtils.show(AppContext.get(), R.string.file_download_net_error);
                }
                Log.d("FontManager.downloadFont(" + downloadingInfo.fontInfo.fontName + ") " + (result ? "success." : "failed!"));
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onProgress(int what, int progress, long fileCount, long total) {
                // Progress values from the queue are passed through unchanged, and each update is
                // broadcast.
                downloadingInfo.downloaded = fileCount;
                downloadingInfo.percent = progress;
                piFontChanged.notifyChanged(WhatFontStatus, downloadingInfo);
            }

            @Override
            public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
                // The total reported by the server becomes totalSize, and the counters restart at
                // 0.
                downloadingInfo.totalSize = allCount;
                downloadingInfo.downloaded = 0;
                downloadingInfo.percent = 0;

                piFontChanged.notifyChanged(WhatFontStatus, downloadingInfo);
            }

            @Override
            public void onCancel(int what) {
            }
        });
        // Returns at once while the download runs in the background; follow it through
        // piFontChanged.
        return downloadingInfo;
    }
    
    /**
     * 从远程服务器下载指定的字体信息到本地（这是一个后台异步操作，需要侦听 {@link #piFontChanged}，<br>
     * 字体状态变为已下载{@link FontManager.FontStatus#IsAvailable}时，则判断字体已经更新完成），并返回当前字体的下载状态信息。
     * 
     * @param fontInfo 字体信息
     * @return 返回当前字体的下载状态信息
     */
    public static DownloadingInfo downloadFont(Font.FontInfo fontInfo) {
    	if (fontInfo == null) {
            return null;
        }

        return downloadFont(fontInfo.fontName);
    }
    
    protected static int downloadFonts(boolean waitDialog) {
        // waitDialog true skips the network check; false downloads only when a network is
        // available.
        if (waitDialog || NetworkUtils.isAvailable(AppContext.current())) {
            // 进行字体的更新
            int result = 0;
            synchronized (DzApplication.sLock) {
                // Only fonts with a non-null fontVersionL that differs from fontVersion are
                // fetched. For example, fontVersionL/fontVersion pairs null/"1", "1"/"1" and
                // "1"/"2" start one download. downloadFont takes the same lock again, which Java
                // monitors allow. A font already downloading is still counted.
                for (Font.FontInfo fontInfo : sFontInfos.items) {
                    if (fontInfo.fontVersionL == null || TextUtils.equals(fontInfo.fontVersionL, fontInfo.fontVersion)) {
                        continue;
                    }
                    DownloadingInfo downloadingInfo = downloadFont(fontInfo);
                    if (downloadingInfo != null) {
                        result++;
                    }
                }
            }

            if (result > 0) {
                return result;
            }
        }
        return 0;
    }

    
	protected static void waitReady() {
        // Polls every 50 ms until init sets the stage to exactly 2, so init must have been called.
        // An interrupt ends the wait early.
        while (sInitStage != 2) {
            try {
                Thread.sleep(50);
            } catch (Throwable evt) {
                break;
            }
        }
    }
    
    protected static void saveFontInfos() {
        synchronized (DzApplication.sLock) {
            // Saves are merged: while one runnable is pending, later calls reuse it. It takes the
            // text under the lock when it runs, so every change up to then is written, and it
            // writes outside the lock.
            if (sAutoSaveRunnable == null) {
                sAutoSaveRunnable = new Runnable() {

                    public void run() {
                        String saveinfo;
                        synchronized (DzApplication.sLock) {
                            saveinfo = sFontInfos.toString();
                            sAutoSaveRunnable = null;
                        }
                        FileUtils.writeText(PathManager.sFontPath + fnFonts, saveinfo);
                    }
                };

                MainHandler.get().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }
    
    /**
     * 获取指定字体所对应的字体文件路径。
     * 
     * @param fontInfo 字体信息
     * @return 返回字体文件的绝对路径
     */
    protected static String getFontFile(Font.FontInfo fontInfo) {
        // The first file in the font folder named "fontName.*" is used, whatever its extension. A
        // match that resolves outside the folder, such as a name containing "../", gives null.
        String fontFile = FileUtils.findFile(PathManager.sFontPath, fontInfo.fontName + ".*");
        if (!TextUtils.isEmpty(fontFile) && !isPathInside(PathManager.sFontPath, fontFile)) {
            return null;
        }
        return fontFile;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator stops "/x/fonts2/a"
     * from counting as inside "/x/fonts", and the base itself never counts as inside. An
     * IOException gives false.
     */
    private static boolean isPathInside(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String fullPath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return fullPath.startsWith(prefix);
        } catch (IOException evt) {
            return false;
        }
    }
}
