/*
 * Keeps local caches of shop and introduction entries in step with the cloud and keeps their
 * downloaded images on disk. init reloads the saved per-language list files in a worker thread. A
 * fetch then drops cached entries whose image is missing or no longer listed, and starts image
 * downloads for new or changed ones. Each deletion or finished download updates the name-keyed
 * map, schedules one delayed save of the list on the main handler and broadcasts an event through
 * piShopChanged. The shop and introduction paths mirror each other and share the save, path and
 * download helpers.
 */
package com.syrovia.cloud.shop;

import android.content.Context;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.OnCompleteCallback;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.view.DzHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopManager implements IDzManager {

    public static final DzLog Log = DzLog.getLog("ShopManager");

    /**
     * Set to 1 when init starts and 2 once the worker has loaded both lists; volatile so other
     * threads see the new value.
     */
    protected static volatile int sInitStage = 0;
    /**
     * The list object is what gets saved. The maps key entries by shopNameF in insertion order;
     * single calls on them are synchronized, but iterating them needs a lock on the map itself.
     */
    protected static Shop.ShopInfos sShopInfos = new Shop.ShopInfos();
    protected static Map<String, Shop.ShopInfo> sMapShopInfos = Collections.synchronizedMap(new LinkedHashMap<String, Shop.ShopInfo>());
    protected static Shop.IntroductionInfos sIntroductionInfos = new Shop.IntroductionInfos();
    protected static Map<String, Shop.IntroductionInfo> sMapIntroductionInfos = Collections.synchronizedMap(new LinkedHashMap<String, Shop.IntroductionInfo>());

    /**
     * A non-null value means a save is already queued, so further changes before it runs do not
     * queue another.
     */
    protected static Runnable sShopAutoSaveRunnable = null;
    protected static Runnable sIntroductionAutoSaveRunnable = null;
    public static final ProcessIntent piShopChanged = new ProcessIntent();
    public static final int WhatIntroductionList = 1;       // 介绍文件列表发生变化
    public static final int WhatIntroductionDelete = 2;     // 介绍文件被删除
    public static final int WhatIntroductionChanged = 3;    // 介绍文件或文件内容发生变化
    public static final int WhatShopList = 16;              // 商店文件列表发生变化
    public static final int WhatShopDelete = 17;            // 商店文件被删除
    public static final int WhatShopChanged = 18;           // 商店文件或文件内容发生变化

    /**
     * Image files are named shopNameF + ".png" + "_shop" or "_introduction", e.g. "A.png_shop".
     * List files are prefix + language + ".bin", e.g. "Shops.zh.bin".
     */
    private static final String PNG_EXT = ".png";
    private static final String EXT_INTRODUCTION = "_introduction";
    private static final String INTRODUCTIONS_PREFIX = "Introductions.";
    private static final String INTRODUCTIONS_SUFFIX = ".bin";
    private static final String EXT_SHOP = "_shop";
    private static final String SHOPS_PREFIX = "Shops.";
    private static final String SHOPS_SUFFIX = ".bin";

    public static void init(Context context) {
        sInitStage = 1;
        new WorkThread() {
            @Override
            public void loop() {
                // The language is read once so both lists load for the same language.
                String langID = DzApplication.getActualLanguage().langID;
                loadShopInfos(langID);
                loadIntroductionInfos(langID);

                sInitStage = 2;
            }
        }.start(4);
    }

    private static void loadShopInfos(String langID) {
        // When the file is missing or empty, the current list is kept and only its items, if any,
        // fill the map.
        String content = DzFile.loadString(FilePathManager.sShopPath + SHOPS_PREFIX + langID + SHOPS_SUFFIX);
        if (!DzString.isEmpty(content)) {
            // The parse result can be null, which the next line guards before reading items.
            sShopInfos = Shop.ShopInfos.parse(content, Shop.ShopInfos.class);
        }
        List<Shop.ShopInfo> items = sShopInfos != null ? sShopInfos.items : null;
        if (items != null) {
            for (Shop.ShopInfo info : items) {
                // With duplicate names the later item wins in the map.
                sMapShopInfos.put(info.shopNameF, info);
            }
        }
    }

    private static void loadIntroductionInfos(String langID) {
        String content = DzFile.loadString(FilePathManager.sShopPath + INTRODUCTIONS_PREFIX + langID + INTRODUCTIONS_SUFFIX);
        if (!DzString.isEmpty(content)) {
            sIntroductionInfos = Shop.IntroductionInfos.parse(content, Shop.IntroductionInfos.class);
        }
        List<Shop.IntroductionInfo> items = sIntroductionInfos != null ? sIntroductionInfos.items : null;
        if (items != null) {
            for (Shop.IntroductionInfo info : items) {
                sMapIntroductionInfos.put(info.shopNameF, info);
            }
        }
    }

    /**
     * Runs any queued save at once under the lock so pending changes reach disk. The runnable
     * takes the same lock again, which Java's reentrant monitors allow.
     */
    public static void fini() {
        synchronized (DzApplication.LOCK) {
            executeAndClearRunnable(sShopAutoSaveRunnable);
            sShopAutoSaveRunnable = null;

            executeAndClearRunnable(sIntroductionAutoSaveRunnable);
            sIntroductionAutoSaveRunnable = null;
        }
    }

    private static void executeAndClearRunnable(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public static void getShopInfos(final String loginID, final String language) {
        Shop.ShopRequest.getShopInfos(loginID, Shop.SHOP_CATEGORY, language, new OnCompleteCallback() {
            @Override
            public void onComplete(Object item) {
                if (item instanceof Shop.ShopInfos) {
                    setShopInfos((Shop.ShopInfos) item);
                } else if (item instanceof ApiResult) {
                    // A failed fetch only shows a toast; the cached data stays as it was.
                    DzToast.show(((ApiResult) item).resultInfo.toString());
                }
            }
        });
    }

    /**
     * A null reply or item list is ignored without a broadcast. sShopInfos is replaced first, so
     * saves scheduled during cleanup write the new list; cleanup runs before new entries merge.
     */
    private static void setShopInfos(Shop.ShopInfos shopInfos) {
        List<Shop.ShopInfo> items = shopInfos != null ? shopInfos.items : null;
        if (items != null) {
            sShopInfos = shopInfos;
            cleanupExpiredShopData(items);
            updateShopData(items);
            piShopChanged.sendBroadcast(WhatShopList);
        }
    }

    private static void cleanupExpiredShopData(List<Shop.ShopInfo> list) {
        Map<String, Shop.ShopInfo> shopInfos;
        // Works on a copy taken under the map's lock, because onShopDelete removes entries from
        // the live map during the loop.
        synchronized (sMapShopInfos) {
            shopInfos = new LinkedHashMap<>(sMapShopInfos);
        }
        for (Map.Entry<String, Shop.ShopInfo> entry : shopInfos.entrySet()) {
            Shop.ShopInfo info = entry.getValue();
            // An entry is dropped when its image file is gone or the new list does not contain it
            // by equals, so an entry whose download never finished is removed and fetched again.
            if (!DzFile.exists(getShopFile(info)) || !list.contains(info)) {
                onShopDelete(info);
            }
        }
    }

    private static void updateShopData(List<Shop.ShopInfo> list) {
        for (final Shop.ShopInfo shopInfo : list) {
            String key = shopInfo.shopNameF;
            Shop.ShopInfo info = sMapShopInfos.get(key);
            // New names and changed entries replace the map value at once, before the image
            // arrives. For example, cached version "1" against incoming "2" with equal content is
            // not Equal, so the image is downloaded again.
            if (info == null || shopInfo.compareTo(info) != Base.CResult.Equal) {
                sMapShopInfos.put(key, shopInfo);
                loadBitmap(shopInfo.imageURL, getShopFile(shopInfo), new OnLoadBitmapCallback() {
                    @Override
                    public void onComplete() {
                        // Runs on the download thread, and only after the image was written.
                        onShopAdd(shopInfo);
                    }
                });
            }
        }
    }

    private static void onShopDelete(Shop.ShopInfo item) {
        if (item == null) {
            return;
        }

        sMapShopInfos.remove(item.shopNameF);
        String file = getShopFile(item);
        if (DzFile.exists(file)) {
            DzFile.delete(file);
        }
        // The save serializes sShopInfos, the fetched list, not the map.
        saveShopInfos();
        piShopChanged.sendBroadcast(WhatShopDelete);
    }

    private static void onShopAdd(Shop.ShopInfo item) {
        if (item == null) {
            return;
        }

        sMapShopInfos.put(item.shopNameF, item);
        saveShopInfos();
        piShopChanged.sendBroadcast(WhatShopChanged);
    }

    private static void saveShopInfos() {
        synchronized (DzApplication.LOCK) {
            if (sShopAutoSaveRunnable == null) {
                // The text is serialized when the save is scheduled, not when it runs 100 ms
                // later.
                String content = sShopInfos.toString();
                String language = sShopInfos.language;
                sShopAutoSaveRunnable = createSaveRunnable(content, language, SHOPS_PREFIX, SHOPS_SUFFIX);
                DzHandler.getMainHandler().postDelayed(sShopAutoSaveRunnable, 100);
            }
        }
    }

    private static Runnable createSaveRunnable(final String content, final String language, final String prefix, final String sufix) {
        return new Runnable() {
            @Override
            public void run() {
                String c;
                synchronized (DzApplication.LOCK) {
                    c = content;
                    // Both suffixes are ".bin", so the prefix alone tells which pending field to
                    // clear. Clearing it before writing lets a change made during the write queue
                    // a fresh save.
                    if (prefix.equals(SHOPS_PREFIX)) {
                        sShopAutoSaveRunnable = null;
                    } else {
                        sIntroductionAutoSaveRunnable = null;
                    }
                }

                // The write happens outside the lock; a null path skips it.
                String file = resolveShopPath(prefix + language + sufix);
                if (file != null) {
                    DzFile.saveString(file, c);
                }
            }
        };
    }

    /**
     * Returns base + name only when its canonical form lies inside the canonical base directory,
     * otherwise null, and also null when canonicalizing fails. For example, base "/data/shop/"
     * with name "../x" resolves to "/data/x", which does not start with "/data/shop/", giving
     * null. The separator is appended so a sibling such as "/data/shopX" does not match.
     */
    private static String resolveShopPath(String name) {
        String base = FilePathManager.sShopPath;
        String path = base + name;
        try {
            String root = new File(DzString.isEmpty(base) ? "." : base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!target.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return path;
    }

    /**
     * Null for a null item or an empty name, so callers must accept a null path.
     */
    public static String getShopFile(Shop.ShopInfo item) {
        String shopNameF;
        if (item == null || DzString.isEmpty((shopNameF = item.shopNameF))) {
            return null;
        }
        return resolveShopPath(shopNameF + PNG_EXT + EXT_SHOP);
    }

    public static Shop.ShopInfos getShopInfos() {
        return sShopInfos;
    }

    /**
     * Returns the live synchronized map; callers that iterate it should lock on it.
     */
    public static Map<String, Shop.ShopInfo> getShopInfoMaps() {
        return sMapShopInfos;
    }

    public static void getIntroductionInfos(final String loginID, final String language) {
        Shop.IntroductionRequest.getIntroductionInfos(loginID, Shop.INTRODUCTION_CATEGORY, language, new OnCompleteCallback() {
            @Override
            public void onComplete(Object item) {
                if (item instanceof Shop.IntroductionInfos) {
                    setIntroductionInfos((Shop.IntroductionInfos) item);
                } else if (item instanceof ApiResult) {
                    DzToast.show(((ApiResult) item).resultInfo.toString());
                }
            }
        });
    }

    /**
     * Public unlike setShopInfos, but follows the same order: replace the list, clean up, update,
     * then broadcast.
     */
    public static void setIntroductionInfos(Shop.IntroductionInfos introductionInfos) {
        List<Shop.IntroductionInfo> items = introductionInfos != null ? introductionInfos.items : null;
        if (items != null) {
            sIntroductionInfos = introductionInfos;
            cleanupExpiredIntroductionData(items);
            updateIntroductionData(items);
            piShopChanged.sendBroadcast(WhatIntroductionList);
        }
    }

    private static void cleanupExpiredIntroductionData(List<Shop.IntroductionInfo> list) {
        Map<String, Shop.IntroductionInfo> infos;
        synchronized (sMapIntroductionInfos) {
            infos = new LinkedHashMap<>(sMapIntroductionInfos);
        }
        for (Map.Entry<String, Shop.IntroductionInfo> entry : infos.entrySet()) {
            Shop.IntroductionInfo info = entry.getValue();
            // Same rule as the shop cleanup: no image on disk or no longer listed means the entry
            // is removed.
            if (!DzFile.exists(getIntroductionFile(info)) || !list.contains(info)) {
                onIntroductionDelete(info);
            }
        }
    }

    private static void updateIntroductionData(List<Shop.IntroductionInfo> list) {
        for (final Shop.IntroductionInfo introductionInfo : list) {
            String key = introductionInfo.shopNameF;
            Shop.IntroductionInfo info = sMapIntroductionInfos.get(key);
            // Absent or changed entries are replaced immediately and their image is fetched again.
            if (info == null || introductionInfo.compareTo(info) != Base.CResult.Equal) {
                sMapIntroductionInfos.put(key, introductionInfo);
                loadBitmap(introductionInfo.imageURL, getIntroductionFile(introductionInfo), new OnLoadBitmapCallback() {
                    @Override
                    public void onComplete() {
                        onIntroductionInfoAdd(introductionInfo);
                    }
                });
            }
        }
    }

    private static void onIntroductionDelete(Shop.IntroductionInfo item) {
        if (item == null) {
            return;
        }

        sMapIntroductionInfos.remove(item.shopNameF);
        String file = getIntroductionFile(item);
        if (DzFile.exists(file)) {
            DzFile.delete(file);
        }
        // The save writes sIntroductionInfos, not the map.
        saveIntroductionInfos();
        piShopChanged.sendBroadcast(WhatIntroductionDelete);
    }

    private static void onIntroductionInfoAdd(Shop.IntroductionInfo introductionInfo) {
        if (introductionInfo == null) {
            return;
        }

        sMapIntroductionInfos.put(introductionInfo.shopNameF, introductionInfo);
        saveIntroductionInfos();
        piShopChanged.sendBroadcast(WhatIntroductionChanged);
    }

    /**
     * Same 100 ms single-pending-save scheme as saveShopInfos, using its own pending field.
     */
    private static void saveIntroductionInfos() {
        synchronized (DzApplication.LOCK) {
            if (sIntroductionAutoSaveRunnable == null) {
                String content = sIntroductionInfos.toString();
                String language = sIntroductionInfos.language;
                sIntroductionAutoSaveRunnable = createSaveRunnable(content, language, INTRODUCTIONS_PREFIX, INTRODUCTIONS_SUFFIX);
                DzHandler.getMainHandler().postDelayed(sIntroductionAutoSaveRunnable, 100);
            }
        }
    }

    public static String getIntroductionFile(Shop.IntroductionInfo item) {
        String shopNameF;
        if (item == null || DzString.isEmpty((shopNameF = item.shopNameF))) {
            return null;
        }
        // Same rules as getShopFile, with the "_introduction" suffix.
        return resolveShopPath(shopNameF + PNG_EXT + EXT_INTRODUCTION);
    }

    public static Shop.IntroductionInfos getIntroductionInfos() {
        return sIntroductionInfos;
    }

    public static Map<String, Shop.IntroductionInfo> getIntroductionInfoMaps() {
        return sMapIntroductionInfos;
    }

    /**
     * An empty url or path returns without starting a download, so the callback never fires. The
     * old file is deleted first, so a failed download leaves no image and the next cleanup drops
     * the entry.
     */
    public static void loadBitmap(final String url, final String path, final OnLoadBitmapCallback callback) {
        if (DzString.isEmpty(url) || DzString.isEmpty(path)) {
            return;
        }
        if (DzFile.exists(path)) {
            DzFile.delete(path);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL urls = new URL(url);
                    conn = (HttpURLConnection) urls.openConnection();
                    // Only a 5 s connect timeout is set; any answer other than HTTP 200 ends the
                    // thread without writing the file or calling back.
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        // The callback fires only when the copy to the path succeeds.
                        if (DzFile.copy(inputStream, path) && callback != null) {
                            callback.onComplete();
                        }
                    }

                } catch (Throwable tr) {
                    // Any error is logged and swallowed, so the caller learns of a failure only
                    // through the missing callback.
                    Log.e("loadBitmap failed: " + tr.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
        thread.start();
    }

    /**
     * Signals that an image was written; it carries no data, so each caller captures its own
     * entry.
     */
    private interface OnLoadBitmapCallback {
        void onComplete();
    }
}
