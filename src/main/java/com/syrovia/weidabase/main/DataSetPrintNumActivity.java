/*
 * Shows the rows chosen from a label's data sheet as a list in which the user sets a print count
 * for each row, then returns those counts. The static show method stores the label control and the
 * selected row indexes, then launches the screen. onCreate builds one table item per selected row
 * plus a header item at position 0, with a matching count list that starts at 1 for every entry.
 * The adapter reports step and edit events through onPrintNumChanged, which rebuilds the count
 * list, and the confirm option hands the final list to onOk.
 */
package com.syrovia.weidabase.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzArrayList;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.excel.DataInfo;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.DataSetPrintNumAdapter;
import com.syrovia.weidabase.base.BaseActivity;
import com.syrovia.weidabase.data.TableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置数据打印份数界面
 */
@SuppressWarnings("unchecked")
public class DataSetPrintNumActivity extends BaseActivity {

    /**
     * Result passed to onOk; printNumList holds one count per list position, with the header slot
     * first.
     */
    public static class DataSetPrintNumInfo {
        public DzArrayList<Integer> printNumList;
    }
    /**
     * Static so that show can hand these values to the instance the framework creates later; they
     * hold whatever the most recent show call stored.
     */
    private static LabelControl mLabelControl;
    private static DzArrayList<Integer> mDataIndexList;

    private DzExcel.DzSheet mSheet;
    private DzExcel mExcel;
    /**
     * Has the same length as mTableItems after initData, because each added item also adds one
     * entry. Index 0 belongs to the header row, which onPrintNumChanged treats as the control for
     * all rows.
     */
    private DzArrayList<Integer> mPrintNumList;
    private List<TableItem> mTableItems;
    private TextView mTitleView;
    private DataSetPrintNumAdapter mAdapter;
    /**
     * Bounds for a count; onPrintNumChanged clamps each changed count into 1..500.
     */
    private final int maxPrintNum = 500;
    private final int minPrintNum = 1;
    /**
     * This is the entry point to use, because initData reads the static fields it sets.
     */
    public static void show(Context context, LabelControl labelControl, DzArrayList<Integer> dataIndexList,
                            DzActivity.OnProgressListener listener) {
        mLabelControl = labelControl;
        mDataIndexList = dataIndexList;
        DzActivity.show(DataSetPrintNumActivity.class, context, listener);
    }

    /**
     * The order matters: findView passes the lists built by initData to the adapter, and
     * refreshShownContent needs the title view that findView finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_set_print_num);
        initData();
        findView();
        refreshShownContent();
    }

    private void findView() {
        setBackIconOnly(R.drawable.icon_title_back);
        mTitleView = findViewById(R.id.title_mainname);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new DataSetPrintNumAdapter(this, mExcel, mTableItems, mPrintNumList, maxPrintNum, minPrintNum) {
            @Override
            public void onPrintNumChanged(int position, int num, int type) {
                DzArrayList<Integer> printNumList = new DzArrayList<>();
                if (type == 0) { // 减
                    if (position == 0) { // 全减
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            int printNum = mPrintNumList.get(i);
                            printNum --;
                            if (printNum <= 1) {
                                printNum = 1;
                            }
                            printNumList.add(printNum);
                        }
                    } else {
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            int printNum = mPrintNumList.get(i);
                            if (position == i) {
                                printNum --;
                                if (printNum <= 1) {
                                    printNum = 1;
                                }
                            }
                            printNumList.add(printNum);
                        }
                    }
                } else if (type == 1) { // 更新
                    if (position == 0) { // 全部更新
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            // Every entry, the header slot included, takes num clamped to the
                            // range, so num 0 gives all 1 and num 700 gives all 500.
                            int printNum = num;
                            if (printNum >= maxPrintNum) {
                                printNum = maxPrintNum;
                            } else if (printNum <= minPrintNum) {
                                printNum = minPrintNum;
                            }
                            printNumList.add(printNum);
                        }
                    } else {
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            int printNum = mPrintNumList.get(i);
                            if (position == i) {
                                printNum = num;
                            }
                            // Clamping runs on every entry, but only the edited one can be out of
                            // range. For example, num 700 at position 2 turns [1, 3, 5] into [1,
                            // 3, 500].
                            if (printNum >= maxPrintNum) {
                                printNum = maxPrintNum;
                            } else if (printNum <= 1) {
                                printNum = 1;
                            }
                            printNumList.add(printNum);
                        }
                    }
                } else if (type == 2) { // 加
                    if (position == 0) { // 全增
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            int printNum = mPrintNumList.get(i);
                            printNum ++;
                            if (printNum >= maxPrintNum) {
                                printNum = maxPrintNum;
                            }
                            printNumList.add(printNum);
                        }
                    } else {
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            int printNum = mPrintNumList.get(i);
                            if (position == i) {
                                printNum ++;
                                if (printNum >= maxPrintNum) {
                                    printNum = maxPrintNum;
                                }
                            }
                            printNumList.add(printNum);
                        }
                    }

                }
                // notifyDataSetChanged redraws all rows, which is needed when position 0 changed
                // every count.
                mPrintNumList = printNumList;
                mAdapter.setNumList(mPrintNumList);
                mAdapter.notifyDataSetChanged();
            }
        };
        recyclerView.setAdapter(mAdapter);
    }

    private void refreshShownContent() {
        mTitleView.setText(DzResource.getString(R.string.wd_number_of_copies));
        setOptionText(Integer.valueOf(R.string.DzCommon_confirm));
    }

    /**
     * Nothing is built when there is no label control or no sheet, which leaves the lists null.
     */
    private void initData() {
        if (mLabelControl != null) {
            DataInfo dataInfo = mLabelControl.getDataSheet();
            if (dataInfo != null) {
                mSheet = dataInfo.mSheet;
                mExcel = dataInfo.mExcel;
            }
            if (mSheet != null) {
                mTableItems = new ArrayList<>();
                mPrintNumList = new DzArrayList<>();
                List<List<String>> cellTexts = mSheet.cellTexts;
                Map<String, String> cellImages = mSheet.cellImages;
                int colCount = 0;
                if (mSheet.headers != null) {
                    colCount = mSheet.headers.size();
                }
                // Row 0 of the sheet is skipped, so only rows from 1 up to rowEnd minus one that
                // appear in the chosen indexes become items, in ascending row order.
                for (int i = 1; i < mSheet.rowEnd; i++) {
                    if (mDataIndexList.contains(i)) {
                        Map<Integer, String> bitmapMap = new HashMap<>();
                        Map<Integer, String> contentMap = new HashMap<>();
                        List<String> data = new ArrayList<>();
                        if (cellTexts != null && i < cellTexts.size() && cellTexts.get(i) != null) {
                            data = cellTexts.get(i);
                        }
                        int j = 0;
                        while (j < colCount) {
                            j += 1;
                            // Image keys use the 1-based row and column, so sheet row i = 2 at
                            // column index 0 looks up "3_1". An image at that cell takes the place
                            // of its text, and columns past the end of the row's text get an empty
                            // string.
                            String key = (i + 1) + "_" + j;
                            if (cellImages.containsKey(key)) {
                                bitmapMap.put(j - 1, cellImages.get(key));
                            } else if (j - 1 < data.size()) {
                                contentMap.put(j - 1, data.get(j - 1));
                            } else {
                                contentMap.put(j - 1, "");
                            }
                        }
                        TableItem tableItem = new TableItem();
                        tableItem.mRowNum = i;
                        tableItem.maxLineNum = colCount;
                        tableItem.mContentMap = contentMap;
                        tableItem.mBitmapMap = bitmapMap;
                        mTableItems.add(tableItem);
                        mPrintNumList.add(1);
                    }
                }
                // The header goes to the front while its count is appended at the end; every count
                // is 1 at this point, so the two lists still match position for position.
                mTableItems.add(0, getHeaderItem());
                mPrintNumList.add(1);
            }
        }
    }

    /**
     * Builds the position-0 item from a copy of the sheet headers, with no images; when there are
     * no headers its content map is null.
     */
    private TableItem getHeaderItem() {
        TableItem tableItem = new TableItem();
        List<String> headers = mSheet.headers != null ? new ArrayList<>(mSheet.headers) : new ArrayList<String>();
        tableItem.mRowNum = 0;
        tableItem.maxLineNum = headers.size();
        tableItem.mBitmapMap = new HashMap<>();
        tableItem.mContentMap = getContentMap(headers, headers.size());
        return tableItem;
    }

    /**
     * Returns null for null or empty data. Otherwise it maps each index below maxLineNum to the
     * text at that index and pads with empty strings, so [A, B] with 3 gives {0: A, 1: B, 2: ""}.
     */
    public Map<Integer, String> getContentMap(List<String> data, int maxLineNum) {
        if (data == null || data.size() == 0) {
            return null;
        }
        Map<Integer, String> contentMap = new HashMap<>();
        for (int i = 0; i < maxLineNum; i++) {
            if (i < data.size()) {
                contentMap.put(i, data.get(i));
            } else {
                contentMap.put(i, "");
            }
        }
        return contentMap;
    }

    @Override
    public void onTitleOptionClick(View v) {
        DataSetPrintNumInfo printNumInfo = new DataSetPrintNumInfo();
        printNumInfo.printNumList = mPrintNumList;
        onOk(printNumInfo);
        finish();
    }

    @Override
    public void onLanguageChanged() {
        super.onLanguageChanged();
        refreshShownContent();
    }
}
