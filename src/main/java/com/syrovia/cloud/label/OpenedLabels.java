/*
 * Keeps a most-recent-first list of opened label files, mirrored in a map keyed by full file path,
 * and stores the list as JSON in the private folder. loadOpenedLabelsOnly reads that file once per
 * process. onLabelOpened moves or inserts an entry at the front, delete removes entries, and both
 * schedule a delayed save and broadcast WhatOpenedChanged. The shared list, map and pending-save
 * field are guarded by DzApplication.LOCK. getShownOpenedLabels hides remote labels that do not
 * belong to the current login.
 */
package com.syrovia.cloud.label;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.login.Login;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTime;
import com.syrovia.common.ProcessIntent;
import com.syrovia.view.DzHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenedLabels {

    public static class OpenedInfo {
        @JSONField
        public String filePath;
        @JSONField
        public String labelPath;
        @JSONField
        public String fileName;
        @JSONField
        public String openTime;
        @JSONField
        public int loginType;
        @JSONField
        public String factoryName;
        @JSONField
        public String userID;

        /**
         * labelPath and fileName are joined with no separator, so labelPath must already end with
         * one.
         */
        public String getFilePath() {
            if (DzString.isEmpty(filePath))
                return labelPath + fileName;
            return filePath;
        }
    }
    public static final String fnOpened = "OpenedLabels.bin";
    public static final int WhatOpenedChanged = 9;
    /**
     * Index 0 is the most recently opened label; the list and the map share the same OpenedInfo
     * objects.
     */
    private static final ArrayList<OpenedInfo> sOpenedLabels = new ArrayList<OpenedInfo>();
    private static final Map<String, OpenedInfo> sOpenedInfos = new HashMap<String, OpenedInfo>();
    public static String sLastRecentOpened = null;
    protected static boolean sHasLoadOpenedLabels = false;
    /**
     * Non-null while a save is posted but not yet run, so repeated changes do not post more saves.
     */
    protected static Runnable sAutoSaveOpenedRunnable = null;

    public static final ProcessIntent piOpenedChange = new ProcessIntent();

    /**
     * Runs a pending save at once on the calling thread. The runnable's own synchronized block
     * re-enters LOCK, which works because Java monitors are reentrant.
     */
    public static void closeRunnable() {
        synchronized (DzApplication.LOCK) {
            if (OpenedLabels.sAutoSaveOpenedRunnable != null) {
                OpenedLabels.sAutoSaveOpenedRunnable.run();
                OpenedLabels.sAutoSaveOpenedRunnable = null;
            }
        }
    }

    /**
     * The broadcast is sent even when the records were already loaded and nothing new was read.
     */
    public static void loadOpenedLabels() {
        loadOpenedLabelsOnly();
        LabelsManager.sLocalLabels.piLabelChanged.sendBroadcast(WhatOpenedChanged, getRecentOpened());


    }

    /**
     * The file is read and parsed outside the lock, and the flag is checked again inside it, so if
     * another loader finished first, this parse result is discarded. A parse failure still marks
     * the records as loaded, with empty collections. Only the call that fills the collections
     * returns true.
     */
    protected static boolean loadOpenedLabelsOnly() {
        if (sHasLoadOpenedLabels)
            return false;
        String openedLabelsFile = GlobalManager.sPrivatePath + fnOpened;
        List<OpenedInfo> openedLabels = null;
        String json = DzFile.loadString(openedLabelsFile);
        //将json转换成List<OpenedInfo>
        if (!TextUtils.isEmpty(json)) {
            try {
                openedLabels = JSON.parseArray(json, OpenedInfo.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        synchronized (DzApplication.LOCK) {
            if (sHasLoadOpenedLabels)
                return false;
            sOpenedLabels.clear();
            sOpenedInfos.clear();
            if (openedLabels != null) {
                sOpenedLabels.addAll(openedLabels);
                for (OpenedInfo openInfo : sOpenedLabels) {
                    String filePath = openInfo.getFilePath();
                    String keyName = DzFile.getFileName(filePath);
                    // Any key equal to the bare file name is dropped before the entry is keyed by
                    // its full path; if two list entries share a path, the later one wins in the
                    // map.
                    sOpenedInfos.remove(keyName);
                    sOpenedInfos.put(filePath, openInfo);
                }

            }
            sHasLoadOpenedLabels = true;
        }
        return true;
    }


    /**
     * Saves are debounced: changes within 100 ms share one posted runnable, which writes whatever
     * the list holds when it runs. The runnable clears the field and serializes under the lock, so
     * changes made after that schedule a fresh save; the file write happens outside the lock.
     */
    protected static void saveOpenedLabels() {
        synchronized (DzApplication.LOCK) {
            if (sAutoSaveOpenedRunnable == null) {
                sAutoSaveOpenedRunnable = new Runnable() {

                    @Override
                    public void run() {
                        String openedLabelsJson;
                        synchronized (DzApplication.LOCK) {
                            OpenedLabels.sAutoSaveOpenedRunnable = null;
                            openedLabelsJson = JSON.toJSONString(sOpenedLabels, false);
                        }
                        String openedLabelsFile = GlobalManager.sPrivatePath + fnOpened;

                        DzFile.saveString(openedLabelsFile, openedLabelsJson);

                    }
                };
                DzHandler.getMainHandler().postDelayed(OpenedLabels.sAutoSaveOpenedRunnable, 100);
            }
        }
    }

    public static void onLabelOpened(String filePath) {
        loadOpenedLabelsOnly();
        if (DzString.isEmpty(filePath))
            return;
        synchronized (DzApplication.LOCK) {
            // When the path is already first (compared ignoring case), nothing changes and nothing
            // is saved, but the broadcast below is still sent. The map lookup that follows is
            // case-sensitive.
            if (sOpenedLabels.isEmpty() || !DzString.equalsIgnoreCase(sOpenedLabels.get(0).getFilePath(), filePath)) {
                if (sOpenedInfos.containsKey(filePath)) {
                    sOpenedLabels.remove(sOpenedInfos.get(filePath));
                    sOpenedInfos.remove(filePath);
                }

                OpenedInfo openInfo = new OpenedInfo();
                openInfo.filePath = filePath;
                openInfo.openTime = DzTime.getShownNowTime();
                // Paths containing "Remote" record the login type, factory name and user ID, but
                // only if a successful login exists at that moment.
                if (DzString.contains(filePath, "Remote")) {
                    Login.LoginResult lr = LoginManager.getLoginResult();
                    if (lr != null && lr.isSuccessLogin()) { // 登录成功时记录登录信息
                        openInfo.loginType = lr.loginType;
                        openInfo.factoryName = lr.factoryName;
                        openInfo.userID = lr.userID;
                    }
                }
                sOpenedLabels.add(0, openInfo);
                sOpenedInfos.put(filePath, openInfo);
                saveOpenedLabels();
            }
        }
        piOpenedChange.sendBroadcast(WhatOpenedChanged);
    }

    public static String getRecentOpened() {
        return getRecentOpened(null);
    }

    /**
     * Scans from newest to oldest and returns the first path that exists on disk. With prefixPath
     * set, it checks for the same file name under that folder instead. The result, or null, is
     * also stored in sLastRecentOpened.
     */
    public static String getRecentOpened(String prefixPath) {
        synchronized (DzApplication.LOCK) {

            for (int i = 0, count = sOpenedLabels.size(); i < count; ++i) {
                String filePath;
                if (DzString.isEmpty(prefixPath))
                    filePath = sOpenedLabels.get(i).getFilePath();
                else
                    filePath = prefixPath + DzFile.getFileName(sOpenedLabels.get(i).getFilePath());
                if (DzFile.exists(filePath)) {
                    return sLastRecentOpened = filePath;
                }
            }

        }
        return sLastRecentOpened = null;
    }

    /**
     * 获取按照最新打开时间排序的打开记录
     */
    public static List<OpenedInfo> getOpenedLabels() {
        return sOpenedLabels;
    }

    /**
     * Builds a new list of entries whose files exist. When nobody is logged in, remote entries are
     * hidden. Otherwise a remote entry is shown if it recorded no login at all; if both it and the
     * current login are factory-name logins with the same factory name, ignoring case; or, in
     * other cases, if the current login is not LoginNone and the user IDs match, ignoring case.
     */
    public static List<OpenedInfo> getShownOpenedLabels() {
        List<OpenedInfo> openedInfos = new ArrayList<>();
        List<OpenedInfo> recentOpened;
        synchronized (DzApplication.LOCK) {
            recentOpened = new ArrayList<>(getOpenedLabels());
        }
        if (recentOpened == null)
            return recentOpened;
        Login.LoginResult lr = LoginManager.getLoginResult();
        for (OpenedLabels.OpenedInfo openInfo : recentOpened) {
            if (openInfo == null)
                continue;
            String filePath = openInfo.getFilePath();
            if (!DzFile.exists(filePath))
                continue;
            if (filePath.contains("Remote")) {
                if (lr == null) {
                    continue; // 未登录不显示云标签
                }
                boolean showLabel = openInfo.loginType == Login.LoginResult.LoginType_LoginNone && DzString.isEmpty(openInfo.factoryName) && DzString.isEmpty(openInfo.userID)
                        || ((lr.loginType == Login.LoginResult.LoginType_FactoryName && openInfo.loginType == Login.LoginResult.LoginType_FactoryName)
                        ? DzString.equalsIgnoreCase(openInfo.factoryName, lr.factoryName)
                        : (lr.loginType != Login.LoginResult.LoginType_LoginNone) && DzString.equalsIgnoreCase(openInfo.userID, lr.userID));
                if (showLabel) {
                    if (DzFile.exists(filePath)) {
                        openedInfos.add(openInfo);
                    }
                }
            } else {
                if (DzFile.exists(filePath)) {
                    openedInfos.add(openInfo);
                }
            }
        }
        return openedInfos;
    }

    /**
     * 获取按照文件路径和打开记录的映射对象
     */
    public static Map<String, OpenedInfo> getOpenedInfosMap() {
        return sOpenedInfos;
    }

    public static void delete(String filePath) {
        if (DzString.isEmpty(filePath))
            return;
        List<String> list = new ArrayList<>();
        list.add(filePath);
        delete(list);
    }

    /**
     * Paths are matched exactly. An unknown path finds no entry, so nothing is removed for it, yet
     * the save and the broadcast still happen.
     */
    public static void delete(List<String> filePaths) {
        if (filePaths != null && filePaths.size() > 0) {
            synchronized (DzApplication.LOCK) {
                for (int i = 0; i < filePaths.size(); i++) {
                    String path = filePaths.get(i);
                    OpenedInfo openInfo = sOpenedInfos.get(path);
                    sOpenedLabels.remove(openInfo);
                    sOpenedInfos.remove(path);
                }
                saveOpenedLabels();
            }
            piOpenedChange.sendBroadcast(WhatOpenedChanged);
        }
    }

    /**
     * Returns null for a path that was never recorded; the lookup is case-sensitive.
     */
    public static String getOpenedTime(String filePath) {
        synchronized (DzApplication.LOCK) {
            return sOpenedInfos.containsKey(filePath) ? sOpenedInfos.get(filePath).openTime : null;
        }
    }
}
