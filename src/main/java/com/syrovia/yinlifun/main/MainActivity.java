/*
 * Home screen: connects to the last printer, previews the first opened label, shows a two-column
 * industry grid and offers buttons for scanning, saved labels, settings, a new label and the
 * printer list. onCreate sets the layout, starts the printer connection, may show a first-use
 * connect prompt, builds data and views, registers mOpenedLabelHandler and industryHandler (both
 * unregistered in onDestroy), and schedules an update check three seconds later. refreshLabelView
 * loads the first opened label into mLabelView and sizes it with onMeasureLabelView; resume,
 * language change and manufacturer-info change all call it. The isScanLabel flag links the scan
 * callback to the opened-label handler, so a label obtained by scanning goes straight to the
 * editor.
 */
package com.syrovia.yinlifun.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.basescanner.DBHuaWeiCameraScanner;
import com.syrovia.basescanner.DBScanner;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.cloud.operational.OperationalControl;
import com.syrovia.cloud.scan.ScanManger;
import com.syrovia.cloud.update.DzCheckUpdate;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzPermissionUtils;
import com.syrovia.common.DzToast;
import com.syrovia.common.DzUUID;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzStatus;
import com.syrovia.view.PrinterListDialog;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.dialog.MessageDialog;
import com.syrovia.view.dialog.SelectImageButtonDialog;
import com.syrovia.yinlifun.adapter.UserGroupAdapter;
import com.syrovia.yinlifun.base.MyMainActivity;
import com.syrovia.yinlifun.cloud.Industry;
import com.syrovia.yinlifun.cloud.IndustryManager;
import com.syrovia.yinlifun.manager.MyGlobalManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 */
public class MainActivity extends MyMainActivity {
    /**
     * Read-only preview of the first opened label; tapping it, or the name below it, opens the
     * editor.
     */
    private LabelView mLabelView;
    private TextView mLabelNameView;
    private AutoScaleTextView mTipConnectView;
    private TextView mLastTemplateView;
    /**
     * Card that wraps the preview; refreshLabelView hides it when no label is opened.
     */
    private CardView mShownLabelViewLayout;

    private AutoScaleTextView mScanTextView;
    private AutoScaleTextView mLocaleTextView;
    private AutoScaleTextView mSettingTextView;

    /**
     * Snapshot taken once in initData and not reassigned in this class; refreshShownContent reads
     * it to choose the option-3 text.
     */
    private List<LabelsManager.LabelInfo> mLocalLabels;

    // 所有行业列表
    private UserGroupAdapter mUserGroupAdapter;
    /**
     * Still null when the adapter is built in initView; the first list arrives when
     * updateRecyclerView runs at the end of onCreate.
     */
    private List<Industry.IndustryInfo> mIndustryInfos;
    /**
     * Set after a scan result other than 0 and 0x0c, so the next opened-label change (code 9)
     * opens the editor instead of refreshing the preview.
     */
    private boolean isScanLabel = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DzPrinterManager.connectLastPrinter(this);

        // onUpdate runs when OperationalControl's check for the "PrinterConnectTip" item at
        // version 1 calls back; it then asks whether to connect a printer.
        OperationalControl.sOpControl.checkVersion("PrinterConnectTip", 1, new OperationalControl.OnOperationalNeedUpdateCallback() {
            @Override
            public void onUpdate() {
                new MessageDialog(
                        null,
                        DzResource.getString(R.string.wd_tip_first_use_connect),
                        DzResource.getString(R.string.DzCommon_cancel),
                        DzResource.getString(R.string.DzCommon_confirm),
                        new MessageDialog.OnButtonClickListener() {
                            @Override
                            public void onCancel() {
                                // Declining shows a second notice with only a confirm button, and
                                // both of its callbacks are empty, so it simply closes.
                                new MessageDialog(
                                        null,
                                        DzResource.getString(R.string.wd_tip_not_connect),
                                        null,
                                        DzResource.getString(R.string.DzCommon_confirm),
                                        -1,
                                        DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR),
                                        new MessageDialog.OnButtonClickListener() {
                                            @Override
                                            public void onCancel() {
                                            }

                                            @Override
                                            public void onConfirm() {
                                            }
                                        }).show(getSupportFragmentManager(), "CancelFragment");
                            }

                            @Override
                            public void onConfirm() {
                                // Confirming opens the same printer list dialog as tapping the
                                // printer row.
                                new PrinterListDialog(MainActivity.this, true, DzApplication.hasZuoBi())
                                        .show(getSupportFragmentManager(), "PrinterListFragment");
                            }
                        }
                ).show(getSupportFragmentManager(), "ConnectTipFragment");
            }
        });

        // initData runs before initView, and initView before updateRecyclerView, because
        // updateRecyclerView uses mUserGroupAdapter, which initView creates.
        initData();
        initView();

        // Registered after the views exist, because the handler calls refreshLabelView, which
        // touches mLabelView and the name view.
        OpenedLabels.piOpenedChange.registerReceiver(mOpenedLabelHandler);

        updateRecyclerView();

        // 远程升级
        mLabelNameView.postDelayed(() -> {
            // Posted through the name view with a 3000 ms delay, so the update check starts on the
            // UI thread three seconds after onCreate.
            DzCheckUpdate checkUpdate = new DzCheckUpdate();
            checkUpdate.check();
        }, 3000);

        // Unregistered in onDestroy together with the opened-label handler.
        IndustryManager.piIndustryChanged.registerReceiver(industryHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets all fixed texts and the connection tip, then reloads the preview so edits made in
        // the editor show up on return.
        refreshShownContent();
        refreshLabelView();
    }

    @Override
    public void onManuInfoChangeRefreshLabelView() {
        // Manufacturer info feeds into how the label is drawn, so the preview is loaded again.
        refreshLabelView();
    }

    @Override
    @CallSuper
    public void onPrinterConnected() {
        super.onPrinterConnected();

        // After the base handling, the tip switches from the connect prompt to the printer's shown
        // name.
        refreshConnectTipView();
    }

    @Override
    @CallSuper
    public void onPrinterDisconnected() {
        super.onPrinterDisconnected();

        refreshConnectTipView();
    }

    @Override
    public void refreshContentWithLanguage() {
        // 语言发生变化后，重新检查一次行业模板
        IndustryManager.checkIndustryVersion();
        // Fixed texts are read again so they appear in the new language.
        refreshShownContent();
        refreshLabelView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IndustryManager.piIndustryChanged.unregisterReceiver(industryHandler);
        OpenedLabels.piOpenedChange.unregisterReceiver(mOpenedLabelHandler);
    }

    /**
     * Takes entry 0 of OpenedLabels as the preview; a null or empty list hides the card and the
     * name. If loadFile returns false, the card stays visible with the previous size and name.
     */
    private void refreshLabelView() {
        OpenedLabels.OpenedInfo openedInfo = null;
        List<OpenedLabels.OpenedInfo> openedLabels = OpenedLabels.getOpenedLabels();
        if (openedLabels != null && !openedLabels.isEmpty()) {
            openedInfo = openedLabels.get(0);
        }
        if (openedInfo != null) {
            mShownLabelViewLayout.setVisibility(View.VISIBLE);
            mLabelNameView.setVisibility(View.VISIBLE);

            if (mLabelView.loadFile(openedInfo.getFilePath())) {
                if (getLabelControl() != null) {
                    // Ribbon colour support is switched on for the preview's control after each
                    // load, matching the global setting made in initData.
                    getLabelControl().setSupportRibbonColor(true);
                }

                // onMeasureLabelView reads mLabelView.getLabelControl() without a null check, so
                // it is called only after a successful load.
                onMeasureLabelView();
                updateShownLabelSize();
            }
        } else {
            mShownLabelViewLayout.setVisibility(View.GONE);
            mLabelNameView.setVisibility(View.GONE);
        }
    }

    @Nullable
    private LabelControl getLabelControl() {
        // Returns null before initView has assigned mLabelView.
        if (mLabelView != null) {
            return mLabelView.getLabelControl();
        }
        return null;
    }

    private void updateShownLabelSize() {
        LabelControl labelControl = getLabelControl();
        if (labelControl == null) return;

        String name = labelControl.getInternationalShownName();
        mLabelNameView.setText(name);
    }

    /**
     * Fits the label's aspect ratio into the screen width minus 32 dp on each side, with the
     * height capped at 40% of the screen. For example, on a 1080 by 2340 px screen at density 3, a
     * 50 by 30 label gets width 1080 - 64*3 = 888 and height 888*30/50 = 532.8, cast to 532; that
     * is under 0.4*2340 = 936, so no cap applies.
     */
    private void onMeasureLabelView() {
        LabelControl labelControl = mLabelView.getLabelControl();
        ViewGroup.LayoutParams layoutParams = mLabelView.getLayoutParams();
        int mLabelViewMaxWidth;
        int mLabelViewMaxHeight;

        int mScreenWidth = DzHelp.getWidth(this);
        int mScreenHeight = DzHelp.getHeight(this);
        int mLeftMargin = 32;
        int mRightMargin = 32;

        float labelWidth = labelControl.getLabelWidth();
        float labelHeight = labelControl.getLabelHeight();

        float density = DzHelp.getDensity(this);
        if (labelWidth >= labelHeight) {
            // 标签宽度大于等于高度
            mLabelViewMaxWidth = (int) (mScreenWidth - (mLeftMargin + mRightMargin) * density);
            mLabelViewMaxHeight = (int) (mLabelViewMaxWidth * labelHeight / labelWidth);
            // For example, a 50 by 50 label on a 1080 by 1600 screen gives height 888, which is
            // above 640, so the height becomes 640 and the width 640*50/50 = 640.
            if (mLabelViewMaxHeight > mScreenHeight * 0.4) {
                //超过屏幕高度40%时，高度取最大高度，反算宽度
                mLabelViewMaxHeight = (int) (mScreenHeight * 0.4);
                mLabelViewMaxWidth = (int) (mLabelViewMaxHeight * labelWidth / labelHeight);
            }
        } else {
            // 标签宽度小于高度
            mLabelViewMaxHeight = (int) (mScreenHeight * 0.4);
            mLabelViewMaxWidth = (int) (mLabelViewMaxHeight * labelWidth / labelHeight);
        }

        layoutParams.width = mLabelViewMaxWidth;
        layoutParams.height = mLabelViewMaxHeight;
        mLabelView.setLayoutParams(layoutParams);
    }

    private void initData() {
        // Captured once here; later changes to the saved labels do not update this field.
        mLocalLabels = LabelsManager.sLocalLabels.getLabels();

        // Turns on ribbon colour in the global environment and saves the printer ribbon parameter
        // before any label is loaded.
        EnvironmentManager.sGlobalEnvironmentManager.setSupportRibbonColor(true);
        EnvironmentManager.sGlobalEnvironmentManager.savePrinterRibbonParam();
    }

    private void initView() {
        // The status-bar spacer is optional; when present, its height and top padding both become
        // the status bar height.
        View locationView = findViewById(R.id.view_location);
        if (locationView != null) {
            DzStatus.initMainStatus(this, locationView);
            locationView.getLayoutParams().height = DzStatus.getStatusBarHeight(this);
            locationView.setPadding(
                    locationView.getPaddingLeft(),
                    DzStatus.getStatusBarHeight(this),
                    locationView.getPaddingRight(),
                    locationView.getPaddingBottom());
        }
        RelativeLayout printerLayout = (RelativeLayout) findViewById(R.id.rl_printer_layout);
        // Tapping the printer row opens the printer list dialog.
        printerLayout.setOnClickListener(v -> onPrinterListViewClick());
        mTipConnectView = (AutoScaleTextView) findViewById(R.id.astv_tip_connect_printer);

        mLastTemplateView = (TextView) findViewById(R.id.tv_last_template);

        mLabelNameView = (TextView) findViewById(R.id.tv_ylf_label_name);
        // Tapping the label name opens the editor, with the same guard as tapping the preview.
        mLabelNameView.setOnClickListener(view -> {
            jumpToEditorActivity();
        });

        mShownLabelViewLayout = (CardView) findViewById(R.id.rl_shown_label_layout);
        mLabelView = (LabelView) findViewById(R.id.ylf_main_labelview);
        mLabelView.setGlobalManager(MyGlobalManager.sGlobalManager);
        // A hit on the preview opens the editor; onNewLabel is left empty.
        mLabelView.setEventListener(new LabelView.OnEventListener() {
            @Override
            public void onTrigger(LabelView labelView, BaseControl.HitTestResult hitTestResult) {
                jumpToEditorActivity();
            }

            @Override
            public void onNewLabel(LabelView sender, LabelControl labelControl, LabelControl newLabelControl) {

            }
        });

        // 行业列表
        RecyclerView mMainRecyclerView = (RecyclerView) findViewById(R.id.ylf_main_recyclerview);
        // Two columns, matching the count passed to getUserItemWidth for the cell width.
        mMainRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mUserGroupAdapter = new UserGroupAdapter(mIndustryInfos, getUserItemWidth(2)) {
            @Override
            public void onItemClick(Industry.IndustryInfo userInfo) {
                // After the adapter's own handling, opens the template list for the chosen
                // industry.
                super.onItemClick(userInfo);
                TemplateActivity.show(MainActivity.this, userInfo, null);
            }
        };
        mMainRecyclerView.setAdapter(mUserGroupAdapter);

        ImageView newButton = (ImageView) findViewById(R.id.tv_ylf_main_new);
        newButton.setOnClickListener(v -> onCreateNewLabel());

        LinearLayout scanButton = (LinearLayout) findViewById(R.id.ll_ylf_main_scan);
        scanButton.setOnClickListener(v -> onScanGetTemplate());
        mScanTextView = (AutoScaleTextView) findViewById(R.id.btn_scan_text);

        LinearLayout localeButton = (LinearLayout) findViewById(R.id.ll_ylf_main_locale);
        localeButton.setOnClickListener(v -> onLocaleClick());
        mLocaleTextView = (AutoScaleTextView) findViewById(R.id.btn_locale_text);

        LinearLayout settingButton = (LinearLayout) findViewById(R.id.ll_ylf_main_setting);
        settingButton.setOnClickListener(v -> {
            SettingActivity.show(this, null);
        });
        mSettingTextView = (AutoScaleTextView) findViewById(R.id.btn_setting_text);
    }

    private void onPrinterListViewClick() {
        new PrinterListDialog(MainActivity.this, true, DzApplication.hasZuoBi())
                .show(getSupportFragmentManager(), "PrinterListFragment");
    }

    private void onLocaleClick() {
        LocaleTemplateActivity.show(this, null);
    }

    /**
     * Does nothing when getLabelControl returns null; editLabel itself is given only the activity.
     */
    private void jumpToEditorActivity() {
        LabelControl labelControl = getLabelControl();
        if (labelControl != null) {
            EditorActivity.editLabel(this);
        }
    }

    private void onScanGetTemplate() {
        // Asks for camera permission first. On success a QR scanner starts; on failure an alert
        // shows the permission string with a close button.
        DzPermissionUtils.checkCameraPermissionToScan(this, new DzPermissionUtils.OnCheckPermissionCallback() {
            @Override
            public void onSuccess() {
                new DBHuaWeiCameraScanner().start(MainActivity.this, DBScanner.Params.QRCode(),
                        new DBScanner.OnScannerListener() {
                            @Override
                            public void onOk(DBScanner.ScanResult result) {
                                // 解码获取URL
                                if (result != null) {
                                    // Passes the decoded text with false as the third argument.
                                    // The fileId in the callback picks the branch: 0 shows the raw
                                    // text as a toast, 0x0c offers a download dialog, and any
                                    // other value marks the next opened-label change as coming
                                    // from a scan.
                                    ScanManger.sScanManger.onScanOK(MainActivity.this, result.mText, false, fileId -> {
                                        if (fileId == 0) {
                                            DzToast.show(MainActivity.this, result.mText);
                                        } else if (0x0c == fileId) {
                                            new AlertView(null,
                                                    DzResource.getString(R.string.ylf_scan_label_tip),
                                                    DzResource.getString(R.string.DzCommon_cancel),
                                                    new String[]{DzResource.getString(R.string.DzDataController_str_download)},
                                                    null,
                                                    MainActivity.this,
                                                    AlertView.Style.Alert, (o, position) -> {
                                                if (position == 0) {
                                                    // Position 0 is the single download button, which
                                                    // opens the browser via openBrowser; cancel does
                                                    // nothing.
                                                    openBrowser();
                                                }
                                            }).show();
                                        } else {
                                            // Set only for results other than 0 and 0x0c.
                                            isScanLabel = true;
                                        }
                                    });
                                }
                            }
                        });
            }

            @Override
            public void onFailed(String permission) {
                new AlertView(null,
                        permission,
                        DzResource.getString(R.string.str_close),
                        null,
                        null,
                        MainActivity.this,
                        AlertView.Style.Alert, null).show();
            }
        });
    }

    /**
     * The icons and titles lists are matched by index, so entries must be added in the same order.
     * The dialog's index picks a branch: 0 creates a blank label, 1 creates one from the
     * consumable template, and any other index starts a scan.
     */
    private void onCreateNewLabel() {
        List<Drawable> icons = new ArrayList<>();
        icons.add(DzResource.getDrawable(R.drawable.main_new_label));//空白标签
        icons.add(DzResource.getDrawable(R.drawable.main_select_label));//从耗材模板中建立
        icons.add(DzResource.getDrawable(R.drawable.scan_code));//扫码建立标签

        List<String> titles = new ArrayList<>();
        titles.add(DzResource.getString(R.string.wd_main_blank_label));//空白标签
        titles.add(DzResource.getString(R.string.wd_advantced_cache_consumable));//从耗材模板中建立
        titles.add(DzResource.getString(R.string.wd_scan_for_label));//扫码建立标签

        new SelectImageButtonDialog(DzResource.getString(R.string.wd_select_creation_method), icons, titles, index -> {
            if (index == 0) {
                // 空白标签
                CreateNewLabelActivity.show(this, null);
            } else if (index == 1) {
                // 制作耗材模板
                String mPDDCode1 = getFileNameIDToPrinterManuInfo();
                // Uses the local consumable template file when it exists; otherwise
                // downloadTemplate's callback supplies a success flag and the downloaded path.
                if (DzFile.exists(mPDDCode1)) {
                    // 本地存在耗材模板
                    createConsumableLabel(mPDDCode1);
                } else {
                    downloadTemplate((suc, path) -> {
                        if (suc) {
                            // 下载耗材模板成功
                            createConsumableLabel(path);
                        } else {
                            // 下载耗材模板失败
                            DzToast.show(DzResource.getString(R.string.ylf_tip_no_ribbon_template));
                        }
                    });
                }
            } else {
                // 扫码获取模板
                onScanGetTemplate();
            }
        }).show(getSupportFragmentManager(), "NewLabelFragment");
    }

    /**
     * Returns quietly if the template file is missing. Otherwise the template is copied into a
     * temporary folder named "LinShi" under the base path, and the editor opens the copy, so the
     * template file itself is not edited.
     */
    private void createConsumableLabel(String defaultRibbonPath) {
        if (!DzFile.exists(defaultRibbonPath)) return;

        // 构造临时路径名为新建的LabelControl准备。
        String path = DzFile.getSafePath(FilePathManager.sBasePath + "LinShi");
        // Deleting and recreating the folder removes earlier temporary copies, so after this call
        // only the new copy is in it.
        DzDirectory.delete(path);
        DzFile.ensureDirExist(path);
        // The file name is a fresh UUID plus MyApplication.sEditorFileExtName, so each call gets a
        // distinct file.
        path += DzUUID.NewUUID() + MyApplication.sEditorFileExtName;
        // The editor is opened only when the copy succeeds.
        if (LabelsManager.copyFile(defaultRibbonPath, path, true)) {
            EditorActivity.createConsumableLabel(this, path, null);
        }
    }

    /**
     * Only WhatIndustryList reloads the industry grid; other codes are ignored.
     */
    Handler industryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case IndustryManager.WhatIndustryList:
                    updateRecyclerView();
                    break;
            }
        }
    };

    // 已打开标签变化时，扫码打开的标签进入编辑，否则刷新显示
    private final Handler mOpenedLabelHandler = DzHandler.createHandler(msg -> {
        // The flag is cleared before the editor opens, so only the first change after a scan opens
        // the editor; later changes just refresh the preview.
        if (msg.what == OpenedLabels.WhatOpenedChanged) {
            if (isScanLabel) {
                isScanLabel = false;
                EditorActivity.editLabel(this);
            } else {
                refreshLabelView();
            }
        }
        return false;
    });

    @SuppressLint("NotifyDataSetChanged")
    private void updateRecyclerView() {
        // Replaces both the field and the adapter's data with the current IndustryManager items,
        // then rebinds the whole grid.
        mIndustryInfos = IndustryManager.getIndustryInfos().items;
        mUserGroupAdapter.setData(mIndustryInfos);
        mUserGroupAdapter.notifyDataSetChanged();
    }

    private void refreshShownContent() {
        // The option-3 title text is cleared when the snapshot of saved labels is null or empty;
        // otherwise it shows the saved-labels text.
        if (mLocalLabels == null || mLocalLabels.isEmpty()) {
            setOption3Text(null);
        } else {
            setOption3Text(DzResource.getString(R.string.ylf_saved_labels));
        }

        mLastTemplateView.setText(DzResource.getString(R.string.ylf_tip_last_used));
        mScanTextView.setText(DzResource.getString(R.string.ylf_scan_for_template));
        mLocaleTextView.setText(DzResource.getString(R.string.ylf_saved_labels));
        mSettingTextView.setText(DzResource.getString(R.string.DzCommon_setting));

        // The connection tip is refreshed with the other texts, so it also follows a language
        // change.
        refreshConnectTipView();
    }

    private void refreshConnectTipView() {
        IDzPrinter.PrinterState mState = DzPrinterManager.getCurrPrinterState();

        // Connecting and Disconnected show the connect prompt; any other state shows the current
        // printer's shown name.
        if (mState == IDzPrinter.PrinterState.Connecting || mState == IDzPrinter.PrinterState.Disconnected) {
            mTipConnectView.setText(DzResource.getString(R.string.ylf_click_to_connect_printer));
        } else {
            DzPrinterInfo dzPrinter = DzPrinterManager.getCurrPrinter();
            mTipConnectView.setText(dzPrinter.getShownName());
        }
    }

    private int getUserItemWidth(int rowSize) {
        // Screen width minus (rowSize + 1) gaps of 16 dp, rounded, then divided by 2. For example,
        // a 1080 px screen at density 3 with rowSize 2 gives 1080 - 3*16*3 = 936, so each cell is
        // 468 px.
        return Math.round(DzHelp.getWidth(this) - (rowSize + 1) * 16 * DzHelp.getDensity(this)) / 2;
    }

    private void openBrowser() {
        // Opens a fixed http address with ACTION_VIEW, so the system chooses which app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("http://app.vendor.example/app/android/label.apk");
        intent.setData(uri);
        startActivity(intent);
    }
}
