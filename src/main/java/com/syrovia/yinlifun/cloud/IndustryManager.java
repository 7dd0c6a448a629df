/*
 * Keeps the list of label industries (shops) for the current language, backed by a cached file
 * under FilePathManager.sShopPath and one downloaded image per industry. init reads the cache on a
 * worker thread, fills sMapIndustryInfos by shopName, then calls checkIndustryVersion to ask the
 * cloud for the current list. On success, missing or outdated images are downloaded, the map is
 * reconciled with the server list, and a delayed save is scheduled. Listeners learn of changes
 * through piIndustryChanged with WhatIndustryList, and fini flushes a pending save under
 * DzApplication.LOCK.
 */
package com.syrovia.yinlifun.cloud;

import android.text.TextUtils;

import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.IDzManager;
import com.syrovia.view.DzHandler;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IndustryManager implements IDzManager{
    public static final DzLog Log = DzLog.getLog("IndustryManager");

    /**
     * Load progress: 0 before init, 1 while the cache is read, 2 once the cached list is in the
     * map; volatile so other threads see each step.
     */
    protected static volatile int sInitStage = 0;

    /**
     * Replaced wholesale rather than edited, and it is what the save runnable serializes.
     */
    protected static Industry.IndustryInfos sIndustryInfos = new Industry.IndustryInfos();
    /**
     * Keyed by shopName in insertion order; a later item with the same shopName overwrites an
     * earlier one.
     */
    protected static Map<String, Industry.IndustryInfo> sMapIndustryInfos = new LinkedHashMap<String, Industry.IndustryInfo>();

    /**
     * Non-null means a save is already scheduled, so further save requests are merged into it.
     */
    protected static Runnable sIndustryAutoSaveRunnable = null;
    protected static Runnable sIntroductionAutoSaveRunnable = null;

    /**
     * Also broadcast when the server request fails, so listeners can stop waiting.
     */
    public final static ProcessIntent piIndustryChanged = new ProcessIntent();
    public static final int WhatIndustryList = 2;

    public static final String fnIndustrys_forward = "Industrys.";// ".bin"文件名前面部分
    public static final String fnIndustrys_back = ".bin";// 行业列表文件的后缀名
    public static final String PNG_EXT = ".png"; // 文件的后缀名
    public static final String EXT_SHOP = "_shop";

    public static void init(){
        sInitStage = 1;
        new WorkThread() {

            @Override
            public void loop() {
                String language = DzApplication.getActualLanguage().langID;
                String content = DzFile.loadString(FilePathManager.sShopPath + "Industrys." + language + ".bin");
                Industry.IndustryInfos cached = TextUtils.isEmpty(content) ? null : Industry.IndustryInfos.parse(content,
                        Industry.IndustryInfos.class);
                // An empty or unparsable cache keeps the current (initially empty) list instead of
                // null.
                if (cached != null) {
                    sIndustryInfos = cached;
                }
                if (sIndustryInfos.items != null) {

                    for (Industry.IndustryInfo info : sIndustryInfos.items) {
                        sMapIndustryInfos.put(info.shopName, info);
                    }
                }
                // Stage 2 is set before the network check, so it means the cache was read, not
                // that the server answered.
                sInitStage = 2;
                checkIndustryVersion();
            }

        }.start(4);
    }

    /**
     * Runs a pending save at once instead of after its 100 ms delay; holding LOCK is fine because
     * the runnable re-enters the same monitor.
     */
    public static void fini() {
        synchronized(DzApplication.LOCK) {
            if (sIndustryAutoSaveRunnable != null) {
                sIndustryAutoSaveRunnable.run();
                sIndustryAutoSaveRunnable = null;
            }
            if (sIntroductionAutoSaveRunnable != null) {
                sIntroductionAutoSaveRunnable.run();
                sIntroductionAutoSaveRunnable = null;
            }
        }
    }

    public static void checkIndustryVersion(){
        String language = DzApplication.getActualLanguage().langID;

        Map<String, String> params = new HashMap<String, String>();
        params.put("loginID", "inniFun");
        params.put("category", "Label");
        params.put("language", language);
        ApiResult.request(LoginManager.sCloudURL + "/api/shop", params, RequestMethod.GET, Industry.IndustryInfos.class,
                new ApiResult.Listener<Industry.IndustryInfos>() {
                    @Override
                    public void onSucceed(Industry.IndustryInfos infos) {
                        super.onSucceed(infos);
                        // Images are refreshed first, so that comparison sees the map as it stood
                        // before this response.
                        refreshIndustryInfos(infos);
                        setIndustryInfos(infos);
                    }

                    @Override
                    public void onFailed(ApiResult apiResult) {
                        piIndustryChanged.sendBroadcast(WhatIndustryList);
                    }

                });
    }

    /**
     * 下载本地缺失或版本已变化的行业图片
     * @param infos 服务器返回的行业列表
     */
    private static void refreshIndustryInfos(Industry.IndustryInfos infos){
        if (infos == null) return;
        List<Industry.IndustryInfo> items = infos.items;
        if (items == null || items.size() <= 0) return;

        for (Industry.IndustryInfo industryInfo : items) {
            if (industryInfo == null) continue;
            final String shopName = industryInfo.shopName;
            // An item is skipped only when it is known, its image file exists and its shopVersion
            // matches; a new industry, a missing image or a changed version each starts a
            // download.
            if (sMapIndustryInfos != null && sMapIndustryInfos.containsKey(shopName)
                    && DzFile.exists(getIndustryFile(industryInfo))
                    &&  DzString.equals(sMapIndustryInfos.get(shopName).shopVersion, industryInfo.shopVersion)) {
                continue;
            }
            // Null means the shopName is empty or would resolve outside the shop directory.
            String bitmapPath = getIndustryFile(industryInfo);
            if (bitmapPath == null) continue;

            DzFile.ensureDirExist(DzFile.getFilePath(bitmapPath));
            // A failed download is ignored; the file stays missing, so the next check downloads it
            // again.
            loadBitmap(industryInfo.imageURL, bitmapPath, new OnBitmapLoadedCallback() {
                @Override
                public void loaded() {
                     piIndustryChanged.sendBroadcast(WhatIndustryList);
                }

                @Override
                public void failed() {

                }
            });
        }
    }


    /**
     * With no items from the server the local list is left as it is; listeners are only notified.
     */
    private static void setIndustryInfos(Industry.IndustryInfos infos){
        List<Industry.IndustryInfo> items = infos.items;
        if (items == null) {
            piIndustryChanged.sendBroadcast(WhatIndustryList);
            return;
        }

        Map<String, Industry.IndustryInfo> mapInfos = new HashMap<String, Industry.IndustryInfo>();
        for (Industry.IndustryInfo item : items) {
            mapInfos.put(item.shopName, item);
        }
        // Drops local entries whose shopVersion differs from the server's; industries the server
        // no longer lists are kept here.
        if(sMapIndustryInfos != null) {
            // Iterating over a copy lets the loop remove from sMapIndustryInfos without a
            // ConcurrentModificationException.
            for (Map.Entry<String, Industry.IndustryInfo> entry : new LinkedHashMap<String, Industry.IndustryInfo>(sMapIndustryInfos).entrySet()) {
                Industry.IndustryInfo value = entry.getValue();
                String shopName = value.shopName;
                if (mapInfos.containsKey(shopName)) {
                    Industry.IndustryInfo industryInfo = mapInfos.get(shopName);
                    if (!DzString.equals(value.shopVersion, industryInfo.shopVersion)) { // 与最新版本不一致则删除，下载时一并下载
                        sMapIndustryInfos.remove(shopName);
                    }
                }
            }
        }
        // Drops entries whose image is not on disk, such as ones whose download is still running
        // or failed, since loadBitmap deletes the old file first.
        if(sMapIndustryInfos != null) {
            for (Map.Entry<String, Industry.IndustryInfo> entry : new LinkedHashMap<String, Industry.IndustryInfo>(sMapIndustryInfos).entrySet()) {
                Industry.IndustryInfo value = entry.getValue();
                if (!DzFile.exists(getIndustryFile(value))) {
                    removeInfo(value);
                }
            }
        }

        // Server items missing from the map are added with the server's data, so the map ends with
        // every server item plus local-only entries whose images exist.
        for (Industry.IndustryInfo item : items) {
            final String shopName = item.shopName;
            if (sMapIndustryInfos != null && sMapIndustryInfos.containsKey(shopName)) continue;
            onIndustryAdd(item);
        }
        // The saved list is the server's, so local-only entries stay in the map but not in the
        // file.
        sIndustryInfos = infos;
        saveIndustryInfos();

    }

    private static void removeInfo(Industry.IndustryInfo info) {
        if (info == null) return;
        sMapIndustryInfos.remove(info.shopName);
        String industryFile = getIndustryFile(info);
        if (DzFile.exists(industryFile)) {
            DzFile.delete(industryFile);
        }
    }

    private static void onIndustryAdd(Industry.IndustryInfo info){
        if(info == null) return;
        sMapIndustryInfos.put(info.shopName, info);
    }

    /**
     * Schedules a single save 100 ms later on the main handler; calls while one is pending neither
     * reschedule nor broadcast, and the save writes whatever sIndustryInfos holds when it runs.
     */
    private static void saveIndustryInfos() {
        synchronized (DzApplication.LOCK) {
            if (sIndustryAutoSaveRunnable == null) {
                sIndustryAutoSaveRunnable = new Runnable() {
                    public void run() {
                        String content=null;
                        // Clearing the pending field under the lock lets a save requested after
                        // this point schedule a new runnable instead of being lost.
                        synchronized (DzApplication.LOCK){
                            content = sIndustryInfos.toString();
                            sIndustryAutoSaveRunnable = null;
                        }
                        // The file name follows the language stored in the list, not the app
                        // language init reads with.
                        String language = sIndustryInfos.language;
                        String industrysFile = FilePathManager.sShopPath + fnIndustrys_forward + language + fnIndustrys_back;
                        if (isInShopPath(industrysFile)) {
                            DzFile.saveString(industrysFile, content);
                        }
                    }
                };

                DzHandler.getMainHandler().postDelayed(sIndustryAutoSaveRunnable, 100);
                piIndustryChanged.sendBroadcast(WhatIndustryList);
            }
        }
    }

    /***************************************加载图片并存储到本地***************************************/
    public static String getIndustryFile(Industry.IndustryInfo info) {
        String result = null;
        if (info != null && !TextUtils.isEmpty(info.shopName)) {
            // Example: shopName food gives sShopPath + food.png_shop, as PNG_EXT and then EXT_SHOP
            // are appended.
            result = FilePathManager.sShopPath + info.shopName + PNG_EXT + EXT_SHOP;
            // Rejects names such as ../x that would place the file outside the shop directory.
            if (!isInShopPath(result)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved; an IOException counts as
     * outside.
     */
    private static boolean isInShopPath(String path) {
        try {
            // When sShopPath ends with a separator, e.g. a/shop/, the parent of a/shop/.png is the
            // directory a/shop itself.
            File base = new File(FilePathManager.sShopPath + PNG_EXT).getCanonicalFile().getParentFile();
            File target = new File(path).getCanonicalFile();
            // Walks every ancestor, so files nested deeper under the base also pass.
            for (File dir = target.getParentFile(); dir != null; dir = dir.getParentFile()) {
                if (dir.equals(base)) return true;
            }
        } catch (IOException e) {
            Log.e("isInShopPath failed: " + e);
        }
        return false;
    }

    /**
     * Both are called on the download thread, except failed for an empty url or path, which runs
     * on the caller's thread.
     */
    public interface OnBitmapLoadedCallback{
        void loaded();
        void failed();
    }

    public static Industry.IndustryInfos getIndustryInfos(){
        return sIndustryInfos;
    }


    /**
     * Downloads on a new thread with a 5 s connect timeout; loaded fires only for HTTP 200 when
     * DzFile.copy reports success, a non-200 reply or unsuccessful copy calls neither callback,
     * and only a thrown exception calls failed.
     */
    public static void loadBitmap(final String url, final String path, final OnBitmapLoadedCallback callback) {
        if (DzString.isEmpty(url) || DzString.isEmpty(path)) {
            if (callback != null) callback.failed();
            return;
        }
        // Deleting first means a failed download leaves no image at path.
        if (DzFile.exists(path)) DzFile.delete(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setRequestMethod("GET");
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        boolean isLoaded = DzFile.copy(connection.getInputStream(), path);
                        if (isLoaded) {
                            if (callback != null) callback.loaded();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (callback != null) callback.failed();
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }
}
