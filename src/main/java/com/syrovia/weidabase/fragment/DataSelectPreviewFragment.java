/*
 * Shows the rows of the label's bound spreadsheet sheet in a searchable list and reports the rows
 * or pages the user picks. onCreateView runs initData, which resolves the sheet and start row from
 * the LabelControl and wires the views. When data exists, it also builds one TableItem per data
 * row through refreshView. refreshListView copies the current search result into mShownTableItems
 * behind a header item made from the sheet headers, hands it to the adapter and scrolls toward the
 * start row after a delay. Typing, the search key or a scan filter rows through TableItemMatcher,
 * and adapter clicks are passed on to OnDataSelectChangeListener.
 */
package com.syrovia.weidabase.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.basescanner.DBHuaWeiCameraScanner;
import com.syrovia.basescanner.DBScanner;
import com.syrovia.cloud.scan.ScanManger;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzIntegerComparator;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.excel.DataInfo;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzSoftInput;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.DataSelectListAdapter;
import com.syrovia.weidabase.data.PreViewType;
import com.syrovia.weidabase.data.TableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择行打印数据
 */
public class DataSelectPreviewFragment extends DzBaseFragment {
    /**
     * Orders items by handing their row numbers, converted to strings, to DzFile.nameComparator;
     * search results are sorted with it.
     */
    public static final Comparator<TableItem> TableItemComparator = (lhs, rhs) -> DzFile.nameComparator.compare(String.valueOf(lhs.mRowNum), String.valueOf(rhs.mRowNum));
    private final CmActivity mContext;
    private final LabelControl mLabelControl;
    private final PreViewType mType;
    private final OnDataSelectChangeListener mListener;
    /**
     * Pages given by the caller; the first one sets the initial scroll row, and the list is passed
     * to the adapter's setSelectItems on each list refresh.
     */
    private final List<Integer> mSelectedPages;
    /**
     * The list the adapter displays: index 0 is always the header item and data rows follow, so
     * adapter positions index straight into this list.
     */
    private final List<TableItem> mShownTableItems = new ArrayList<>();
    private TextView mEmptyTipView;
    private RecyclerView mRecyclerView;
    private EditText mInputEdit;
    /**
     * All data rows of the sheet, built once by refreshView; each search filters from this list,
     * and mSearchedItems holds the current result.
     */
    private List<TableItem> mTableItems;
    private List<TableItem> mSearchedItems;
    private DzExcel mExcel;
    private DzExcel.DzSheet mCurrSheet;
    /**
     * Set when the label, data info, workbook or sheet list is missing; it switches the layout to
     * the empty tip and skips event wiring and list building.
     */
    private boolean mIsShownEmptyView;
    /**
     * Row to scroll to and to give the adapter; it starts as a page number and is scaled to a row
     * count in multi-row printing.
     */
    private int mCurrRowCount = 0;
    private DataSelectListAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    public DataSelectPreviewFragment(CmActivity mContext, LabelControl mLabelControl, PreViewType type, DzArrayList<Integer> pages, OnDataSelectChangeListener listener) {
        this.mContext = mContext;
        this.mLabelControl = mLabelControl;
        this.mType = type;
        this.mSelectedPages = pages;
        this.mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_data_select, container, false);
        initData(view);
        return view;
    }

    @Override
    public void refreshContentWidthLanguage() {

    }

    /**
     * With no LabelControl this returns before findView, so the inflated layout comes back without
     * listeners or adapter. Otherwise the order matters: onDataInfoChanged must set the empty flag
     * and sheet before findView chooses between list and empty view, and findView must assign
     * mInputEdit and mEmptyTipView before refreshShownContent uses them.
     */
    private void initData(View view) {
        if (mLabelControl == null) {
            mIsShownEmptyView = true;
            return;
        }
        DataInfo dataInfo = mLabelControl.getDataSheet();
        onDataInfoChanged(dataInfo);
        findView(view);
        refreshShownContent();
        if (!mIsShownEmptyView) {
            initEvents();
            refreshView();
        }
    }

    /**
     * Resolves mExcel, mCurrSheet and mCurrRowCount from the label's data binding; a missing data
     * info, workbook or sheet list sets the empty flag and stops early.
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

        List<DzExcel.DzSheet> sheetList = mExcel.listSheets;

        if (sheetList == null) {
            mIsShownEmptyView = true;
            return;
        }

        String sheetName = dataInfo.mSheetId;

        // An empty sheet id falls back to the first sheet of the workbook; otherwise the sheet is
        // looked up by name.
        if (DzString.isEmpty(sheetName)) {
            mCurrSheet = sheetList.get(0);
        } else {
            mCurrSheet = mExcel.getSheet(sheetName);
        }

        if (mSelectedPages != null && mSelectedPages.size() > 0) {
            mCurrRowCount = mSelectedPages.get(0);
        } else {
            mCurrRowCount = mLabelControl.getCurrPageNo();
        }

        // In multi-row printing a page holds several rows, so the page number is scaled to a row
        // count: page 3 with 4 rows per page gives 12.
        if (mLabelControl != null && mLabelControl.isMultiRowPrint()) {
            mCurrRowCount *= mLabelControl.getEachPageNum();
        }
    }

    private void findView(View view) {
        IOSImageView mBackImg = view.findViewById(R.id.title_main_left);
        // The title's left icon redraws the list from the current search result rather than
        // closing the fragment.
        mBackImg.setOnClickListener(v -> refreshListView());

        IOSImageView mScanImg = view.findViewById(R.id.img_scan);
        mScanImg.setOnClickListener(v -> onScanClick());

        mInputEdit = view.findViewById(R.id.edit_search);
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit reruns the search, so the list filters as the user types.
                onDataSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        LinearLayout emptyView = view.findViewById(R.id.empty_view);
        mEmptyTipView = emptyView.findViewById(R.id.tip_content);

        mRecyclerView = view.findViewById(R.id.data_item_recycler);

        if (mRecyclerView == null) {
            return;
        }

        if (mIsShownEmptyView) {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            mLinearLayoutManager = new LinearLayoutManager(mContext);
            mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            // The callback gets the adapter position. MultiSelect refreshes the adapter and
            // reports its selected items sorted ascending; SingleSelect reports the clicked row
            // converted to a page number.
            mAdapter = new DataSelectListAdapter(mContext, mExcel, mType, mCurrRowCount, position -> {
                if (mType == PreViewType.MultiSelect) {
                    DataSelectPreViewInfo info = new DataSelectPreViewInfo();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                        List<Integer> tempList = mAdapter.getSelectedItems();
                        tempList.sort(new DzIntegerComparator());
                        info.mPages = tempList;
                    }
                    if (mListener != null) {
                        mListener.onSelected(info);
                    }
                } else if (mType == PreViewType.SingleSelect) {
                    // Position 0 is the header item, so clicks on it are ignored.
                    if (position <= 0) {
                        return;
                    }
                    int rowNum = mShownTableItems.get(position).mRowNum;
                    if (mLabelControl != null && mLabelControl.isMultiRowPrint()) {
                        int multiNum = mLabelControl.getEachPageNum();
                        // A row maps to its page by rounding the division up: row 5 with 4 rows
                        // per page gives ceil(1.25) = 2, while row 4 gives page 1.
                        if (multiNum > 0) {
                            rowNum = (int) Math.ceil((double) rowNum / multiNum);
                        }
                    }
                    DzArrayList<Integer> pages = new DzArrayList<>();
                    pages.add(rowNum);
                    Collections.sort(pages);
                    DataSelectPreViewInfo info = new DataSelectPreViewInfo();
                    info.mPages = pages;
                    if (mListener != null) {
                        mListener.onSelected(info);
                    }
                }
            });
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private void refreshShownContent() {
        mInputEdit.setHint(R.string.wd_search_column);
        mEmptyTipView.setText(DzResource.getString(R.string.DzCommon_data_not_found_data_column));
    }

    /**
     * Opens the camera scanner and passes a result's text to ScanManger with a callback that
     * writes it into the search box; setting the text fires the text watcher and so a search.
     */
    public void onScanClick() {
        new DBHuaWeiCameraScanner().start(mContext, new DBScanner.OnScannerListener() {
            @Override
            public void onOk(DBScanner.ScanResult sr) {
                if (sr != null) {
                    ScanManger.sScanManger.onScanOK(mContext, sr.mText, v -> mInputEdit.setText(sr.mText));
                }
            }
        });
    }

    private void refreshView() {
        mTableItems = getTableItems();
        // Before any search the result is the full row list itself.
        mSearchedItems = mTableItems;
        refreshListView();
    }

    /**
     * Rebuilds the displayed list from mSearchedItems with the header at position 0, and hands the
     * selection to the adapter again because its content is replaced.
     */
    private void refreshListView() {
        mShownTableItems.clear();
        if (mSearchedItems != null) {
            mShownTableItems.addAll(mSearchedItems);
        }
        mShownTableItems.add(0, getHeaderItem());

        if (mAdapter != null) {
            mAdapter.setContents(mShownTableItems);
            mAdapter.setSelectItems(mSelectedPages);
            mAdapter.notifyDataSetChanged();
        }

        // Posted 300 ms later so the RecyclerView has laid out its children and the layout manager
        // can report visible positions; moveToPosition returns early when no manager was created.
        DzHandler.getMainHandler().postDelayed(() -> moveToPosition(mLinearLayoutManager, mRecyclerView, mCurrRowCount), 300L);
    }

    /**
     * Aims to leave position n near the middle of the visible window; center is half the visible
     * span, 5 when items 0 to 10 are visible. With 101 shown items, n = 3 scrolls to the top, n =
     * 98 exceeds 101 - 5 - 1 = 95 and scrolls to the last item, and n = 50 scrolls to 55: moving
     * down, scrollToPosition leaves its target at the bottom edge, putting 50 about five rows
     * above it.
     */
    private void moveToPosition(LinearLayoutManager manager, RecyclerView mRecyclerView, int n) {
        if (manager == null) {
            return;
        }
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();
        int center = (lastItem - firstItem) / 2;
        int dataSize = mShownTableItems.size();
        if (n < center) {
            mRecyclerView.scrollToPosition(0);
        } else if (n > (dataSize - center - 1)) {
            mRecyclerView.scrollToPosition(dataSize - 1);
        } else {
            if ((lastItem - center) <= n) {
                mRecyclerView.scrollToPosition(n + center);
            } else {
                mRecyclerView.scrollToPosition(n - center);
            }
        }
    }

    /**
     * Builds the row shown at position 0 from the sheet headers; with no sheet or headers it
     * returns a blank TableItem whose fields keep their defaults.
     */
    private TableItem getHeaderItem() {
        TableItem item = new TableItem();
        if (mCurrSheet == null || mCurrSheet.headers == null) {
            return item;
        }
        List<String> bodyList = new ArrayList<>(mCurrSheet.headers);
        item.mRowNum = 0;
        item.maxLineNum = bodyList.size();
        item.mBitmapMap = new HashMap<>();
        item.mContentMap = getContentMap(bodyList, bodyList.size());
        return item;
    }

    /**
     * Maps column index to text, padding with empty strings up to maxLineNum: ["A", "B"] with 3
     * gives {0: "A", 1: "B", 2: ""}. A null or empty source yields null rather than an empty map.
     */
    public Map<Integer, String> getContentMap(@Nullable List<String> sourceMap, int maxLineNum) {
        if (sourceMap == null) {
            return null;
        }
        if (sourceMap.size() == 0) {
            return null;
        }
        Map<Integer, String> data = new HashMap<>();
        for (int i = 0; i < maxLineNum; i++) {
            if (i < sourceMap.size()) {
                data.put(i, sourceMap.get(i));
            } else {
                data.put(i, "");
            }
        }
        return data;
    }

    /**
     * A new matcher is built for each search because it reads the search box text when
     * constructed; results go into a fresh list, so mTableItems is not changed.
     */
    private void onDataSearch() {
        TableItemMatcher matcher = new TableItemMatcher();
        mSearchedItems = new ArrayList<>();
        matcher.match(mTableItems, mSearchedItems);
        refreshListView();
    }

    /**
     * Builds one TableItem per sheet row from index 1 up to rowEnd - 1, skipping the header row at
     * 0. Each row gets as many columns as the sheet has headers, and missing or short rows are
     * padded with empty strings.
     */
    private List<TableItem> getTableItems() {
        List<TableItem> list = new ArrayList<>();
        if (mCurrSheet == null) {
            return list;
        }
        List<List<String>> dataList = mCurrSheet.cellTexts;
        Map<String, String> imgData = mCurrSheet.cellImages;
        int maxHeaderNum = 0;
        if (mCurrSheet.headers != null) {
            maxHeaderNum = mCurrSheet.headers.size();
        }

        for (int i = 1; i < mCurrSheet.rowEnd; i++) {
            Map<Integer, String> bitmapMap = new HashMap<>();
            Map<Integer, String> contentMap = new HashMap<>();
            List<String> columnList = new ArrayList<>();
            if (dataList != null) {
                if (i < dataList.size() && dataList.get(i) != null) {
                    columnList = dataList.get(i);
                }
            }
            for (int j = 0; j < maxHeaderNum; j++) {
                // cellImages keys are one-based "row_column": row index 2, column index 0 gives
                // "3_1". A cell with an image goes only into the bitmap map, so it takes no part
                // in text search.
                String key = (i + 1) + "_" + (j + 1);
                if (imgData.containsKey(key)) {
                    bitmapMap.put(j, imgData.get(key));
                } else if (j < columnList.size()) {
                    contentMap.put(j, columnList.get(j));
                } else {
                    contentMap.put(j, "");
                }
            }
            TableItem item = new TableItem();
            item.mRowNum = i;
            item.maxLineNum = maxHeaderNum;
            item.mContentMap = contentMap;
            item.mBitmapMap = bitmapMap;
            list.add(item);
        }

        return list;
    }


    private void onSelectDataChange() {
        mSelectedPages.sort((o1, o2) -> {
            if (o1 == null) {
                return (o2 == null) ? 0 : -1;
            }
            if (o2 == null) {
                return 1;
            }
            return Integer.compare(o1, o2);
        });
        if (mListener != null) {
            DataSelectPreViewInfo info = new DataSelectPreViewInfo();
            info.mPages = mSelectedPages;
            mListener.onSelected(info);
        }
    }

    private void initEvents() {
        // The search key hides the keyboard and searches again; the listener returns true for
        // every action id, so the search box consumes each editor action.
        mInputEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                DzSoftInput.hide(mInputEdit);
                onDataSearch();
            }
            return true;
        });
    }

    public interface OnDataSelectChangeListener {
        void onSelected(DataSelectPreViewInfo info);
    }

    /**
     * mPages holds the adapter's selected items sorted ascending for MultiSelect, or the single
     * page computed from the clicked row for SingleSelect.
     */
    public static class DataSelectPreViewInfo {
        public List<Integer> mPages;
    }

    /**
     * Keeps the search text as tokens; a row matches when each token is a substring of at least
     * one of its non-empty text cells.
     */
    class TableItemMatcher {
        final String mCondition;
        final DzArrayList<String> mCondStrings;

        TableItemMatcher() {
            mCondStrings = new DzArrayList<>();
            mCondition = mInputEdit.getText().toString();

            // Splits with DzString.split on space, tab, CR and LF and drops empty tokens, so blank
            // input leaves no tokens and every row matches.
            String[] conds = DzString.split(mCondition, " \t\r\n");
            if (conds != null) {
                for (String cond : conds) {
                    if (!TextUtils.isEmpty(cond)) {
                        mCondStrings.add(cond);
                    }
                }
            }
        }

        /**
         * Only a null item is rejected; with no tokens, or with a null content map, the item
         * matches. String.contains makes matching case-sensitive: token "ab" matches "cab" but not
         * "AB".
         */
        boolean match(TableItem item) {
            if (item == null) {
                return false;
            }

            Map<Integer, String> records = item.mContentMap;

            if (mCondStrings.size() > 0) {
                for (String cond : mCondStrings) {
                    if (records != null && !match(records, cond)) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Appends the matches to out sorted by TableItemComparator instead of in input order.
         */
        void match(List<TableItem> in, List<TableItem> out) {
            DzArrayList<TableItem> list = new DzArrayList<>();
            if (in != null) {
                for (TableItem item : in) {
                    if (match(item)) {
                        list.add(item);
                    }
                }
            }
            list.sort(TableItemComparator);
            out.addAll(list);
        }

        boolean match(Map<Integer, String> records, String cond) {
            if (records != null) {
                for (Map.Entry<Integer, String> entry : records.entrySet()) {
                    String content = entry.getValue();
                    if (DzString.isEmpty(content)) {
                        continue;
                    }
                    if (content.contains(cond)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }


}
