/*
 * Keeps two catalogues of label template files, one for a local folder and one for a cloud user's
 * folder, plus one newest-first list of recently opened templates that both share. loadLabelInfos
 * builds a catalogue on a background task by checking the saved index file against the files on
 * disk, then publishes it under DzApplication.LOCK; readers call waitReady first. Each add, change
 * or delete updates the sorted list and the name map together, sends an event through
 * piLabelChanged and calls saveLabelInfos, which merges repeated calls into one delayed write. For
 * the cloud catalogue, refreshCloudLabelsList fetches the server's template list and
 * onNewCloudList merges it in. refreshCloudLabelsContent then queues downloads in a
 * CloudTemplateRequests batch, and onNewCloudLabel stores and checks each downloaded template.
 */
package com.syrovia.yinlifun.manager;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.android.yinlifun.R;
import com.syrovia.common.BackgroundTask;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzTime;
import com.syrovia.common.EventDispatcher;
import com.syrovia.common.FileUtils;
import com.syrovia.common.NumberParser;
import com.syrovia.common.StringUtils;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.LabelLoadOptions;
import com.syrovia.editor.label.manager.LabelPaths;
import com.syrovia.view.MainHandler;
import com.syrovia.view.ResourceUtils;
import com.syrovia.yinlifun.model.ApiResult;
import com.syrovia.yinlifun.model.Base;
import com.syrovia.yinlifun.model.Template;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelsManager {
    /**
     * Name of the index file kept in each catalogue's base folder; loadLabelInfos reads it and
     * saveLabelInfos rewrites it.
     */
    public static final String fnLabels = "Labels.bin";
    /**
     * Compared with the fileVersion saved in the index; a saved version older than this makes
     * loadLabelInfos re-read every listed file, and any other mismatch is overwritten with this
     * value on the next save.
     */
    public static final String FileVersion = "1.3";   // Labels文件的版本号

    /**
     * Used as the user both in cloud requests and as the folder name under CLOUD_PATH; callbacks
     * compare against it to drop results that belong to another user.
     */
    public static final String loginID = "YOUR_LOGIN_ID";    //写死的云用户id
    /**
     * User whose folder the cloud catalogue currently holds; set by loadCloudLabelInfos and
     * cleared by fini, and cloud refreshes go ahead only while it matches loginID.
     */
    protected static String sCloudUserID = null;

    public static final String fnOpened = "OpenedLabels.bin";
    /**
     * Caches the last result of getRecentOpened so onLabelDeleted and onLabelChanged can tell
     * whether the most recent path has changed and an event is needed.
     */
    protected static String sLastRecentOpened = null;   // 最近使用的模板路径
    /**
     * Newest-first list of opened templates; sOpenedInfos below indexes the same objects by
     * normalized file name, and both are changed together under DzApplication.LOCK.
     */
    protected static final ArrayList<OpenedInfo> sOpenedLabels = new ArrayList<OpenedInfo>();
    protected static final Map<String, OpenedInfo> sOpenedInfos = new HashMap<String, OpenedInfo>();
    public static final LabelsManager sLocalLabels = new LabelsManager();   //本地使用
    public static final LabelsManager sCloudLabels = new LabelsManager();   //云端使用

    /**
     * Listeners receive one of the What codes below as the first argument, plus a LabelInfo for
     * add, update and delete, or a path for WhatLabelOpened.
     */
    public final EventDispatcher piLabelChanged = new EventDispatcher();
    //初始化段
    public static void init(Context context) {
        loadOpenedLabels();
        loadCloudLabelInfos(loginID);
    }

    //结束时关闭模板列表并保存最近打开记录
    public static void fini() {
        // Each catalogue runs its pending index save inside closeLabelInfos before its base path
        // is cleared, so edits made within the last delay window are still written.
        sCloudLabels.closeLabelInfos();
        sCloudUserID = null;
        sLocalLabels.closeLabelInfos();

        synchronized (DzApplication.LOCK) {
            // Runs the pending save of the recent list now instead of waiting for the main-thread
            // delay; clearing the field lets a later saveOpenedLabels schedule a new write.
            if (sAutoSaveOpenedRunnable != null) {
                sAutoSaveOpenedRunnable.run();
                sAutoSaveOpenedRunnable = null;
            }
        }
    }

    public static String getCloudUserID() {
        synchronized (DzApplication.LOCK) {
            return sCloudUserID;
        }
    }

    /**
     * Records the user first, then loads from that user's folder under CLOUD_PATH; an empty ID
     * closes the cloud catalogue instead, and the result is false only when it was already closed.
     */
    public static boolean loadCloudLabelInfos(String userID) {
        synchronized (DzApplication.LOCK) {
            sCloudUserID = userID;
        }
        if (TextUtils.isEmpty(userID))
            return sCloudLabels.loadLabelInfos(null);
        else
            return sCloudLabels.loadLabelInfos(LabelPaths.CLOUD_PATH + userID);
    }

    // 返回最近打开且仍存在的本地模板路径
    public static String getRecentOpened() {
        // Walks the list newest first and returns the first entry whose file still exists under
        // LOCAL_PATH; entries whose files are gone are skipped but kept in the list.
        synchronized (DzApplication.LOCK) {
            int nCount = sOpenedLabels.size();
            for (int i = 0; i < nCount; ++i) {
                String filePath = LabelPaths.LOCAL_PATH + sOpenedLabels.get(i).fileName;
                if (FileUtils.exists(filePath)) {
                    sLastRecentOpened = filePath;
                    return filePath;
                }
            }
        }
        sLastRecentOpened = null;
        return null;
    }

    // 返回最近打开且仍存在的云模板路径
    public static String getRecentOpened1() {
        // Same scan as getRecentOpened but under the loginID folder of CLOUD_PATH; both methods
        // overwrite sLastRecentOpened.
        synchronized (DzApplication.LOCK) {
            int nCount = sOpenedLabels.size();
            for (int i = 0; i < nCount; ++i) {
                String filePath = LabelPaths.CLOUD_PATH + loginID + "/" + sOpenedLabels.get(i).fileName;
                if (FileUtils.exists(filePath)) {
                    sLastRecentOpened = filePath;
                    return filePath;
                }
            }
        }
        sLastRecentOpened = null;
        return null;
    }

    /**
     * Looks up by normalized file name only, so the folder part of the path is ignored; returns
     * null for a template never opened.
     */
    public static String getOpenedTime(String filePath) {
        String label = StringUtils.normalize(FileUtils.getName(filePath));
        synchronized (DzApplication.LOCK) {
            if (sOpenedInfos.containsKey(label)) {
                return sOpenedInfos.get(label).openTime;
            }
        }
        return null;
    }

    protected static void loadOpenedLabels() {
        // A missing or unparsable file leaves list null, which clears both recent collections;
        // parse errors are only printed.
        String text = FileUtils.readText(GlobalManager.sPrivatePath + fnOpened);
        List<OpenedInfo> list = null;
        if (!TextUtils.isEmpty(text)) {
            try {
                list = JSON.parseArray(text, OpenedInfo.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        synchronized (DzApplication.LOCK) {
            sOpenedLabels.clear();
            sOpenedInfos.clear();
            if (list != null) {
                sOpenedLabels.addAll(list);
                for (OpenedInfo openedInfo : sOpenedLabels) {
                    sOpenedInfos.put(StringUtils.normalize(openedInfo.fileName), openedInfo);
                }
            }
        }
        // Sent after the lock is released, with the path of the newest template that still exists,
        // or null.
        sLocalLabels.piLabelChanged.dispatch(LabelsManager.WhatLabelOpened, getRecentOpened());
    }

    /**
     * Non-null while a write of the recent list is already posted; read and changed only under
     * DzApplication.LOCK.
     */
    protected static Runnable sAutoSaveOpenedRunnable = null;

    protected static void saveOpenedLabels() {
        synchronized (DzApplication.LOCK) {
            // The first call posts a write 100 ms later, and calls within that window find the
            // runnable set and return, so a burst of changes produces one write.
            if (sAutoSaveOpenedRunnable == null) {
                sAutoSaveOpenedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String text;
                        // Clears the pending marker and serializes under the lock, then writes the
                        // file outside it so disk I/O does not hold the shared lock.
                        synchronized (DzApplication.LOCK) {
                            sAutoSaveOpenedRunnable = null;
                            text = JSON.toJSONString(sOpenedLabels, false);
                        }
                        FileUtils.writeText(GlobalManager.sPrivatePath + fnOpened, text);
                    }
                };
                MainHandler.get().postDelayed(sAutoSaveOpenedRunnable, 100);
            }
        }
    }

    /**
     * Moves the opened file to the front. Example: with [b, a], opening a removes its old record
     * and inserts a new one at index 0, giving [a, b] with a fresh openTime; opening b when it is
     * already first changes nothing and skips the save, but the event is still sent.
     */
    public static void onLabelOpened(String filePath) {
        String name = FileUtils.getName(filePath);
        if (TextUtils.isEmpty(name))
            return;
        String label = StringUtils.normalize(name);
        synchronized (DzApplication.LOCK) {
            // The front check compares raw names with isSameText, while the map is keyed by the
            // normalized name.
            if (sOpenedLabels.isEmpty() || !StringUtils.isSameText(sOpenedLabels.get(0).fileName, name)) {
                if (sOpenedInfos.containsKey(label)) {
                    sOpenedLabels.remove(sOpenedInfos.get(label));
                    sOpenedInfos.remove(label);
                }
                OpenedInfo openedInfo = new OpenedInfo();
                openedInfo.fileName = name;
                openedInfo.openTime = DzTime.now();
                sOpenedLabels.add(0, openedInfo);
                sOpenedInfos.put(label, openedInfo);
                saveOpenedLabels();
            }
        }
        sLocalLabels.piLabelChanged.dispatch(LabelsManager.WhatLabelOpened, getRecentOpened());
    }

    /**
     * Blocks the caller, polling, until neither catalogue is in its loading stage.
     */
    public static void waitAllReady() {
        sLocalLabels.waitReady();
        sCloudLabels.waitReady();
    }

    public static List<String> listCloudUserIDs() {
        List<String> listUserIDs = new ArrayList<String>();
        File cloudPath = new File(LabelPaths.CLOUD_PATH);
        // listFiles returns null when CLOUD_PATH is missing, which gives an empty list; only
        // subfolder names are returned as user IDs.
        File[] files = cloudPath.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    listUserIDs.add(file.getName());
                }
            }
        }
        return listUserIDs;
    }

    /**
     * Event codes passed as the first argument of piLabelChanged.dispatch; WhatLabelOpened is only
     * ever sent through sLocalLabels.
     */
    public static final int WhatLabelList = 1;
    public static final int WhatLabelAdded = 2;
    public static final int WhatLabelUpdated = 3;
    public static final int WhatLabelDeleted = 4;
    public static final int WhatLabelOpened = 9;

    /**
     * Volatile so threads polling isReady see the change made by the background load; it becomes 1
     * before the load task starts and 2 inside the lock together with the new lists.
     */
    protected volatile int mInitStage = 0;  // 0: 已关闭；1: 正常加载中；2: 加载完成

    /**
     * Empty while the catalogue is closed; saveLabelInfos skips writing in that state.
     * mLabelInfos.items is kept sorted by labelName and mMapLabels maps each normalized fileName
     * to the same LabelInfo.
     */
    protected String mBasePath = "";
    protected LabelInfos mLabelInfos = new LabelInfos();
    protected Map<String, LabelInfo> mMapLabels = new HashMap<String, LabelInfo>();

    //模板列表加载函数
    public boolean loadLabelInfos(final String basePathArg) {
        if (TextUtils.isEmpty(basePathArg)) { //为空则关闭当前模板列表
            boolean closed = true;
            synchronized (DzApplication.LOCK) {
                closed = TextUtils.isEmpty(mBasePath);
            }
            if (closed) {
                return false;
            }
            closeLabelInfos();
            // Listeners are told the list is now empty; a call that finds the catalogue already
            // closed sends nothing and returns false.
            piLabelChanged.dispatch(WhatLabelList);
            return true;
        }
        final String basePath = FileUtils.getDirectory(basePathArg);
        // The folder is created so the index write and template writes that follow have somewhere
        // to go.
        FileUtils.makeDirs(basePath);
        // Set before the task starts, so any waitReady call made right after this method returns
        // blocks until the new lists are published.
        mInitStage = 1;

        // The task builds new lists and map in locals and swaps them in at the end, so readers see
        // either the old catalogue or the finished one, never a half-built one.
        new BackgroundTask() {
            @Override
            public void loop() {
                LabelInfos labelInfos = LabelInfos.parse(FileUtils.readText(basePath + fnLabels), LabelInfos.class);
                // An absent or unreadable index gives null, which is replaced by an empty one so
                // the folder scan below still runs.
                if (labelInfos == null) labelInfos = new LabelInfos();
                if (labelInfos.items == null) labelInfos.items = new DzArrayList<LabelInfo>();
                // Example: a saved fileVersion of 1.2 against FileVersion 1.3 compares below zero,
                // so every listed file is re-read even if its size and time match.
                boolean bNeedRefresh = (StringUtils.compareVersion(labelInfos.fileVersion, FileVersion) < 0);
                boolean bNeedSave = false;
                Map<String, LabelInfo> mapLabels = new HashMap<String, LabelInfo>();
                // Walks backwards so remove(i) does not shift entries not yet visited; as a
                // result, of two entries with the same name, the later one in the saved order is
                // kept.
                for (int i = labelInfos.items.size() - 1; i >= 0; --i) {
                    LabelInfo li = labelInfos.items.get(i);
                    if (li == null || TextUtils.isEmpty(li.fileName)) { //去除空属性
                        labelInfos.items.remove(i);
                        bNeedSave = true;
                        continue;
                    }
                    String label = StringUtils.normalize(li.fileName);
                    // Every kept entry is placed in mapLabels, so duplicates are detected against
                    // all kept entries.
                    if (mapLabels.containsKey(label)) { //去除重复名
                        labelInfos.items.remove(i);
                        bNeedSave = true;
                        continue;
                    }
                    File labelFile = new File(basePath + li.fileName);
                    if (labelFile.exists()) {   //模板文件存在
                        // The entry is re-read when a refresh is forced or the file's time or size
                        // differs from what the index recorded; a file that can no longer be read
                        // drops its entry.
                        if (bNeedRefresh || li.lastModified != labelFile.lastModified() || li.fileSize != labelFile.length()) {  //更新相关属性
                            if (!loadLabelInfo(li, labelFile)) {
                                labelInfos.items.remove(i);
                                bNeedSave = true;
                                continue;
                            }
                            bNeedSave = true;
                        }
                        // Older indexes may lack these fields, so they get defaults and are marked
                        // for saving.
                        if (li.orientation == null) {
                            li.orientation = DzBitmap.Direction.Normal;
                            bNeedSave = true;
                        }
                        if (li.gapType == null) {
                            li.gapType = LabelControl.GapType.Gap;
                            bNeedSave = true;
                        }
                    } else if (TextUtils.isEmpty(li.labelVersion)) { //模板文件不存在且不是云模板--去除记录
                        labelInfos.items.remove(i);
                        bNeedSave = true;
                        continue;
                    } else if (!TextUtils.isEmpty(li.labelVersionL)) {  //云模板文件不存在--清除本地版本以便重新下载
                        li.labelVersionL = null;
                        bNeedSave = true;
                    }
                    // manager is not serialized, so it has to be set again on every entry parsed
                    // from the index.
                    li.manager = LabelsManager.this;    //最终赋值给当前管理者
                    mapLabels.put(StringUtils.normalize(li.fileName), li);
                }
                // Only the local catalogue adopts .wdfx files found in its folder but missing from
                // the index; the cloud catalogue's entries come from the server list.
                if (!(LabelsManager.this == sCloudLabels)) {
                    List<String> filesFound = FileUtils.listFiles(basePath, "*.wdfx");
                    if (filesFound != null) {
                        for (String fileName : filesFound) {
                            if (!mapLabels.containsKey(StringUtils.normalize(fileName))) {
                                File labelFile = new File(basePath + fileName);
                                LabelInfo li = new LabelInfo(LabelsManager.this);
                                if (loadLabelInfo(li, labelFile)) {
                                    labelInfos.items.add(li);
                                    mapLabels.put(StringUtils.normalize(li.fileName), li);
                                    bNeedSave = true;
                                }
                            }
                        }
                    }
                }
                // Sorts a fresh list by labelName, so entries found in the folder scan also land
                // in name order.
                DzArrayList<LabelInfo> sortedItems = new DzArrayList<LabelInfo>();
                sortedItems.addAll(labelInfos.items);
                sortedItems.sort(LabelInfoComparator);
                labelInfos.items = sortedItems; //按名称排序

                if (!StringUtils.isSameVersion(labelInfos.fileVersion, FileVersion)) {
                    labelInfos.fileVersion = FileVersion;
                    bNeedSave = true;
                }
                // The folder, list and map are published and the stage set to ready in one locked
                // step, so no reader sees them out of step.
                synchronized (DzApplication.LOCK) {
                    mBasePath = basePath;
                    mLabelInfos = labelInfos;
                    mMapLabels = mapLabels;

                    mInitStage = 2;
                }
                // The list event goes out after publishing, so listeners that call getLabels get
                // the new list; the index is saved only if something was cleaned, refreshed or
                // added.
                piLabelChanged.dispatch(WhatLabelList);
                if (bNeedSave) {
                    saveLabelInfos();
                }
                if (LabelsManager.this == sCloudLabels) {
                    // The cloud catalogue then asks the server for its current list, with an
                    // update check, on the main thread.
                    MainHandler.get().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshCloudLabelsList(true);
                        }
                    });
                }
            }
        }.start(4);

        // Returns true once loading has started, not once it has finished.
        return true;
    }

    public void closeLabelInfos() {
        // The stage goes to 0 before the pending save runs, so the waitReady inside that save
        // returns at once; the save runs before mBasePath is cleared, so it still writes to the
        // old folder.
        synchronized (DzApplication.LOCK) {
            mInitStage = 0;
            if (mAutoSaveRunnable != null) {
                mAutoSaveRunnable.run();
                mAutoSaveRunnable = null;
            }
            mBasePath = "";
            mLabelInfos = new LabelInfos();
            mMapLabels.clear();
        }
    }

    public boolean isReady() {
        // A closed catalogue (stage 0) counts as ready, so waiting on it never blocks.
        return mInitStage != 1;
    }

    public void waitReady() {
        // Polls every 50 ms; an interrupt or other error during the sleep ends the wait early,
        // even if loading is not done.
        while (!isReady()) {
            try {
                Thread.sleep(50);
            } catch (Throwable e) {
                break;
            }
        }
    }

    /**
     * Returns the catalogue's own list object; additions swap in a new list, so a reference kept
     * by the caller can fall out of date.
     */
    public List<LabelInfo> getLabels() {
        waitReady();
        synchronized (DzApplication.LOCK) {
            return mLabelInfos == null ? null : mLabelInfos.items;
        }
    }

    public LabelInfos getLabelInfos() {
        waitReady();
        synchronized (DzApplication.LOCK) {
            return mLabelInfos;
        }
    }

    /**
     * Full path is the base folder followed by the stored file name; null when the entry has no
     * name.
     */
    protected String getFileName(LabelInfo labelInfo) {
        if (labelInfo == null || labelInfo.fileName == null) {
            return null;
        }
        waitReady();
        synchronized (DzApplication.LOCK) {
            return mBasePath + labelInfo.fileName;
        }
    }
    //获得第一个没用过的模板名
    public String getFirstUnusedName() {
        waitReady();
        // Example: with a prefix of P from resources, this returns P1, or P2 if a label named P1
        // exists, and so on.
        String nm = ResourceUtils.getString(R.string.DzLabelEditor_default_label_prefix);
        return getNextUnusedName(nm, 1);
    }
    //获得递增未使用名
    public String getNextUnusedName(String existedName) {
        if (TextUtils.isEmpty(existedName)) {
            return getFirstUnusedName();
        }
        waitReady();
        int n = existedName.lastIndexOf('_');
        if (n >= 0) {
            ++n;
            if (n >= existedName.length()) {
                return getNextUnusedName(existedName, 1);
            }
            String suffix = existedName.substring(n);
            if (suffix.length() <= 9 && TextUtils.isDigitsOnly(suffix)) {
                try {
                    NumberParser label = NumberParser.parse((Object) suffix);
                    return getNextUnusedName(existedName.substring(0, n), label.value + 1);
                } catch (Exception e) {
                }
            }
        }
        return getNextUnusedName(existedName + "_", 1);
    }

    protected String getNextUnusedName(String namePrefix, int beginNumber) {
        // Loops until a free number is found; only labelName is checked, not the file name.
        for (; ; ) {
            String name = namePrefix + beginNumber;
            if (!isLabelNameUsed(name)) {
                return name;
            }
            ++beginNumber;
        }
    }

    public boolean isLabelNameUsed(String labelName) {
        // An empty or null name counts as taken, so it is never handed out as free.
        if (TextUtils.isEmpty(labelName)) {
            return true;
        }
        LabelInfos labelInfos = getLabelInfos();
        synchronized (DzApplication.LOCK) {
            // Matching is by labelName with StringUtils.isSameText against every entry.
            for (LabelInfo li : labelInfos.items) {
                if (StringUtils.isSameText(labelName, li.labelName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDataFileUsed(String dataFile) {
        // Unlike label names, an empty data file name counts as unused.
        if (TextUtils.isEmpty(dataFile)) {
            return false;
        }
        LabelInfos labelInfos = getLabelInfos();
        synchronized (DzApplication.LOCK) {
            for (LabelInfo li : labelInfos.items) {
                if (StringUtils.isSameText(dataFile, li.dataFile)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-null while an index write for this catalogue is already posted; changed only under
     * DzApplication.LOCK.
     */
    protected Runnable mAutoSaveRunnable = null;
    protected CloudTemplateRequests sCloudTemplateRequests;   // 当前的云模板下载请求
    /**
     * Static, so at most one list request is tracked at a time; starting a new one cancels the
     * previous request.
     */
    protected static Request<String> sCloudListRequest = null;

    public void refreshCloudLabelsList(boolean bCheckUpdates) {
        waitReady();
        final String currentUserID = loginID;
        synchronized (DzApplication.LOCK) {
            // Schedules an index save first. Without the update check, only the download queue is
            // rebuilt from the current list.
            saveLabelInfos();
            if (bCheckUpdates) {
                if (sCloudListRequest != null) {
                    sCloudListRequest.cancel();
                    sCloudListRequest = null;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginID", currentUserID);
                sCloudListRequest = ApiResult.request(LoginManager.sCloudURL + "/api/version/template", (Map) params, RequestMethod.GET,
                        Template.TemplateInfos.class, new ApiResult.Listener<Template.TemplateInfos>() {
                            @Override
                            public void onSucceed(Template.TemplateInfos result) {
                                // Callbacks for a request that is no longer the current one, for
                                // example one replaced by a later refresh, are ignored.
                                if (sCloudListRequest != mRequest) {
                                    return;
                                }
                                sCloudListRequest = null;
                                super.onSucceed(result);

                                if (onNewCloudList(currentUserID, result) == 0 && bCheckUpdates) {
                                    // 无需下载任何模板
                                }
                            }

                            @Override
                            public void onFailed(ApiResult result) {
                                if (sCloudListRequest != mRequest) {
                                    return;
                                }
                                sCloudListRequest = null;
                                super.onFailed(result);
                            }
                        });
            } else {
                refreshCloudLabelsContent();
            }
        }
    }

    /**
     * Returns -1 when the user is empty or no longer loginID; otherwise merges the server list if
     * this folder belongs to that user and returns the result of refreshCloudLabelsContent.
     */
    protected int onNewCloudList(String loginUserID, Template.TemplateInfos result) {
        if (TextUtils.isEmpty(loginUserID)) {
            return -1;
        }
        boolean bChanged = false;
        synchronized (DzApplication.LOCK) {
            if (!StringUtils.isSameText(loginUserID, loginID)) {
                return -1;
            }
            if (StringUtils.isSameText(sCloudUserID, loginUserID)) {
                if (!StringUtils.isSameText(result.version, mLabelInfos.version)) {
                    mLabelInfos.version = result.version;
                    bChanged = true;
                }
                // Used as a set of the normalized file names the server listed; entries missing
                // from it are removed below.
                Map<String, Object> mapModels = new HashMap<String, Object>();
                if (result.items != null) {
                    for (Template.TemplateInfo templateInfo : result.items) {
                        // A template whose ID would resolve outside the folder, such as one
                        // containing ../, is skipped and so counts as not listed.
                        if (!isInsideFolder(mBasePath, templateInfo.templateID + ".wdfx")) {
                            continue;
                        }
                        String label = StringUtils.normalize(templateInfo.templateID + ".wdfx");
                        mapModels.put(label, null);
                        LabelInfo li;
                        if (mMapLabels.containsKey(label)) {
                            li = mMapLabels.get(label);
                            // Entries whose flag, state, name, ID and version all match the server
                            // are left alone; otherwise the server fields overwrite them while the
                            // local file stays, so the version check later decides whether to
                            // download.
                            if (li.compareTo(templateInfo) == Base.CResult.Equal) {
                                continue;
                            }
                            li.template = templateInfo.templateID;
                            li.labelFlag = templateInfo.templateFlag;
                            li.labelState = templateInfo.templateState;
                            li.labelVersion = templateInfo.templateVersion;
                        } else {
                            // A new entry has fileSize 0, which refreshCloudLabelsContent counts
                            // as a new template to download.
                            li = new LabelInfo(this);
                            li.template = templateInfo.templateID;
                            li.fileName = templateInfo.templateID + ".wdfx";
                            li.labelName = FileUtils.toSafeFileName(templateInfo.templateName, null, "");
                            li.labelFlag = templateInfo.templateFlag;
                            li.labelState = templateInfo.templateState;
                            li.labelVersion = templateInfo.templateVersion;
                            mLabelInfos.items.add(li);
                            mMapLabels.put(label, li);
                        }
                        bChanged = true;
                    }
                }
                // Removals are collected first, so the list is not changed while it is being
                // iterated.
                Map<String, LabelInfo> mapToRemove = new HashMap<String, LabelInfo>();
                for (LabelInfo li : mLabelInfos.items) {
                    String labelName = StringUtils.normalize(li.fileName);
                    if (!mapModels.containsKey(labelName)) {
                        mapToRemove.put(labelName, li);
                    }
                }
                for (Map.Entry<String, LabelInfo> entry : mapToRemove.entrySet()) {
                    mLabelInfos.items.remove(entry.getValue());
                    mMapLabels.remove(StringUtils.normalize(entry.getValue().fileName));
                    if (isInsideFolder(mBasePath, entry.getValue().fileName)) {
                        // Deletes every file in the folder matching the base name followed by
                        // ".*", but only when the name resolves inside the folder.
                        FileUtils.deleteFiles(mBasePath, FileUtils.getBaseName(entry.getValue().fileName) + ".*");
                    }
                    bChanged = true;
                }
                // The list is re-sorted into a fresh object only when something changed.
                if (bChanged) {
                    DzArrayList<LabelInfo> sortedItems = new DzArrayList<LabelInfo>();
                    sortedItems.addAll(mLabelInfos.items);
                    sortedItems.sort(LabelInfoComparator);
                    mLabelInfos.items = sortedItems;
                }
            }
        }
        // The event and the save happen after the lock is released; the download queue is
        // refreshed whether or not anything changed.
        if (bChanged) {
            piLabelChanged.dispatch(WhatLabelList);
            saveLabelInfos();
        }
        return refreshCloudLabelsContent();
    }

    /**
     * Returns -1 when the cloud folder belongs to another user, 0 when nothing needs downloading,
     * and otherwise the number of templates in flight or waiting.
     */
    public int refreshCloudLabelsContent() {
        waitReady();
        String loginUserID = loginID;
        if (TextUtils.isEmpty(loginUserID)) {
            return -1;
        }
        synchronized (DzApplication.LOCK) {
            if (!StringUtils.isSameText(sCloudUserID, loginUserID)) {
                // 非当前云用户，不涉及云列表刷新
                return -1;
            }
            // A batch started for a different user is cancelled and dropped before a new one is
            // made.
            if (sCloudTemplateRequests != null && !StringUtils.isSameText(sCloudUserID, sCloudTemplateRequests.loginUserID)) {
                for (Request<String> cloudRequest : sCloudTemplateRequests.mapRequests.values()) {
                    cloudRequest.cancel();
                }
                sCloudTemplateRequests = null;
            }
            if (sCloudTemplateRequests == null) {
                sCloudTemplateRequests = new CloudTemplateRequests(sCloudUserID);
            }
            // For each entry not already queued: fileSize 0 means new; a downloaded file whose
            // labelVersion equals labelVersionL is current and skipped; any other is an update.
            // Example: labelVersion 3 and labelVersionL 2 adds one to updateTemplateCount.
            for (LabelInfo li : mLabelInfos.items) {
                String templateID = FileUtils.getBaseName(li.fileName);
                if (sCloudTemplateRequests.contains(templateID)) {
                    continue;
                }
                if (li.fileSize <= 0) {
                    sCloudTemplateRequests.newTemplateCount++;
                } else {
                    if (TextUtils.equals(li.labelVersion, li.labelVersionL)) {
                        continue;
                    }
                    sCloudTemplateRequests.updateTemplateCount++;
                }
                // The key is the normalized ID and is what triggerRequests sends and matches
                // results against.
                sCloudTemplateRequests.waitingTemplates.put(StringUtils.normalize(templateID), templateID);
            }
            if (sCloudTemplateRequests.waitingTemplates.isEmpty()) {
                // 不需要任何更新
                sCloudTemplateRequests = null;
                return 0;
            }
            // Clearing versionL marks the catalogue as not fully synced until onNewCloudLabel
            // finds every entry current again.
            if (StringUtils.isSameText(mLabelInfos.version, mLabelInfos.versionL)) {
                mLabelInfos.versionL = "";
                saveLabelInfos();
            }
            sCloudTemplateRequests.triggerRequests();
            return sCloudTemplateRequests.mapRequests.size() + sCloudTemplateRequests.waitingTemplates.size();
        }
    }

    /**
     * Runs on a background task. The batch is checked before writing and again after loading,
     * because the lock is released during file I/O and the batch may be cancelled or replaced in
     * between. A template that fails to load as a valid label is deleted and reported as failed.
     */
    protected boolean onNewCloudLabel(Request<String> request, Template.TemplateResult result) {
        String fileName;
        synchronized (DzApplication.LOCK) {
            if (sCloudTemplateRequests == null) {
                return false;
            }
            if (!sCloudTemplateRequests.isValid(result.templateID, request)) {
                return false;
            }
            if (!isInsideFolder(mBasePath, result.templateID + ".wdfx")) {
                return false;
            }
            fileName = mBasePath + result.templateID + ".wdfx";
        }
        FileUtils.writeText(fileName, result.templateContent);
        LabelControl label = LabelControl.load(fileName, new LabelLoadOptions(false));
        if (label == null || !label.isValid()) {
            FileUtils.deleteFile(fileName);
            return false;
        }
        synchronized (DzApplication.LOCK) {
            if (sCloudTemplateRequests == null) {
                return false;
            }
            if (!sCloudTemplateRequests.isValid(result.templateID, request)) {
                return false;
            }
            String label2 = StringUtils.normalize(FileUtils.getName(fileName));
            if (mMapLabels.containsKey(label2)) {
                LabelInfo li = mMapLabels.get(label2);
                li.labelVersion = result.templateVersion;
                li.labelVersionL = result.templateVersion;
                // fileSize is checked before onLabelChanged re-reads the file, so a first download
                // still counts as new rather than as an update.
                if (li.fileSize <= 0) {
                    sCloudTemplateRequests.newRefreshedCount++;
                } else {
                    sCloudTemplateRequests.updateRefreshedCount++;
                }
                // Re-reads the metadata from the loaded label, filling in size, time and name for
                // the entry.
                onLabelChanged(label);
                // Once the batch has counted every download, the catalogue version is marked as
                // synced only if no entry is still missing or behind its server version.
                if (sCloudTemplateRequests.getRefreshedCount() >= sCloudTemplateRequests.getTemplateCount()) {
                    boolean isFinished = true;
                    for (LabelInfo li2 : mLabelInfos.items) {
                        if (li2.fileSize <= 0 || !TextUtils.equals(li2.labelVersion, li2.labelVersionL)) {
                            isFinished = false;
                            break;
                        }
                    }
                    if (isFinished) {
                        mLabelInfos.versionL = mLabelInfos.version;
                    }
                }
                saveLabelInfos();
                return true;
            }
        }
        return false;
    }

    /**
     * Compares canonical paths and requires a trailing separator after the base. Example: base
     * /a/b accepts /a/b/x.wdfx but rejects /a/bc/x.wdfx and /a/x.wdfx; any I/O error counts as
     * outside.
     */
    private static boolean isInsideFolder(String basePath, String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            String base = new File(basePath).getCanonicalPath();
            String path = new File(basePath + fileName).getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the entry from the editor's in-memory label and adds it without checking whether the
     * name is already listed.
     */
    protected void onLabelAdded(LabelControl labelControl) {
        waitReady();
        LabelInfo li = new LabelInfo(this);
        if (loadLabelInfo(li, labelControl)) {
            onLabelAdded(li);
        }
    }

    /**
     * A missing file is ignored; otherwise the entry is read from the file's header and added.
     */
    protected void onLabelAdded(String fileName) {
        if (!FileUtils.exists(fileName))
            return;
        waitReady();
        LabelInfo li = new LabelInfo(this);
        if (loadLabelInfo(li, fileName)) {
            onLabelAdded(li);
        }
    }

    /**
     * A known file name is refreshed in place, with its old labelName kept so the list is
     * re-sorted only on a rename; an unknown one is added. Returns null for an empty name or a
     * failed read.
     */
    public LabelInfo onLabelChanged(LabelControl labelControl) {
        String label = StringUtils.normalize(FileUtils.getName(labelControl.getFilePath()));
        if (TextUtils.isEmpty(label))
            return null;
        waitReady();
        synchronized (DzApplication.LOCK) {
            if (mMapLabels.containsKey(label)) {
                LabelInfo li = mMapLabels.get(label);
                String oldName = li.labelName;
                if (loadLabelInfo(li, labelControl)) {
                    onLabelChanged(oldName, li);
                    return li;
                }
                return null;
            }
            LabelInfo li = new LabelInfo(this);
            if (loadLabelInfo(li, labelControl)) {
                onLabelAdded(li);
                return li;
            }
            return null;
        }
    }

    /**
     * Same as the LabelControl form, but the metadata comes from reading the file at filePath.
     */
    public LabelInfo onLabelChanged(String filePath) {
        String label = StringUtils.normalize(FileUtils.getName(filePath));
        if (TextUtils.isEmpty(label))
            return null;
        waitReady();
        synchronized (DzApplication.LOCK) {
            if (mMapLabels.containsKey(label)) {
                LabelInfo li = mMapLabels.get(label);
                String oldName = li.labelName;
                if (loadLabelInfo(li, filePath)) {
                    onLabelChanged(oldName, li);
                    return li;
                }
                return null;
            }
            LabelInfo li = new LabelInfo(this);
            if (loadLabelInfo(li, filePath)) {
                onLabelAdded(li);
                return li;
            }
            return null;
        }
    }

    public int deleteLabel(String filePath) {
        // Deletes every file in the same folder sharing the base name, such as a.wdfx along with
        // any other a.*, and updates the catalogue only when at least one file was removed.
        int numDeleted = FileUtils.deleteFiles(FileUtils.getParentPath(filePath), FileUtils.getBaseName(filePath) + ".*");
        if (numDeleted > 0) {
            onLabelDeleted(filePath);
        }
        return numDeleted;
    }

    /**
     * Removes the entry and sends it with WhatLabelDeleted; for the local catalogue it also drops
     * the name from the recent list and sends WhatLabelOpened when the most recent existing path
     * changes as a result.
     */
    public LabelInfo onLabelDeleted(String fileName) {
        String label = StringUtils.normalize(FileUtils.getName(fileName));
        if (TextUtils.isEmpty(label))
            return null;
        LabelInfo li = null;
        waitReady();
        synchronized (DzApplication.LOCK) {
            if (mMapLabels.containsKey(label)) {
                li = mMapLabels.get(label);
                mLabelInfos.items.remove(li);
                mMapLabels.remove(label);
                piLabelChanged.dispatch(WhatLabelDeleted, li);
                saveLabelInfos();
            }
        }
        if (this == sLocalLabels) {
            synchronized (DzApplication.LOCK) {
                if (sOpenedInfos.containsKey(label)) {
                    sOpenedLabels.remove(sOpenedInfos.get(label));
                    sOpenedInfos.remove(label);
                    saveOpenedLabels();
                }
            }
            // The cached path is read before getRecentOpened overwrites it, so the two can be
            // compared.
            String oldName = sLastRecentOpened;
            String newName = getRecentOpened();
            if (!StringUtils.isSameText(oldName, newName)) {
                sLocalLabels.piLabelChanged.dispatch(WhatLabelOpened, newName);
            }
        }
        return li;
    }

    protected void onLabelAdded(LabelInfo li) {
        synchronized (DzApplication.LOCK) {
            String label = StringUtils.normalize(li.fileName);
            // Inserts into a copy and swaps it in, so a list handed out earlier by getLabels is
            // not changed under its holder.
            DzArrayList<LabelInfo> sortedItems = new DzArrayList<LabelInfo>();
            sortedItems.addAll(mLabelInfos.items);
            sortedItems.addSorted(li, LabelInfoComparator);
            mLabelInfos.items = sortedItems;
            mMapLabels.put(label, li);
            piLabelChanged.dispatch(WhatLabelAdded, li);
            saveLabelInfos();
        }
    }

    protected void onLabelChanged(String oldLabelName, LabelInfo li) {
        // Re-sorts in place only when labelName changed, because the list is ordered by that field
        // alone.
        if (!StringUtils.isSameText(oldLabelName, li.labelName)) {
            @SuppressWarnings("unchecked")
            DzArrayList<LabelInfo> sortedItems = (DzArrayList<LabelInfo>) mLabelInfos.items;
            sortedItems.remove(li);
            sortedItems.addSorted(li, LabelInfoComparator);
        }
        piLabelChanged.dispatch(WhatLabelUpdated, li);
        saveLabelInfos();
        // If the changed file is the one last reported as most recent, listeners are sent the path
        // again so they can refresh its details.
        if (StringUtils.isSameText(sLastRecentOpened, li.getFileName())) {
            sLocalLabels.piLabelChanged.dispatch(WhatLabelOpened, getRecentOpened());
        }
    }

    protected static boolean loadLabelInfo(LabelInfo li, String labelFileName) {
        File file = new File(labelFileName);
        // A missing file gives false and leaves the entry untouched.
        if (!file.exists()) {
            return false;
        }
        return loadLabelInfo(li, file);
    }

    protected static boolean loadLabelInfo(LabelInfo li, File file) {
        // Reads only the label's header info; null means unreadable, and the entry is left
        // unchanged. The recorded time and size are what loadLabelInfos later compares to spot
        // edits.
        LabelControl.Info info = LabelControl.readLabelInfo(file.getPath());
        if (info == null) {
            return false;
        }
        li.fileName = FileUtils.getName(info.filePath);
        li.labelName = info.labelName;
        li.labelWidth = info.labelWidth;
        li.labelHeight = info.labelHeight;
        li.orientation = info.orientation;
        li.gapType = info.gapType;
        li.dataFile = info.dataFile;
        li.lastModified = file.lastModified();
        li.fileSize = file.length();
        return true;
    }

    /**
     * Never fails; the fields come from the in-memory label, but time and size come from the file
     * on disk at its path, so they reflect the last save.
     */
    protected static boolean loadLabelInfo(LabelInfo li, LabelControl labelControl) {
        LabelControl.Info info = new LabelControl.Info(labelControl);
        li.fileName = FileUtils.getName(info.filePath);
        li.labelName = info.labelName;
        li.labelWidth = info.labelWidth;
        li.labelHeight = info.labelHeight;
        li.orientation = info.orientation;
        li.gapType = info.gapType;
        li.dataFile = info.dataFile;
        File file = new File(labelControl.getFilePath());
        li.lastModified = file.lastModified();
        li.fileSize = file.length();
        return true;
    }

    protected void saveLabelInfos() {
        synchronized (DzApplication.LOCK) {
            // Same merging as saveOpenedLabels: one write 100 ms after the first call. The
            // runnable waits for loading to finish and skips writing when the catalogue has been
            // closed.
            if (mAutoSaveRunnable == null) {
                mAutoSaveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        waitReady();
                        String basePath;
                        String text;
                        synchronized (DzApplication.LOCK) {
                            mAutoSaveRunnable = null;
                            basePath = mBasePath;
                            text = mLabelInfos.toString();
                        }
                        if (!TextUtils.isEmpty(basePath))
                            FileUtils.writeText(basePath + fnLabels, text);
                    }
                };
                MainHandler.get().postDelayed(mAutoSaveRunnable, 100);
            }
        }
    }

    /**
     * JSON record of one recent list entry; openTime holds DzTime.now() at the moment of opening.
     */
    protected static class OpenedInfo {
        @JSONField
        public String fileName = null;
        @JSONField
        public String openTime = null;
    }

    /**
     * One catalogue entry, stored in the index as JSON; manager is left out of the JSON, so parsed
     * entries must have it assigned again, as loadLabelInfos does.
     */
    public static class LabelInfo extends Base.CBase {
        @JSONField(serialize = false)
        protected LabelsManager manager = null;
        @JSONField
        public String fileName = null;
        @JSONField
        public String labelName = null;
        @JSONField
        public float labelWidth = 0;
        @JSONField
        public float labelHeight = 0;
        @JSONField
        public DzBitmap.Direction orientation = null;
        @JSONField
        public LabelControl.GapType gapType = null;
        @JSONField
        public String dataFile = null;
        @JSONField
        public long lastModified = 0;
        @JSONField
        public long fileSize = 0;

        @JSONField
        public String template = null;        // 云模板号
        @JSONField
        public String labelVersion = null;      // 如为null则为本地模板，否则为最后更新的模板版本
        @JSONField
        public String labelVersionL = null;      // 最后下载到本地的模板版本
        @JSONField
        public int labelFlag = 0;
        @JSONField
        public int labelState = 0;

        public LabelInfo() {
        }

        public LabelInfo(LabelsManager manager) {
            this.manager = manager;
        }

        @JSONField(serialize = false)
        public LabelsManager getManager() {
            return manager;
        }

        @JSONField(serialize = false)
        public String getFileName() {
            // Null when the entry has no manager, for example one freshly parsed from JSON.
            return manager == null ? null : manager.getFileName(this);
        }

        @JSONField(serialize = false)
        public boolean isLocal() {
            return manager == LabelsManager.sLocalLabels;
        }

        @JSONField(serialize = false)
        public boolean isCloud() {
            return manager == LabelsManager.sCloudLabels;
        }

        public int delete() {
            // Deletes through the owning catalogue, so the files and the entry are removed
            // together.
            return manager.deleteLabel(getFileName());
        }

        @Override
        public Base.CResult compareTo(Base.CBase other) {
            if (other instanceof LabelInfo) {
                return Base.CBase.union(TextUtils.equals(toString(false), other.toString(false))
                                ? Base.CResult.Equal
                                : Base.CResult.ContentChanged,
                        TextUtils.equals(this.labelVersion, ((LabelInfo) other).labelVersion)
                                ? Base.CResult.Equal
                                : Base.CResult.VersionChanged);
            } else if (other instanceof Template.TemplateInfo) {
                Template.TemplateInfo ti = (Template.TemplateInfo) other;
                return Base.CBase.union(this.labelFlag == ti.templateFlag
                                && this.labelState == ti.templateState
                                && TextUtils.equals(this.labelName, ti.templateName)
                                && TextUtils.equals(this.template, ti.templateID)
                                ? Base.CResult.Equal
                                : Base.CResult.ContentChanged,
                        TextUtils.equals(this.labelVersion, ti.templateVersion)
                                ? Base.CResult.Equal
                                : Base.CResult.VersionChanged);
            }
            return Base.CResult.BothChanged;
        }
    }

    /**
     * Content of the index file; fileVersion holds the format version checked against FileVersion
     * at load.
     */
    public static class LabelInfos extends ApiResult.VersionItems<LabelInfo> {
        @JSONField
        public String fileVersion = null;
    }

    public static final Comparator<LabelInfo> LabelInfoComparator = new Comparator<LabelInfo>() {
        @Override
        public int compare(LabelInfo lhs, LabelInfo rhs) {
            // Orders entries by labelName through StringUtils.compare; all sorted inserts and
            // re-sorts in this class use it.
            return StringUtils.compare(lhs.labelName, rhs.labelName);
        }
    };

    /**
     * One batch of template downloads for a single user. IDs move from waitingTemplates to
     * mapRequests in triggerRequests and leave in onFinished; the counters track progress.
     * Callbacks call isValid so a replaced or cleared batch stops handling results.
     */
    protected class CloudTemplateRequests {
        final String loginUserID;
        int newTemplateCount = 0;      // 新增云端模板总数
        int newRefreshedCount = 0;     // 已下载的新增云端模板数
        int updateTemplateCount = 0;      // 更新云端模板总数
        int updateRefreshedCount = 0;     // 已下载的更新云端模板数
        final Map<String, String> waitingTemplates = new HashMap<String, String>();      // 在等待队列中的模板
        final Map<String, Request<String>> mapRequests = new HashMap<String, Request<String>>();   // 发送的下载请求列表
        /**
         * Status codes already reported in this batch, so codes of 90 and up are shown only once
         * each.
         */
        final Map<String, Object> mapShownErrors = new HashMap<String, Object>();

        CloudTemplateRequests(String loginUserID) {
            this.loginUserID = loginUserID;
        }

        int getTemplateCount() {
            return newTemplateCount + updateTemplateCount;
        }

        int getRefreshedCount() {
            return newRefreshedCount + updateRefreshedCount;
        }

        void triggerRequests() {
            // At most 3 requests are in flight; it runs when the batch starts and again each time
            // one finishes. Example: 5 waiting sends 3 now and 1 more after each finish. An ID
            // whose request cannot be created leaves the queue without being tracked.
            while (!waitingTemplates.isEmpty() && mapRequests.size() < 3) {
                final String templateID = DzArrays.anyElement(waitingTemplates.keySet());
                waitingTemplates.remove(templateID);
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginID", loginID);
                params.put("templateID", templateID);
                @SuppressWarnings("unchecked")
                Request<String> request = ApiResult.request(LoginManager.sCloudURL + "/api/template", (Map)params, RequestMethod.GET,
                        Template.TemplateResult.class, new ApiResult.Listener<Template.TemplateResult>() {
                            @Override
                            public void onSucceed(final Template.TemplateResult result) {
                                // A reply for a different template finishes this ID as a failure,
                                // which frees its slot.
                                if (!StringUtils.isSameText(templateID, result.templateID)) {
                                    CloudTemplateRequests.this.onFinished(templateID, false);
                                    return;
                                }
                                if (!CloudTemplateRequests.this.isValid(templateID, mRequest)) {
                                    return;
                                }
                                super.onSucceed(result);
                                // Writing and checking the file happens on a background task, not
                                // on the callback's thread.
                                new BackgroundTask() {
                                    @Override
                                    public void loop() {
                                        boolean bSucceed = onNewCloudLabel(mRequest, result);
                                        CloudTemplateRequests.this.onFinished(templateID, bSucceed);
                                    }
                                }.start(4);
                            }

                            @Override
                            public void onFailed(ApiResult result) {
                                synchronized (DzApplication.LOCK) {
                                    if (!CloudTemplateRequests.this.isValid(templateID, mRequest)) {
                                        return;
                                    }

                                    // The slot is freed first, then the error is shown: codes of
                                    // 90 and up once per batch, lower codes every time. Example:
                                    // two failures with code 95 show one message.
                                    CloudTemplateRequests.this.onFinished(templateID, false);

                                    if (result.statusCode >= 90) {    // 同种错误码，每个云刷新过程只提示一次
                                        String errCode = Integer.toString(result.statusCode);
                                        if (sCloudTemplateRequests == CloudTemplateRequests.this
                                                && !mapShownErrors.containsKey(errCode)) {
                                            mapShownErrors.put(errCode, null);
                                            super.onFailed(result);
                                        }
                                    } else {
                                        super.onFailed(result);
                                    }
                                }
                            }
                        });
                if (request != null) {
                    putRequest(templateID, request);
                }
            }
        }

        void putRequest(String templateID, Request<String> request) {
            String label = StringUtils.normalize(templateID);
            // An ID that normalizes to empty is not stored.
            if (!TextUtils.isEmpty(label)) {
                synchronized (DzApplication.LOCK) {
                    mapRequests.put(label, request);
                }
            }
        }

        Request<String> getRequest(String templateID) {
            synchronized (DzApplication.LOCK) {
                return mapRequests.get(StringUtils.normalize(templateID));
            }
        }

        boolean contains(String templateID) {
            String label = StringUtils.normalize(templateID);
            synchronized (DzApplication.LOCK) {
                return mapRequests.containsKey(label) || waitingTemplates.containsKey(label);
            }
        }

        boolean isValid(String templateID, Request<String> request) {
            synchronized (DzApplication.LOCK) {
                // Valid only while this batch is still current, the user has not changed and the
                // request is the one recorded for this ID.
                if (sCloudTemplateRequests != this) {
                    return false;
                }
                if (!StringUtils.isSameText(loginUserID, loginID)) {
                    return false;
                }
                if (getRequest(templateID) != request) {
                    return false;
                }
                return true;
            }
        }

        boolean onFinished(String templateID, boolean bSucceed) {
            // Returns true when the batch is no longer current or has just completed, false
            // otherwise. Each finish frees a slot and starts the next waiting download; when
            // nothing is in flight or waiting, the batch is cleared.
            synchronized (DzApplication.LOCK) {
                if (sCloudTemplateRequests != this) {
                    return true;
                }
                String label = StringUtils.normalize(templateID);
                if (!mapRequests.containsKey(label)) {
                    return false;
                }
                mapRequests.remove(label);
                triggerRequests();
                int nFinished = getRefreshedCount();
                int nTotal = getTemplateCount();
                if (mapRequests.isEmpty() && waitingTemplates.isEmpty()) {
                    // 全部下载完成
                    sCloudTemplateRequests = null;
                    return true;
                }
                if (bSucceed && nFinished % 5 == 0) {
                }
                return false;
            }
        }
    }
}
