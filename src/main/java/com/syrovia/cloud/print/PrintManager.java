/*
 * Counts, reports and records label printing. PrintJob prints the chosen pages one at a time on
 * the main thread, moving on only after each success callback from DzPrinter. When a job ends with
 * at least one page printed and recording on, onPrinted adds to the per-template counters and
 * passes the bitmaps to HistoryManager. The counters live in sPrintInfos under DzApplication.LOCK,
 * are sent to the cloud "/api/print" endpoint in batches, and are written to PrintInfo.bin by a
 * delayed main-thread save. HistoryInfos turns '#'-separated history image names inside date
 * folders into records; init loads the counters and fini flushes a pending save.
 */
package com.syrovia.cloud.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.history.HistoryManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzBoolean;
import com.syrovia.common.DzEnum;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzLog;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTime;
import com.syrovia.common.DzToast;
import com.syrovia.common.WorkThread;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.editor.label.utils.EditorLength;
import com.syrovia.view.DzHandler;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class PrintManager {
	public static final DzLog Log = DzLog.getLog("PrintManager");

	/**
	 * Name of the JSON file, under GlobalManager.sPrivatePath, that holds the whole sPrintInfos
	 * map.
	 */
	public static final String fnPrintInfo = "PrintInfo.bin";

	/**
	 * Pending delayed save, guarded by DzApplication.LOCK; non-null means a write is already
	 * queued, so further changes ride on it.
	 */
	protected static Runnable sAutoSaveRunnable;

	/**
	 * Per-template print counters, persisted as JSON in fnPrintInfo and keyed by
	 * DzString.toKey(templateID).
	 */
	public static class PrintInfo {
        @JSONField
        public String templateID;
        @JSONField
        public int notifyPages;     // 已上报到服务器的打印张数，-1 表示尚未上报
        /**
         * Every page counted so far, reported or not; the unreported part is totalPages - max(0,
         * notifyPages).
         */
        @JSONField
        public int totalPages;
        /**
         * Overwritten with the latest print width on each counted print, not summed.
         */
        @JSONField
        public int labelWidth;
		/**
		 * Summed across prints and reduced by the reported length once a report succeeds, so it
		 * holds only the length not yet reported.
		 */
		@JSONField
		public int totalLength;
	}

    /**
     * Keyed by DzString.toKey(templateID); loadPrintInfos may swap in a new map object, so look it
     * up under DzApplication.LOCK each time.
     */
    protected static Map<String, PrintInfo> sPrintInfos = new HashMap<String, PrintInfo>();

	/**
	 * Lists print-history records; a subclass supplies the two callbacks that report records found
	 * or created after construction.
	 */
	public abstract static class HistoryInfos {
        public static final String fnPrintHistory = "PrintHistory.bin";

        /**
         * Extension used when building record names and when filtering listed files.
         */
        public static final String ExtName = ".png_dtmp";

        /**
         * One history record, with every field parsed back out of its file name.
         */
        public static class HistoryInfo {
            /**
             * 历史文件名，格式为：
             * 		<打印日期>-<打印时间>#<打印类型(历史打印记录固定为“1”)>#<打印张数>#<模板库标识>#<用户ID>#<模板ID>#<标签名>#<纸张方向>#<标签宽度>#<标签高度>#<走纸方式>#<打印浓度(默认值时为空)>#<打印速度(默认值时为空)>#<水平偏移>#<垂直偏移>#<是否反色>.png_dtmp
             */
            public final String historyFile;

            public final String printDate;      // 打印日期：yyyy-MM-dd
            public final String printTime;      // 打印时间：HH:mm:ss
            public final int printPages;        // 打印页数
            public final String location;		// 存放用户模板库的标识
            public final String userID;			// 用户 ID
            public final String templateID;		// 模板 ID
            public final String labelName;		// 标签名
            public final DzBitmap.Direction orientation;	// 纸张方向
            public final EditorLength labelWidth, labelHeight;
            public final LabelControl.GapType gapType;
            /**
             * An empty field in the name parses to 255, which valueOf(LabelControl, int) writes as
             * empty; the same holds for printSpeed.
             */
            public final int printDarkness;
            public final int printSpeed;
            public final int horizontalOffset, verticalOffset;
            public final boolean antiColor;

            /**
             * Loaded on first use by getBitmap and released by recycle, so callers should not
             * recycle them themselves.
             */
            protected Bitmap bitmapPreview, bitmapPrint;

            /**
             * strings[0] is the "yyyyMMdd-HHmmss-SSS" stamp: characters 0-7 give the date and 9-14
             * the time, with the millisecond part dropped. strings[1], the type, is not stored. At
             * least 15 fields are needed; the 16th, antiColor, is optional and defaults to false.
             */
            protected HistoryInfo(String historyFile, String[] strings) {
                this.historyFile = historyFile;

                printDate = strings[0].substring(0, 4) + "-" + strings[0].substring(4, 6) + "-" + strings[0].substring(6, 8);
                printTime = strings[0].substring(9, 11) + ":" + strings[0].substring(11, 13) + ":" + strings[0].substring(13, 15);
                printPages = DzInteger.parse(strings[2], 1);
                location = strings[3];
                userID = strings[4];
                templateID = strings[5];
                labelName = DzFile.decodeFileName(strings[6]);
                orientation = DzEnum.valueOf(DzBitmap.Direction.class, strings[7], DzBitmap.Direction.Normal);
                labelWidth = new EditorLength(strings[8]);
                labelHeight = new EditorLength(strings[9]);
                gapType = DzEnum.valueOf(LabelControl.GapType.class, strings[10], LabelControl.GapType.Gap);
                printDarkness = DzInteger.parse(strings[11], 255);
                printSpeed = DzInteger.parse(strings[12], 255);
                horizontalOffset = DzInteger.parse(strings[13], 0);
                verticalOffset = DzInteger.parse(strings[14], 0);
                antiColor = (strings.length > 15 ? DzBoolean.parse(strings[15]) : false);
            }

            /**
             * Loads the requested image from disk the first time and then returns the cached
             * bitmap; a failed load stays null and is retried on the next call.
             */
            public Bitmap getBitmap(boolean isPrint) {
                if (isPrint) {
                    if (bitmapPrint == null) {
                        bitmapPrint = DzBitmap.loadFile(getFullName(true));
                    }
                    return bitmapPrint;
                }

                if (bitmapPreview == null) {
                    bitmapPreview = DzBitmap.loadFile(getFullName(false));
                }
                return bitmapPreview;
            }

            public String getFullName(boolean isPrint) {
                return getFullName(historyFile, isPrint);
            }

            /**
             * The print image takes the first 20 characters of the record name (the 19-character
             * stamp plus '#'), then "2" and the extension, so it differs from the preview only in
             * type. Both images live in a folder named by the name's first 8 characters, the date.
             */
            public static String getFullName(String historyFile, boolean isPrint) {
                String fileName;
                if (isPrint) {
                    int index = 20;
                    fileName = historyFile.substring(0, index) + "2" + DzFile.getExtName(historyFile);
                } else {
                    fileName = historyFile;
                }

                return FilePathManager.sHistoryPath + fileName.substring(0, 8) + File.separator + fileName;
            }

            /**
             * Rebuilds the template path in the same location/userID layout that
             * valueOf(LabelControl, int) splits apart; an empty userID drops that level.
             */
            public String getTemplateFile() {
                if (TextUtils.isEmpty(userID)) {
                    return FilePathManager.sBasePath + location + File.separator + templateID + ".wdfx";
                }
                return FilePathManager.sBasePath + location + File.separator + userID + File.separator + templateID + ".wdfx";
            }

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

            /**
             * A record name is at least 33 characters long, with the 19-character stamp followed
             * by "#1#" at positions 19-21. Print images, whose type is "2", fail this check and
             * are never listed as records.
             */
            public static boolean isValid(String historyFile) {
                // 日期文件名格式检测
                if (TextUtils.isEmpty(historyFile)) {
                    return false;
                }
                if (historyFile.length() < 33) {
                    return false;
                }
                if (historyFile.charAt(19) != '#') {
                    return false;
                }
                if (historyFile.charAt(20) != '1') {
                    return false;
                }
                if (historyFile.charAt(21) != '#') {
                    return false;
                }

                return true;
            }

            /**
             * The name is passed through DzFile.compFileName and split on '#'; fewer than 15
             * fields gives null, so a name that passed isValid can still be rejected here.
             */
            public static HistoryInfo valueOf(String historyFile) {
                if (!isValid(historyFile)) {
                    return null;
                }

                String fileName = DzFile.compFileName(historyFile, "", "");

                String[] strings = DzString.split(fileName, '#');
                if ((strings == null) || (strings.length < 15)) {
                    return null;
                }
                return new HistoryInfo(historyFile, strings);
            }

            /**
             * Keeps everything from the first '#' of an existing record name and puts a new stamp
             * from printTime in front of it.
             */
            public static HistoryInfo valueOf(String templateFile, Date printTime) {
                if (!isValid(templateFile)) {
                    return null;
                }

                int index = templateFile.indexOf('#');
                if (index < 0) {
                    return null;
                }

                String historyFile = DzTime.getShownTime(printTime, "yyyyMMdd-HHmmss-SSS") + templateFile.substring(index);
                return valueOf(historyFile);
            }

            /**
             * The template folder, relative to sBasePath, must be "location" or "location/userID";
             * a third part is accepted only when it is empty, as with a trailing separator.
             * Anything else yields null.
             */
            public static HistoryInfo valueOf(LabelControl template, int printPages) {
                if (template == null) {
                    return null;
                }

				String templateFile = template.getFilePath();
                if (!DzString.startsWith(templateFile, FilePathManager.sBasePath)) {
                    return null;
                }

                String[] strings = DzString.split(templateFile.substring(FilePathManager.sBasePath.length()), File.separatorChar);
                if ((strings == null) || (strings.length < 1) || (strings.length > 3)) {
                    return null;
                }

                String location;
                String userID;
                if (strings.length == 1) {
                    location = DzString.noNull(strings[0]);
                    userID = "";
                } else if ((strings.length == 2) || ((strings.length == 3) && TextUtils.isEmpty(strings[2]))) {
                    location = DzString.noNull(strings[0]);
                    userID = DzString.noNull(strings[1]);
                } else {
                    return null;
                }

                String templateID = DzFile.compFileName(template.getFileName(), "", "");
                int darkness = template.getPrintDarkness();
                // A darkness or speed of 255 is written as an empty field, which the constructor
                // reads back as 255.
                String printDarkness = (darkness == 255 ? "" : ("" + darkness));
                int speed = template.getPrintSpeed();
                String printSpeed = (speed == 255 ? "" : ("" + speed));
                String labelName = DzFile.encodeFileName(template.getLabelName());
                String labelWidth = new EditorLength(template.getLabelWidth()).toInput();
                String labelHeight = new EditorLength(template.getLabelHeight()).toInput();
                int antiColor = template.getAntiColor() ? 1 : 0;

                // The name is parsed back through valueOf(String), so a new record passes the same
                // checks as one loaded from disk. antiColor is written as 1 or 0 with ExtName
                // added straight after it.
                String fileName = String.format(Locale.US,
                        "%s#%d#" + "%d#" + "%s#" + "%s#" + "%s#" + "%s#" + "%s#" + "%s#" + "%s#" + "%s#" + "%s#" + "%s#" + "%d#" + "%d#" + "%d" + "%s",
                        DzTime.getShownNowTime("yyyyMMdd-HHmmss-SSS"), 1, printPages, location, userID, templateID, labelName, template.getLabelOrientation(), labelWidth, labelHeight, template.getGapType(), printDarkness, printSpeed, template.getHorizontalOffset(), template.getVerticalOffset(), antiColor, ExtName);

                return valueOf(fileName);
            }
        }

        /**
         * Filled with record file names by loading; onAttached also accepts HistoryInfo elements.
         */
        @SuppressWarnings("WeakerAccess")
        public final ArrayList<Object> infos = new ArrayList<>();
        /**
         * Records made by onAttached, kept so their bitmaps can be freed by onDetached or recycle.
         */
        protected final List<HistoryInfo> caches = new ArrayList<HistoryInfo>();

        /**
         * Unregistering sThis stops new-print callbacks. Setting mAllLoaded makes the background
         * loader stop and drop the batches it has not yet posted.
         */
        public void recycle() {
            synchronized (HistoryInfos.class) {
                if (sThis == this) {
                    sThis = null;
                }
            }

            mAllLoaded = true;
            for (HistoryInfo historyInfo : caches) {
                historyInfo.recycle();
            }
            infos.clear();
            caches.clear();
        }

        /**
         * Called on the main thread after each batch of names from the background loader has been
         * added to infos.
         */
        public abstract void onHistoryFiles(String date, List<String> fileNames);
		/**
		 * Called on the main thread after a new record's images are saved, and only on the
		 * instance held in sThis at that moment.
		 */
		public abstract void onHistoryFile(String date, HistoryInfo lastFile);

        /**
         * The most recently constructed instance, guarded by HistoryInfos.class; recycle clears it
         * only if it still points to that instance.
         */
        protected static HistoryInfos sThis;
        /**
         * Takes ownership of both bitmaps and recycles them on every path: at once when they are
         * missing or no record can be built, otherwise on the worker thread after saving. Returns
         * the record before its files exist.
         */
        public static HistoryInfo onPrinted(final LabelControl template, final Bitmap preview, final Bitmap print, final int printPages) {
            if (preview == null) {
                if (print != null) {
                    print.recycle();
                }
                return null;
            }

            if (print == null) {
                preview.recycle();
                return null;
            }

            final HistoryInfo historyInfo = HistoryInfo.valueOf(template, printPages);
            if (historyInfo == null) {
                preview.recycle();
                print.recycle();
                return null;
            }

            new WorkThread() {
                @Override
                public void loop() {
                    String preImage = historyInfo.getFullName(false);
                    String prePrint = historyInfo.getFullName(true);

                    final boolean ret;
                    DzFile.ensureDirExist(DzFile.getFilePath(preImage));

                    // The preview is saved only if the print image was saved, and the list file is
                    // updated only when both succeed.
                    ret = DzBitmap.saveFile(print, prePrint)
                            && DzBitmap.saveFile(preview, preImage);
                    if (ret) {
                        // PrintHistory.bin in the date folder gains the preview's file name plus a
                        // newline, rewritten as a whole file each time.
                        String listFile = DzFile.getFilePath(preImage) + fnPrintHistory;
                        DzFile.saveString(listFile, DzString.noNull(DzFile.loadString(listFile)) + DzFile.getFileName(preImage) + "\n");

                        DzHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                HistoryInfos historyInfos;
                                // sThis is read when the posted task runs, so a listing recycled
                                // in the meantime gets no callback.
                                synchronized (HistoryInfos.class) {
                                    historyInfos = sThis;
                                }
                                if (historyInfos != null) {
                                    historyInfos.onHistoryFile(historyInfo.printDate, historyInfo);
                                }
                            }
                        });
                    }

                    preview.recycle();
                    print.recycle();
                }
            }.start(4);

            return historyInfo;
        }

        protected boolean mAllLoaded;
        public boolean isAllLoaded() {
            return mAllLoaded;
        }

        public HistoryInfo onAttached(Object value) {
            if (value instanceof HistoryInfo) {
                return (HistoryInfo)(value);
            }

            if (!(value instanceof String)) {
                return null;
            }
            HistoryInfo historyInfo = HistoryInfo.valueOf((String) value);
            if (historyInfo == null) {
                return null;
            }

            caches.add(historyInfo);

			return historyInfo;
        }

        public void onDetached(HistoryInfo value) {
            if (value != null) {
                caches.remove(value);
                value.recycle();
            }
        }

        /**
         * Accepts a name only if it contains "#1#", ends with ExtName and passes isValid. Returns
         * null when the folder listing does, and otherwise the names sorted with
         * DzFile.nameComparator.
         */
        protected static DzArrayList<String> getHistoryFiles(String date) {
            final Pattern pattern = Pattern.compile("^.*#1#.*" + Pattern.quote(ExtName) + "$");
            DzArrayList<String> historyFiles = DzFile.listFilesNeeded(FilePathManager.sHistoryPath + date, new DzString.IsNeeded() {
                @Override
                public boolean isNeeded(String fileName) {
                    if (!pattern.matcher(fileName).matches()) {
                        return false;
                    }

                    return HistoryInfo.isValid(fileName);
                }
            });

            if (historyFiles == null) {
                return null;
            }
            historyFiles.sort(DzFile.nameComparator);
            return historyFiles;
        }

        /**
         * Date folders must be named by exactly 8 digits. Folders are taken from the end of the
         * sorted list and added whole, so loading stops only after a folder pushes infos to 100 or
         * more: 90 names and then a folder of 30 gives 120.
         */
        public HistoryInfos() {
            final Pattern pattern = Pattern.compile("^[0-9]{8}$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            final DzArrayList<String> dates = DzFile.listFilesNeeded(FilePathManager.sHistoryPath, new DzString.IsNeeded() {
                @Override
                public boolean isNeeded(String dirName) {
                    return pattern.matcher(dirName).matches();
                }
            });
            if (dates != null) dates.sort(DzFile.nameComparator);
            // 从最新的日期开始加载，先同步加载约 100 条记录
            while ((dates != null) && (dates.size() > 0)) {
                int index = dates.size() - 1;
                String date = dates.get(index);
                dates.remove(index);
                DzArrayList<String> dzArrayList = getHistoryFiles(date);
                if ((dzArrayList == null) || dzArrayList.isEmpty()) {
                    continue;
                }
                infos.addAll(dzArrayList);
                if (infos.size() >= 100) {
                    break;
                }
            }
            // Nothing is left for the background when every folder was read above or none were
            // listed.
            mAllLoaded = (dates == null) || dates.isEmpty();

            // Registered before the background loader starts, so prints made during loading
            // already reach this instance.
            synchronized (HistoryInfos.class) {
                sThis = this;
            }

            // 剩余的日期在后台线程中继续加载
            if (!mAllLoaded) {
                // The remaining folders are read off the main thread, and each non-empty batch is
                // posted back to it, so infos grows on the main thread and in folder order.
                new WorkThread() {
                    @Override
                    public void loop() {
                        while ((dates.size() > 0) && !mAllLoaded) {
                            int index = dates.size() - 1;
                            final String date = dates.get(index);
                            dates.remove(index);
                            final DzArrayList<String> dzArrayList = getHistoryFiles(date);
                            if ((dzArrayList == null) || dzArrayList.isEmpty() || mAllLoaded) {
                                continue;
                            }
                            DzHandler.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    infos.addAll(dzArrayList);
                                    onHistoryFiles(date, dzArrayList);
                                }
                            });
                        }
                        mAllLoaded = true;
                    }
                }.start(4);
            }
        }
	}

    /**
     * 打印任务的进度回调，都在主线程中调用。
     */
    public interface OnPrintListener {
        /**
         * 标签切换到了下一个要打印的页。
         */
        void onToPageNo();

        /**
         * 打印结束，reason 为null表示成功。
         */
        void onPrintFinish(IDzPrinter.PrintFailReason reason);
    }

    /**
     * 依次打印标签的各页（每一项一张），打印参数见 {@link IDzPrinter.PrintParamName}。
     * 失败时提示失败原因，并停止打印后面的页。
     *
     * @param recordPrint 打印成功后是否记录打印次数与打印历史
     */
    public static boolean print(Context context, LabelView labelView, Bundle params, DzArrayList<Integer> pageList, boolean recordPrint, OnPrintListener listener) {
        // Without a label or with no pages, nothing prints and false is returned; otherwise the
        // job starts at once and its result arrives through the listener.
        LabelControl label = labelView == null ? null : labelView.getLabelControl();
        if (label == null || pageList == null || pageList.isEmpty()) {
            return false;
        }
        new PrintJob(label, params, pageList, recordPrint, listener).printNext();
        return true;
    }

    /**
     * 一个打印任务：在主线程中生成每页的位图，交给打印机打印，收到结果后再打印下一页。
     */
    protected static class PrintJob implements IDzPrinter.IActionCallback {
        /**
         * The job runs on the main thread: printNext submits a page and onProgress posts the
         * printer's answer back before moving on.
         */
        protected final LabelControl mLabel;
        protected final Bundle mParams;
        protected final List<Integer> mPages;
        protected final boolean mRecordPrint;
        protected final OnPrintListener mListener;
        /**
         * Index of the page being printed, which equals the number of pages that succeeded so far.
         */
        protected int mIndex;
        /**
         * Bitmap of the last page handed to the printer, kept so finish can record it; it is
         * recycled when a later page is submitted.
         */
        protected Bitmap mPrintBitmap;

        /**
         * The page list is copied, so later changes to the caller's list do not affect the job.
         */
        PrintJob(LabelControl label, Bundle params, List<Integer> pages, boolean recordPrint, OnPrintListener listener) {
            mLabel = label;
            mParams = params;
            mPages = new ArrayList<>(pages);
            mRecordPrint = recordPrint;
            mListener = listener;
        }

        /**
         * Moves the label to the page, tells the listener, then renders and submits that page.
         * When DzPrinter.print refuses the page, the reason is picked from the printer state's
         * group.
         */
        void printNext() {
            if (mIndex >= mPages.size()) {
                finish(null);
                return;
            }
            int pageNo = mPages.get(mIndex);
            if (mLabel.getCurrPageNo() != pageNo) {
                mLabel.setCurrPageNo(pageNo);
            }
            if (mListener != null) mListener.onToPageNo();

            Bitmap bitmap = mLabel.getBitmap(true);
            if (bitmap == null) {
                finish(IDzPrinter.PrintFailReason.Other);
                return;
            }
            if (!DzPrinter.getInstance().print(bitmap, mParams, this)) {
                bitmap.recycle();
                finish(DzPrinter.getInstance().getPrinterState().group() == 2 ? IDzPrinter.PrintFailReason.Other : IDzPrinter.PrintFailReason.Disconnected);
                return;
            }
            // The previous bitmap is released only once the printer has accepted the new one.
            if (mPrintBitmap != null) mPrintBitmap.recycle();
            mPrintBitmap = bitmap;
        }

        /**
         * Start is ignored. Success or Success2 moves on to the next page, and any other value
         * ends the job, with the cookie as the reason when it is a PrintFailReason.
         */
        @Override
        public void onProgress(final IDzPrinter.GeneralProgress progress, final Object cookie) {
            if (progress == IDzPrinter.GeneralProgress.Start) return;
            DzHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (progress == IDzPrinter.GeneralProgress.Success || progress == IDzPrinter.GeneralProgress.Success2) {
                        ++mIndex;
                        printNext();
                    } else {
                        finish(cookie instanceof IDzPrinter.PrintFailReason ? (IDzPrinter.PrintFailReason) cookie : IDzPrinter.PrintFailReason.Other);
                    }
                }
            });
        }

        /**
         * Counts and records history only when at least one page succeeded, recording was asked
         * for and a print bitmap exists; mIndex gives the page count. In every other case the
         * bitmap is recycled here.
         */
        protected void finish(IDzPrinter.PrintFailReason reason) {
            if (mIndex > 0 && mRecordPrint && mPrintBitmap != null) {
                onPrinted(mLabel, mLabel.getBitmap(false), mPrintBitmap, mIndex);
            } else if (mPrintBitmap != null) {
                mPrintBitmap.recycle();
            }
            mPrintBitmap = null;
            if (reason != null) {
                // The reason's ordinal indexes the string array, and the enum name is shown when
                // the array is too short for that reason.
                String[] reasons = DzResource.getAppResources().getStringArray(R.array.DzPrinter_print_fail_reasons);
                DzToast.show(DzResource.getString(R.string.DzPrinter_print_failed, reason.ordinal() < reasons.length ? reasons[reason.ordinal()] : reason.name()));
            }
            if (mListener != null) mListener.onPrintFinish(reason);
        }
    }

    public static void init(Context context) {
        loadPrintInfos();
    }

    /**
     * Runs a pending save at once on the calling thread, under the lock, rather than waiting for
     * the delay.
     */
    public static void fini() {
        synchronized (DzApplication.LOCK) {
            if (sAutoSaveRunnable != null) {
                sAutoSaveRunnable.run();
                sAutoSaveRunnable = null;
            }
        }
    }

    public static void onPrinted(LabelControl user, Bitmap preview, Bitmap print, int printPages) {
		// Adding 0.001 before truncation keeps float error from losing a unit: 39.9996 becomes 40,
		// not 39.
		onPrinted(user.getFileName(), printPages, (int) (user.getPrintWidth() + 0.001f), (int) (user.getPrintLength() + 0.001f));
        HistoryManager.onPrinted(user, preview, print, printPages);
    }

    /**
     * Counts a cloned template with zero pages; once it has been reported (notifyPages >= 0) this
     * does nothing.
     */
    public static void onCloned(String user) {
        onPrinted(user, 0, 0, 0);
    }

    /**
     * Adds one print to the template's counters and reports the unreported pages to the cloud when
     * enough have built up. Negative page counts and names with no template ID are ignored and
     * return null.
     */
    protected static PrintInfo onPrinted(String user, int pages, int labelWidth, int length) {
        final String templateID = DzFile.compFileName(user, "", "");
        if (TextUtils.isEmpty(templateID) || (pages < 0)) {
            return null;
        }

        PrintInfo printInfo;
        synchronized (DzApplication.LOCK) {
            printInfo = sPrintInfos.get(DzString.toKey(templateID));
            if (printInfo == null) {
                printInfo = new PrintInfo();
                printInfo.templateID = templateID;
                printInfo.notifyPages = -1;
                printInfo.totalPages = pages;
                printInfo.labelWidth = labelWidth;
				printInfo.totalLength = length;
            } else {
                if ((printInfo.notifyPages >= 0) && (pages == 0)) {
                    return printInfo;
                }
                // Pages and length are summed while the width is replaced; the map is then queued
                // for saving before the report check.
                printInfo.totalPages += pages;
                printInfo.labelWidth = labelWidth;
				printInfo.totalLength += length;
                savePrintInfos();

                // 上次上报后新增的打印张数不超过 5 张，暂不通知云端
                if ((printInfo.notifyPages > 0) && ((printInfo.notifyPages + 5) >= printInfo.totalPages)) {
                    return printInfo;
                }
            }
        }

        // The request is filled under the lock, giving a consistent snapshot while other threads
        // keep counting.
        final Print.PrintInfo request = new Print.PrintInfo();
        request.templateID = templateID;
        // A notifyPages below 0 means this template has never been reported.
        final boolean isNew = (printInfo.notifyPages < 0);
        synchronized (DzApplication.LOCK) {
            request.pages = printInfo.totalPages - Math.max(0, printInfo.notifyPages); // 提交尚未上报的打印张数
            request.labelWidth = printInfo.labelWidth;
			request.totalLength = printInfo.totalLength;
        }

        // Sent asynchronously; onFailed changes nothing, so the unreported pages stay counted and
        // go out with the next report that passes the threshold.
        ApiResult.request(LoginManager.sCloudURL + "/api/print", request, Print.PrintInfo.class, new ApiResult.Listener<Print.PrintInfo>() {
            @Override
            public void onSucceed(Print.PrintInfo response) {
                super.onSucceed(response);

                synchronized (DzApplication.LOCK) {
                    // Looked up again by key, since the map or the record may have changed while
                    // the request was in flight.
                    PrintInfo printInfo = sPrintInfos.get(DzString.toKey(request.templateID));
                    if (printInfo == null) {
                        printInfo = new PrintInfo();
                        printInfo.templateID = request.templateID;
                        printInfo.notifyPages = request.pages;
                        printInfo.totalPages = request.pages;
                        printInfo.labelWidth = request.labelWidth;
                        sPrintInfos.put(DzString.toKey(printInfo.templateID), printInfo);
                    } else {
                        // notifyPages becomes the earlier reported count (taken as 0 if -1) plus
                        // what was sent: -1 with 3 sent gives 3.
                        printInfo.notifyPages = Math.max(0, printInfo.notifyPages) + request.pages;
						// The reported length is taken off, so length added while the request was
						// in flight stays.
						if (isNew) {
							printInfo.totalPages += request.pages;
						} else {
							printInfo.totalLength -= request.totalLength;
						}
                    }
                    savePrintInfos();
                }
            }

            @Override
            public void onFailed(ApiResult result) {}
        });

        // Returns the record as it was when the request was sent; the response updates it later.
        return printInfo;
    }

    /**
     * Any read or parse failure, or a null result, empties the map instead of keeping old entries;
     * a successful parse replaces the map object.
     */
    protected static void loadPrintInfos() {
        Map<String, PrintInfo> printInfos = null;
        try {
            String text = DzFile.loadString(GlobalManager.sPrivatePath + fnPrintInfo);
            printInfos = JSON.parseObject(text, new TypeReference<Map<String, PrintInfo>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (DzApplication.LOCK) {
            if (printInfos == null) {
                sPrintInfos.clear();
            } else {
                sPrintInfos = printInfos;
            }
        }
    }

    /**
     * Changes within 100 ms share one write. The task clears the pending field and serializes
     * under the lock, then writes the file on the main thread outside the lock.
     */
    protected static void savePrintInfos() {
        synchronized (DzApplication.LOCK) {
            if (sAutoSaveRunnable == null) {
                sAutoSaveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String json;
                        synchronized (DzApplication.LOCK) {
                            sAutoSaveRunnable = null;
                            json = JSON.toJSONString(sPrintInfos, false);
                        }
                        DzFile.saveString(GlobalManager.sPrivatePath + fnPrintInfo, json);
                    }
                };
                DzHandler.getMainHandler().postDelayed(sAutoSaveRunnable, 100);
            }
        }
    }
}
