/*
 * Keeps three catalogs of label template files: local, online (files for one online user ID) and
 * cloud (files for the logged-in user). Each catalog is a directory plus a Labels.bin index that
 * lists one LabelInfo per .wdfx file. Loading runs on a worker thread. It checks index entries
 * against the files on disk and then publishes the list and the key map together under
 * DzApplication.LOCK, so readers call waitReady first. For online and cloud catalogs, a server
 * template list is merged into the entries, and changed templates are then downloaded at most
 * three at a time. Index writes are delayed and merged on the main handler, and batch upload and
 * delete handle one item per callback round.
 */
package com.syrovia.cloud.label;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.OnCompleteCallback;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloud.login.Login;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.print.Print;
import com.syrovia.cloud.user.User;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzCollectionsUtils;
import com.syrovia.common.DzComparator;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzObjectsUtils;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContainerControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.editor.label.control.ImageControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.TableControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.manager.IDzManager;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.alertView.listener.OnDismissListener;
import com.syrovia.view.alertView.listener.OnItemClickListener;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.wdcloud.R;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are used as the three static singletons below. LabelInfo.isLocal, isOnline and isCloud
 * compare a manager against them by identity, so any other instance counts as none of the three
 * kinds.
 */
public class LabelsManager implements IDzManager {
    /**
     * Message codes sent through piLabelChanged. Added, updated and deleted carry the affected
     * LabelInfo as extra data, and WhatLabelOpened carries either a path string or a LabelControl
     * (possibly null), depending on the sender.
     */
    public static final int WhatLabelList = 1;
    public static final int WhatLabelAdded = 2;
    public static final int WhatLabelUpdated = 3;
    public static final int WhatLabelDeleted = 4;
    public static final int WhatStartDeleteLabel = 5;
    public static final int WhatAllLabelsDeleted = 6;
    public static final int WhatStartUploadLabel = 7;
    public static final int WhatAllLabelsUploaded = 8;
    public static final int WhatLabelOpened = 9;
    public static final int WhatLabelsFinished = 10;

    /**
     * Sort codes for getLabels(int) and getLabelInfoComparator. SORT_NAME_ACENDING has no case of
     * its own in the switch, so it uses the default ascending-name comparator, as does any unknown
     * code.
     */
    public static final int SORT_NAME_ACENDING = 0;
    public static final int SORT_NAME_DESCENDING = 1;
    public static final int SORT_WIDTH_ACENDING = 2;
    public static final int SORT_WIDTH_DESCENDING = 3;
    public static final int SORT_HEIGHT_ACENDING = 4;
    public static final int SORT_HEIGHT_DESCENDING = 5;
    public static final int SORT_LASTMODIFIED_ACENDING = 6; // 最后修改时间
    public static final int SORT_LASTMODIFIED_DESCENDING = 7; // 最后修改时间

    public static final LabelsManager sLocalLabels = new LabelsManager(); // 本地标签
    public static final LabelsManager sOnlineLabels = new LabelsManager(); // 在线标签(本地缓存)
    public static final LabelsManager sCloudLabels = new LabelsManager(); // 云端标签(本地缓存)

    /**
     * sCloudUserID is written under LOCK by loadCloudLabelInfos and cleared by fini. Refresh and
     * list handlers compare it with the current login user to drop work for a user who is no
     * longer shown. sOnlineUserID is also set directly by refreshOnlineLabelsList.
     */
    protected static String sCloudUserID = null;    // （云标签）当前对应的用户ID
    protected static String sOnlineUserID = null;    // （在线标签）当前对应的用户ID

    // 是否显示在线标签
    public static boolean sShownOnlineLabels = DzConfig.getBool(R.string.app_shown_online, true);

    // 最近打开过的模板
    protected static String sLastRecentOpened = null;
    /**
     * batchDeleteLabels resets the local and cloud flags. A deletion that reaches its callback
     * sets the flag for its kind. At the end of a batch, deleteLabels reads them to choose which
     * manager broadcasts WhatAllLabelsDeleted, and local wins when both are set.
     */
    public static boolean hasLocalLabelDeleted = false;
    public static boolean hasOnlineLabelDeleted = false;
    public static boolean hasCloudLabelDeleted = false;

    /**
     * Content of a Labels.bin index. fileVersion is compared with FileVersion to force re-reading
     * every file. The inherited version and versionL fields hold the server list version and the
     * version that has been fully downloaded, which refreshCloudLabelsList compares.
     */
    public static class LabelInfos extends ApiResult.VersionItems<LabelInfo> {
        @JSONField
        public String fileVersion;
    }

    /**
     * One catalog entry per template file. The manager field is not serialized, so entries parsed
     * from Labels.bin have no manager until loadLabelInfos or updateAllOnlineTemplates assigns
     * one. Until then getFileName returns null and isLocal, isOnline and isCloud are all false.
     */
    public static class LabelInfo extends Base.CBase {
        @JSONField
        public String template;
        @JSONField
        public String fileName;
        @JSONField
        public String labelName;
        @JSONField
        public String internationalName;
        @JSONField
        public float labelWidth;
        @JSONField
        public float labelHeight;
        @JSONField
        public DzBitmap.Direction orientation;
        @JSONField
        public LabelControl.GapType gapType;
        @JSONField
        public int printDarkness;
        @JSONField
        public String dataFile;
        @JSONField
        public LabelControl.LabelType labelType;
        @JSONField
        public int labelFlag;
        @JSONField
        public int labelState;
        /**
         * labelVersion is the version the server reports and labelVersionL is the version of the
         * file downloaded here. When they differ, refreshCloudLabelsContent queues an update, and
         * onNewCloudLabel sets both to the downloaded version.
         */
        @JSONField
        public String labelVersion;
        @JSONField
        public String labelVersionL;
        @JSONField
        public int userTemplateFlag;
        /**
         * lastModified and fileSize record the file as it was when the entry was read.
         * loadLabelInfos re-reads an entry when either differs from the file on disk. A fileSize
         * of 0 or less marks a cloud entry whose file was never downloaded, so it is counted as a
         * new template.
         */
        @JSONField
        public long lastModified;
        @JSONField
        public long fileSize;

        @JSONField(serialize = false)
        protected LabelsManager manager;

        @JSONField
        public boolean isSelect;

        /**
         * Used by JSON parsing. The manager stays null until a loader sets it.
         */
        public LabelInfo() {

        }

        public LabelInfo(LabelsManager manager) {
            this.manager = manager;
        }

        @JSONField(serialize = false)
        public LabelsManager getManager() {
            return manager;
        }

        /**
         * Builds the absolute path through the owning manager, which may block in waitReady while
         * that manager is loading.
         */
        @JSONField(serialize = false)
        public String getFileName() {
            return manager == null ? null : manager.getFileName(this);
        }

        @JSONField(serialize = false)
        public boolean isLocal() {
            return manager == sLocalLabels;
        }

        @JSONField(serialize = false)
        public boolean isOnline() {
            return manager == sOnlineLabels;
        }

        @JSONField(serialize = false)
        public boolean isCloud() {
            return manager == sCloudLabels;
        }

        /**
         * Local entries can always be deleted and online entries never. Cloud entries depend on
         * the login's permission, and an entry with no manager returns false.
         */
        public boolean canDelete() {
            if (isLocal()) return true;
            else if (isOnline()) return false;
            else if (isCloud()) return LoginManager.canDeleteTemplate();
            else return false;
        }

        /**
         * The answer depends only on the login permission, never on this entry.
         */
        public boolean canUpload() {
            return LoginManager.canUploadTemplate();

        }

        public static boolean canUoload(LabelInfo info) {
            return info.canUpload();
        }

        /**
         * Against another LabelInfo, content is compared through the serialized text from
         * toString(false) and version through labelVersion. Against a server TemplateInfo, content
         * means flag, state, name, international name and template ID. The content and version
         * outcomes are merged by union. onNewCloudList copies server fields whenever the result is
         * not Equal.
         */
        @Override
        public Base.CResult compareTo(Base.CBase target) {
            if (target instanceof LabelsManager.LabelInfo)
                return union(TextUtils.equals(toString(false), target.toString(false)) ? Base.CResult.Equal : Base.CResult.ContentChanged,
                        TextUtils.equals(labelVersion, ((LabelInfo) target).labelVersion) ? Base.CResult.Equal : Base.CResult.VersionChanged);

            else if (target instanceof Template.TemplateInfo)
                return union(labelFlag == ((Template.TemplateInfo) target).templateFlag
                                && labelState == ((Template.TemplateInfo) target).templateState
                                && TextUtils.equals(labelName, ((Template.TemplateInfo) target).templateName)
                                && TextUtils.equals(internationalName, ((Template.TemplateInfo) target).internationalName)
                                && TextUtils.equals(template, ((Template.TemplateInfo) target).templateID)
                                ? Base.CResult.Equal : Base.CResult.ContentChanged,
                        TextUtils.equals(labelVersion, ((Template.TemplateInfo) target).templateVersion) ? Base.CResult.Equal : Base.CResult.VersionChanged);

            else
                return Base.CResult.BothChanged;
        }

        @JSONField
        public String getShownLabelName() {
            // internationalName holds entries separated by the literal "|=|", each in the form
            // "lang=name". For example, "en=Box|=|fr=Boite" with language "fr" splits into
            // "en=Box" and "fr=Boite", and the second matches, giving "Boite". With no match, or
            // no international name, labelName is returned.
            if (!DzString.isEmpty(internationalName)) {
                String language = DzApplication.getActualLanguage().langID;
                String[] names = internationalName.split("[|]=[|]");
                for (String str : names) {
                    if (DzString.contains(str, "=")) {
                        String[] langInfo = DzString.split(str, "=");
                        if (DzString.equals(langInfo[0], language))
                            return langInfo[1];
                    }
                }
            }
            return labelName;
        }

        public boolean equalsForShowMYShopTemplate(Object o) {
            // Equality used for display lists: same class, width and height, file name,
            // modification time, manager, full path and shown name. Because of the last check, the
            // result depends on the current language.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LabelInfo that = (LabelInfo) o;
            return Float.compare(that.labelWidth, labelWidth) == 0 &&
                    Float.compare(that.labelHeight, labelHeight) == 0 &&
                    DzObjectsUtils.equals(fileName, that.fileName) &&
                    lastModified == that.lastModified &&
                    DzObjectsUtils.equals(getManager(), that.getManager()) &&
                    DzObjectsUtils.equals(getFileName(), that.getFileName()) &&
                    DzObjectsUtils.equals(getShownLabelName(), that.getShownLabelName());
        }
    }

    /**
     * Each load starts a worker thread and returns at once, so callers that need the catalogs must
     * use waitAllReady. The online load uses the configured online user ID when there is one, and
     * the cloud load uses the login user.
     */
    public static void init(Context context) {
        sLocalLabels.loadLabelInfos(FilePathManager.sLocalPath);
        updateOnlineTemplateList();
        loadCloudLabelInfos(LoginManager.getLoginUserID());
        OpenedLabels.loadOpenedLabels();
    }

    /**
     * closeLabelInfos runs any pending index save before clearing the path, so each index is
     * flushed into its own directory. Clearing the user IDs makes later cloud and online refreshes
     * see a user mismatch and do nothing.
     */
    public static void fini() {
        sCloudLabels.closeLabelInfos();
        sCloudUserID = null;
        sOnlineLabels.closeLabelInfos();
        sOnlineUserID = null;
        sLocalLabels.closeLabelInfos();
        OpenedLabels.closeRunnable();
    }

    //加载在线模板信息（优先使用配置的在线用户ID，否则使用上次的用户ID）
    public static void updateOnlineTemplateList() {
        // Example: last user "u1" with a configured ID "u9" loads u9, and an empty configured ID
        // loads u1. loadOnlineLabelInfos then stores the chosen ID as the last user, which later
        // online requests read back.
        String currentUserID = UserManager.getLastUserID();
        String defaultID = DzResource.getString(R.string.app_online_userid);
        if (!DzString.isEmpty(defaultID) && !DzString.equals(currentUserID, defaultID)) {
            currentUserID = defaultID;
        }
        loadOnlineLabelInfos(currentUserID);

    }
    //加载所有显示的在线用户的模板信息
    protected static Map<User.UserInfo, List<LabelInfo>> mMapOnlineAllLabels = new HashMap<>();

    public void updateAllOnlineTemplates() {
        // The map is cleared first, then each shown user's Labels.bin is read from disk under the
        // online path, not from the in-memory catalog. Every parsed entry gets sOnlineLabels as
        // its manager. The loop returns at the first user whose directory or index file is missing
        // or does not parse, and keeps the users already added.
        mMapOnlineAllLabels.clear();
        List<User.UserInfo> usrList = UserManager.getShownOnlineUsers();
        if (usrList == null)
            return;
        for (User.UserInfo user : usrList) {
            String basePath = DzFile.getSafePath(FilePathManager.sOnlinePath + user.userID);
            if (!DzDirectory.exists(basePath)) return;
            String fileName = basePath + fnLabels;
            if (!DzFile.exists(fileName)) return;
            LabelInfos infos = LabelInfos.parse(DzFile.loadString(fileName), LabelInfos.class);
            if (infos == null) return;
            for (LabelInfo info : infos.items) info.manager = sOnlineLabels;
            mMapOnlineAllLabels.put(user, infos.items);
        }
    }
    //获取所有在线模板信息
    public static Map<User.UserInfo, List<LabelInfo>> getAllOnlineLabels() {
        return mMapOnlineAllLabels;
    }

    //获取当前标签按一级分类
    public static String getGroupNameF(LabelInfo templateInfo) {
        // Matches by fileName across every user's list and returns the group of the first user
        // found. HashMap iteration order is not defined, so when two users share a file name,
        // which group is returned is not fixed.
        if (templateInfo == null) {
            return null;
        } else if (mMapOnlineAllLabels.size() <= 0) {
            return null;
        } else {
            Set<Map.Entry<User.UserInfo, List<LabelInfo>>> entrys = mMapOnlineAllLabels.entrySet();
            for (Map.Entry<User.UserInfo, List<LabelInfo>> entry : entrys) {
                List<LabelInfo> templinks = entry.getValue();
                if (templinks == null) {
                    continue;
                }
                for (LabelInfo tempInfo : templinks) {
                    if (DzString.equals(templateInfo.fileName, tempInfo.fileName)) {
                        return entry.getKey().groupNameF;
                    }
                }
            }
            return null;
        }
    }

    //获取当前标签的二级分类
    public static String getSecondGroupName(LabelInfo templateInfo) {
        // groupNameF is split on the literal "|=|". With several parts, the first part containing
        // "<lang>=" is split on "/" and must give more than three pieces. A single part is split
        // without a language check. Example: "x/y/z/w" gives four pieces and returns "w", while
        // "x/y/z" gives three and returns null.
        String groSeconName = null;
        String groupNameF = getGroupNameF(templateInfo);
        if (DzString.isEmpty(groupNameF)) {
            return null;
        }
        String langString = DzApplication.getActualLanguage().langID + "=";
        String[] grounames = groupNameF.split("[|]=[|]");
        if (grounames.length > 1) {
            for (String groname : grounames) {
                if (DzString.contains(groname, langString)) {
                    String[] twoNames = DzString.split(groname, "/");
                    if (twoNames == null || twoNames.length <= 3) {
                        continue;
                    }
                    groSeconName = twoNames[3];
                    break;
                }
            }
        } else if (grounames.length == 1) {
            String[] two_Names = DzString.split(grounames[0], "/");
            if (two_Names != null && two_Names.length > 3) {
                groSeconName = two_Names[3];
            }
        } else {
            groSeconName = null;
        }
        return groSeconName;
    }


    //（在线标签）保存的用户ID
    public static String getOnlineUserID() {
        // Reads happen under the same lock the load methods use when they write these IDs.
        synchronized (DzApplication.LOCK) {
            return sOnlineUserID;
        }
    }

    //（云标签）保存的用户ID
    public static String getCloudUserID() {
        synchronized (DzApplication.LOCK) {
            return sCloudUserID;
        }
    }

    //加载云标签列表，需用户ID
    public static boolean loadCloudLabelInfos(String cloudUserID) {
        // The ID is stored before loading so responses can be matched to it. An empty ID clears
        // the catalog, or returns false if it was never loaded. A non-empty ID always returns
        // true, before loading finishes.
        synchronized (DzApplication.LOCK) {
            sCloudUserID = cloudUserID;
        }

        if (TextUtils.isEmpty(cloudUserID))
            return sCloudLabels.loadLabelInfos(null);
        else
            return sCloudLabels.loadLabelInfos(FilePathManager.sRemotePath + cloudUserID);
    }
    //加载在线标签列表，需用户ID
    public static boolean loadOnlineLabelInfos(String onlineUserID) {
        synchronized (DzApplication.LOCK) {
            sOnlineUserID = onlineUserID;
        }

        // Like the cloud load, but a non-empty ID is also saved as the last user ID.
        // requestTemplateVersion and refreshCloudLabelsContent read that saved ID for the online
        // catalog.
        if (TextUtils.isEmpty(onlineUserID))
            return sOnlineLabels.loadLabelInfos(null);
        else {
            UserManager.saveUserID(onlineUserID);
            return sOnlineLabels.loadLabelInfos(FilePathManager.sOnlinePath + onlineUserID);
        }
    }




    /**
     * 根据标签的绝对路径返回其对应的标签管理器。
     *
     * @param labelPath 标签的绝对路径
     * @return 标签管理器
     */
    public static LabelsManager getLabelsManagerFromLabelPath(String labelPath) {
        // Substrings are tested in the order Local, Online, Remote, and the first hit wins. So a
        // path containing more than one of these words resolves to the earliest in that order.
        // Empty or unmatched paths give null.
        if (DzString.isEmpty(labelPath)) return null;
        else if (DzString.contains(labelPath, "Local")) return sLocalLabels;
        else if (DzString.contains(labelPath, "Online")) return sOnlineLabels;
        else if (DzString.contains(labelPath, "Remote")) return sCloudLabels;
        else return null;
    }
    /**
     * 等待所有标签管理器初始化完毕。
     */
    public static void waitAllReady() {
        // Each wait polls every 50 ms until that manager leaves the loading stage.
        sLocalLabels.waitReady();
        sOnlineLabels.waitReady();
        sCloudLabels.waitReady();
    }

    /**
     * 列出云标签目录下的用户ID
     *
     * @return 云标签用户ID列表
     */
    public static List<String> listCloudUserIDs() {
        // Every subdirectory name under the remote path counts as a user ID. The result is an
        // empty list when the directory is missing, empty or unreadable.
        List<String> userIDs = new ArrayList<>();
        File file = new File(FilePathManager.sRemotePath);
        File[] files = file.listFiles();
        if (files == null || files.length <= 0) {
            return userIDs;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                userIDs.add(f.getName());
            }
        }

        return userIDs;
    }
    /**
     * First, when the template is in the current cloud catalog and a login result exists, the
     * factory and user IDs are taken from the login. Otherwise every cloud user directory is
     * checked for "<id>.wdfx", and LoginManager fills the info for the first user that has it.
     * Empty ID or null target returns false.
     */
    public static boolean getCloudTemplateInfo(String templateID, Print.TemplateInfo templateInfo) {
        if (TextUtils.isEmpty(templateID) || templateInfo == null)
            return false;

        LabelsManager labels = LabelsManager.sCloudLabels;
        labels.waitReady();
        synchronized (DzApplication.LOCK) {
            // Map keys are always built with DzString.toKey on the file name, so lookups must
            // normalize the same way.
            String fileName = DzString.toKey(templateID + ".wdfx");
            if (labels.mMapLabels.containsKey(fileName)) {
                Login.LoginStatus loginStatus = LoginManager.getLoginStatus();
                if (loginStatus != null && loginStatus.loginResult != null) {
                    templateInfo.factoryID = loginStatus.loginResult.factoryID;
                    templateInfo.userID = loginStatus.loginResult.userID;
                    return true;
                }
            }
        }

        try {
            List<String> listUserIDs = listCloudUserIDs();
            for (String userID : listUserIDs) {
                if (DzFile.exists(DzFile.getSafePath(FilePathManager.sRemotePath + userID) + templateID + ".wdfx")
                        && LoginManager.getCloudTemplateInfo(userID, templateInfo)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the text between the first "<key>" and the next "</key>". Example:
     * "...<background>bg.png</background>" with key "background" gives "bg.png". Returns null when
     * the source is empty or the opening tag is absent.
     */
    private static String extractContent(String source, String key) {
        if (DzString.isEmpty(source)) {
            return null;
        }

        String start = "<" + key + ">";
        String end = "</" + key + ">";
        int startIndex = source.indexOf(start, 0);
        if (startIndex < 0) {
            return null;
        }
        int endIndex = source.indexOf(end, startIndex);
        return source.substring(startIndex + start.length(), endIndex);
    }

    /**
     * Copies every file in the source directory whose name is the source base name followed by '.'
     * to the target base name, keeping each extension. For example, "A.wdfx" and "A.1.png" become
     * "B.wdfx" and "B.1.png". The first failed copy returns false and leaves earlier copies in place.
     */
    public static boolean copyFile(String srcFile, String tarFile, boolean allocateNewLabelName) {
        if (!DzFile.exists(srcFile))
            return false;

        // Marked final because the filter below is an anonymous class that reads srcName.
        final String srcPath = DzFile.getFilePath(srcFile);
        final String srcName = DzFile.fileNameWithoutExt(srcFile);
        String tarPath = DzFile.getFilePath(tarFile);
        String tarName = DzFile.fileNameWithoutExt(tarFile);
        DzFile.ensureDirExist(tarPath);
        // The prefix test needs the dot, so for source "A" it keeps "A.wdfx" and "A.1.png" but not
        // "AB.wdfx".
        DzArrayList<String> fileNames = DzFile.listFilesNeeded(srcPath, new DzString.IsNeeded() {
            @Override
            public boolean isNeeded(String str) {
                return DzString.startsWith(str, srcName + ".");
            }
        });
        if (fileNames == null) {
            return false;
        }

        for (String fileName : fileNames) {
            if (!DzFile.copy(srcPath + fileName, tarPath + tarName + DzFile.getExtName(fileName, true))) {
                return false;
            }
        }

        // The copied .wdfx is reloaded and saved again so its internal references follow the new
        // base name: the template ID becomes the target base name, and an optional fresh name
        // comes from the local catalog.
        LabelControl label = LabelControl.load(tarFile, new EnvironmentManager(false));
        if (label == null) {
            return false;
        }
        label.setTemplateID(tarName);
        String content = DzFile.loadString(srcFile);
        if (allocateNewLabelName) {
            String labelName = sLocalLabels.getFirstUnusedName();
            label.setLabelName(labelName);
            label.setInternationalName(labelName);
        }
        // The background name is read from the source file's text. When present, it becomes the
        // target directory plus the target base name plus its extension. Example: target
        // "/x/B.wdfx" with background "A.png" gives "/x/B.png".
        String bgFile = extractContent(content, "background");
        if (!DzString.isEmpty(bgFile)) {
            bgFile = tarName + DzFile.getExtName(bgFile, true);
            label.setBackground(tarPath + bgFile);
        }
        List<Object> items = label.getChildren().getItems();
        if (items != null) {
            // Only top-level children are visited, so images nested inside tables keep their old
            // file names.
            for (Object obj : items) {
                if (obj instanceof ImageControl) {
                    ImageControl img = (ImageControl) obj;
                    String imgFile = img.getContent();
                    if (!DzString.isEmpty(imgFile)) {
                        imgFile = tarName + DzFile.getExtName(imgFile, true);
                        img.setContent(imgFile);
                    }
                }
            }
        }
        // The copied files stay in place even when this save fails.
        return label.save();
    }

//--------------实例---------------
    /**
     * 标签信息文件。
     */
    static final public String fnLabels = "Labels.bin";

    /**
     * 文件版本号。
     */
    public static final String FileVersion = "1.3";

    /**
     * 用户ID列表的分隔符。
     */
    protected static final String mSep = ",";

    /**
     * 从文件名键到标签信息的映射。
     */
    protected Map<String, LabelInfo> mMapLabels;

    /**
     * 当前标签的初始化状态，0：未初始化，1：正在初始化，2：已就绪。
     */
    protected volatile int mInitStage;

    /**
     * 当前标签的绝对路径。
     */
    protected String mBasePath;

    /**
     * 当前标签的初始信息。
     */
    protected LabelInfos mLabelInfos;

    /**
     * 标签变化的广播。
     */
    public final ProcessIntent piLabelChanged = new ProcessIntent();

    /**
     * 当前标签管理器的构造函数。
     */
    public LabelsManager() {
        // Starts empty and unloaded. Nothing is read until loadLabelInfos is called.
        mInitStage = 0;
        mBasePath = "";
        mLabelInfos = new LabelInfos();
        mMapLabels = new HashMap<>();
    }

    /**
     * 从文件中加载标签初始信息。
     *
     * @param path 标签所在目录
     * @return 是否加载成功
     */
    public boolean loadLabelInfos(String path) {
        // An empty path clears a loaded catalog and broadcasts the now-empty list. If the catalog
        // was never loaded, it returns false and does nothing.
        if (TextUtils.isEmpty(path)) {
            synchronized (DzApplication.LOCK) {
                if (TextUtils.isEmpty(mBasePath)) return false;
            }
            closeLabelInfos();
            piLabelChanged.sendBroadcast(WhatLabelList);
        } else {
            final String basePath = DzFile.getSafePath(path);
            DzFile.ensureDirExist(basePath);
            // Set on the calling thread before the worker starts, so any waitReady call made right
            // after this method returns already blocks until the new data is published.
            mInitStage = 1;
            final LabelsManager self = this;
            new WorkThread() {
                @Override
                public void loop() {
                    boolean bChanged = false;
                    // A missing or unparsable index gives an empty catalog, which the directory
                    // scan may then fill.
                    LabelInfos labels = LabelInfos.parse(DzFile.loadString(basePath + fnLabels), LabelInfos.class);
                    if (labels == null) labels = new LabelInfos();
                    if (labels.items == null) labels.items = new DzArrayList<>();
                    // True when the stored index version is older than FileVersion. Every entry
                    // whose file exists is then re-read.
                    boolean bFileChanged = DzString.compareTo(labels.fileVersion, FileVersion) < 0;

                    Map<String, LabelInfo> mapLabels = new HashMap<>();
                    // The loop runs backwards so removals by index do not skip entries. Because
                    // the first entry seen is the last in the list, duplicates keep their last
                    // copy and drop the earlier ones.
                    for (int i = labels.items.size() - 1; i >= 0; --i) {
                        LabelInfo info = labels.items.get(i);
                        if (info == null || TextUtils.isEmpty(info.fileName) || mapLabels.containsKey(DzString.toKey(info.fileName))) {
                            labels.items.remove(i);
                            bChanged = true;
                        } else {
                            File file = new File(basePath + info.fileName);
                            // When the file is missing: an entry with no server version is
                            // dropped; an entry with both versions loses its local version so it
                            // counts as an update; an entry with only a server version is kept
                            // unchanged.
                            if (!file.exists()) {
                                if (TextUtils.isEmpty(info.labelVersion))
                                    labels.items.remove(i);
                                else if (!TextUtils.isEmpty(info.labelVersionL))
                                    info.labelVersionL = null;
                                else
                                    continue;
                                bChanged = true;
                            } else {
                                // The entry is re-read when the index format is older or the
                                // file's time or size differs. An entry whose file cannot be read
                                // is dropped.
                                if (bFileChanged || info.lastModified != file.lastModified() || info.fileSize != file.length()) {
                                    if (!loadLabelInfo(info, file)) {
                                        labels.items.remove(i);
                                        bChanged = true;
                                        continue;
                                    }
                                    bChanged = true;
                                }
                                // Defaults filled in for older entries: Normal orientation, Gap
                                // gap type, and darkness 255 when 0 is stored.
                                if (info.orientation == null) {
                                    info.orientation = DzBitmap.Direction.Normal;
                                    bChanged = true;
                                }
                                if (info.gapType == null) {
                                    info.gapType = LabelControl.GapType.Gap;
                                    bChanged = true;
                                }
                                if (info.printDarkness == 0) {
                                    info.printDarkness = 255;
                                    bChanged = true;
                                }
                                // Set here because the manager is not part of the stored JSON.
                                info.manager = self;
                                mapLabels.put(DzString.toKey(info.fileName), info);
                            }
                        }
                    }

                    // 在线标签和云标签由服务器分配模板编号，从文件扫描新模板是没有意义的！！！
                    if (self != sCloudLabels && self != sOnlineLabels) {
                        List<String> wdfxnames = DzFile.listFilesWithPattern(basePath, "*.wdfx");
                        if (wdfxnames != null) {
                            for (String wdfxname : wdfxnames) {
                                if (!mapLabels.containsKey(DzString.toKey(wdfxname))) {
                                    File file = new File(basePath + wdfxname);
                                    LabelInfo info = new LabelInfo(LabelsManager.this);
                                    if (loadLabelInfo(info, file)) {
                                        labels.items.add(info);
                                        mapLabels.put(DzString.toKey(info.fileName), info);
                                        bChanged = true;
                                    }
                                }
                            }
                        }
                    }

                    // Copied into a new DzArrayList and sorted by userTemplateFlag, then by name
                    // ignoring case.
                    DzArrayList<LabelInfo> items = new DzArrayList<>();
                    items.addAll(labels.items);
                    items.sort(LabelInfoComparator);
                    labels.items = items;
                    if (!DzString.equals(labels.fileVersion, FileVersion)) {
                        labels.fileVersion = FileVersion;
                        bChanged = true;
                    }

                    // Local entries with a blank template ID read the ID from their file. This
                    // runs after sorting and does not set bChanged.
                    if (self != sCloudLabels && self != sOnlineLabels && !DzCollectionsUtils.isEmpty(labels.items)) {
                        // 初始化云标签和在线标签时不需要扫描，它们的标签ID由服务器分配！！！
                        for (LabelInfo info : labels.items) {
                            if (info == null) continue;
                            if (DzString.isTrimEmpty(info.template))
                                loadLabelTemplateId(info, basePath + info.fileName);
                        }
                    }

                    // All four fields are replaced in one locked block, so a reader never pairs a
                    // map from one load with a list from another. Stage 2 releases waitReady.
                    synchronized (DzApplication.LOCK) {
                        mBasePath = basePath;
                        mLabelInfos = labels;
                        mMapLabels = mapLabels;
                        mInitStage = 2;
                    }

                    piLabelChanged.sendBroadcast(WhatLabelList);

                    if (bChanged) saveLabelInfos();

                    // Cloud and online catalogs then ask the server for the template list on the
                    // main thread. That refresh needs the published base path and entries.
                    if (self == sCloudLabels)
                        DzHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshCloudLabelsList(false);
                            }
                        });

                    if (self == sOnlineLabels)
                        DzHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshOnlineLabelsList(false);
                            }
                        });
                }
            }.start(4);
        }
        // Returns true whenever a path is given, before loading ends. It does not report whether
        // the index parsed.
        return true;
    }

    /**
     * 关闭标签信息，先执行尚未完成的自动保存。
     */
    public void closeLabelInfos() {
        // A pending save runs now, while mBasePath still names the closing directory. The copy
        // still queued on the main handler later finds the cleared path and writes nothing, unless
        // a new load has set one.
        synchronized (DzApplication.LOCK) {
            if (mAutoSaveRunnable != null) {
                mAutoSaveRunnable.run();
                mAutoSaveRunnable = null;
            }
            mInitStage = 0;
            mBasePath = "";
            mLabelInfos = new LabelInfos();
            mMapLabels.clear();
        }
    }

    /**
     * Only the loading stage blocks, so both never-loaded and ready managers count as ready.
     */
    public boolean isReady() {
        return mInitStage != 1;
    }

    /**
     * Polls every 50 ms. If sleep throws, for example on interruption, the loop stops and returns
     * without waiting for readiness.
     */
    public void waitReady() {
        while (!isReady()) {
            try {
                Thread.sleep(50);
            } catch (Throwable e) {
                break;
            }
        }
    }

    /**
     * @return 默认排序的标签
     */
    public List<LabelInfo> getLabels() {
        // Returns the stored list itself, not a copy. Adds and deletes later change it in place,
        // while renames and server list merges replace it, so a held reference can go out of date.
        waitReady();
        synchronized (DzApplication.LOCK) {
            return mLabelInfos == null ? null : mLabelInfos.items;
        }
    }

    /**
     * @return 指定排序的标签路径
     */
    public List<String> getLabelPaths(int sort) {
        // The parent directory is rebuilt from the current user ID rather than from mBasePath. The
        // loop runs over a copy so changes made meanwhile cannot break it. Example: online user
        // "u1" gives the online path plus "u1", a separator and the file name.
        List<String> labelPathList = new ArrayList<>();
        List<LabelInfo> labelInfoList = getLabels(sort);
        if (labelInfoList != null) {
            String labelPath;
            String parentPath;
            if (this == sOnlineLabels) {
                parentPath = DzFile.getSafePath(FilePathManager.sOnlinePath + getOnlineUserID());
            } else if (this == sCloudLabels) {
                parentPath = DzFile.getSafePath(FilePathManager.sRemotePath + getCloudUserID());
            } else {
                parentPath = FilePathManager.sLocalPath;
            }

            for (LabelInfo labelInfo : new ArrayList<>(labelInfoList)) {
                if (labelInfo == null) {
                    continue;
                }
                labelPath = parentPath + labelInfo.fileName;
                labelPathList.add(labelPath);
            }
        }

        return labelPathList;
    }

    /**
     * Entries with a smaller userTemplateFlag always come first. For example, flag 0 sorts before
     * flag 1 whatever the names, and equal flags fall back to case-insensitive name order. Null
     * entries are not handled.
     */
    static final public Comparator<LabelInfo> LabelInfoComparator = new Comparator<LabelInfo>() {
        @Override
        public int compare(LabelInfo o1, LabelInfo o2) {
            if (o1.userTemplateFlag != o2.userTemplateFlag)
                return o1.userTemplateFlag - o2.userTemplateFlag;
            return DzString.compareToIgnoreCase(o1.labelName, o2.labelName);
        }
    };

    /**
     * 根据指定的顺序返回标签。
     *
     * @param sort 指定排序方式
     * @return 指定顺序的标签
     */
    public List<LabelInfo> getLabels(int sort) {
        // Sorts the stored list in place under LOCK, so the order seen through getLabels() stays
        // in this sort until the next re-sort. If there is no list, a new empty list is returned.
        Comparator<LabelInfo> cmp = getLabelInfoComparator(sort);

        waitReady();
        List<LabelInfo> labels = new ArrayList<>();
        synchronized (DzApplication.LOCK) {
            if (mLabelInfos != null) {
                labels = mLabelInfos.items;
                Collections.sort(labels, cmp);
            }
        }

        return labels;
    }

    /**
     * 根据指定的排序，返回对应的比较器。
     *
     * @param sort 指定排序方式
     * @return 比较器
     */
    public static Comparator<LabelInfo> getLabelInfoComparator(int sort) {
        // Null handling differs by case. Name descending and the width, height and time ascending
        // comparators put nulls first. Width, height and time descending, and the default
        // name-ascending comparator, put nulls last.
        Comparator<LabelInfo> cmp;
        switch (sort) {
            case SORT_NAME_DESCENDING:
                cmp = new Comparator<LabelInfo>() {
                    @Override
                    public int compare(LabelInfo o1, LabelInfo o2) {
                        if (o1 == null)
                            return (o2 == null) ? 0 : -1;

                        if (o2 == null)
                            return 1;

                        return DzString.enhanceCompareTo(o2.labelName, o1.labelName);
                    }
                };
                break;
            case SORT_WIDTH_ACENDING:
                cmp = new Comparator<LabelInfo>() {
                    @Override
                    public int compare(LabelInfo o1, LabelInfo o2) {
                        if (o1 == null)
                            return (o2 == null) ? 0 : -1;

                        if (o2 == null)
                            return 1;

                        return DzComparator.compareTo(o1.labelWidth, o2.labelWidth);
                    }
                };
                break;
            case SORT_WIDTH_DESCENDING:
                cmp = new Comparator<LabelInfo>() {
                    @Override
                    public int compare(LabelInfo o1, LabelInfo o2) {
                        if (o1 == null)
                            return (o2 == null) ? 0 : 1;

                        if (o2 == null)
                            return -1;

                        return DzComparator.compareTo(o2.labelWidth, o1.labelWidth);
                    }
                };
                break;
            case SORT_HEIGHT_ACENDING:
                cmp = new Comparator<LabelInfo>() {
                    @Override
                    public int compare(LabelInfo o1, LabelInfo o2) {
                        if (o1 == null)
                            return (o2 == null) ? 0 : -1;

                        if (o2 == null)
                            return 1;

                        return DzComparator.compareTo(o1.labelHeight, o2.labelHeight);
                    }
                };
                break;
            case SORT_HEIGHT_DESCENDING:
                cmp = new Comparator<LabelInfo>() {
                    @Override
                    public int compare(LabelInfo o1, LabelInfo o2) {
                        if (o1 == null)
                            return (o2 == null) ? 0 : 1;

                        if (o2 == null)
                            return -1;

                        return DzComparator.compareTo(o2.labelHeight, o1.labelHeight);
                    }
                };
                break;
            case SORT_LASTMODIFIED_ACENDING:
                cmp = new Comparator<LabelInfo>() {
                    @Override
                    public int compare(LabelInfo o1, LabelInfo o2) {
                        if (o1 == null)
                            return (o2 == null) ? 0 : -1;

                        if (o2 == null)
                            return 1;

                        return DzComparator.compareTo(o1.lastModified, o2.lastModified);
                    }
                };
                break;
            case SORT_LASTMODIFIED_DESCENDING:
                cmp = new Comparator<LabelInfo>() {
                    @Override
                    public int compare(LabelInfo o1, LabelInfo o2) {
                        if (o1 == null)
                            return (o2 == null) ? 0 : 1;

                        if (o2 == null)
                            return -1;

                        return DzComparator.compareTo(o2.lastModified, o1.lastModified);
                    }
                };
                break;
            default:
                cmp = new Comparator<LabelInfo>() {
                    @Override
                    public int compare(LabelInfo o1, LabelInfo o2) {
                        if (o1 == null)
                            return (o2 == null) ? 0 : 1;

                        if (o2 == null)
                            return -1;

                        return DzString.enhanceCompareTo(o1.labelName, o2.labelName);
                    }
                };
                break;
        }

        return cmp;
    }

    /**
     * @return 标签初始信息
     */
    public LabelInfos getLabelInfos() {
        waitReady();
        synchronized (DzApplication.LOCK) {
            return mLabelInfos;
        }
    }

    /**
     * 根据给定的标签信息，返回该标签对应的文件名称。
     *
     * @param info 给定的标签信息
     * @return 对应的文件名
     */
    public String getFileName(LabelInfo info) {
        // Uses this manager's base path whatever manager the entry belongs to. Returns null for a
        // null entry or a null file name.
        if (info == null || info.fileName == null) return null;
        waitReady();
        synchronized (DzApplication.LOCK) {
            return mBasePath + info.fileName;
        }
    }

    /**
     * 返回一个当前没有使用的标签名称。
     */
    public String getFirstUnusedName() {
        // Example: with prefix "Label", returns "Label1" if no entry uses that name, otherwise
        // "Label2", and so on.
        waitReady();
        String defName = DzResource.getString(R.string.DzLabelEditor_default_label_prefix);
        return getNextUnusedName(defName, 1);
    }

    /**
     * 返回一个下一个当前没有使用的标签名。
     *
     * @param curLabel 当前的标签名
     * @return 下一个当前没有使用的标签名
     */
    public String getNextUnusedName(String curLabel) {
        // Examples: "Box_7" gives "Box_8" or the next free number; "Box_" gives "Box_1"; "Box" and
        // "Box_a" get "_1" appended, becoming "Box_1" and "Box_a_1". An empty name falls back to
        // the default prefix.
        if (TextUtils.isEmpty(curLabel)) return getFirstUnusedName();

        waitReady();
        String newName = curLabel;
        int index = newName.lastIndexOf('_');
        if (index >= 0) {
            // 以 '_' 结尾时直接在后面编号
            if (index + 1 >= newName.length()) {
                return getNextUnusedName(newName, 1);
            }
            String suffix = newName.substring(index + 1);
            // Up to nine digits parse within int range: 999999999 plus 1 is 1000000000. A longer
            // suffix such as "X_1234567890" is treated as text and becomes "X_1234567890_1".
            if (suffix.length() <= 9 && TextUtils.isDigitsOnly(suffix)) {
                try {
                    int i = DzInteger.parse(suffix).value + 1;
                    newName = curLabel.substring(0, index + 1);
                    return getNextUnusedName(newName, i);
                } catch (Exception e) {
                }
            }
        }

        newName += '_';
        return getNextUnusedName(newName, 1);
    }

    /**
     * Counts up from i until isLabelNameUsed says no, so the first free number at or above i is
     * returned.
     */
    protected String getNextUnusedName(String prefix, int i) {
        while (true) {
            String newName = prefix + i;
            if (!isLabelNameUsed(newName)) return newName;
            else i++;
        }
    }

    /**
     * 如当前标签是否被使用。
     *
     * @param label 当前的标签
     * @return 是否使用
     */
    public boolean isLabelNameUsed(String label) {
        // An empty name counts as used, so it is never offered. The match ignores case, so
        // "label1" is used if "Label1" exists.
        if (TextUtils.isEmpty(label)) return true;
        List<LabelInfo> items = getLabelInfos().items;
        synchronized (DzApplication.LOCK) {
            for (LabelInfo info : items) {
                if (DzString.equalsIgnoreCase(label, info.labelName)) return true;
            }
        }
        return false;
    }

    /**
     * 返回该数据文件是否被使用。
     *
     * @param dataFile 给定的数据文件
     * @return 是否被使用
     */
    public boolean isDataFileUsed(String dataFile) {
        // Unlike names, an empty data file counts as unused.
        if (TextUtils.isEmpty(dataFile)) return false;
        List<LabelInfo> items = getLabelInfos().items;
        synchronized (DzApplication.LOCK) {
            for (LabelInfo info : items) {
                if (DzString.equalsIgnoreCase(dataFile, info.dataFile)) return true;
            }
        }
        return false;
    }

    /**
     * 登录状态改变时，重新加载或刷新云标签。
     *
     * @param loginResult 登录的结果
     * @return 总是返回 false
     */
    public boolean onLoginChanged(Login.LoginResult loginResult) {
        // Logins with no type or no factory ID are ignored. For a different user, the cloud
        // catalog is reloaded, and that load later starts a list refresh. For the same user, the
        // refresh starts at once.
        if (loginResult == null || loginResult.loginType == Login.LoginResult.LoginType_LoginNone)
            return false;

        if (TextUtils.isEmpty(loginResult.factoryID))
            return false;

        waitReady();
        String newUserID = LoginManager.getLoginUserID();
        synchronized (DzApplication.LOCK) {
            if (!DzString.equalsIgnoreCase(sCloudUserID, newUserID)) {
                loadCloudLabelInfos(newUserID);
            } else {
                refreshCloudLabelsList(false);
            }
        }

        return false;
    }

    // 刷新云标签列表
    public void refreshCloudLabelsList(boolean bForce) {
        // mLabelInfos.version is the last server list version seen and versionL the version fully
        // downloaded. A new server version, a gap between the two, or bForce fetches the list;
        // otherwise only entry contents are re-checked. Example: stored "5"/"5" with the login
        // reporting "6" stores "6" and fetches. A different user does nothing.
        String newUserID = LoginManager.getLoginUserID();
        String newVersion = LoginManager.getLoginResult().templateVersion;
        String newLoginID = LoginManager.getLoginID();
        boolean equalsUserID = DzString.equalsIgnoreCase(sCloudUserID, newUserID);
        if (TextUtils.isEmpty(newUserID))
            return;

        waitReady();
        synchronized (DzApplication.LOCK)
        {
            if (equalsUserID) {
                boolean checkTemplate;
                if (!DzString.equalsIgnoreCase(mLabelInfos.version, newVersion)) {
                    checkTemplate = true;
                    mLabelInfos.version = newVersion;
                    saveLabelInfos();
                } else {
                    checkTemplate = !DzString.equalsIgnoreCase(mLabelInfos.version, mLabelInfos.versionL)
                            || bForce;
                }

                if (checkTemplate) {
                    // Cancels any earlier list request so only the newest response is applied. The
                    // listener compares sCurrListRequest with its own request.
                    if (sCurrListRequest != null) sCurrListRequest.cancel();
                    sCurrListRequest = null;
                    requestTemplateVersion(this, newLoginID, newUserID, bForce);
                } else {
                    refreshCloudLabelsContent();
                }
            }
        }
    }

    // 刷新在线标签列表
    public void refreshOnlineLabelsList(boolean bForce) {
        // The base path and online user are reset to the last user, and the list is always fetched
        // with no version check. The user ID is also sent as the loginID parameter.
        String newUserID = UserManager.getLastUserID();
        mBasePath = DzFile.getSafePath(FilePathManager.sOnlinePath + newUserID);
        sOnlineUserID = newUserID;
        waitReady();
        synchronized (DzApplication.LOCK)
        {
            saveLabelInfos();
            if (sCurrListRequest != null) sCurrListRequest.cancel();
            sCurrListRequest = null;
            requestTemplateVersion(this, newUserID, newUserID, bForce);
        }
    }

    /**
     * 异步请求模板的信息。
     */
    protected static Request<String> sCurrListRequest;

    /**
     * Replaced with a new empty list at the start of each refreshCloudLabelsContent call.
     */
    protected static List<String> mWaitDownloadFontList;

    public void requestTemplateVersion(final LabelsManager manager, String loginID, final String loginUserID, final boolean showMessage) {
        // Both this ID and loginUserID are fixed when the request is built. The check in the
        // callbacks therefore rejects responses for a user who was not current at that moment, and
        // onNewCloudList checks again against the current user.
        final String sLoginUserID;
        if (manager == sCloudLabels) { // 云标签
            sLoginUserID = LoginManager.getLoginUserID();
        } else {
            sLoginUserID = UserManager.getLastUserID(); //在线标签
        }
        Map<String, String> params = new HashMap<>();
        params.put("loginID", loginID);
        String url = LoginManager.sCloudURL + "/api/version/template";
        RequestMethod method = RequestMethod.GET;

        Request<String> curRequest = ApiResult.request(url, params, method, Template.TemplateInfos.class, new ApiResult.Listener<Template.TemplateInfos>() {
            @Override
            public void onSucceed(Template.TemplateInfos result) {
                // A later refresh replaces or clears sCurrListRequest, so an older response fails
                // this test and is dropped.
                if (sCurrListRequest != mRequest) // 请求不是当前请求，则忽略
                {
                    return;
                }
                sCurrListRequest = null;

                if (!DzString.equalsIgnoreCase(loginUserID, sLoginUserID)) //请求的不是当前登录的用户
                {
                    return;
                }

                super.onSucceed(result);
                // A result of 0 means nothing needed downloading. The message appears only for a
                // forced or user-started refresh.
                if (onNewCloudList(manager, loginUserID, result) == 0) {
                    if (showMessage)
                        DzToast.show(R.string.msg_label_refresh_none);
                }
            }

            @Override
            public void onFailed(ApiResult result) {
                if (sCurrListRequest != mRequest) // 请求不是当前请求，则忽略
                {
                    return;
                }
                sCurrListRequest = null;

                if (!DzString.equalsIgnoreCase(loginUserID, sLoginUserID)) //请求的不是当前登录的用户
                {
                    return;
                }
                // Tells listeners that the refresh ended even though it failed.
                piLabelChanged.sendBroadcast(WhatLabelsFinished); //发送状态改变完成
                super.onFailed(result);
            }
        });

        // The new request becomes current. A "refreshing" message is shown only when the request
        // was created and messages were asked for.
        sCurrListRequest = curRequest;
        if (curRequest != null) {
            if (showMessage)
                DzToast.show(R.string.msg_label_refresh_now);
        }
    }

    /**
     * Returns -1 for a null manager, an empty user, or a user other than the current one.
     * Otherwise it merges the server list and returns refreshCloudLabelsContent's count. For
     * online, loginUserID equals userID, so only the comparison with sOnlineUserID can skip the
     * merge.
     */
    protected int onNewCloudList(LabelsManager manager, String userID, Template.TemplateInfos infos) {
        if (manager == null) return -1;
        if (TextUtils.isEmpty(userID)) return -1;

        boolean bChanged = false;
        String loginUserID;
        String lastUserID;
        if (manager == sCloudLabels) { // 云标签
            loginUserID = LoginManager.getLoginUserID();
            lastUserID = sCloudUserID;
        } else {
            loginUserID = userID;
            lastUserID = sOnlineUserID; //在线标签
        }

        synchronized (DzApplication.LOCK) {
            if (!DzString.equalsIgnoreCase(userID, loginUserID)) { //该用户不是最后一个登录的用户
                return -1;
            }
            if (DzString.equalsIgnoreCase(lastUserID, userID)) {
                if (!DzString.equalsIgnoreCase(infos.version, manager.mLabelInfos.version)) {
                    manager.mLabelInfos.version = infos.version;
                    bChanged = true;
                }

                // Runs before the merge, while the entries still show the old templates.
                deleteRedundantLocalTemplates(manager, userID, infos); //删除本地多余的模板

                List<LabelInfo> oldItems = manager.mLabelInfos.items;
                // Used only as a key set of the templates the server lists.
                Map<String, Object> mapItems = new HashMap<>();
                if (infos.items != null) {
                    List<LabelInfo> labels = new ArrayList<>();
                    for (Template.TemplateInfo info : infos.items) {
                        String key = DzString.toKey(info.templateID + ".wdfx");
                        mapItems.put(key, null);

                        LabelInfo item;
                        // Known entries get the server's template ID, flag, state, version and
                        // user flag, but keep their own name. A new entry gets "<id>.wdfx", the
                        // server's F name or plain name, and fileSize 0, so the content step
                        // treats it as new. Example: unknown "T1" becomes "T1.wdfx" with
                        // labelVersionL null.
                        if (manager.mMapLabels.containsKey(key)) {
                            item = manager.mMapLabels.get(key);
                            if (item.compareTo(info) != Base.CResult.Equal) {
                                item.template = info.templateID;
                                item.labelFlag = info.templateFlag;
                                item.labelState = info.templateState;
                                item.labelVersion = info.templateVersion;
                                item.userTemplateFlag = info.userTemplateFlag;
                                bChanged = true;
                            }
                        } else {
                            item = new LabelInfo(manager);
                            item.template = info.templateID;
                            item.fileName = info.templateID + ".wdfx";
                            item.labelName = DzString.isEmpty(info.templateNameF) ? info.templateName : info.templateNameF;
                            item.labelFlag = info.templateFlag;
                            item.labelState = info.templateState;
                            item.labelVersion = info.templateVersion;
                            item.userTemplateFlag = info.userTemplateFlag;
                            manager.mMapLabels.put(key, item);
                            bChanged = true;
                        }

                        labels.add(item);
                    }
                    // The entry list now follows the server's order. It is re-sorted below only if
                    // something changed.
                    manager.mLabelInfos.items = labels;
                }

                // Entries whose key is not in the server set are removed with their "<name>.*"
                // files. The scan runs over the entries held before the server list was applied,
                // so dropped templates also leave the key map. When infos.items was null, every
                // entry is removed.
                Map<String, LabelInfo> mapDeletedLabels = new HashMap<>();
                for (LabelInfo item : oldItems) {
                    String key = DzString.toKey(item.fileName);
                    if (!mapItems.containsKey(key))
                        mapDeletedLabels.put(key, item);
                }

                for (Map.Entry<String, LabelInfo> entry : mapDeletedLabels.entrySet()) {
                    manager.mLabelInfos.items.remove(entry.getValue());
                    manager.mMapLabels.remove(DzString.toKey(entry.getValue().fileName));
                    DzFile.deleteFiles(manager.mBasePath, DzFile.fileNameWithoutExt(entry.getValue().fileName) + ".*");
                    bChanged = true;
                }

                if (bChanged) {
                    DzArrayList<LabelInfo> items = new DzArrayList<>();
                    items.addAll(manager.mLabelInfos.items);
                    items.sort(LabelInfoComparator);
                    manager.mLabelInfos.items = items;
                }
            }
        }

        // The broadcast and the delayed save run outside the lock.
        if (bChanged) {
            manager.piLabelChanged.sendBroadcast(WhatLabelList);
            saveLabelInfos();
        }

        // 继续刷新云标签内容
        return refreshCloudLabelsContent();
    }
    /**
     * 删除本地模板多余的模板
     */
    private void deleteRedundantLocalTemplates(LabelsManager manager, String userID, Template.TemplateInfos infos) {
        // Lists this manager's directory and deletes every file whose name without extension
        // equals an entry's template ID that the server no longer lists. Example: server lists
        // only T1 while entries hold T1 and T2, so a file "T2.wdfx" is deleted. Returns early when
        // the server list is null.
        if (manager == null || manager.mLabelInfos == null || manager.mLabelInfos.items == null) return;
        if (infos == null || infos.items == null) return;
        List<String> localTemplates = DzFile.getDirFileNames(mBasePath);
        if (localTemplates == null || localTemplates.size() <= 0) return;
        List<String> deleteTemplates = new ArrayList<>();
        List<String> onlineTemplates = new ArrayList<>();
        for (Template.TemplateInfo onlineTemplate : infos.items) {
            onlineTemplates.add(onlineTemplate.templateID);
        }
        //服务器不存在的模板
        for (LabelInfo localTemplate : manager.mLabelInfos.items) {
            if (!onlineTemplates.contains(localTemplate.template)) {
                deleteTemplates.add(localTemplate.template);
            }
        }
        //删除多余模板
        for (String localTemplate : localTemplates) {
            if (deleteTemplates.contains(DzFile.fileNameWithoutExt(localTemplate))) {
                DzFile.delete(mBasePath + localTemplate);
            }
        }
    }

    /**
     * 刷新需要新建或更新的模板内容。
     *
     * @return 正在请求和等待请求的模板数，0 表示无需刷新，-1 表示用户不匹配
     */
    public int refreshCloudLabelsContent() {
        // For each entry not already queued: fileSize 0 or less counts as new, and differing
        // versions count as an update. Counts grow on the same request set across calls. Example:
        // five entries, two never downloaded and one outdated, queue three and return 3.
        waitReady();
        mWaitDownloadFontList = new ArrayList<>();
        String loginUserID;
        String lastUserID;
        if (this == sCloudLabels) { // 云标签
            loginUserID = LoginManager.getLoginUserID();
            lastUserID = sCloudUserID;
        } else {
            loginUserID = UserManager.getLastUserID(); //在线标签
            lastUserID = sOnlineUserID;
        }
        if (TextUtils.isEmpty(loginUserID)) return -1;

        synchronized (DzApplication.LOCK) {
            // Work for a user who is no longer current is refused with -1.
            if (!DzString.equalsIgnoreCase(lastUserID, loginUserID)) {
                return -1;
            }

            // 用户已变化，取消旧的请求
            if (sTemplateRequests != null && !DzString.equalsIgnoreCase(lastUserID, sTemplateRequests.loginUserID)) {
                for (Request<String> request : sTemplateRequests.mapRequests.values()) {
                    request.cancel();
                }
                sTemplateRequests = null;
            }
            if (sTemplateRequests == null) {
                // Kept per manager and tagged with the user it was built for, so a user change is
                // detected above.
                sTemplateRequests = new CloudTemplateRequests(this, lastUserID);
            }

            for (LabelInfo info : mLabelInfos.items) {
                String templateID = DzFile.fileNameWithoutExt(info.fileName);
                if (sTemplateRequests.contains(templateID)) continue;
                if (info.fileSize <= 0) {
                    sTemplateRequests.newTemplateCount++;
                } else if (!TextUtils.equals(info.labelVersion, info.labelVersionL)) {
                    sTemplateRequests.updateTemplateCount++;
                } else {
                    continue;
                }
                sTemplateRequests.waitingTemplates.put(DzString.toKey(templateID), templateID);
            }

            // Nothing to fetch: the set is dropped and listeners are told the refresh finished.
            if (sTemplateRequests.waitingTemplates.isEmpty()) {
                sTemplateRequests = null;
                piLabelChanged.sendBroadcast(WhatLabelsFinished); //发送状态改变完成
                return 0;
            }

            DzToast.show(DzResource.getString(R.string.msg_label_sync_begin, sTemplateRequests.waitingTemplates.size()));
            // Blanking versionL marks the list as not fully downloaded until onNewCloudLabel
            // confirms every entry, so an interrupted sync is retried later.
            if (DzString.equalsIgnoreCase(mLabelInfos.version, mLabelInfos.versionL)) {
                mLabelInfos.versionL = "";
                saveLabelInfos();
            }
            sTemplateRequests.triggerRequests();
            // Counts both running requests and requests still waiting for a free slot.
            return sTemplateRequests.mapRequests.size() + sTemplateRequests.waitingTemplates.size();
        }
    }

    /**
     * 异步【刷新云标签文件】的信息
     */
    protected class CloudTemplateRequests {
        /**
         * Tracks one download round for one manager and user. onFinished drops it as soon as
         * nothing is running or waiting.
         */
        CloudTemplateRequests(LabelsManager manager, String userID) {
            loginUserID = userID;
            sManager = manager;
            if (manager == sCloudLabels)
                loginID = LoginManager.getLoginID();
        }

        /**
         * New and updated templates are counted apart. onNewCloudLabel decides which by the
         * entry's fileSize before it refreshes that entry.
         */
        int newTemplateCount = 0;       // 新建模板的总数
        int newRefreshedCount = 0;      // 已成功刷新的新模板总数
        int updateTemplateCount = 0;    // 更新模板的总数
        int updateRefreshedCount = 0;   // 已成功刷新的更新模板总数

        int getTemplateCount() {
            return newTemplateCount + updateTemplateCount;
        }

        int getRefreshedCount() {
            return newRefreshedCount + updateRefreshedCount;
        }

        /**
         * Both maps are keyed by toKey(templateID). A template is either waiting or running, never
         * both.
         */
        final Map<String, String> waitingTemplates = new HashMap<>(); // 等待的模板：从键到模板ID
        final Map<String, Request<String>> mapRequests = new HashMap<>(); // 异步请求
        /**
         * Status codes of 90 or more are reported once per code per round, so a run of failures
         * with the same code shows one message.
         */
        final Map<String, Object> mapShownErrors = new HashMap<>(); // 显示过得错误
        final String loginUserID;
        String loginID;
        LabelsManager sManager;

        void triggerRequests() {
            // At most three requests run at once. Each started key moves from waiting to running.
            // Example: seven waiting start three, and each finish starts one more. The next key
            // comes from HashMap order, so download order is not defined, and the normalized key
            // is what gets sent as the template ID.
            while (!waitingTemplates.isEmpty() && mapRequests.size() < 3) {
                final String templateID = DzArrays.first(waitingTemplates.keySet());
                waitingTemplates.remove(templateID);

                Map<String, String> params = new HashMap<>();
                params.put("templateID", templateID);

                Request<String> request = ApiResult.request(LoginManager.sCloudURL + "/api/template", params, RequestMethod.GET,
                        Template.TemplateResult.class, new ApiResult.Listener<Template.TemplateResult>() {
                            @Override
                            public void onSucceed(Template.TemplateResult result) {
                                // A reply for a different template ID counts as a failure for the
                                // requested one.
                                if (!DzString.equalsIgnoreCase(templateID, result.templateID)) {
                                    onFinished(templateID, false);
                                    return;
                                }
                                // Rejects replies from a round that was replaced, after a user
                                // change, or from a request no longer registered for this ID.
                                if (!isValid(templateID, mRequest)) {
                                    return;
                                }
                                super.onSucceed(result);
                                // The file is written and parsed off the main thread, then the
                                // slot is released.
                                new WorkThread() {
                                    @Override
                                    public void loop() {
                                        boolean success = onNewCloudLabel(sManager, mRequest, result);
                                        onFinished(templateID, success);
                                    }
                                }.start(4);
                            }

                            @Override
                            public void onFailed(ApiResult result) {
                                synchronized (DzApplication.LOCK)
                                {
                                    if (!isValid(templateID, mRequest)) {
                                        return;
                                    }

                                    onFinished(templateID, false);
                                    // Codes below 90 always get the default failure handling.
                                    // Higher codes get it only while this round is current and
                                    // only the first time each code appears.
                                    if (result == null || result.statusCode < 90) {
                                        super.onFailed(result);
                                    } else {
                                        String key = Integer.toString(result.statusCode);
                                        if (sTemplateRequests == CloudTemplateRequests.this && !mapShownErrors.containsKey(key)) {
                                            mapShownErrors.put(key, null);
                                            super.onFailed(result);
                                        }
                                    }
                                }
                            }
                        });

                if (request != null) {
                    putRequest(templateID, request);
                }
            }
        }
        // 存储Map的方法
        void putRequest(String templateID, Request<String> request) {
            String key = DzString.toKey(templateID);
            if (!TextUtils.isEmpty(key)) {
                synchronized (DzApplication.LOCK)
                {
                    mapRequests.put(key, request);
                }
            }
        }

        Request<String> getRequest(String templateID) {
            synchronized (DzApplication.LOCK)
            {
                return mapRequests.get(DzString.toKey(templateID));
            }
        }

        boolean contains(String templateID) {
            String key = DzString.toKey(templateID);
            synchronized (DzApplication.LOCK)
            {
                return mapRequests.containsKey(key) || waitingTemplates.containsKey(key);
            }
        }

        /**
         * All three conditions must hold: this is the manager's current round, the user has not
         * changed, and the given request is the one registered for the template.
         */
        boolean isValid(String templateID, Request<String> request) {
            synchronized (DzApplication.LOCK)
            {
                if (sTemplateRequests != this) {
                    return false;
                }
                String loginUID = sManager == LabelsManager.sCloudLabels ? LoginManager.getLoginUserID() : UserManager.getLastUserID(); //获取当前要请求的用户ID
                if (!DzString.equalsIgnoreCase(loginUserID, loginUID)) //该用户ID不是上一个请求的用户ID
                    return false;
                return getRequest(templateID) == request; //是否为当前的请求
            }
        }

        // true: 全部请求已结束，或已不是当前的请求集合
        // false: 刷新失败，或者尚未完成
        boolean onFinished(String templateID, boolean success) {
            synchronized (DzApplication.LOCK)
            {
                if (sTemplateRequests == null) {
                    return false;
                } else if (sTemplateRequests != this) {
                    return true;
                }

                String key = DzString.toKey(templateID);
                // An unknown key changes nothing, so a second completion for the same template is
                // ignored.
                if (!mapRequests.containsKey(key)) {
                    return false;
                }

                mapRequests.remove(key);
                triggerRequests();
                int refreshedCount = getRefreshedCount();
                int tatalTemplateCount = getTemplateCount();

                // When nothing remains, one of two summary messages is shown (all refreshed, or
                // refreshed and missed counts), the round is dropped and listeners are told the
                // refresh finished. Otherwise a progress message appears on every fifth success.
                // Example: with 12 templates the fifth success reports 5 done and 7 left.
                if (mapRequests.isEmpty() && waitingTemplates.isEmpty()) {
                    if (refreshedCount >= tatalTemplateCount)
                        DzToast.show(DzResource.getString(R.string.DzDataController_label_sync_end, refreshedCount));
                    else
                        DzToast.show(DzResource.getString(R.string.msg_label_sync_end2, refreshedCount, tatalTemplateCount - refreshedCount));
                    sTemplateRequests = null;
                    piLabelChanged.sendBroadcast(WhatLabelsFinished); //发送状态改变完成
                    return true;
                } else if (success && getRefreshedCount() % 5 == 0)
                    DzToast.show(DzResource.getString(R.string.DzDataController_msg_label_sync_ongoing, refreshedCount, tatalTemplateCount - refreshedCount));
                return false;
            }
        }
    }

    /**
     * Per manager. It is null whenever no download round is running.
     */
    protected CloudTemplateRequests sTemplateRequests;

    // 保存服务器返回的模板内容，并更新对应的标签信息
    protected boolean onNewCloudLabel(LabelsManager manager, Request<String> mRequest, Template.TemplateResult result) {
        // The round is checked both before and after the file work, because writing and parsing
        // happen outside the lock and the round or user may change meanwhile.
        String labelFile;
        synchronized (DzApplication.LOCK)
        {
            if (sTemplateRequests == null) {
                return false;
            }

            if (!sTemplateRequests.isValid(result.templateID, mRequest)) {
                return false;
            }

            labelFile = manager.mBasePath + result.templateID + ".wdfx";
        }
        // The server content is written, then loaded and saved again through LabelControl. Fonts
        // it names are downloaded. If loading or saving fails, the file is deleted and the
        // template counts as failed.
        DzFile.saveString(labelFile, result.templateContent);

        LabelControl label = LabelControl.load(labelFile, new EnvironmentManager(false));
        checkFontsFromLabelControl(label);
        if (label == null || !label.save()) {
            DzFile.delete(labelFile);
            return false;
        }


        synchronized (DzApplication.LOCK)
        {
            if (sTemplateRequests == null) {
                return false;
            }

            if (!sTemplateRequests.isValid(result.templateID, mRequest)) {
                return false;
            }

            // Both versions become the downloaded version. New versus update is decided by the old
            // fileSize before onLabelChanged re-reads the file's size and time.
            String labelKey = DzString.toKey(DzFile.getFileName(labelFile));
            if (manager.mMapLabels.containsKey(labelKey)) {
                LabelInfo cloudInfo = manager.mMapLabels.get(labelKey);
                cloudInfo.labelVersion = cloudInfo.labelVersionL = result.templateVersion;
                if (cloudInfo.fileSize <= 0) {
                    sTemplateRequests.newRefreshedCount++;
                } else {
                    sTemplateRequests.updateRefreshedCount++;
                }

                manager.onLabelChanged(label);
                // After the last expected template, every entry is checked. Only if all have a
                // file and matching versions does versionL take the list version, letting the next
                // refresh skip the list fetch.
                if (sTemplateRequests.getRefreshedCount() >= sTemplateRequests.getTemplateCount()) {
                    for (LabelInfo info : manager.mLabelInfos.items) {
                        if (info.fileSize > 0 && TextUtils.equals(info.labelVersion, info.labelVersionL)) {
                            continue;
                        }

                        saveLabelInfos();
                        return true;
                    }

                    manager.mLabelInfos.versionL = manager.mLabelInfos.version;
                }
                saveLabelInfos();
                return true;
            }

            // A template whose entry is no longer in the map returns false, but its written file
            // is kept.
            return false;
        }
    }

    /**
     * Requests a download for each font named by top-level font controls and by font controls
     * directly inside tables. Other nesting is not visited, and repeated names are not filtered
     * here.
     */
    public static void checkFontsFromLabelControl(LabelControl label) {
        if (label == null) return;

        List<Object> vObjects = label.getChildren().getItems();
        for (Object obj : vObjects) {
            if (obj instanceof FontControl) {
                FontControl c = (FontControl) obj;
                FontManager.downloadFont(c.getFontName());
            } else if (obj instanceof TableControl) {
                TableControl table = (TableControl) obj;
                ContainerControl.DzChildren children = table.getChildren();
                if (children == null) continue;
                List<Object> items = children.getItems();
                for (Object o : items) {
                    if (o instanceof FontControl) {
                        FontControl c = (FontControl) o;
                        FontManager.downloadFont(c.getFontName());
                    }
                }
            }
        }
    }

    /**
     * Loads each name ending in .wdfx that listFilesNeeded returns for the directory and checks
     * its fonts. Unreadable files give a null control, which is skipped.
     */
    public static void checkFontsFromPath(String path) {
        if(!DzDirectory.exists(path)) {
            return;
        }

        DzArrayList<String> wdfxmlList = DzFile.listFilesNeeded(path, new DzString.IsNeeded() {
            @Override
            public boolean isNeeded(String str) {
                return DzString.endsWith(str, ".wdfx");
            }
        });
        if(wdfxmlList == null) {
            return;
        }

        for (String fileName : wdfxmlList) {
            String fullPath = DzFile.getSafePath(path) + fileName;
            LabelControl label = LabelControl.load(fullPath, new EnvironmentManager(false));
            checkFontsFromLabelControl(label);
        }
    }

    /**
     * 当增加新标签文件时，调用下面通知函数，UI部分可以收到WhatLabelAdded消息。
     */
    protected void onLabelAdded(LabelControl label) {
        // Always adds a new entry, without checking for an existing key. onLabelChanged is the
        // path that updates when the file may already be listed.
        waitReady();
        LabelInfo info = new LabelInfo(this);
        if (loadLabelInfo(info, label)) {
            onLabelAdded(info);
        }
    }

    /**
     * 当增加新标签文件时，调用下面通知函数，UI部分可以收到WhatLabelAdded消息。
     */
    protected void onLabelAdded(String fileName) {
        if (!DzFile.exists(fileName)) return;
        waitReady();
        LabelInfo info = new LabelInfo(this);
        if (loadLabelInfo(info, fileName)) {
            onLabelAdded(info);
        }
    }

    /**
     * 当更改标签时，调用下面通知函数，UI部分可以收到WhatLabelUpdated消息。
     */
    public LabelInfo onLabelChanged(LabelControl label) {
        // The key comes from the file name only. A known entry is updated in place and passed its
        // old name so the list is re-sorted only on a rename, and an unknown one is added. Returns
        // null for an empty key or an unreadable label.
        String labelKey = DzString.toKey(DzFile.getFileName(label.getFileName()));
        if (TextUtils.isEmpty(labelKey)) return null;
        waitReady();
        synchronized (DzApplication.LOCK) {
            LabelInfo info;
            if (mMapLabels.containsKey(labelKey)) {
                info = mMapLabels.get(labelKey);

                String oldLabelName = info.labelName;
                if (!loadLabelInfo(info, label)) {
                    return null;
                }
                onLabelChanged(oldLabelName, info, label);
            }
            else {
                info = new LabelInfo(this);
                if (!loadLabelInfo(info, label)) {
                    return null;
                }
                onLabelAdded(info);
            }

            return info;
        }
    }

    /**
     * 当更改标签时，调用下面通知函数，UI部分可以收到WhatLabelUpdated消息。
     */
    public LabelInfo onLabelChanged(String fileName) {
        // Same as the control version, but the summary is read from disk. A WhatLabelOpened
        // broadcast from here carries a null control.
        String labelKey = DzString.toKey(DzFile.getFileName(fileName));
        if (TextUtils.isEmpty(labelKey)) return null;
        waitReady();
        synchronized (DzApplication.LOCK) {
            LabelInfo info;
            if (mMapLabels.containsKey(labelKey)) {
                info = mMapLabels.get(labelKey);

                String oldLabelName = info.labelName;
                if (!loadLabelInfo(info, fileName)) {
                    return null;
                }
                onLabelChanged(oldLabelName, info, null);
            }
            else {
                info = new LabelInfo(this);
                if (!loadLabelInfo(info, fileName)) {
                    return null;
                }
                onLabelAdded(info);
            }

            return info;
        }
    }

    /**
     * 上传单个标签，先弹出确认框。
     */
    public static void batchUploadLabels(Context context, List<String> userIDs, LabelInfo uploadLabelInfo, final BatchUploadLabelsCallback callback) {
        // Wraps the single entry so it goes through the batch confirmation and upload.
        List<LabelInfo> infos = new ArrayList<>();
        infos.add(uploadLabelInfo);
        batchUploadLabels(context, userIDs, infos, callback);
    }

    public static void batchUploadLabels(Context context, final List<String> userIDs, final List<LabelInfo> uploadLabelInfos, final BatchUploadLabelsCallback callback) {
        // The action sheet has one button at position 0. Only that button starts the batch and
        // broadcasts the start on the cloud manager, and dismissing does nothing.
        AlertView confirmDialog = new AlertView(null, null, DzResource.getString(R.string.DzCommon_cancel), null,
                new String[]{DzResource.getString(R.string.DzCommon_upload)}, context, AlertView.Style.ActionSheet, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    batchUploadLabels(userIDs, uploadLabelInfos, callback);
                    sCloudLabels.piLabelChanged.sendBroadcast(LabelsManager.WhatStartUploadLabel); //发送状态改变已开始
                }
            }
        });
        confirmDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(Object o) {

            }
        });
        confirmDialog.show();
    }

    /**
     * Batch state is static, so starting a second batch while one runs replaces its list, user IDs
     * and callback.
     */
    public static List<LabelInfo> mUploadLabelInfos;
    public static List<String> mUserIDList;
    public static BatchUploadLabelsCallback mBatchUploadCallback;

    public static void batchUploadLabels(List<String> userIDs, List<LabelInfo> uploadLabelInfos, BatchUploadLabelsCallback callback) {
        mUserIDList = userIDs;
        mUploadLabelInfos = uploadLabelInfos;
        mBatchUploadCallback = callback;
        batchUploadLabels();
    }

    public static void batchUploadLabels() {
        // The head item is uploaded, and only a successful UploadTemplateInfo result removes it
        // and starts the next, so uploads run one after another. Example: three items make three
        // requests and then onSuccess. A failure stops the batch with a message and a finished
        // broadcast. Without upload permission nothing happens.
        if (mUploadLabelInfos == null) {
            return;
        }

        if (mUploadLabelInfos.size() > 0) {
            LabelInfo uploadLabelInfo = mUploadLabelInfos.get(0);
            if (LoginManager.canUploadTemplate()) {
                upLoadLabel(uploadLabelInfo, mUserIDList, new UploadLabelCallback() {
                    @Override
                    public void uploadLabel(Object uploadObject) {
                        if (uploadObject instanceof Template.UploadTemplateInfo) {
                            if (mUploadLabelInfos.size() > 0) {
                                mUploadLabelInfos.remove(0);
                            }
                            batchUploadLabels();
                        } else {
                            DzToast.show(DzConfig.getString(R.string.msg_upload_failed_message));
                            sCloudLabels.piLabelChanged.sendBroadcast(LabelsManager.WhatAllLabelsUploaded); //上传完成
                        }
                    }
                });
            }
        } else {
            // An empty list reports success, and broadcasts completion only when a callback was
            // supplied.
            if (mBatchUploadCallback != null) {
                mBatchUploadCallback.onSuccess();
                sCloudLabels.piLabelChanged.sendBroadcast(LabelsManager.WhatAllLabelsUploaded); //上传完成
            }
        }
    }

    public static void upLoadLabel(LabelInfo labelInfo, List<String> userIDs, final UploadLabelCallback callback) {
        // A null user list sends nothing and never calls the callback.
        if (userIDs != null) {
            String upString = DzString.join(mSep, userIDs);
            upLoadLabel(labelInfo, upString, callback);
        }
    }

    public static void upLoadLabel(LabelInfo labelInfo, String userIDs, final UploadLabelCallback callback) {
        if (labelInfo == null) {
            return;
        }

        // Content comes from uploadTemContent, which builds the file in the share directory and
        // then deletes that directory. The template ID must match the uppercase 8-4-4-4-12 hex
        // pattern, so "0A1B2C3D-0000-1111-2222-333344445555" passes and lowercase hex does not. A
        // mismatch shows a message and never calls the callback.
        LabelControl label = LabelControl.load(labelInfo.getFileName(), new EnvironmentManager(false));
        String templateContent = uploadTemContent(labelInfo.getFileName(), label);
        String templateID = label == null ? "" : label.getTemplateID(); //模板编号
        boolean matches = DzString.matches(templateID, "[A-F0-9]{8}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{12}");
        if (matches) {
            String templateName = labelInfo.labelName; //模板名称
            Template.UploadTemplateInfo uploadTemplateInfo = new Template.UploadTemplateInfo(); //需要上传的模板信息
            uploadTemplateInfo.templateID = templateID;
            uploadTemplateInfo.templateName = templateName;
            uploadTemplateInfo.templateContent = templateContent;
            uploadTemplateInfo.userIDs = userIDs;
            uploadTemplateRequest(uploadTemplateInfo, new OnCompleteCallback() {
                @Override
                public void onComplete(Object result) {
                    if (callback != null) {
                        callback.uploadLabel(result);
                    }
                }
            });
        } else {
            DzToast.show(DzConfig.getString(R.string.DzCommon_parsed_nothing));
        }
    }

    private static void uploadTemplateRequest(Template.UploadTemplateInfo uploadTemplateInfo, final OnCompleteCallback callback) {
        // The login ID goes in the query string and the info object is the request body. On
        // success the callback gets the UploadTemplateInfo, on failure the ApiResult, and
        // batchUploadLabels tells them apart with instanceof.
        String url = LoginManager.sCloudURL + "/api/template?loginID=" + LoginManager.getLoginID();
        ApiResult.request(url, uploadTemplateInfo, Template.UploadTemplateInfo.class, new ApiResult.Listener<Template.UploadTemplateInfo>() {
            @Override
            public void onSucceed(Template.UploadTemplateInfo result) {
                super.onSucceed(result);
                if (callback != null) {
                    callback.onComplete(result);
                }
            }

            @Override
            public void onFailed(ApiResult result) {
                // A relogin status gets its own message in place of the default failure handling.
                if (result != null && result.statusCode == ApiResult.StatusCode_NeedRelogin) {
                    DzToast.show(DzResource.getString(R.string.DzDataController_api_error_user_status_changed_need_relogin));
                } else {
                    super.onFailed(result);
                }
                if (callback != null) {
                    callback.onComplete(result);
                }
            }
        });
    }


    /**
     * 数据上传完成回调
     */
    public interface UploadLabelCallback {
        public void uploadLabel(Object uploadObject);
    }

    /**
     * 批量上传模板成功回调
     */
    public interface BatchUploadLabelsCallback {
        public void onSuccess();
    }

    /**
     * The old share directory is deleted on the caller's thread. The background thread recreates
     * it, builds the share file from the view's label, removes earlier copies with the same file
     * name from two fixed external-storage folders, and opens a chooser with a read-permission
     * URI. Nothing is shared when the file is empty or missing.
     */
    public static void shareLabelTemp(final Context context, final LabelView labelView, String labelPath) {
        if (labelView == null) {
            return;
        }

        final String shareTempPath = FilePathManager.sSharePath;
        if (DzDirectory.exists(shareTempPath)) {
            DzDirectory.delete(shareTempPath);
        }
        final Dialog pd = DzAlertDialog.showLoadingDialog(context, "");
        if (pd != null) {
            pd.show();
        }

        new Thread(new Runnable() {
            public void run() {
                //判断存在，删除，生成
                boolean pathExist = DzDirectory.create(shareTempPath);
                if (pathExist) {
                    LabelControl label = LabelControl.load(labelView.getFileName(), new EnvironmentManager(false));
                    //保存该模板到临时文件夹
                    File file = uploadShareFile(labelPath, label);
                    String sdCardDir = DzFile.getSafePath(Environment.getExternalStorageDirectory().getAbsolutePath());
                    String pathQQ = DzFile.getSafePath(sdCardDir + "Android/data/com.tencent.mobileqq/cache/share/") + DzFile.getFileName(labelPath);
                    String pathWeChat = DzFile.getSafePath(sdCardDir + "tencent/MicroMsg/Download/") + DzFile.getFileName(labelPath);
                    if (DzFile.exists(pathQQ)) {
                        DzFile.delete(pathQQ);
                    }
                    if (DzFile.exists(pathWeChat)) {
                        DzFile.delete(pathWeChat);
                    }

                    if (file != null && file.length() > 0) {
                        Uri imageUri = DzFile.getUriForFile(context, file);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "MYFILE.wdfx");
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.DzCommon_share)));
                    }

                }

                // The loading dialog is closed in every case, whether or not the share started.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }
        }).start();
    }

    /**
     * The view is redrawn, and a share bitmap is saved as "<label base name>.png" in the share
     * directory. An earlier copy with that name in a fixed external folder is deleted before the
     * chooser opens.
     */
    public static void shareLabelBmp(final Context context, final LabelView labelView, final String labelPath) {
        final Dialog pd = DzAlertDialog.showLoadingDialog(context, "");
        if (pd != null) {
            pd.show();
        }
        new Thread(new Runnable() {
            public void run() {
                labelView.refresh(true);

                final String shareImgPath = FilePathManager.sSharePath + DzFile.fileNameWithoutExt(labelPath) + ".png";
                String sdCardDir = DzFile.getSafePath(Environment.getExternalStorageDirectory().getAbsolutePath());
                String pathQQ = DzFile.getSafePath(sdCardDir + "Android/data/com.tencent.mobileqq/cache/share/") + DzFile.fileNameWithoutExt(labelPath) + ".png";
                Bitmap bitmap = labelView.getBitmap(BaseControl.DrawResult.Share, 0);
                DzBitmap.saveFile(bitmap, shareImgPath);
                File svFile = new File(shareImgPath);
                if (DzFile.exists(pathQQ)) {
                    DzFile.delete(pathQQ);
                }
                Uri imageUri = DzFile.getUriForFile(context, svFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.DzCommon_share)));

                if (pd != null) {
                    pd.dismiss();
                }
            }
        }).start();
    }

    /**
     * The output is "<template ID>.wdfx" in the share directory. The source directory comes from
     * the "/Local/", "/Online/<user>/" or "/Remote/<user>/" segment. Files starting with the
     * label's base name and ending "_dtmp" are copied. A label with a data file also gets "<data
     * base>.images" copied, and if that copy fails the plain save below still runs. Unmatched
     * paths return null.
     */
    public static File uploadShareFile(String labelPath, LabelControl label) {
        if (label == null) {
            return null;
        }

        if (DzString.isEmpty(labelPath)) {
            return null;
        }
        final String tempFile = FilePathManager.sSharePath + label.getTemplateID() + ".wdfx"; //模板保存路径
        //拷贝模板文件与图片文件到 sharetemp
        String tempName = DzFile.fileNameWithoutExt(labelPath);
        String tempPath = "";
        if (DzString.contains(labelPath, "/Local/")) {
            tempPath = FilePathManager.sLocalPath;
        } else if (DzString.contains(labelPath, "/Online/")) {
            tempPath = FilePathManager.sOnlinePath + DzFile.getParentDirectoryName(labelPath) + File.separator;
        } else if (DzString.contains(labelPath, "/Remote/")) {
            tempPath = FilePathManager.sRemotePath + DzFile.getParentDirectoryName(labelPath) + File.separator;
        }
        if (!DzString.isEmpty(tempPath)) {
            ArrayList<String> fileNames = getFilesName(tempPath, tempName);
            for (String fileName : fileNames) {
                if (!DzString.endsWith(fileName, ".wdfx")) {
                    DzFile.copy(tempPath + fileName, FilePathManager.sSharePath + fileName);
                }
            }
            if (label.hasDataFile(true)) {
                String dataFilePath = label.getDataSheet().mFileName;
                if (DzDirectory.copy(FilePathManager.sDataPath + DzFile.fileNameWithoutExt(dataFilePath) + ".images",
                        FilePathManager.sSharePath)) {
                    boolean result = label.save(tempFile, true);
                    if (result) {
                        return new File(tempFile);
                    }
                }
            }
            boolean result = label.save(tempFile, true);
            if (result) {
                return new File(tempFile);
            }
        }
        return null;
    }

    /**
     * The share directory is removed after reading. Text is returned only when it is non-empty and
     * that removal succeeds; otherwise the result is null.
     */
    public static String uploadTemContent(String labelPath, LabelControl label) {
        boolean pathExist = DzDirectory.create(FilePathManager.sSharePath);
        if (pathExist) {
            File file = uploadShareFile(labelPath, label);
            String simpleTemp;
            if (file != null && file.length() > 0) {
                simpleTemp = DzFile.loadString(file);
                if (!DzString.isEmpty(simpleTemp) && (DzDirectory.delete(FilePathManager.sSharePath))) {
                    //上传到服务器
                    return simpleTemp;
                }
            }
        }
        return null;
    }

    //返回路径下指定前缀的文件名称
    public static ArrayList<String> getFilesName(String path, String name) {
        // Lists plain files whose trimmed name starts with the given name and that end in "_dtmp".
        // Example: name "A" keeps "A.1.png_dtmp" but not "A.wdfx". An empty path or name gives an
        // empty list.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
            return new ArrayList<String>();
        }
        ArrayList<String> filesNames = new ArrayList<String>();
        File file = new File(path);
        File[] tempList = file.listFiles();
        if (tempList == null) {
            return filesNames;
        }
        for (int i = 0; i < tempList.length; i++) {
            if (!tempList[i].isDirectory()) {
                String filename = tempList[i].getName();
                if (filename.trim().startsWith(name) && filename.endsWith("_dtmp")) {
                    filesNames.add(filename);
                }
            }
        }
        return filesNames;
    }


    /**
     * Static batch state, replaced by each batchDeleteLabels call.
     */
    private static List<LabelInfo> mDeleteLabelInfos;
    public static BatchDeleteLabelsCallback mBatchDeleteCallback;

    /**
     * Resets the local and cloud flags, announces the start on the cloud manager, then deletes
     * items one at a time.
     */
    public static void batchDeleteLabels(Context context, final List<LabelInfo> deleteLabelInfos, final BatchDeleteLabelsCallback callback) {
        mDeleteLabelInfos = deleteLabelInfos;
        mBatchDeleteCallback = callback;
        hasLocalLabelDeleted = false;
        hasCloudLabelDeleted = false;
        sCloudLabels.piLabelChanged.sendBroadcast(LabelsManager.WhatStartDeleteLabel); //发送删除状态改变已开始
        deleteLabels();
    }

    /**
     * 批量删除模板成功回调
     */
    public interface BatchDeleteLabelsCallback {
        public void onSuccess();
    }

    public static void deleteLabels() {
        if (mDeleteLabelInfos == null) {
            return;
        }

        List<Object> louldDeleteLists = new ArrayList<>();
        louldDeleteLists.add(mDeleteLabelInfos);
        // The next item starts only when deleteLabel fires its callback. Paths that never fire it
        // (no permission, online entries, a missing cloud file, nothing deleted, a failed server
        // call) leave the rest unprocessed and onSuccess uncalled.
        if (mDeleteLabelInfos.size() > 0) {
            LabelInfo labelInfo = mDeleteLabelInfos.get(0);
            deleteLabel(labelInfo, new DeleteLabelCallback() {
                @Override
                public void deletedLabel() {
                    mDeleteLabelInfos.remove(0);
                    deleteLabels();
                }
            });
        } else {
            // Local deletions take precedence, so only one manager broadcasts completion.
            if (hasLocalLabelDeleted) {
                sLocalLabels.piLabelChanged.sendBroadcast(WhatAllLabelsDeleted); //删除完成
            } else if (hasCloudLabelDeleted) {
                sCloudLabels.piLabelChanged.sendBroadcast(WhatAllLabelsDeleted); //删除完成
            }

            if (mBatchDeleteCallback != null) {
                mBatchDeleteCallback.onSuccess();
            }
        }
    }

    public static void deleteLabel(LabelInfo labelInfo, final DeleteLabelCallback callback) {
        if (labelInfo == null) {
            return;
        }

        // Dispatches by catalog. Online entries are never deleted here: only a message is shown,
        // and only without permission. Cloud entries need permission and an existing local file.
        String labelFile = labelInfo.getFileName();
        if (labelInfo.isLocal()) {
            if (LoginManager.canDeleteLocalTemplate()) {
                deleteLabel(sLocalLabels, labelFile, callback);
            }
        } else if (labelInfo.isOnline()) {
            if (!LoginManager.canDeleteOnlineTemplate()) {
                DzToast.show(DzApplication.getContext().getResources().getText(R.string.msg_label_delete_online));
            }
        } else if (labelInfo.isCloud()) {
            if (LoginManager.canDeleteTemplate()) {
                if (DzFile.exists(new File(labelFile))) {
                    deleteLabel(sCloudLabels, labelFile, callback);
                }
            }
        }
    }

    /**
     * 数据删除成功回调
     */
    public interface DeleteLabelCallback {
        public void deletedLabel();
    }

    public static void deleteLabel(LabelsManager manager, final String labelFile, final DeleteLabelCallback callback) {

        if (manager == sLocalLabels) { // 本地标签
            // Removes every "<base name>.*" file. The entry is removed and the batch continues
            // only when at least one file was deleted.
            int count = DzFile.deleteFiles(DzFile.getFilePath(labelFile), DzFile.fileNameWithoutExt(labelFile) + ".*");
            if (count > 0) {
                manager.onLabelDeleted(labelFile);
                if (callback != null) {
                    hasLocalLabelDeleted = true;
                    callback.deletedLabel();
                }
            }
        } else if (manager == sCloudLabels) { // 云标签
            String loginID = LoginManager.getLoginID();
            // The path is split on the separator, and the piece at index 11 is taken as the
            // template file. With 11 or fewer pieces the item is skipped but the batch still
            // continues.
            if (labelFile.split(File.separator).length <= 11) {
                // 路径中没有模板文件名，跳过该标签
                if (callback != null) {
                    callback.deletedLabel();
                }
                return;
            }
            String templateID = DzFile.fileNameWithoutExt(labelFile.split(File.separator)[11]);
            // Local files are removed only after the server confirms with a DeleteTemplateInfo
            // result. Any other result announces completion without continuing the batch.
            deleteTemplateRequest(loginID, templateID, new OnCompleteCallback() {
                @Override
                public void onComplete(Object result) {
                    if (result instanceof Template.DeleteTemplateInfo) {
                        int count = DzFile.deleteFiles(DzFile.getFilePath(labelFile), DzFile.fileNameWithoutExt(labelFile) + ".*");
                        if (count > 0) {
                            sCloudLabels.onLabelDeleted(labelFile);
                            if (callback != null) {
                                hasCloudLabelDeleted = true;
                                callback.deletedLabel();
                            }
                        }
                    } else {
                        sCloudLabels.piLabelChanged.sendBroadcast(WhatAllLabelsDeleted); //删除完成
                    }
                }
            });
        }
    }

    private static void deleteTemplateRequest(String loginID, String templateID, final OnCompleteCallback callback) {
        // Both IDs go in the query string, with no parameter map. Failures pass through the
        // default handling before the callback receives the ApiResult.
        String url = LoginManager.sCloudURL + "/api/template?loginID=" + loginID + "&templateID=" + templateID;
        Map<String, String> params = null;
        RequestMethod method = RequestMethod.DELETE;
        ApiResult.request(url, params, method, Template.DeleteTemplateInfo.class, new ApiResult.Listener<Template.DeleteTemplateInfo>() {
            @Override
            public void onSucceed(Template.DeleteTemplateInfo result) {
                if (callback != null) {
                    callback.onComplete(result);
                }
            }

            @Override
            public void onFailed(ApiResult result) {
                super.onFailed(result);
                if (callback != null) {
                    callback.onComplete(result);
                }
            }
        });
    }

    /**
     * Removes the entry from list and map, drops it from the opened labels, broadcasts the deleted
     * entry and schedules a save. If the most recently opened file changed as a result, the local
     * manager announces the new one, whatever manager owned the entry. Returns the removed entry,
     * or null when the key is unknown or empty.
     */
    public LabelInfo onLabelDeleted(String fileName) {
        String labelKey = DzString.toKey(DzFile.getFileName(fileName));
        if (TextUtils.isEmpty(labelKey)) return null;
        waitReady();
        synchronized (DzApplication.LOCK) {

            LabelInfo info = null;
            if (mMapLabels.containsKey(labelKey)) {
                info = mMapLabels.get(labelKey);
                mLabelInfos.items.remove(info);
                mMapLabels.remove(labelKey);
                // 向UI部分发送标签删除消息。
                OpenedLabels.delete(fileName);
                piLabelChanged.sendBroadcast(WhatLabelDeleted, info);
                saveLabelInfos();
                String lastOpend = OpenedLabels.sLastRecentOpened;
                String recentOpend = OpenedLabels.getRecentOpened();
                // 最近打开的文件发生变化时通知
                if (!DzString.equalsIgnoreCase(lastOpend, recentOpend)) {
                    sLocalLabels.piLabelChanged.sendBroadcast(WhatLabelOpened, recentOpend);//获取最近已操作的文件
                }
            }
            return info;
        }
    }

    /**
     * Adds and re-sorts the whole list in place, then maps the key, with no duplicate check.
     */
    protected void onLabelAdded(LabelInfo info) {
        synchronized (DzApplication.LOCK) {
            String labelKey = DzString.toKey(info.fileName);
            mLabelInfos.items.add(info);
            Collections.sort(mLabelInfos.items, LabelInfoComparator);
            mMapLabels.put(labelKey, info);
            // 向UI部分发送标签增加消息。
            piLabelChanged.sendBroadcast(WhatLabelAdded, info);
            saveLabelInfos();
        }
    }

    protected void onLabelChanged(String oldLabelName, LabelInfo info, LabelControl label) {
        // A rename (ignoring case) builds a re-sorted copy and replaces the list, so holders of
        // the old list keep the old order. Other changes leave the order alone.
        if (!DzString.equalsIgnoreCase(oldLabelName, info.labelName)) {
            List<LabelInfo> items = new ArrayList<>(mLabelInfos.items);
            items.remove(info);
            items.add(info);
            Collections.sort(items, LabelInfoComparator);
            mLabelInfos.items = items;
        }
        // 向UI部分发送标签更新消息。
        piLabelChanged.sendBroadcast(WhatLabelUpdated, info);
        saveLabelInfos();

        // When the changed file is the most recently opened one, compared ignoring case, the local
        // manager also announces it with the control, which may be null.
        if (DzString.equalsIgnoreCase(OpenedLabels.sLastRecentOpened, info.getFileName())) {
            sLocalLabels.piLabelChanged.sendBroadcast(WhatLabelOpened, label);
        }
    }

    /**
     * Builds an entry from the view's file for the given manager. Returns null when the view is
     * null or its file is missing or unreadable.
     */
    public static LabelInfo loadLabelInfo(LabelView labelView, LabelsManager manager) {
        if (labelView == null) {
            return null;
        }

        String fileName = labelView.getFileName();
        LabelInfo labelInfo = new LabelInfo(manager);
        if (loadLabelInfo(labelInfo, fileName)) {
            return labelInfo;
        }

        return null;
    }

    public static LabelInfo loadLabelInfo(String fileName) {
        if (DzString.isEmpty(fileName)) {
            return null;
        }

        // The manager is guessed from the path and can be null, which gives an entry with no
        // manager.
        LabelsManager manager = getLabelsManagerFromLabelPath(fileName);
        LabelInfo labelInfo = new LabelInfo(manager);
        File file = new File(fileName);
        if (loadLabelInfo(labelInfo, file)) {
            return labelInfo;
        }

        return null;
    }

    /**
     * A missing file returns false without touching the entry.
     */
    protected static boolean loadLabelInfo(LabelInfo info, String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            return loadLabelInfo(info, file);
        }
        return false;
    }

    protected static boolean loadLabelTemplateId(LabelInfo info, String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            return loadLabelTemplateId(info, file);
        }
        return false;
    }

    /**
     * The stored file name comes from the summary's file name, reduced to its name part. Time and
     * size come from the given file. Server fields, versions, flags and the manager are left
     * untouched, so a re-read keeps sync state.
     */
    public static boolean loadLabelInfo(LabelInfo info, File file) {
        if (info == null)
            return false;

        LabelControl.SimpleInfo smpInfo = LabelControl.loadSimpleInfo(file.getPath());
        if (smpInfo == null)
            return false;

        info.template = smpInfo.templateID;
        info.fileName = DzFile.getFileName(smpInfo.fileName);
        info.labelName = smpInfo.labelName;
        info.internationalName = smpInfo.internationalName;
        info.labelWidth = smpInfo.labelWidth;
        info.labelHeight = smpInfo.labelHeight;
        info.orientation = smpInfo.orientation;
        info.gapType = smpInfo.gapType;
        info.printDarkness = smpInfo.printDarkness;
        info.dataFile = smpInfo.dataFile;
        info.labelType = smpInfo.labelType;
        info.lastModified = file.lastModified();
        info.fileSize = file.length();
        return true;
    }

    /**
     * Only the template ID is changed, and false leaves it as it was.
     */
    public static boolean loadLabelTemplateId(LabelInfo info, File file) {
        if (info == null)
            return false;

        String template = LabelControl.loadTemplateId(file.getPath());
        if (template == null)
            return false;

        info.template = template;
        return true;
    }

    /**
     * The summary is taken from the in-memory control, but time and size come from its file on
     * disk. The label must be saved first for them to match, since a missing file gives time 0 and
     * size 0. Always returns true.
     */
    protected static boolean loadLabelInfo(LabelInfo info, LabelControl label) {
        LabelControl.SimpleInfo smpInfo = new LabelControl.SimpleInfo(label);

        info.template = smpInfo.templateID;
        info.fileName = DzFile.getFileName(smpInfo.fileName);
        info.labelName = smpInfo.labelName;
        info.internationalName = smpInfo.internationalName;
        info.labelWidth = smpInfo.labelWidth;
        info.labelHeight = smpInfo.labelHeight;
        info.orientation = smpInfo.orientation;
        info.gapType = smpInfo.gapType;
        info.printDarkness = smpInfo.printDarkness;
        info.dataFile = smpInfo.dataFile;
        info.labelType = smpInfo.labelType;

        File file = new File(label.getFileName());
        info.lastModified = file.lastModified();
        info.fileSize = file.length();

        return true;
    }

    protected void saveLabelInfos() {
        synchronized (DzApplication.LOCK) {
            // The first call posts one write 100 ms later on the main handler, and calls before it
            // runs add nothing, so a burst of changes ends in a single write of the latest state.
            if (mAutoSaveRunnable == null) {
                mAutoSaveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        waitReady();

                        String basePath;
                        String szLabelInfos;
                        synchronized (DzApplication.LOCK) {
                            // The field is cleared before the snapshot, so changes made after it
                            // schedule a new write. The text is built under the lock and written
                            // outside it, and nothing is written when the base path is empty or
                            // its directory is gone.
                            mAutoSaveRunnable = null;
                            basePath = mBasePath;
                            szLabelInfos = mLabelInfos.toString();
                        }

                        if (!TextUtils.isEmpty(basePath) && DzDirectory.exists(DzFile.getFilePath(basePath)))
                            DzFile.saveString(basePath + fnLabels, szLabelInfos);
                    }
                };

                DzHandler.getMainHandler().postDelayed(mAutoSaveRunnable, 100);
            }
        }
    }

    /**
     * Pending delayed index save, guarded by LOCK. It is non-null only between scheduling and
     * running, and closeLabelInfos runs it early.
     */
    protected Runnable mAutoSaveRunnable;
}
