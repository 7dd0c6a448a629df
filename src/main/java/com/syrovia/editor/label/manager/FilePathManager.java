/*
 * Static folder layout for the application. The static block chooses the application data path, or
 * falls back to the system temp directory plus "syrovia" when that path is unavailable or empty.
 * setBasePath then derives every folder under the base and creates each one on disk. All paths are
 * public mutable statics, and calling setBasePath again relocates all of them together.
 */
package com.syrovia.editor.label.manager;

import com.syrovia.common.DzApplication;

import java.io.File;

/**
 * 应用的文件夹。每个路径都以分隔符结尾，调用者直接在后面接文件名。
 */
public class FilePathManager {
    public static String sBasePath;
    /** 本地标签 */
    public static String sLocalPath;
    /** 云端下载的标签 */
    public static String sOnlinePath;
    /** 云端同步的标签 */
    public static String sRemotePath;
    /** 分享收到的标签 */
    public static String sSharePath;
    /** 行业模板 */
    public static String sShopPath;
    /** 打印历史等私有文件 */
    public static String sHistoryPath;
    public static String sAccountPath;
    public static String sConfig;
    /** 数据文件 */
    public static String sDataPath;
    public static String sFontPath;
    public static String sLogoPath;
    public static String sBorderPath;
    public static String sDownload;
    public static String sTempPath;

    static {
        String base;
        try {
            // Any failure here, including having no application context, leads to the fallback
            // below.
            base = DzApplication.getDataPath(true);
        } catch (Throwable e) {
            base = null;
        }
        if (base == null || base.isEmpty()) base = System.getProperty("java.io.tmpdir") + File.separator + "syrovia";
        setBasePath(base);
    }

    /**
     * 设置根路径，其余路径都在其下。
     */
    public static void setBasePath(String basePath) {
        // The base is normalized first so each subfolder can be appended directly. For example,
        // "/d/x" becomes "/d/x/", and Local becomes "/d/x/Local/".
        sBasePath = folder(basePath);
        sLocalPath = folder(sBasePath + "Local");
        sOnlinePath = folder(sBasePath + "Online");
        sRemotePath = folder(sBasePath + "Remote");
        sSharePath = folder(sBasePath + "Share");
        sShopPath = folder(sBasePath + "Shops");
        sHistoryPath = folder(sBasePath + "History");
        sAccountPath = folder(sBasePath + "Account");
        sConfig = folder(sBasePath + "Config");
        sDataPath = folder(sBasePath + "Data");
        sFontPath = folder(sBasePath + "Fonts");
        sLogoPath = folder(sBasePath + "Logos");
        sBorderPath = folder(sBasePath + "Borders");
        sDownload = folder(sBasePath + "Download");
        sTempPath = folder(sBasePath + "Temp");
    }

    private static String folder(String path) {
        // The separator is appended only when missing, so a path that already ends with it is
        // unchanged.
        if (!path.endsWith(File.separator)) path += File.separator;
        // mkdirs returns false when the folder exists or cannot be created. The result is not
        // checked, so the path is returned either way.
        new File(path).mkdirs();
        return path;
    }
}
