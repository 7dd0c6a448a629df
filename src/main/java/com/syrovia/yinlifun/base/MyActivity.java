/*
 * Base activity that tracks the current printer and the consumable it reports, and offers a label
 * template that matches that consumable. It registers two DzPrinterManager receivers in onCreate
 * and unregisters them in onDestroy. When consumable info arrives, the first consumable sets the
 * drawing size and label colors in EnvironmentManager. While the activity is in the foreground,
 * the consumable's template ID is looked up in a JSON list kept in the config directory. A
 * matching downloaded file is offered in a dialog; otherwise a download is requested, the new
 * entry is saved and a chooser is shown. Connection changes are batched for 100 ms before the
 * connected or disconnected hook runs.
 */
package com.syrovia.yinlifun.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.cloud.ribbon.Ribbon;
import com.syrovia.cloud.ribbon.RibbonDownloadTemplate;
import com.syrovia.cloud.ribbon.RibbonManager;
import com.syrovia.cloud.ribbon.RibbonTemplateDownloader;
import com.syrovia.cloud.scan.DzChooseTemplateUtil;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.data.PrinterManuInfo;
import com.syrovia.editor.label.data.DrawLabelColor;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.dialog.MessageDialog;
import com.syrovia.weidabase.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MyActivity extends BaseActivity {

    /**
     * File name under FilePathManager.sConfig holding the JSON list of global ID to template ID
     * entries, read by getDownloadTemplateList and written by saveDownloadTemplateList.
     */
    private static final String DownloadTemplate = "DownloadTemplate.bin";
    /**
     * Latest consumable info; null before the first MSG_MANU_INFO_CHANGED and again after
     * onPrinterDisconnected, in which case every ID lookup below returns null.
     */
    private PrinterManuInfo mPrinterManuInfo;
    /**
     * Static, so it is shared by every MyActivity instance for the life of the process; a template
     * ID is added when the user cancels the "use it" dialog, and onPrinterManuInfoChanged then
     * never asks again for that template.
     */
    public static List<String> hasTipTemplateList = new ArrayList<>();
    /**
     * True while a MessageDialog or the template chooser is showing; onPrinterManuInfoChanged
     * returns early while it is set, and the dialogs' button callbacks clear it.
     */
    private boolean isDialogShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers are registered here and unregistered in onDestroy, so each instance only
        // hears printer events between those two calls.
        DzPrinterManager.piManuInfoChanged.registerReceiver(mPrinterManuInfoChangedHandler);
        DzPrinterManager.piCurrChanged.registerReceiver(mCurrPrinterChangedHandler);
    }

    /**
     * 模拟一份耗材信息
     */
    private PrinterManuInfo getTestPrinterManuInfo() {
        PrinterManuInfo printerManuInfo = new PrinterManuInfo();
        printerManuInfo.product = "U9";
        printerManuInfo.consumableType = 2;
        printerManuInfo.consumableVersion = 32;

        List<PrinterManuInfo.Consumable> consumables = new ArrayList<>();
        PrinterManuInfo.Consumable consumable = new PrinterManuInfo.Consumable();
        consumable.busyFlag = 0;
        consumable.readResult = 0;
        consumable.chipType = 40;
        consumable.mark = 68;
        consumable.ribbonColor = 2;
        consumable.consumableType = 2;
        consumable.serialNo = 291;
        consumable.customer = 1;
        consumable.subType = 253;
        consumable.totalLength = 15;
        consumable.leftLength = 14917625;
        consumable.product = "U9";
        consumable.size = 60;
        consumable.templateID = "BQ6013014853A";
        consumable.caizhiType = 7;
        consumable.trade = 8;
        consumable.subTrade = 0;
        consumable.addInfo = 12;
        consumable.totalPages = 300;
        consumable.leftPages = 298;
        consumable.pageWidth = 14;
        consumable.pageHeight = 30;
        consumable.gapType = 2;
        consumable.gapLength = 3;
        consumable.darkAdjust = 128;
        consumable.maxDarkness = 0;
        consumable.minDarkness = 0;
        consumable.rfidParams = 0;
        consumable.rfidCenterDiffType = 0;
        consumable.rfidCenterDiffValue = 0;

        consumables.add(consumable);
        printerManuInfo.consumables = consumables;
        return printerManuInfo;
    }

    /**
     * 打印机管理信息的接收器。
     * <p>
     * 一旦获取打印机的管理信息成功后，都会重新更新EnvironmentManager的drawLabelColorList：打印机绘制标签的颜色列表。
     * </p>
     */
    private final Handler mPrinterManuInfoChangedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DzPrinterManager.MSG_MANU_INFO_CHANGED:
                    // Stored even when it has no usable consumable, so getGlobalID then returns
                    // null and the template lookup ends without a match.
                    mPrinterManuInfo = (PrinterManuInfo) msg.obj;
                    List<PrinterManuInfo.Consumable> consumables = mPrinterManuInfo.consumables;
                    if (null != consumables && consumables.size() > 0) {
                        PrinterManuInfo.Consumable consumable = consumables.get(0);
                        if (null != consumable) {
                            // Only the first consumable is used; its page width and height become
                            // the drawing size in EnvironmentManager.
                            EnvironmentManager.printerDrawnColorWidth = consumable.pageWidth;
                            EnvironmentManager.printerDrawnColorHeight = consumable.pageHeight;
                            // 根据色带编号获取色带信息
                            List<Ribbon.ColorInfo> colorInfos = RibbonManager.getColorInfosWidthNo(consumable.ribbonColor);
                            // If the ribbon number gives no colors, the previous
                            // drawLabelColorList is kept rather than cleared.
                            if (null != colorInfos && !colorInfos.isEmpty()) {
                                List<DrawLabelColor> drawLabelColors = new ArrayList<>();
                                DrawLabelColor color;
                                // Each ribbon color info becomes one DrawLabelColor with the same
                                // color, left offset and width, in the same order.
                                for (Ribbon.ColorInfo colorInfo : colorInfos) {
                                    color = new DrawLabelColor();
                                    color.color = colorInfo.getColor();
                                    color.left = colorInfo.getLeft();
                                    color.width = colorInfo.getWidth();

                                    drawLabelColors.add(color);
                                }
                                EnvironmentManager.drawLabelColorList = drawLabelColors;
                            }
                        }
                    }

                    // Environment values above are updated even in the background, but the view
                    // refresh and the template prompt run only while in the foreground, with the
                    // refresh first.
                    if (isForeground()) {
                        onManuInfoChangeRefreshLabelView();
                        onPrinterManuInfoChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 当前使用打印机改变的接收器。
     */
    private final Handler mCurrPrinterChangedHandler = DzHandler.createHandler(new Handler.Callback() {

        // Shared across messages: the first of the three message kinds schedules one check, and
        // later ones are ignored until that check has run.
        boolean reachUpdate = false;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DzPrinterManager.MSG_PRINTER_CHANGED:
                case DzPrinterManager.MSG_STATE_CHANGED:
                case DzPrinterManager.MSG_PRINTER_READY:
                    if (!reachUpdate) {
                        reachUpdate = true;
                        // Example: MSG_PRINTER_CHANGED followed by MSG_STATE_CHANGED 30 ms later
                        // posts a single runnable, which reads the printer and its state when it
                        // runs at 100 ms.
                        DzHandler.getMainHandler().postDelayed(() -> {
                            if (DzPrinterManager.getCurrPrinter() == null) {
                                onPrinterDisconnected();
                            } else {
                                // Connecting is treated the same as Disconnected; any other state
                                // counts as connected.
                                switch (DzPrinterManager.getCurrPrinterState()) {
                                    case Connecting:
                                    case Disconnected:
                                        onPrinterDisconnected();
                                        break;

                                    default:
                                        onPrinterConnected();
                                        break;
                                }
                            }

                            // Reset inside the runnable, so a message that arrives after the check
                            // schedules a fresh one.
                            reachUpdate = false;
                        }, 100);
                    }
                    break;
            }
            return false;

        }
    });

    /**
     * Empty hook for subclasses, called from the delayed connection check.
     */
    public void onPrinterConnected() {
    }

    /**
     * Clears the drawing colors and cached consumable info; a subclass that overrides this must
     * call super to keep that reset.
     */
    public void onPrinterDisconnected() {
        EnvironmentManager.drawLabelColorList = null;
        mPrinterManuInfo = null;
    }

    /**
     * Empty hook for subclasses, called after a foreground consumable change and after a template
     * has been opened from either dialog.
     */
    public void onManuInfoChangeRefreshLabelView() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DzPrinterManager.piCurrChanged.unregisterReceiver(mCurrPrinterChangedHandler);
        DzPrinterManager.piManuInfoChanged.unregisterReceiver(mPrinterManuInfoChangedHandler);
    }

    /**
     * Gives subclasses the first consumable's templateID, used here as the global ID. Returns null
     * when there is no info, the list is empty, or the first entry is null.
     */
    protected String getGlobalIDToPrinterManuInfo() {
        if (mPrinterManuInfo == null) {
            return null;
        }
        if (null == mPrinterManuInfo.consumables || mPrinterManuInfo.consumables.isEmpty()) {
            return null;
        }
        PrinterManuInfo.Consumable consumable = mPrinterManuInfo.consumables.get(0);
        if (consumable == null) {
            return null;
        }
        return consumable.templateID;
    }

    /**
     * Maps the global ID to a local template file. Example: an entry with globalID equal to the
     * current one and templateID "T1" gives FilePathManager.sDownload + "T1.wdfx". It shows a
     * toast and returns null when there is no ID, and returns null when the list is empty, nothing
     * matches or the file is missing.
     */
    protected String getFileNameIDToPrinterManuInfo() {
        String extFileName = getGlobalIDToPrinterManuInfo();
        if (DzString.isEmpty(extFileName)) {
            DzToast.show(DzResource.getString(R.string.ylf_tip_no_ribbon_template));
            return null;
        }
        String templatePath = null;
        List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> downloadLabelList = getDownloadTemplateList();

        if (downloadLabelList == null || downloadLabelList.isEmpty()) {
            return null;
        }
        for (RibbonDownloadTemplate.RibbonDownloadTemplateInfo downloadTemplateInfo : downloadLabelList) {
            // The first matching entry wins; any later entries with the same global ID are
            // ignored.
            if (DzString.equals(downloadTemplateInfo.globalID, extFileName)) {
                templatePath = FilePathManager.sDownload + downloadTemplateInfo.templateID + ".wdfx";
                break;
            }
        }
        if (templatePath == null || !DzFile.exists(templatePath)) {
            return null;
        }
        return templatePath;
    }

    /**
     * With no matching entry, it downloads. With an entry whose file is missing, it removes that
     * entry, saves the list and downloads again; if the removal fails, nothing happens. With the
     * file present, it offers to open it unless that label is the most recently opened one or was
     * already declined.
     */
    private void onPrinterManuInfoChanged() {
        if (isDialogShow) {
            return;
        }
        String templateID;
        String fileName;
        List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> downloadLabelList = getDownloadTemplateList();
        templateID = getTemplateIDWithGlobalID(downloadLabelList);
        if (templateID == null) {
            downloadTemplate(downloadLabelList);
            return;
        }
        fileName = templateID + ".wdfx";
        if (!DzFile.exists(FilePathManager.sDownload + fileName)) {
            if (removeDownloadedLabelWithTemplateID(downloadLabelList, templateID)) {
                saveDownloadTemplateList(downloadLabelList);
                downloadTemplate(downloadLabelList);
            }
        } else {
            // endsWith is used because the recent entry holds a full path, while fileName is only
            // the bare file name.
            if (DzString.endsWith(OpenedLabels.getRecentOpened(), fileName)) {
                return;
            }
            if (hasTipTemplateList.contains(templateID)) {
                return;
            }
            // Cancel remembers the template so it is not offered again. Confirm copies and opens
            // the file, and refreshes only if that succeeds.
            new MessageDialog(
                    DzResource.getString(com.syrovia.wdcloud.R.string.str_enquirement),
                    DzResource.getString(com.syrovia.wdcloud.R.string.tip_label_recognized_use_it),
                    DzResource.getString(com.syrovia.wdcloud.R.string.DzCommon_cancel),
                    DzResource.getString(com.syrovia.wdcloud.R.string.DzCommon_confirm),
                    new MessageDialog.OnButtonClickListener() {
                        @Override
                        public void onCancel() {
                            isDialogShow = false;
                            hasTipTemplateList.add(templateID);
                        }

                        @Override
                        public void onConfirm() {
                            isDialogShow = false;
                            if (openLabel(FilePathManager.sDownload + fileName)) {
                                onManuInfoChangeRefreshLabelView();
                            }
                        }
                    }).show(getSupportFragmentManager(), "MessageDialog");
            // Set after show, so no second dialog can start from a later consumable change until a
            // button clears it.
            isDialogShow = true;
        }
    }

    /**
     * Copies the downloaded file into sLocalPath under the same name unless a copy already exists.
     * It then records the local copy as opened and returns the result of reloading the local label
     * list. If the copy fails, it returns false and nothing is recorded.
     */
    private boolean openLabel(String filePath) {
        String labelPath = FilePathManager.sLocalPath + DzFile.getFileName(filePath);
        if (!DzFile.exists(labelPath)) {
            if (!LabelsManager.copyFile(filePath, labelPath, false))
                return false;
        }
        OpenedLabels.onLabelOpened(labelPath);
        return LabelsManager.sLocalLabels.loadLabelInfos(FilePathManager.sLocalPath);
    }

    /**
     * Deletes every file in sDownload whose name contains the base name of filePath. Example:
     * "A1.wdfx" uses "A1", which also matches "A12.wdfx". Returns false only when filePath does
     * not exist.
     */
    private boolean deleteLabel(String filePath) {
        if (!DzFile.exists(filePath))
            return false;
        String fileName = DzFile.fileNameWithoutExt(filePath);
        DzArrayList<String> fileList = DzFile.listFilesNeeded(FilePathManager.sDownload, new DzString.IsNeeded() {
            @Override
            public boolean isNeeded(String name) {
                return DzString.contains(name, fileName);
            }
        });
        if (fileList == null || fileList.isEmpty()) {
            return true;
        }
        for (String file : fileList) {
            DzFile.delete(FilePathManager.sDownload + file);
        }
        return true;
    }

    private String getGlobalID() {
        if (mPrinterManuInfo == null) {
            return null;
        }
        if (null == mPrinterManuInfo.consumables || mPrinterManuInfo.consumables.isEmpty()) {
            return null;
        }
        PrinterManuInfo.Consumable consumable = mPrinterManuInfo.consumables.get(0);
        if (consumable == null) {
            return null;
        }
        return consumable.templateID;
    }

    /**
     * 移除已下载的标签模板信息。
     */
    private boolean removeDownloadedLabelWithTemplateID(List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> downloadLabelList, String templateID) {
        if (downloadLabelList == null || downloadLabelList.isEmpty()) {
            return false;
        }
        if (DzString.isEmpty(templateID)) {
            return false;
        }
        // Iterates over a copy so that removing from the original list cannot break the loop; only
        // the first entry with that template ID is removed.
        List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> downloadLabelList1 = new ArrayList<>(downloadLabelList);
        for (RibbonDownloadTemplate.RibbonDownloadTemplateInfo templateInfo : downloadLabelList1) {
            if (DzString.equals(templateInfo.templateID, templateID)) {
                return downloadLabelList.remove(templateInfo);
            }
        }
        return false;
    }

    /**
     * Linear scan that returns the template ID of the first entry whose globalID equals the
     * current one. Returns null for an empty list, a missing global ID or no match.
     */
    private String getTemplateIDWithGlobalID(List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> downloadLabelList) {
        if (downloadLabelList == null || downloadLabelList.isEmpty()) {
            return null;
        }
        String globalID = getGlobalID();
        if (DzString.isEmpty(globalID)) {
            return null;
        }
        for (RibbonDownloadTemplate.RibbonDownloadTemplateInfo templateInfo : downloadLabelList) {
            if (DzString.equals(templateInfo.globalID, globalID)) {
                return templateInfo.templateID;
            }
        }
        return null;
    }

    /**
     * On success, a new entry mapping the current global ID to the downloaded file's base name is
     * added to a copy of the list and saved. A chooser with that one label is then shown. Failures
     * return silently. The global ID is read when the result arrives, not when the request was
     * made.
     */
    private void downloadTemplate(List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> downloadLabelList) {
        downloadTemplate(new RibbonTemplateDownloader.OnRibbonDownloadTemplateListener() {
            @Override
            public void onResult(boolean ok, String filePath) {
                if (!ok) {
                    return;
                }
                List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> downloadLabelList1;
                if (downloadLabelList == null) {
                    downloadLabelList1 = new ArrayList<>();
                } else {
                    // A copy is used, so the caller's list is never changed.
                    downloadLabelList1 = new ArrayList<>(downloadLabelList);
                }
                RibbonDownloadTemplate.RibbonDownloadTemplateInfo ribbonDownloadTemplateInfo = new RibbonDownloadTemplate.RibbonDownloadTemplateInfo();
                ribbonDownloadTemplateInfo.globalID = getGlobalID();
                ribbonDownloadTemplateInfo.templateID = DzFile.fileNameWithoutExt(filePath);
                downloadLabelList1.add(ribbonDownloadTemplateInfo);
                saveDownloadTemplateList(downloadLabelList1);

                LabelsManager.LabelInfo labelInfo = LabelsManager.loadLabelInfo(filePath);
                List<LabelsManager.LabelInfo> labelInfos = new ArrayList<>();
                labelInfos.add(labelInfo);
                // The chooser is built and shown through the main handler.
                DzHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 展示查询成功的弹窗
                        (new DzChooseTemplateUtil(MyActivity.this, labelInfos , FilePathManager.sDownload, new DzChooseTemplateUtil.OnClickListener() {
                            @Override
                            public void onDownload(List<LabelsManager.LabelInfo> selectedLabelList) {
                                isDialogShow = false;
                                // An empty selection opens nothing, but the saved entry stays in
                                // the list.
                                if (DzArrays.isEmpty(selectedLabelList)) {
                                    return;
                                }
                                if (openLabel(filePath)) {
                                    onManuInfoChangeRefreshLabelView();
                                }
                            }

                            @Override
                            public void onCancel() {
                                isDialogShow = false;
                                // Cancel deletes the downloaded files but keeps the saved entry.
                                // The next consumable change finds the file missing, drops the
                                // entry and downloads again.
                                deleteLabel(filePath);
                            }
                        })).show();
                        isDialogShow = true;
                    }
                });

            }
        });
    }

    /**
     * Lets subclasses request the template for the current global ID into sDownload with their own
     * listener.
     */
    protected void downloadTemplate(RibbonTemplateDownloader.OnRibbonDownloadTemplateListener mOnDownloadTemplateListener) {
        RibbonTemplateDownloader downloader = RibbonTemplateDownloader.getInstance(this);
        downloader.requestTemplate(getGlobalID(), FilePathManager.sDownload, mOnDownloadTemplateListener);
    }

    /**
     * Returns null when the file is empty or missing, or when parsing fails; otherwise it returns
     * the parsed items list as is.
     */
    private List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> getDownloadTemplateList() {
        String path = FilePathManager.sConfig + DownloadTemplate;
        String json = DzFile.loadString(path);
        if (DzString.isEmpty(json))
            return null;
        RibbonDownloadTemplate.RibbonDownloadTemplateInfos infos = RibbonDownloadTemplate.RibbonDownloadTemplateInfos.parse(json, RibbonDownloadTemplate.RibbonDownloadTemplateInfos.class);
        if (infos == null)
            return null;
        else
            return infos.items;
    }

    private void saveDownloadTemplateList(List<RibbonDownloadTemplate.RibbonDownloadTemplateInfo> downloadTemplateInfos) {
        // A null list is never written, but an empty list is saved as an empty JSON list.
        if (downloadTemplateInfos == null)
            return;
        String path = FilePathManager.sConfig + DownloadTemplate;
        RibbonDownloadTemplate.RibbonDownloadTemplateInfos infos = new RibbonDownloadTemplate.RibbonDownloadTemplateInfos();
        infos.items = downloadTemplateInfos;
        DzFile.saveString(path, infos.toString());
    }
}
