/*
 * Shows a data file as a table with one row per sheet row, a strip of sheet tabs, and an optional
 * confirm action that returns the file and the chosen sheet number. The static show method stores
 * the path, label control and option flag in static fields before it starts the screen, and
 * onCreate then reads them. onCreate starts loading on a background thread and builds the views.
 * When loading ends, a main-thread callback picks the starting sheet, sets the title and option
 * text, and fills the tabs and the row list. The refresh button deletes the file named by the data
 * path plus ".dzedc" and loads again.
 */
package com.syrovia.weidabase.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.excel.DzExcel;
import com.syrovia.excel.DzNetData;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.DataItemAdapter;
import com.syrovia.weidabase.adapter.SheetTitleAdapter;
import com.syrovia.weidabase.data.SelectedDataInfo;
import com.syrovia.weidabase.data.TableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据文件预览
 */
public class DataPreViewActivity extends DzActivity {

    /**
     * These three fields are static, so the values show sets are read by the instance that
     * onCreate builds, and the next show call replaces them.
     */
    private static boolean mShownOption = false;
    private static LabelControl mLabelControl = null;
    private static String mDataFilePath = null;//当前文件
    private DzExcel mExcel;//excel数据(包含所有sheels)
    private List<DzExcel.DzSheet> mSheets;//表格数据
    private DzExcel.DzSheet mCurrSheet;//当前表格
    private int mCurrSheetID;//当前表格索引
    private TextView mTitleView;
    private LinearLayout mEmptyView;

    private FrameLayout mDataView;

    private TextView mEmptyTipView;

    private SheetTitleAdapter mSheetTitleAdapter;

    private DataItemAdapter mDataItemAdapter;
    private final List<TableItem> shownTableItems = new ArrayList<>();

    /**
     * True when the previewed path matches the label's data file, ignoring case. In that case the
     * starting sheet and its index come from the label's bound sheet instead of the first sheet.
     */
    private boolean mIsBondedDataFile;

    /**
     * The fields must be set before DzActivity.show runs, because onCreate reads them through
     * loadData.
     */
    public static void show(final DzActivity activity, final String dataFilePath, final LabelControl labelControl, final boolean shownOption, final OnProgressListener progress) {
        mLabelControl = labelControl;
        mDataFilePath = dataFilePath;
        mShownOption = shownOption;
        DzActivity.show(DataPreViewActivity.class, activity, progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_file_preview);

        // loadData only starts a thread, and its result is posted to the main thread. That
        // callback cannot run until onCreate returns, so findView has already set up the views and
        // adapters it uses.
        loadData();
        findView();
    }

    private void loadData() {

        // With no path, nothing loads and no dialog is shown, so the layout stays as inflated.
        if (DzString.isEmpty(mDataFilePath)) return;

        if (mLabelControl != null) {
            String boundDataFile = FilePathManager.sDataPath + mLabelControl.getDataFile();
            if (DzString.equalsIgnoreCase(mDataFilePath, boundDataFile)) {
                this.mIsBondedDataFile = true;
            }
        }

        // The dialog stays up until the posted main-thread callback dismisses it, or until the
        // screen is destroyed; a callback that comes after that does nothing.
        mLoadingDialog = DzAlertDialog.showLoadingDialog(this, null);
        mLoadingDialog.show();

        // mExcel is written on this thread and read only inside the posted callback, after loading
        // has finished.
        new Thread(() -> {

            //按文件扩展名选择加载方式
            if (DzNetData.isSupportedExtName(mDataFilePath)) {
                mExcel = DzNetData.loadFile(mDataFilePath, null);
            } else {
                mExcel = DzExcel.loadFile(mDataFilePath, true);
            }

            DzHandler.getMainHandler().post(() -> {
                // Skips all view work if the screen closed while the file was loading.
                if (isDestroyed()) return;
                dismissLoadingDialog();
                //初始化数据
                initData();
                //数据初始化显示内容
                refreshShownContent();
                //刷新在ui上的显示
                refreshView();
            });

        }).start();
    }

    /**
     * Picks the starting sheet. If the file is bound, the sheet object comes from the label, not
     * from mSheets.
     */
    private void initData() {
        if (mExcel == null) return;

        this.mSheets = mExcel.listSheets;
        if (this.mSheets == null) return;

        if (this.mSheets.size() > 0) {
            //默认取第一个表
            this.mCurrSheet = this.mSheets.get(0);
            if (mIsBondedDataFile) {
                //拿到绑定的sheet
                this.mCurrSheet = mLabelControl.getDataSheet().mSheet;
            }
        }
        mCurrSheetID = 0;
        if (mIsBondedDataFile) {
            try {
                // mSheetId holds a 1-based number as a string; for example "2" gives index 1. If
                // parsing fails, the index stays 0.
                mCurrSheetID = Integer.parseInt(mLabelControl.getDataSheet().mSheetId) - 1;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void findView() {
        mTitleView = (TextView) findViewById(R.id.title_mainname);
        mDataView = (FrameLayout) findViewById(R.id.frame_data_view);
        mEmptyView = (LinearLayout) findViewById(R.id.empty_view);
        mEmptyTipView = (TextView) findViewById(R.id.tip_content);

        RecyclerView dataSheetTitleRecyclerView = findViewById(R.id.data_sheet_title);
        if (dataSheetTitleRecyclerView != null) {
            // On the first load mSheets is still null here, so the tab strip is shown. It is
            // hidden only when exactly one sheet is already known.
            if (mSheets == null || mSheets.size() != 1) {
                dataSheetTitleRecyclerView.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                dataSheetTitleRecyclerView.setLayoutManager(layoutManager);
                // A tab tap switches the sheet only when the index is in range, but it always
                // updates mCurrSheetID. Fresh rows go straight to the adapter and do not pass
                // through shownTableItems.
                this.mSheetTitleAdapter = new SheetTitleAdapter(index -> {
                    mSheetTitleAdapter.setSelectItem(index);
                    mSheetTitleAdapter.notifyDataSetChanged();
                    if (mSheets != null && mSheets.size() > index) {
                        mCurrSheet = mSheets.get(index);
                    }
                    mCurrSheetID = index;
                    if (mDataItemAdapter != null) {
                        mDataItemAdapter.setData(getTableItems(), mExcel);
                        mDataItemAdapter.notifyDataSetChanged();
                    }
                });
                dataSheetTitleRecyclerView.setAdapter(mSheetTitleAdapter);
            } else {
                dataSheetTitleRecyclerView.setVisibility(View.GONE);
            }
        }

        RecyclerView dataItemRecyclerView = findViewById(R.id.data_item_recycler);
        if (dataItemRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            dataItemRecyclerView.setLayoutManager(layoutManager);
            this.mDataItemAdapter = new DataItemAdapter(this);
            dataItemRecyclerView.setAdapter(mDataItemAdapter);
        }

        LinearLayout dialogImageRefresh = findViewById(R.id.dialog_image_refresh);
        dialogImageRefresh.setOnClickListener(v -> {
            // Runs the same load path again, which builds a new loading dialog and reruns the
            // whole callback chain.
            DzFile.delete(mDataFilePath + ".dzedc");
            loadData();
        });
    }

    private void refreshShownContent() {
        if (mExcel != null) {
            mTitleView.setText(mExcel.fileName);
        }
        // The confirm option appears only when the caller asked for it; tapping it runs
        // onTitleOptionClick.
        if (mShownOption) {
            setOptionText(R.string.DzCommon_confirm);
        }
        setBackIconOnly(R.drawable.icon_title_back);
    }

    private void refreshView() {

        //抽取失败
        if (mSheets == null || mSheets.size() == 0) {
            // A file with no sheets, or one that failed to load, shows the empty tip and hides the
            // table.
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyTipView.setText(DzResource.getString(R.string.DzCommon_data_not_found_data_column));
            mDataView.setVisibility(View.GONE);
            return;
        }

        mEmptyView.setVisibility(View.GONE);
        mDataView.setVisibility(View.VISIBLE);

        refreshTitleView();

        refreshDataItemView();
    }

    private void refreshTitleView() {

        // Tabs are filled only when there are two or more sheets.
        if (mSheets == null || mSheets.size() <= 1) return;

        if (mSheetTitleAdapter == null) return;

        mSheetTitleAdapter.setData(mSheets);
        mSheetTitleAdapter.setSelectItem(mCurrSheetID);
        mSheetTitleAdapter.notifyDataSetChanged();
    }

    private void refreshDataItemView() {
        List<TableItem> tableItems = getTableItems();
        // The same list instance is cleared and refilled, so the adapter keeps the reference it
        // was given.
        shownTableItems.clear();
        shownTableItems.addAll(tableItems);

        if (mDataItemAdapter != null) {
            mDataItemAdapter.setData(shownTableItems, mExcel);
            mDataItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one TableItem per row, from 0 up to but not including rowEnd, with one cell per
     * header column. Text past the header count is dropped. For example, with 3 headers and image
     * key "1_2", row 0 gets an image at column 1 and text at columns 0 and 2, and missing text
     * becomes "".
     */
    private List<TableItem> getTableItems() {
        List<TableItem> tableItems = new ArrayList<>();
        if (mCurrSheet == null) return tableItems;

        List<List<String>> cellTexts = mCurrSheet.cellTexts;
        Map<String, String> cellImages = mCurrSheet.cellImages;
        int size = 0;
        if (this.mCurrSheet.headers != null) size = this.mCurrSheet.headers.size();
        for (int i = 0; i < this.mCurrSheet.rowEnd; i++) {
            Map<Integer, String> bitmapDataMap = new HashMap<>();
            Map<Integer, String> textDataMap = new HashMap<>();
            List<String> contentList = new ArrayList<>();
            if (cellTexts != null && i < cellTexts.size() && cellTexts.get(i) != null) {
                contentList = cellTexts.get(i);
            }
            for (int j = 0; j < size; j++) {
                //图片单元格的键为 "行号_列号"（从1开始）
                String key = (i + 1) + "_" + (j + 1);
                // A cell with an image gets no text entry, so each column index sits in exactly
                // one of the two maps.
                if (cellImages.containsKey(key)) {
                    bitmapDataMap.put(j, cellImages.get(key));
                } else {
                    if (j < contentList.size()) {
                        textDataMap.put(j, contentList.get(j));
                    } else {
                        textDataMap.put(j, "");
                    }
                }
            }
            TableItem tableItem = new TableItem();
            // mRowNum is 0-based, while the image keys are 1-based.
            tableItem.mRowNum = i;
            tableItem.maxLineNum = size;
            tableItem.mContentMap = textDataMap;
            tableItem.mBitmapMap = bitmapDataMap;
            tableItems.add(tableItem);
        }
        return tableItems;
    }

    @Override
    public void onTitleOptionClick(View view) {
        // Turns the 0-based index back into a 1-based sheet number, so index 0 becomes "1", which
        // matches the minus one in initData.
        onOk(new SelectedDataInfo(mDataFilePath, "" + (mCurrSheetID + 1)));
        finish();
    }


    private Dialog mLoadingDialog;

    @Override
    protected void onDestroy() {
        // Closes the dialog if loading is still running when the screen goes away. The isDestroyed
        // check then stops the late callback.
        dismissLoadingDialog();
        super.onDestroy();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            // Setting the field to null makes a second dismiss call do nothing, whether it comes
            // from the callback or from onDestroy.
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
}
