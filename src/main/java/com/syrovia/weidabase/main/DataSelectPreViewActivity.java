/*
 * Shows the rows of a label's data sheet as a searchable list so the user can pick which pages to
 * print, in single-select or multi-select mode. The static show() stores the label control, the
 * preselected pages and the mode in static fields before launching, and onCreate reads them back.
 * Setup reads the sheet, then wires the views, then loads the rows, skipping the list when there
 * is no usable data. A single tap returns one page at once; multi-select goes through a
 * print-count screen and returns each page repeated by its count, both passed to onOk as a
 * DataSelectPreViewInfo.
 */
package com.syrovia.weidabase.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.basescanner.DBHuaWeiCameraScanner;
import com.syrovia.basescanner.DBScanner;
import com.syrovia.cloud.scan.ScanManger;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.excel.DataInfo;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzSoftInput;
import com.syrovia.view.DzStatus;
import com.syrovia.view.DzView;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.DataSelectListAdapter;
import com.syrovia.weidabase.base.BaseActivity;
import com.syrovia.weidabase.data.PreViewType;
import com.syrovia.weidabase.data.TableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSelectPreViewActivity extends BaseActivity {
    /**
     * Static so that show() can hand these values to the instance Android creates later; they must
     * be set before the activity starts and are shared by every instance.
     */
    private static PreViewType mType;
    private static LabelControl mLabelControl;
    private static DzArrayList<Integer> mSelectedPages;

    private DataSelectListAdapter mAdapter;

    /**
     * Row to highlight and scroll to: the first preselected page or the label's current page,
     * multiplied by rows per page in multi-row printing.
     */
    private int mCurrRowCount;
    /**
     * Set when the label, data info, workbook or sheet list is missing; the list, its adapter and
     * the search events are then never set up.
     */
    private boolean mIsShownEmptyView;
    private DzExcel mExcel;
    private DzExcel.DzSheet mCurrSheet;
    /**
     * Filtered subset of mTableItems; refreshView points both fields at the same full list until a
     * search replaces this one.
     */
    private List<TableItem> mSearchedItems;
    private List<TableItem> mTableItems;

    /**
     * Header item at index 0 followed by the searched rows; positions reported by the adapter
     * index into this list, so unfiltered row i sits at position i.
     */
    private final List<TableItem> mShownTableItems = new ArrayList<>();

    private IOSImageView mScanView;
    private AutoScaleTextView mConfirmView;
    private TextView mEmptyTipView;
    private EditText mInputEdit;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Only stores its arguments and starts the activity, so the static state belongs to whichever
     * call came last.
     */
    public static void show(Context context, LabelControl labelControl, PreViewType preViewType,
                            DzArrayList<Integer> selectedPages, DzActivity.OnProgressListener onProgressListener) {
        mLabelControl = labelControl;
        mSelectedPages = selectedPages;
        mType = preViewType;
        DzActivity.show(DataSelectPreViewActivity.class, context, onProgressListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_select_preview);
        initData();
    }

    /**
     * Order matters: onDataInfoChanged sets mIsShownEmptyView and mCurrSheet, which findView and
     * the row loading rely on.
     */
    private void initData() {
        if (mLabelControl == null) {
            mIsShownEmptyView = true;
            return;
        }
        DataInfo dataInfo = mLabelControl.getDataSheet();
        onDataInfoChanged(dataInfo);
        findView();
        refreshShownContent();
        if (!mIsShownEmptyView) {
            initEvents();
            refreshView();
        }
    }

    /**
     * Leaves mCurrSheet null if getSheet finds no sheet; getHeaderItem and getTableItems then
     * return empty results.
     */
    private void onDataInfoChanged(DataInfo dataInfo) {
        if (dataInfo == null) {
            mIsShownEmptyView = true;
            return;
        }
        mExcel = dataInfo.mExcel;
        if (mExcel == null) {
            mIsShownEmptyView = true;
            return;
        }
        List<DzExcel.DzSheet> listSheets = mExcel.listSheets;
        if (listSheets == null) {
            mIsShownEmptyView = true;
            return;
        }
        String sheetId = dataInfo.mSheetId;
        // An empty sheet id falls back to the first sheet of the workbook.
        if (DzString.isEmpty(sheetId)) {
            mCurrSheet = listSheets.get(0);
        } else {
            mCurrSheet = mExcel.getSheet(sheetId);
        }

        if (mSelectedPages != null && mSelectedPages.size() > 0
        ) {
            mCurrRowCount = mSelectedPages.get(0);
        } else {
            mCurrRowCount = mLabelControl.getCurrPageNo();
        }

        // Converts a page number to a row: page 3 with 4 rows per page becomes row 12.
        if (mLabelControl != null && mLabelControl.isMultiRowPrint()) {
            mCurrRowCount = mCurrRowCount * mLabelControl.getEachPageNum();
        }
    }

    /**
     * Passes null to onOk so the caller sees that nothing was chosen.
     */
    public void onBackPressed() {
        super.onBackPressed();
        onOk(null);
        finish();
    }

    private void findView() {

        DzView.setViewContent((IOSImageView) findViewById(R.id.title_back), R.drawable.icon_title_back);
        findViewById(R.id.title_main_left).setOnClickListener(view -> {
            onBackPressed();
        });

        //顶部状态栏考虑
        LinearLayout layout = findViewById(R.id.title_main_ios);
        mScanView = (IOSImageView) findViewById(R.id.option_scan);
        mConfirmView = findViewById(R.id.option_ok);
        DzStatus.initStatus(layout, this);

        mInputEdit = findViewById(R.id.edit_search);
        // Every change of the text reruns the search, including text set by the scanner or the
        // clear button.
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onDataSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        LinearLayout mEmptyLayout = findViewById(R.id.empty_view);
        mEmptyTipView = mEmptyLayout.findViewById(R.id.tip_content);

        mRecyclerView = findViewById(R.id.recycler_view);
        if (mRecyclerView == null) {
            return;
        }

        // Only one of the list and the empty tip is visible.
        if (mIsShownEmptyView) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);

            mLinearLayoutManager = new LinearLayoutManager(this);
            mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            // The callback receives a position in mShownTableItems.
            mAdapter = new DataSelectListAdapter(this, mExcel, mType, mCurrRowCount, integer -> {
                // In multi-select the header shows the confirm button while anything is selected
                // and the scan button otherwise.
                if (mType == PreViewType.MultiSelect) {
                    mAdapter.notifyDataSetChanged();
                    List<Integer> selectedItems = mAdapter.getSelectedItems();
                    if (selectedItems != null && selectedItems.size() > 0) {
                        if (mScanView != null) {
                            mScanView.setVisibility(View.GONE);
                        }

                        if (mConfirmView != null) {
                            mConfirmView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mScanView != null) {
                            mScanView.setVisibility(View.VISIBLE);
                        }

                        if (mConfirmView != null) {
                            mConfirmView.setVisibility(View.GONE);
                        }
                    }
                } else if (mType == PreViewType.SingleSelect) {
                    // Position 0 is the header row, so only data rows return a result.
                    if (integer > 0) {
                        int rowNum = mShownTableItems.get(integer).mRowNum;
                        if (this.mLabelControl != null && this.mLabelControl.isMultiRowPrint()) {
                            int eachColNumb = this.mLabelControl.getEachPageNum();
                            if (eachColNumb > 0) {
                                // Turns a row back into a page: row 5 with 2 rows per page gives
                                // ceil(2.5) = 3.
                                rowNum = (int) Math.ceil(rowNum / (double) eachColNumb);
                            }

                        }
                        DzArrayList<Integer> dzArrayList = new DzArrayList<>();
                        dzArrayList.add(rowNum);
                        Collections.sort(dzArrayList);//升序排序
                        DataSelectPreViewInfo dataSelectPreViewInfo = new DataSelectPreViewInfo();
                        dataSelectPreViewInfo.mPages = dzArrayList;
                        onOk(dataSelectPreViewInfo);
                        finish();
                    }
                }
            });
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Sets the localized texts; called again from onLanguageChanged.
     */
    private void refreshShownContent() {
        mInputEdit.setHint(R.string.wd_search_column);
        mConfirmView.setText(R.string.DzCommon_confirm);
        mEmptyTipView.setText(DzResource.getString(R.string.DzCommon_data_not_found_data_column));
    }

    /**
     * Writes the scanned text into the search box once ScanManger reports success, which triggers
     * the search through the text watcher.
     */
    public void onScanClick(View view) {
        new DBHuaWeiCameraScanner().start(this, new DBScanner.OnScannerListener() {

            @Override
            public void onOk(DBScanner.ScanResult scanResult) {
                if (scanResult != null) {
                    ScanManger.sScanManger.onScanOK(DataSelectPreViewActivity.this, scanResult.mText, result -> mInputEdit.setText(scanResult.mText));
                }
            }
        });
    }

    public void onRefreshClick(View view) {
        refreshListView();
    }

    /**
     * Rebuilds all rows from the sheet and resets the filtered list to the full list, whatever
     * text is in the search box.
     */
    private void refreshView() {
        mSearchedItems = mTableItems = getTableItems();
        refreshListView();
    }

    /**
     * Does nothing when no adapter exists, for example in the empty state.
     */
    private void refreshListView() {
        if (mAdapter == null) {
            return;
        }
        mShownTableItems.clear();
        mShownTableItems.addAll(mSearchedItems);
        // Header goes in after the rows so it always sits at position 0.
        mShownTableItems.add(0, this.getHeaderItem());

        mAdapter.setContents(mShownTableItems);
        // Reapplies the preselected pages each time the list is rebuilt, including after a search.
        mAdapter.setSelectItems(mSelectedPages);
        mAdapter.notifyDataSetChanged();

        DzHandler mainHandler = DzHandler.getMainHandler();
        // Posted with a delay so it runs after the list has laid out and its visible positions are
        // known.
        mainHandler.postDelayed(() -> moveToPosition(mLinearLayoutManager, mRecyclerView, mCurrRowCount), 300);
    }

    /**
     * Scrolls so that position n ends up near the middle of the screen. With positions 0 to 10
     * visible, half is 5; for n = 40 among 100 items, 10 - 5 <= 40, so it scrolls to 45, and 40
     * lands about five rows above the bottom edge.
     */
    private void moveToPosition(LinearLayoutManager mLinearLayoutManager, RecyclerView mRecyclerView, int n) {

        int firstItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        int lastItem = mLinearLayoutManager.findLastVisibleItemPosition();
        int half = (lastItem - firstItem) / 2;
        int all = mShownTableItems.size();
        int goToPosition = 0;
        // Targets near either end just go to the first or last item.
        if (n < half) {
            goToPosition = 0;
        } else if (n > all - half - 1) {
            goToPosition = all - 1;
        } else if (lastItem - half <= n) {// 跳转位置在 下半段
            goToPosition = n + half;
        } else {// 跳转位置在 上半段
            goToPosition = n - half;
        }
        mRecyclerView.scrollToPosition(goToPosition);
    }

    /**
     * Builds the header item as row 0 from a copy of the sheet's headers, with no images; with no
     * sheet it returns a blank item.
     */
    private TableItem getHeaderItem() {
        TableItem item = new TableItem();
        if (mCurrSheet == null) {
            return item;
        }
        List<String> headers = new ArrayList<String>(mCurrSheet.headers);
        item.mRowNum = 0;
        item.maxLineNum = headers.size();
        item.mBitmapMap = new HashMap<Integer, String>();
        item.mContentMap = getContentMap(headers, headers.size());
        return item;
    }

    /**
     * Maps each column index to its header, padding with empty strings up to maxLineNum; returns
     * null when there are no headers.
     */
    public Map<Integer, String> getContentMap(List<String> headers, int maxLineNum) {

        if (headers == null || headers.size() == 0) {
            return null;
        }


        Map<Integer, String> contentMap = new HashMap<>();
        for (int i = 0; i < maxLineNum; i++) {
            if (i < headers.size()) {
                contentMap.put(i, headers.get(i));
            } else {
                contentMap.put(i, "");
            }

        }
        return contentMap;
    }

    /**
     * The matcher reads the search text when it is created, so each call filters by the current
     * contents of the box.
     */
    private void onDataSearch() {
        TableItemMatcher matcher = new TableItemMatcher();
        mSearchedItems = new ArrayList<>();
        matcher.match(mTableItems, mSearchedItems);
        refreshListView();
    }

    /**
     * Builds one item per sheet row from 1 up to rowEnd minus 1; row 0 is not included, since the
     * header item covers it.
     */
    private List<TableItem> getTableItems() {
        List<TableItem> tableItems = new ArrayList<>();
        if (mCurrSheet == null) {
            return tableItems;
        }
        List<List<String>> cellTexts = mCurrSheet.cellTexts;
        Map<String, String> cellImages = mCurrSheet.cellImages;
        int headerCount = 0;
        if (mCurrSheet.headers != null) {
            headerCount = mCurrSheet.headers.size();
        }

        for (int i = 1; i < mCurrSheet.rowEnd; i++) {

            Map<Integer, String> bitmapUrlMap = new HashMap<Integer, String>();
            Map<Integer, String> contentMap = new HashMap<Integer, String>();
            List<String> rowData = new ArrayList<String>();

            if (cellTexts != null && i < cellTexts.size() && cellTexts.get(i) != null) {
                rowData = cellTexts.get(i);
            }
            int maxLineNum = headerCount;
            // Columns are limited to the header count; rows that are shorter get empty strings and
            // extra cells are ignored.
            for (int j = 0; j < maxLineNum; j++) {
                // Image keys are 1-based "row_column": i = 1, j = 0 gives "2_1".
                String key = (i + 1) + "_" + (j + 1);
                if (cellImages.containsKey(key)) {
                    // A cell with an image goes only into the bitmap map, so the search never
                    // matches it.
                    bitmapUrlMap.put(j, cellImages.get(key));//图片
                } else {
                    if (j < rowData.size()) {
                        contentMap.put(j, rowData.get(j));
                    } else {
                        contentMap.put(j, "");
                    }

                }
            }

            TableItem item = new TableItem();
            item.mRowNum = i;
            item.maxLineNum = maxLineNum;
            item.mContentMap = contentMap;
            item.mBitmapMap = bitmapUrlMap;
            tableItems.add(item);
        }
        return tableItems;
    }

    private void initEvents() {
        // Returns true, so every editor action is consumed; only the search action also hides the
        // keyboard and searches.
        mInputEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                DzSoftInput.hide(mInputEdit);
                onDataSearch();
            }
            return true;
        });
    }

    /**
     * Clearing the text fires the watcher, which brings back the full list.
     */
    public void onEditClearClick(View view) {
        mInputEdit.setText("");
    }

    public void onSelectConfirmClick(View view) {
        // Sorts the shared static list in place, nulls first, so the print-count screen and the
        // result use ascending pages.
        mSelectedPages.sort((o1, o2) -> {
            if (o1 == null) {
                return o2 == null ? 0 : -1;
            } else if (o2 == null) {
                return 1;
            }
            return Integer.compare(o1, o2);
        });
        DataSetPrintNumActivity.show(this, mLabelControl, mSelectedPages,
                new DzActivity.OnProgressListener() {
                    @Override
                    public void onOk(Activity activity, Object data) {
                        if (data instanceof DataSetPrintNumActivity.DataSetPrintNumInfo) {
                            DzArrayList<Integer> printNumList = ((DataSetPrintNumActivity.DataSetPrintNumInfo) data).printNumList;
                            DzArrayList<Integer> pages = new DzArrayList<>();

                            if (printNumList != null) {
                                // Count i + 1 belongs to selected page i, and index 0 is not used.
                                // Pages [2, 5] with counts [x, 3, 1] give [2, 2, 2, 5]; a page
                                // with no count entry is dropped.
                                for (int i = 0; i < mSelectedPages.size(); i++) {
                                    int page = mSelectedPages.get(i);
                                    if (printNumList.size() > i + 1) {
                                        int num = printNumList.get(i + 1);
                                        for (int j = 0; j < num; j++) {
                                            pages.add(page);
                                        }
                                    }
                                }
                            }
                            DataSelectPreViewInfo dataSelectPreViewInfo = new DataSelectPreViewInfo();
                            dataSelectPreViewInfo.mPages = pages;
                            DataSelectPreViewActivity.this.onOk(dataSelectPreViewInfo);
                            DataSelectPreViewActivity.this.finish();
                        }
                    }
                });
    }

    @Override
    public void onLanguageChanged() {
        super.onLanguageChanged();
        if (mInputEdit != null) {
            refreshShownContent();
        }
        refreshView();
    }

    /**
     * Page numbers returned to the caller; after multi-select a page appears once per copy to
     * print.
     */
    public static class DataSelectPreViewInfo {
        public DzArrayList<Integer> mPages;
    }

    /**
     * Inner class because it reads mInputEdit. It splits the text with the whitespace characters
     * passed to DzString.split and keeps the non-empty terms.
     */
    class TableItemMatcher {
        final String mCondition = mInputEdit.getText().toString();
        final DzArrayList<String> mCondStrings = new DzArrayList<>();

        TableItemMatcher() {
            String[] strings = DzString.split(mCondition, " \t\r\n");
            if (strings != null) {
                for (String s : strings) {
                    if (!TextUtils.isEmpty(s)) {
                        mCondStrings.add(s);
                    }
                }
            }
        }

        /**
         * Every term must appear in some cell (AND across terms). With no terms, or an item
         * without a content map, the item matches.
         */
        boolean match(TableItem table) {
            if (table == null) {
                return false;
            }
            Map<Integer, String> contentMap = table.mContentMap;

            if (mCondStrings.size() > 0) {
                for (String cond : mCondStrings) {
                    if (contentMap != null && !match(contentMap, cond)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Collects matching items, sorts them with TableItemComparator, which compares row numbers
         * as strings using DzFile.nameComparator, and appends them to listItems without clearing
         * it.
         */
        void match(List<TableItem> tables, List<TableItem> listItems) {
            // 先使用临时变量将符合条件的表信息放入
            DzArrayList<TableItem> arr = new DzArrayList<>();
            if (tables != null) {
                for (TableItem i : tables) {
                    if (match(i)) {
                        arr.add(i);
                    }
                }
            }

            // 排序后放入目的列表
            arr.sort(TableItemComparator);
            listItems.addAll(arr);
        }

        /**
         * Case-sensitive substring test on each non-empty cell value; true as soon as one cell
         * contains the term.
         */
        boolean match(Map<Integer, String> map, String cond) {
            if (map != null) {
                for (Map.Entry<Integer, String> entry : map.entrySet()) {
                    String value = entry.getValue();
                    if (!DzString.isEmpty(value) && value.contains(cond)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // 排序用
    public static final Comparator<TableItem> TableItemComparator = (o1, o2) -> DzFile.nameComparator.compare(String.valueOf(o1.mRowNum), String.valueOf(o2.mRowNum));
}
