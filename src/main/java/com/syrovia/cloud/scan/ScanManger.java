/*
 * Sorts scanned text into plain text, an app download address, or a template code, and for a
 * template code opens the matching label file. onScanOK first tests for an .apk web address.
 * Otherwise it extracts a template ID and searches the local, online and cloud label lists, in
 * that order, for a label whose file exists. The listener is told the kind before the label is
 * announced as opened.
 */
package com.syrovia.cloud.scan;

import android.content.Context;

import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.manager.FilePathManager;

import java.util.List;
import java.util.Locale;

/**
 * 扫码结果处理：识别扫到的模板码（打开对应的标签）和 App 下载码，其它内容作为普通文本交给调用者。
 * <p>
 * A template code is a label's template ID, either alone or as the "templateID" parameter of a
 * URL. An app-download code is a web address of an .apk file.
 */
public class ScanManger {
    /** 普通文本 */
    public static final int FILE_TEXT = 0;
    /** 本地已有的标签模板，已打开 */
    public static final int FILE_LABEL = 1;
    /** App 下载地址 */
    public static final int FILE_APP = 0x0c;

    /**
     * Shared instance; its only state is mBasePath.
     */
    public static final ScanManger sScanManger = new ScanManger();

    /**
     * 选择模板（DzChooseTemplateUtil）默认的模板文件目录：下载目录。
     */
    public String mBasePath = FilePathManager.sDownload;

    public interface OnScanListener {
        void onScanned(int fileId);
    }

    /**
     * 只把扫到的文本交给调用者（fileId 为 FILE_TEXT）。
     */
    public void onScanOK(Context context, String text, OnScanListener listener) {
        // Passes onlyText=true, so scans through this overload are always reported as FILE_TEXT
        // and never open a label.
        onScanOK(context, text, true, listener);
    }

    /**
     * @param onlyText true 时不识别模板码和下载码，扫到的内容都按普通文本处理。
     * @param listener 收到内容的类型；模板码的标签在回调之后打开（OpenedLabels 通知打开变化）。
     */
    public void onScanOK(Context context, String text, boolean onlyText, OnScanListener listener) {
        int fileId = FILE_TEXT;
        String labelPath = null;
        // Blank text, or onlyText, skips recognition and leaves FILE_TEXT.
        if (!onlyText && !DzString.isTrimEmpty(text)) {
            if (isAppDownloadCode(text)) {
                fileId = FILE_APP;
            } else {
                // A template ID with no matching existing file falls back to FILE_TEXT.
                labelPath = findTemplate(getTemplateID(text));
                if (labelPath != null) {
                    fileId = FILE_LABEL;
                }
            }
        }
        if (listener != null) {
            listener.onScanned(fileId);
        }
        // Opening after the callback means the listener learns the kind before OpenedLabels hears
        // about the label.
        if (labelPath != null) {
            OpenedLabels.onLabelOpened(labelPath);
        }
    }

    private static boolean isAppDownloadCode(String text) {
        String url = text.trim().toLowerCase(Locale.ROOT);
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        return (url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".apk");
    }

    /**
     * "…?templateID=ABC&…" gives "ABC"; text without that parameter is taken as the ID itself.
     */
    private static String getTemplateID(String text) {
        String key = "templateID=";
        // The key match is case-sensitive, so "templateid=" is not recognized and the whole
        // trimmed text becomes the ID.
        int start = text.indexOf(key);
        if (start < 0) {
            return text.trim();
        }
        start += key.length();
        int end = text.indexOf('&', start);
        // For example, "x?templateID=ABC&y=1" gives "ABC". With no '&' after the key, the rest of
        // the text is used.
        return end < 0 ? text.substring(start).trim() : text.substring(start, end).trim();
    }

    /**
     * 在本地、在线和云端标签中查找模板 ID（或文件名）相同的标签，返回其文件路径。
     */
    private static String findTemplate(String templateID) {
        LabelsManager[] managers = {LabelsManager.sLocalLabels, LabelsManager.sOnlineLabels, LabelsManager.sCloudLabels};
        for (LabelsManager manager : managers) {
            List<LabelsManager.LabelInfo> labels = manager.getLabels();
            if (labels == null) {
                continue;
            }
            for (LabelsManager.LabelInfo info : labels) {
                // A label matches by its template field or by its file name without extension.
                // Null entries are skipped.
                if (info != null && (DzString.equals(info.template, templateID)
                        || DzString.equals(DzFile.fileNameWithoutExt(info.fileName), templateID))) {
                    String path = manager.getFileName(info);
                    // A match whose file is missing is passed over, so later labels or managers
                    // can still supply an existing file.
                    if (DzFile.exists(path)) {
                        return path;
                    }
                }
            }
        }
        return null;
    }
}
