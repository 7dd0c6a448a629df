/*
 * Keeps a history of print jobs as pairs of bitmap files in a date-named subfolder of the history
 * path, and stores every print setting in the file name so a record can be rebuilt just by parsing
 * that name. onPrinted builds a HistoryInfo from the label being printed. A worker thread then
 * saves the print bitmap, then the preview bitmap, and broadcasts piLabelChanged only when both
 * saves succeed. HistoryInfo splits a name on '#' into its fields, loads and caches the two
 * bitmaps on demand, and leads back to the source template through location, user ID and template
 * ID. deleteHistoryLabel removes both files and broadcasts the change.
 */
package com.syrovia.cloud.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzBoolean;
import com.syrovia.common.DzEnum;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzFloat;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTime;
import com.syrovia.common.ProcessIntent;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.editor.label.utils.EditorLength;

import java.io.File;
import java.sql.Date;
import java.util.Locale;

/**
 * 历史打印标签管理器
 */
public class HistoryManager {

    /**
     * 历史打印标签信息
     */
    static public class HistoryInfo {
        /**
         * The name starts with a 19-character timestamp in yyyyMMdd-HHmmss-SSS form, followed by
         * '#'-separated fields; its first 8 characters are the date and name the subfolder.
         */
        public final String historyFile; // 历史打印标签文件(存放在{@link FilePathManager#sHistoryPath}目录下按日期分的子目录中，比如20130226/20130226-225102-588#1#2#模板定制C#模板定制C#模板定制C#small.wdf#1#30#20#1#1.500000#255#255#0.000000#0.000000.png_dtmp)
        public final int printPages; // 打印数量
        public final DzBitmap.Direction orientation; // 标签方向
        public final EditorLength labelWidth;
        public final EditorLength labelHeight;
        public final LabelControl.GapType gapType; // 分割类型
        public final float gapLength; // 分割线长
        public final int printDarkness; // 打印浓度
        public final int printSpeed; // 打印速度
        public final float horizontalOffset, verticalOffset; // 水平偏移，垂直偏移
        public final boolean antiColor, horFlip; // 反色，镜像
        public final String printDate, printTime; // 打印日期和时间
        public final String labelName;

        public final String location; // 文件位置标识
        public final String userID; // 用户标识
        public final String templateID; // 模板标识

        protected Bitmap bitmapPreview, bitmapPrint;

        /**
         * Each bitmap is loaded from disk at most once and then cached until recycle() clears it;
         * if the load yields null, the field stays null and the next call tries again.
         */
        public Bitmap getBitmap(boolean print) {
            if (print) {
                if (bitmapPrint == null) {
                    bitmapPrint = DzBitmap.loadFile(getFullName(true));
                }
                return bitmapPrint;
            } else {
                if (bitmapPreview == null) {
                    bitmapPreview = DzBitmap.loadFile(getFullName(false));
                }
                return bitmapPreview;
            }
        }

        /**
         * Nulling the fields after recycling makes a later getBitmap call reload the file instead
         * of returning a recycled bitmap.
         */
        public void recycle() {
            if (bitmapPreview != null) {
                bitmapPreview.recycle();
                bitmapPreview = null;
            }
            if (bitmapPrint != null) {
                bitmapPrint.recycle();
                bitmapPrint = null;
            }
        }

        public String getFullName(boolean print) {
            return getFullName(historyFile, print);
        }

        /**
         * The print file name keeps the first 20 characters (timestamp plus '#') and replaces the
         * rest with "2" and the extension, so "20130226-225102-588#1#..." becomes
         * "20130226-225102-588#2" plus the extension. The folder is the first 8 characters of the
         * name. Names shorter than 20 characters make substring throw.
         */
        public static String getFullName(String historyFile, boolean print) {
            if (print) {
                historyFile = historyFile.substring(0, 20) + "2" + DzFile.getExtName(historyFile);
            }
            return FilePathManager.sHistoryPath
                    + historyFile.substring(0, 8) + File.separator
                    + historyFile;
        }

        /**
         * 历史打印标签对应的模板文件
         *
         * @return 历史打印标签对应的模板文件
         */
        public String getTemplateFile() {
            // With no user ID the template sits directly under the location folder; otherwise it
            // sits one level deeper, in a folder named after the user ID.
            if (TextUtils.isEmpty(userID))
                return FilePathManager.sBasePath
                        + location + File.separator
                        + templateID + ".wdfx";
            return FilePathManager.sBasePath
                    + location + File.separator
                    + userID + File.separator
                    + templateID + ".wdfx";
        }

        /**
         * ss[0] is the timestamp, ss[1] the marker and ss[2] onward the settings. For
         * "20130226-225102-588", printDate is "2013-02-26" and printTime is "22:51:02": index 8
         * holds the '-' and is skipped. Fields that fail to parse fall back to 1 page, darkness
         * and speed 255, gap length 3 and offsets 0. Names with only 16 fields get false for
         * antiColor and horFlip.
         */
        protected HistoryInfo(String historyFile, String[] ss) {
            this.historyFile = historyFile;
            this.printDate = ss[0].substring(0, 4) + '-' + ss[0].substring(4, 6) + '-' + ss[0].substring(6, 8);
            this.printTime = ss[0].substring(9, 11) + ':' + ss[0].substring(11, 13) + ':' + ss[0].substring(13, 15);
            printPages = DzInteger.parse(ss[2], 1);
            location = ss[3];
            userID = ss[4];
            templateID = ss[5];
            this.labelName = DzFile.decodeFileName(ss[6]);
            orientation = DzEnum.valueOf(DzBitmap.Direction.class, ss[7], DzBitmap.Direction.Normal);
            labelWidth = new EditorLength(ss[8]);
            labelHeight = new EditorLength(ss[9]);
            gapType = DzEnum.valueOf(LabelControl.GapType.class, ss[10], LabelControl.GapType.Gap);
            gapLength = DzFloat.parse(ss[11], 3);
            printDarkness = DzInteger.parse(ss[12], 255);
            printSpeed = DzInteger.parse(ss[13], 255);
            horizontalOffset = DzFloat.parse(ss[14], 0);
            verticalOffset = DzFloat.parse(ss[15], 0);
            antiColor = (ss.length > 16) ? DzBoolean.parse(ss[16]) : false;
            horFlip = (ss.length > 17) ? DzBoolean.parse(ss[17]) : false;
        }

        /**
         * Accepts only names of at least 33 characters with "#1#" right after the 19-character
         * timestamp. Print-bitmap names carry '2' at index 20, so they are rejected and only
         * preview files parse as records.
         */
        public static boolean isValid(String filePath) {
            if (TextUtils.isEmpty(filePath))
                return false;
            if (filePath.length() < 33)
                return false;
            if (filePath.charAt(19) != '#')
                return false;
            if (filePath.charAt(20) != '1')
                return false;
            if (filePath.charAt(21) != '#')
                return false;
            return true;
        }

        public static HistoryInfo valueOf(String filePath) {
            if (!isValid(filePath))
                return null;
            // Names that split into fewer than 16 fields are rejected, because the constructor
            // reads indexes up to 15 unconditionally.
            String[] ss = DzString.split(DzFile.compFileName(filePath, "", ""), '#');
            if (ss == null || ss.length < 16)
                return null;
            return new HistoryInfo(filePath, ss);
        }

        /**
         * Rebuilds the name with the given date in place of everything before the first '#', then
         * parses it like any other name.
         */
        public static HistoryInfo valueOf(String filePath, Date date) {
            if (!isValid(filePath))
                return null;
            int index = filePath.indexOf('#');
            if (index < 0)
                return null;
            return valueOf(DzTime.getShownTime(date, "yyyyMMdd-HHmmss-SSS") + filePath.substring(index));
        }

        /**
         * The label's path relative to sBasePath decides location and user ID: one segment gives
         * only a location; two segments, or three with an empty last one, give both; anything else
         * returns null.
         */
        static public HistoryInfo valueOf(LabelControl label, int printPages) {
            if (label == null) {
                return null;
            }
            String filePath = label.getFilePath();
            if (!DzString.startsWithIgnoreCase(filePath, FilePathManager.sBasePath)) {
                return null;
            }
            String[] ss = DzString.split(filePath.substring(FilePathManager.sBasePath.length()), File.separatorChar);
            String location = "", userID = "";
            if (ss == null || ss.length < 1 || ss.length > 3) {
                return null;
            } else if (ss.length == 1) {
                location = DzString.noNull(ss[0]);
            } else if (ss.length == 2 || (ss.length == 3 && TextUtils.isEmpty(ss[2]))) {
                location = DzString.noNull(ss[0]);
                userID = DzString.noNull(ss[1]);
            } else {
                return null;
            }
            String templateID = DzFile.compFileName(label.getFileName(), "", "");
            int printDarkness = label.getPrintDarkness();
            // A value of 255 is written as an empty field, and the constructor parses an empty
            // field back to the default 255.
            String printDarknessStr = (printDarkness == 255) ? "" : ("" + printDarkness);
            int printSpeed = label.getPrintSpeed();
            String printSpeedStr = (printSpeed == 255) ? "" : ("" + printSpeed);
            // Locale.US keeps '.' as the decimal separator in the %f fields, so they split and
            // parse back correctly. Booleans are written as 1 or 0, and the marker is always 1.
            // The string is parsed again, so the returned record holds exactly what the name
            // encodes.
            return valueOf(String.format(Locale.US, "%s#%d#%d#%s#%s#%s#%s#%s#%s#%s#%s#%f#%s#%s#%f#%f#%d#%d%s", DzTime.getShownNowTime("yyyyMMdd-HHmmss-SSS"),
                    1, printPages,
                    location, userID, templateID, DzFile.encodeFileName(label.getLabelName()),
                    label.getLabelOrientation(), new EditorLength(label.getLabelWidth()).toInput(), new EditorLength(label.getLabelHeight()).toInput(),
                    label.getGapType(), label.getGapLength(),
                    printDarknessStr, printSpeedStr,
                    label.getHorizontalOffset(), label.getVerticalOffset(),
                    label.getAntiColor() ? 1 : 0,
                    label.getHorFlip() ? 1 : 0,
                    ExtName));
        }
    }
    /**
     * Listeners receive WhatHistoryLabelList whenever history files are added or deleted.
     */
    public static final ProcessIntent piLabelChanged = new ProcessIntent();
    public static final int WhatHistoryLabelList = 1; // piLabelChanged消息：历史标签列表改变

    public static final String ExtName = ".png_dtmp";

    public static void init(Context context) {
    }

    public static void fini() {
    }

    /**
     * The method takes ownership of both bitmaps. They are recycled on every path: when either one
     * is null, when no record can be built, or after the background save. The record is returned
     * before the files are written, so an early getBitmap call on it may find no file yet.
     */
    public static HistoryInfo onPrinted(final LabelControl label, final Bitmap previewBitmap, final Bitmap printBitmap, final int printPages) {
        if (previewBitmap == null) {
            if (printBitmap != null)
                printBitmap.recycle();
            return null;
        } else if (printBitmap == null) {
            previewBitmap.recycle();
            return null;
        }
        final HistoryInfo historyInfo = HistoryInfo.valueOf(label, printPages);
        if (historyInfo != null) {
            new WorkThread() {

                @Override
                public void loop() {
                    String previewFileName = historyInfo.getFullName(false);
                    String printFileName = historyInfo.getFullName(true);
                    // Both files share the date subfolder, so creating it once covers both saves.
                    DzFile.ensureDirExist(DzFile.getFilePath(previewFileName));
                    // The preview is saved only after the print file succeeds, and the broadcast
                    // is sent only when both exist.
                    if (DzBitmap.saveFile(printBitmap, printFileName)) {
                        if (DzBitmap.saveFile(previewBitmap, previewFileName)) {
                            piLabelChanged.sendBroadcast(WhatHistoryLabelList);
                        }
                    }
                    // The worker thread recycles the bitmaps after saving, so callers must not use
                    // them after onPrinted returns.
                    previewBitmap.recycle();
                    printBitmap.recycle();
                }
            }.start(4);
            return historyInfo;
        }
        previewBitmap.recycle();
        printBitmap.recycle();
        return null;
    }

    /**
     * The preview is deleted only if the print file was deleted first, and cached bitmaps are
     * recycled only when both deletions succeed. The broadcast is sent either way.
     */
    public static void deleteHistoryLabel(HistoryInfo historyInfo) {
        if (historyInfo != null) {
            if (DzFile.delete(historyInfo.getFullName(true))) {
                if (DzFile.delete(historyInfo.getFullName(false))) {
                    historyInfo.recycle();
                }
            }
            piLabelChanged.sendBroadcast(WhatHistoryLabelList);
        }
    }
}
