/*
 * Lists the data files stored under FilePathManager.sDataPath as a three-column grid. A row of
 * tabs filters them by kind (all, Excel, PDF, CSV, network data), or the list is restricted to PDF
 * only. show() writes static fields that onCreate reads, so they must be set before the activity
 * starts. initData builds the allowed kinds and the filtered file names, and refreshShownView,
 * refreshShownContent and updateListView push that state into the views and the adapter. The tab
 * index sCurrentPagerNo drives both the filter and the sliding underline, while edits, imports,
 * deletions and received-file messages each end by rescanning and redrawing.
 */
package com.syrovia.weidabase.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.cloud.view.ShareServerActivity;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzIntent;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.excel.DzExcel;
import com.syrovia.excel.DzNetData;
import com.syrovia.excel.DzPDF;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzFrameLayout;
import com.syrovia.view.DzResource;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.dialog.SelectImageButtonDialog;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.DataListAdapter;
import com.syrovia.weidabase.base.BaseActivity;
import com.syrovia.weidabase.data.DataShownType;
import com.syrovia.weidabase.view.BottomSpacingItemDecoration;
import com.syrovia.weidabase.view.DataFilePreviewDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataListActivity extends BaseActivity {
    /**
     * Stores the launch options in static fields before starting the activity, because onCreate
     * reads them from there rather than from the intent. A non-null listener marks that a result
     * is expected, and onFileClicked later calls onOk with the chosen file's info.
     */
    public static void show(DzActivity activity, int shownType, LabelControl labelControl, boolean shownToast, DzActivity.OnProgressListener listener) {
        mShownType = shownType;
        mLabelControl = labelControl;
        mShownToast = shownToast;
        mNeedReturnValue = listener != null;
        DzActivity.show(DataListActivity.class, activity, listener);
    }

    /**
     * Any value other than 1 gets the full list of kinds. -1 means show() was not used, so
     * onCreate falls back to the intent's "type" extra, and onDestroy resets it to -1.
     */
    private static int mShownType = -1;// 要显示列表的类型（1 只显示PDF）
    private static boolean mShownToast;// 是否显示提醒
    protected static boolean mNeedReturnValue;// 定义是否需要接收返回值
    /**
     * Rebuilt by each initData call. Its order (ALL, EXCEL, PDF, CSV, NET) defines the tab indices
     * used by sCurrentPagerNo, mShownDataMap and the switch in initData.
     */
    protected static List<DataShownType> mShownDataType;// 定义需要显示的类型(默认全部显示列表类型，key值)
    protected static LabelControl mLabelControl;
    private boolean isCurrEditStatus = false;// 是否是当前编辑状态
    /**
     * Index into mShownDataType of the selected tab. initData treats 1 to 4 as Excel, PDF, CSV and
     * network data, which matches the full list; in PDF-only mode it stays 0 and falls to the
     * default branch.
     */
    private int sCurrentPagerNo = 0;// Pager当前位置（默认全部）
    /**
     * Tab the underline was last drawn under. It stays -1 until showPagerNo first places the bar,
     * so that first placement is never skipped.
     */
    private int mCurrentPagerNo = -1;// 当前PagerBar所在的位置
    /**
     * Stays -1 until the tab container's size listener reports a width; showPagerNo does nothing
     * while it is not positive.
     */
    private int mPagerBarWidth = -1;// PagerBar的宽
    private View mPagerRadioBar;// PagerBar的View （这个是页面下方的选中状态下划线）

    private RadioButton mPagerRadioNone;// 全部(value=0)
    private RadioButton mPagerRadioExcel;// excel(value=1)
    private RadioButton mPagerRadioPDF;// pdf(value=2)
    private RadioButton mPagerRadioCSV;// csv(value=3)
    private LinearLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private RecyclerView mRecyclerView;
    private TextView mImportFileTextView;
    private Handler mExcelRecivedHandler;

    /**
     * Maps a tab index (position in mShownDataType) to its visible radio button. Hidden buttons
     * get no entry, so keys stay dense and in list order.
     */
    private Map<Integer, RadioButton> mShownDataMap;
    /**
     * File names relative to FilePathManager.sDataPath that pass the current tab's filter;
     * updateListView prefixes the path before handing them to the adapter.
     */
    private List<String> mCurrTypeDataList;// 定义当前要显示的某个或者全部列表数据

    private DataListAdapter mAdapter;
    private LinearLayout mBottomLayout;
    private RadioButton mPagerRadioNetData;
    /**
     * Registered in onCreate; the system file picker launched from onImportFileClick returns its
     * chosen Uri here.
     */
    private ActivityResultLauncher<Intent> mActivityResultLauncher;


    @Override
    public void onTitleOptionClick(View v) {
        // Toggles edit mode, then refreshes all three parts: bottom bar visibility, the option
        // text (finish or edit) and the adapter's editing flag.
        isCurrEditStatus = !isCurrEditStatus;
        refreshShownView();
        refreshShownContent();
        updateListView();
    }

    @Override
    public void onLanguageChanged() {
        super.onLanguageChanged();

        // Only the texts depend on the language, so refreshShownContent is enough here.
        refreshShownContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by show() for this launch; otherwise it is read from the intent, where a missing
        // extra gives 999 and so the full list of kinds.
        if (mShownType == -1) {
            Intent intent = getIntent();
            mShownType = intent.getIntExtra("type", 999);
        }
        setContentView(R.layout.activity_data_list);
        // initData must run before findView, because findView decides which tabs exist from the
        // mShownDataType it builds. It must also run before refreshShownContent, which reads the
        // file list.
        initData();


        // Views are looked up before the refresh calls, which write into them.
        findView();
        refreshShownContent();
        refreshShownView();

        // 初始化广播监听
        ShareServerActivity.piExcelReceived.registerReceiver(mExcelRecivedHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A received-file message rescans the data folder and redraws everything, so newly
                // imported files appear in the current tab.
                if (msg.what == ShareServerActivity.WhatExcelReceived) {
                    initData();
                    refreshAllView();
                }
            }
        });

        updateListView();

        // The hint names PDF when the list is restricted to PDF, otherwise Excel.
        if (mShownToast) {
            if (justSupportPDF()) {
                DzToast.show(DzResource.getString(R.string.wd_main_type_pdf_select_pdf));
            } else {
                DzToast.show(DzResource.getString(R.string.wd_main_type_excel_select_excel));
            }
        }

        // Registered during onCreate, as the activity-result API requires registration before the
        // activity is started. A missing result or one without data is ignored, and an OK result's
        // Uri is handed to ShareServerActivity.handleReceivedFile.
        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result == null) {
                return;
            }
            if (result.getResultCode() == RESULT_OK) {
                Intent intent = result.getData();
                if (intent != null) {
                    Uri uri = intent.getData();
                    ShareServerActivity.handleReceivedFile(uri);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the handler added in onCreate and resets mShownType, so the next launch that
        // skips show() reads its type from the intent again.
        ShareServerActivity.piExcelReceived.unregisterReceiver(mExcelRecivedHandler);
        mShownType = -1;
    }

    /**
     * 刷新所有view
     */
    private void refreshAllView() {
        // Texts first, then visibility, then adapter contents; callers run initData before this so
        // all three see the new list.
        refreshShownContent();
        refreshShownView();
        updateListView();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // PDF-only mode yields a single kind, which hides the tab row; otherwise the five kinds
        // are listed in the order that fixes the tab indices.
        mShownDataType = Arrays.asList(
                mShownType == 1 ? new DataShownType[]{DataShownType.DATA_PDF}
                        : new DataShownType[]{DataShownType.DATA_ALL, DataShownType.DATA_EXCEL, DataShownType.DATA_PDF, DataShownType.DATA_CSV, DataShownType.DATA_NET});

        // The first pass keeps files by extension for the mode. That is PDFs only, or everything
        // DzExcel supports when network data is a kind, or else supported files that are not
        // network data. A null or empty listing leaves the list empty.
        List<String> dataList = DzFile.listFilesNeeded(FilePathManager.sDataPath, fileName -> {
            if (justSupportPDF()) {
                return DzPDF.isSupportedExtName(fileName);
            } else if (supportNET()){
                return DzExcel.isSupportedFile(fileName);
            }else {
                return !DzNetData.isSupportedExtName(fileName)
                        && DzExcel.isSupportedFile(fileName);
            }
        });
        mCurrTypeDataList = new ArrayList<>();
        DzExcel.Type fileType;
        if (dataList != null && dataList.size() > 0) {
            String dataName;
            for (int i = 0; i < dataList.size(); i++) {
                dataName = dataList.get(i);
                fileType = DzExcel.getFileType(FilePathManager.sDataPath + dataName);
                // The second pass keeps files of the selected tab's type, read by
                // DzExcel.getFileType on the full path. Example: with the full list and tab 3
                // selected, only files typed CSV are kept; in PDF-only mode the tab is 0, so the
                // default branch keeps every file whose type is not NONE.
                switch (sCurrentPagerNo) {
                    case 1:// EXCEL
                        if (fileType == DzExcel.Type.XLSX || fileType == DzExcel.Type.XLS) {
                            mCurrTypeDataList.add(dataName);
                        }
                        break;
                    case 2:// PDF
                        if (fileType == DzExcel.Type.PDF) {
                            mCurrTypeDataList.add(dataName);
                        }
                        break;
                    case 3:
                        if (fileType == DzExcel.Type.CSV) {
                            mCurrTypeDataList.add(dataName);
                        }
                        break;
                    case 4:
                        if (fileType == DzExcel.Type.NETDATA) {
                            mCurrTypeDataList.add(dataName);
                        }
                        break;
                    default:// 全部
                        if (fileType != DzExcel.Type.NONE) {
                            mCurrTypeDataList.add(dataName);
                        }
                        break;
                }
            }
        }

        // With nothing listed, refreshShownContent shows no option text to switch edit mode off,
        // so the mode is cleared here.
        if (noShownData()) {
            isCurrEditStatus = false;
        }
    }

    /**
     * 刷新展示的view（更新显示）
     */
    private void refreshShownView() {
        // Shows either the empty tip or the grid, never both.
        if (noShownData()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        // The import bar is hidden while editing.
        if (isCurrEditStatus) {
            mBottomLayout.setVisibility(View.GONE);
        } else {
            mBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刷新内容改变后的显示（更新文字）
     */
    private void refreshShownContent() {
        // A single kind (PDF-only) uses the print-PDF title instead of the data-file title.
        setTitle(DzResource.getString(shownDataTypeLayout() ? R.string.wd_tip_data_file : R.string.wb_print_pdf));
        // Tab 4 is network data in the full list, whose button creates a link instead of importing
        // a file; onImportFileClick makes the same check.
        if (sCurrentPagerNo == 4) {
            mImportFileTextView.setText(DzResource.getString(R.string.wb_create_link));
        } else {
            mImportFileTextView.setText(DzResource.getString(R.string.wb_import_file));
        }
        mEmptyTextView.setText(R.string.wd_message_no_data_file_was_found);

        mPagerRadioNone.setText(DzResource.getString(R.string.wb_data_type_none));
        mPagerRadioExcel.setText(DzResource.getString(R.string.wb_data_type_excel));
        mPagerRadioPDF.setText(DzResource.getString(R.string.wb_data_type_pdf));
        mPagerRadioCSV.setText(DzResource.getString(R.string.wb_data_type_csv));
        mPagerRadioNetData.setText(DzResource.getString(R.string.wb_data_type_net));

        // With no files the option button text is cleared; otherwise it offers to finish or to
        // start editing.
        if (noShownData()) {
            setOptionText("");
        } else {
            if (isCurrEditStatus) {
                setOptionText(R.string.wd_finish);
            } else {
                setOptionText(R.string.DzCommon_edit);
            }
        }
    }

    /**
     * 判断当前类型是否有数据显示
     *
     * @return true 无数据
     * false 有数据
     */
    private boolean noShownData() {
        // Also true before initData has run, when the list is still null.
        return mCurrTypeDataList == null || mCurrTypeDataList.size() == 0;
    }

    /**
     * 初始化view
     */
    private void findView() {
        setBackIconOnly(R.drawable.icon_title_back);
        IOSImageView mBackIconOnly = findViewById(R.id.title_backicon_only);
        mBackIconOnly.setVisibility(View.VISIBLE);
        // The back icon goes through onBackPressed, so it behaves like the system back key.
        mBackIconOnly.setOnClickListener(v -> {
            onBackPressed();
        });

        FrameLayout mFlDataTypeLaout = findViewById(R.id.fl_data_type_layout);
        // The tab row shows only when there is more than one kind.
        if (shownDataTypeLayout()) {
            mFlDataTypeLaout.setVisibility(View.VISIBLE);
        } else {
            mFlDataTypeLaout.setVisibility(View.GONE);
        }

        mPagerRadioBar = findViewById(R.id.pager_bar);
        mShownDataMap = new HashMap<>();
        // tagNum counts visible buttons so each gets the same index it has in mShownDataType. With
        // the full list that is All 0, Excel 1, PDF 2, CSV 3 and network 4; in PDF-only mode PDF
        // alone gets 0.
        int tagNum = 0;
        mPagerRadioNone = findViewById(R.id.pager_radio_data_none);
        if (supportAll()) {
            mPagerRadioNone.setVisibility(View.VISIBLE);
            mShownDataMap.put(tagNum, mPagerRadioNone);
            tagNum++;
            mPagerRadioNone.setOnClickListener(view -> onPagerClick(DataShownType.DATA_ALL));
        } else {
            mPagerRadioNone.setVisibility(View.GONE);
        }

        mPagerRadioExcel = findViewById(R.id.pager_radio_data_excel);
        if (supportExcel()) {
            mPagerRadioExcel.setVisibility(View.VISIBLE);
            mShownDataMap.put(tagNum, mPagerRadioExcel);
            tagNum++;
            mPagerRadioExcel.setOnClickListener(view -> onPagerClick(DataShownType.DATA_EXCEL));
        } else {
            mPagerRadioExcel.setVisibility(View.GONE);
        }

        mPagerRadioPDF = findViewById(R.id.pager_radio_data_pdf);
        if (supportPDF()) {
            mPagerRadioPDF.setVisibility(View.VISIBLE);
            mShownDataMap.put(tagNum, mPagerRadioPDF);
            tagNum++;
            mPagerRadioPDF.setOnClickListener(view -> onPagerClick(DataShownType.DATA_PDF));
        } else {
            mPagerRadioPDF.setVisibility(View.GONE);
        }

        mPagerRadioCSV = findViewById(R.id.pager_radio_data_csv);
        if (supportCSV()) {
            mPagerRadioCSV.setVisibility(View.VISIBLE);
            mShownDataMap.put(tagNum, mPagerRadioCSV);
            tagNum++;
            mPagerRadioCSV.setOnClickListener(view -> onPagerClick(DataShownType.DATA_CSV));
        } else {
            mPagerRadioCSV.setVisibility(View.GONE);
        }


        mPagerRadioNetData = findViewById(R.id.pager_radio_data_net);
        if (supportNET()) {
            mPagerRadioNetData.setVisibility(View.VISIBLE);
            // Network data is the last kind, so tagNum is not advanced after it.
            mShownDataMap.put(tagNum, mPagerRadioNetData);
            mPagerRadioNetData.setOnClickListener(view -> onPagerClick(DataShownType.DATA_NET));
        } else {
            mPagerRadioNetData.setVisibility(View.GONE);
        }

        DzFrameLayout mPagerRadioContainer = findViewById(R.id.pbar_container);
        // Runs when the tab container changes size. The underline is made as wide as the All
        // button and, when that width changes, redrawn under the current tab.
        mPagerRadioContainer.setOnSizeChangedListener((view, i, i1, i2, i3) -> {
            mPagerBarWidth = mPagerRadioNone.getWidth();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPagerRadioBar.getLayoutParams();
            if (lp.width != mPagerBarWidth) {
                lp.width = mPagerBarWidth;
                mPagerRadioBar.setLayoutParams(lp);
                showPagerNo(sCurrentPagerNo, false);
            }
        });
        // On a fresh activity mPagerBarWidth is still -1 here, so this call returns before
        // touching the views looked up below; the underline is placed once the size listener
        // supplies a width.
        showPagerNo(sCurrentPagerNo, false);

        mEmptyLayout = findViewById(R.id.empty_view);
        mEmptyTextView = findViewById(R.id.tip_content);

        mRecyclerView = findViewById(R.id.data_recyclerview);

        DzHelp.getDensity(this);
        DzHelp.getWidth(this);
        // 分为3列
        int colums = 3;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, colums, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        String currTag = null;
        // When a label is present, its data file's full path goes to the adapter as currTag, in
        // the same full-path form that updateListView uses for items.
        if (mLabelControl != null) {
            currTag = FilePathManager.sDataPath + mLabelControl.getDataFile();
        }

        mAdapter = new DataListAdapter(this, colums, currTag) {
            @Override
            public void onFileDeleted(String file) {
                // Deletion is confirmed through an action sheet; only its first item (position 0)
                // deletes, and cancel does nothing.
                AlertView mAlertView = new AlertView(DzResource.getString(R.string.wd_tip_operation_cannot_resumed), null, DzResource.getString(R.string.DzCommon_cancel),
                        new String[]{DzResource.getString(R.string.wd_delete_data_file)},
                        null, DataListActivity.this, AlertView.Style.ActionSheet,
                        (o, position) -> {
                            if (position == 0) {
                                deleteDataFile(file);
                            }
                        });
                mAlertView.setOnDismissListener(o -> {

                });
                mAlertView.show();
            }

            @Override
            public void onFileClicked(String file) {
                // On confirm, the chosen info goes back both as the "result_data_info" extra of an
                // OK result and through onOk, and then the list closes.
                new DataFilePreviewDialog(DataListActivity.this, file, mLabelControl, DzResource.getString(R.string.DzCommon_confirm), info -> {
                    Intent resultDataIntent = new Intent();

                    resultDataIntent.putExtra("result_data_info", info.toString());
                    setResult(RESULT_OK, resultDataIntent);
                    onOk(info);
                    finish();
                })
                        .show(getSupportFragmentManager(), "DataItemPreviewDialog");
            }

            @Override
            public void onNetDataFileEdit(String currentFile) {
                // After the network-data settings screen reports OK, the folder is rescanned so
                // the edits show at once.
                NetDataSettingActivity.show(DataListActivity.this, currentFile, new DzActivity.OnProgressListener() {
                    @Override
                    public void onOk(Activity activitySource, Object value) {
                        initData();
                        refreshAllView();
                    }
                });
            }
        };
        mRecyclerView.setAdapter(mAdapter);

        int mSpacingInDp = 80; // 简单设置整个列表底部的空白间距
        // 80 dp converted to pixels with the screen density; at a density of 3.0 the grid keeps
        // 240 px of blank space below its last row.
        mRecyclerView.addItemDecoration(new BottomSpacingItemDecoration((int) (mSpacingInDp * DzHelp.getDensity(this))));
        mBottomLayout = findViewById(R.id.btn_login);
        // Starts visible; refreshShownView hides it while editing.
        mBottomLayout.setVisibility(View.VISIBLE);
        mImportFileTextView = findViewById(R.id.import_file);
        mImportFileTextView.setOnClickListener(view -> onImportFileClick());
    }

    protected void onImportFileClick() {
        // 导入文件
        if (sCurrentPagerNo == 4) {
            NetDataSettingActivity.show(this, null, new DzActivity.OnProgressListener() {
                @Override
                public void onOk(Activity activitySource, Object value) {
                    initData();
                    refreshAllView();
                }
            });
        } else {
            List<Drawable> typeImages = new ArrayList<>();
            typeImages.add(DzResource.getDrawable(R.drawable.file_qq));
            typeImages.add(DzResource.getDrawable(R.drawable.file_wechat));
            typeImages.add(DzResource.getDrawable(R.drawable.file_file));

            List<String> typeNames = new ArrayList<>();
            typeNames.add(DzResource.getString(R.string.wb_select_file_source_qq));
            typeNames.add(DzResource.getString(R.string.wb_select_file_source_wechat));
            typeNames.add(DzResource.getString(R.string.wb_select_file_source_file));

            // Positions 0 and 1 open QQ and WeChat, matching the order of typeImages and
            // typeNames; any other position opens the system picker.
            SelectImageButtonDialog dialog = new SelectImageButtonDialog(DzResource.getString(R.string.wb_select_file_source), typeImages, typeNames, which -> {
                switch (which) {
                    case 0:// QQ
                        DzIntent.jumpQQApp(this);
                        break;
                    case 1:// 微信
                        DzIntent.jumpWeChatApp(this);
                        break;
                    default:// 系统
                        // The picker accepts any MIME type but only openable items, and its result
                        // arrives in the launcher registered in onCreate. A launch failure, such
                        // as no app to handle it, is caught and reported by a toast.
                        Intent intentFromOther = new Intent(Intent.ACTION_GET_CONTENT);
                        intentFromOther.setType("*/*");
                        intentFromOther.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            mActivityResultLauncher.launch(Intent.createChooser(intentFromOther, "Select a file"));
                        } catch (Throwable ex) {
                            DzToast.show("Please install a File Manager.");
                        }
                        break;
                }
            });

            dialog.show(getSupportFragmentManager(), "ImportFileFragment");
        }
    }

    /**
     * 点击TableView切换CurrPager
     *
     * @param type
     */
    private void onPagerClick(DataShownType type) {
        // The tab index is the type's position in mShownDataType, e.g. DATA_CSV gives 3 in the
        // full list; clicking the selected tab again does nothing.
        int selectPos = mShownDataType.indexOf(type);
        if (sCurrentPagerNo != selectPos) {
            showPagerNo(selectPos, true);
        }
    }

    /**
     * 判断是否显示列表类型部分
     *
     * @return true 显示头部radio
     * false 不显示类型的radio（value=title）
     */
    private boolean shownDataTypeLayout() {
        // True when there is more than one kind, and also before initData has set the list.
        return DataListActivity.mShownDataType == null || DataListActivity.mShownDataType.size() > 1;
    }

    private void showPagerNo(int newPagerNo, boolean anim) {
        boolean isNeedAnim = anim;
        // A call for the tab already selected only redraws, without animation, as the size
        // listener and findView do.
        if (sCurrentPagerNo != newPagerNo) {
            sCurrentPagerNo = newPagerNo;
        } else {
            isNeedAnim = false;
        }
        // Returns when the underline already sits under this tab or its width is not known yet; in
        // that case the list is not reloaded either.
        if (mCurrentPagerNo == sCurrentPagerNo || mPagerBarWidth <= 0) {
            return;
        }
        // Reloads files for the new tab and redraws before moving the underline.
        initData();
        refreshAllView();
        int lastOffset = 0;
        int currOffset = 0;
        // Reads the left edges of the previous and new buttons through mShownDataMap. An index
        // with no button keeps offset 0, as does the first placement, where mCurrentPagerNo is -1.
        for (int i = 0; i < mShownDataType.size(); i++) {
            if (mCurrentPagerNo == i) {
                RadioButton radioButton = mShownDataMap.get(i);
                if (radioButton != null) {
                    lastOffset = radioButton.getLeft();
                }
            }
            if (sCurrentPagerNo == i) {
                RadioButton radioButton = mShownDataMap.get(i);
                if (radioButton != null) {
                    currOffset = radioButton.getLeft();
                }
            }
        }
        // Example: moving from tab 0 to tab 2 with buttons at left 0 and 240 slides from 0 to 240
        // over 200 ms; without animation it starts and ends at 240 with duration 0. fillAfter
        // keeps the bar at the end position, since the animation does not move the view itself.
        Animation anima = new TranslateAnimation(isNeedAnim ? lastOffset : currOffset, currOffset, 0, 0);
        anima.setFillAfter(true);
        anima.setDuration(isNeedAnim ? 200 : 0);
        mPagerRadioBar.startAnimation(anima);
        // Recorded so later calls can tell where the bar already is.
        mCurrentPagerNo = sCurrentPagerNo;
    }

    private void updateListView() {
        // Items go to the adapter as full paths built from the bare names, the data path plus e.g.
        // "a.xlsx"; an empty or null list clears the grid.
        List<String> dataList = new ArrayList<>();
        if (mCurrTypeDataList != null && mCurrTypeDataList.size() > 0) {
            for (String str : mCurrTypeDataList) {
                dataList.add(FilePathManager.sDataPath + str);
            }
        }
        mAdapter.setIsEditing(isCurrEditStatus);
        mAdapter.setData(dataList);
        // Redraws every item, which also applies a changed editing flag.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 删除数据文件列表
     */
    private void deleteDataFile(final String fileFullName) {
        // Nothing is done for an empty path.
        if (DzString.isEmpty(fileFullName)) {
            return;
        }
        // The data file and its cache beside it, such as data.xlsx and data.xlsx.dzedc, are deleted.
        final String preFileName = DzFile.getFileName(fileFullName);
        // Matches by exact name within the data folder, so only the file itself and the one with
        // DzExcel.CacheExtName appended are removed.
        List<String> fileList = DzFile.listFilesNeeded(FilePathManager.sDataPath, fileName -> DzString.equals(fileName, preFileName) || DzString.equals(fileName, preFileName + DzExcel.CacheExtName));
        if (fileList != null) {
            for (String file : fileList) {
                // 当删除文件失败时不再后续操作执行。
                if (!DzFile.delete(FilePathManager.sDataPath + file)) {
                    return;
                }
            }
        } else {
            // A null listing is reported as no data file found, and the list is not refreshed.
            DzToast.show(DzConfig.getString(R.string.wd_message_no_data_file_was_found));
            return;
        }

        // After every deletion succeeds, the folder is rescanned and everything redrawn.
        initData();
        refreshAllView();
    }

    /**
     * 只支持PDF
     */
    private boolean justSupportPDF() {
        // True only for a list holding exactly DATA_PDF, as built when mShownType is 1; false
        // while the list is null.
        return mShownDataType != null && mShownDataType.size() != 0 && mShownDataType.size() == 1 && mShownDataType.get(0) == DataShownType.DATA_PDF;
    }

    /**
     * 支持全部类型
     */
    private boolean supportAll() {
        // Each support check is false until initData has built a non-empty list; after that it is
        // plain membership.
        if (mShownDataType != null && mShownDataType.size() != 0) {
            return mShownDataType.contains(DataShownType.DATA_ALL);
        } else {
            return false;
        }
    }

    private boolean supportNET() {
        // Besides adding the network tab, this widens the file filter in initData to every
        // DzExcel-supported extension.
        if (mShownDataType != null && mShownDataType.size() != 0) {
            return mShownDataType.contains(DataShownType.DATA_NET);
        } else {
            return false;
        }
    }

    /**
     * 支持Excel类型
     */
    private boolean supportExcel() {
        if (mShownDataType != null && mShownDataType.size() != 0) {
            return mShownDataType.contains(DataShownType.DATA_EXCEL);
        } else {
            return false;
        }
    }

    /**
     * 支持CSV类型
     */
    private boolean supportCSV() {
        if (mShownDataType != null && mShownDataType.size() != 0) {
            return mShownDataType.contains(DataShownType.DATA_CSV);
        } else {
            return false;
        }
    }

    /**
     * 支持PDF类型
     */
    private boolean supportPDF() {
        // Also true in PDF-only mode, where the PDF tab is the only one and takes index 0.
        if (mShownDataType != null && mShownDataType.size() != 0) {
            return mShownDataType.contains(DataShownType.DATA_PDF);
        } else {
            return false;
        }
    }
}
