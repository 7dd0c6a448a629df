/*
 * Lets the user set how many copies to print for each chosen spreadsheet row. onCreateView runs
 * initData before findView because the adapter is built from the items and counts that initData
 * produces. initData builds a TableItem for each listed row index, puts a header item first,
 * starts each count at 1 and reports the counts at once. The adapter's onPrintNumChanged lowers,
 * sets or raises one count, or all of them for position 0, keeps values within 1 to 500, replaces
 * the count list and reports it through OnDataSetPrintNumberListener.
 */
package com.syrovia.weidabase.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzArrayList;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.excel.DataInfo;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzBaseFragment;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.DataSetPrintNumAdapter;
import com.syrovia.weidabase.data.TableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置每行打印数据的份数
 */
public class DataSetPrintNumberFragment extends DzBaseFragment {
    /**
     * Upper bound for a copy count; it is passed to the adapter together with minPrintNum, and the
     * change handler clamps to it.
     */
    private final int maxPrintNum = 500;
    private final int minPrintNum = 1;
    private final CmActivity mContext;
    private final LabelControl mLabelControl;
    /**
     * Sheet row indices to show; only these rows get items, so [2, 5] yields two data items plus
     * the header.
     */
    private final List<Integer> mDataIndexList;
    private final OnDataSetPrintNumberListener mListener;
    private List<TableItem> mTableItems;
    private DataSetPrintNumAdapter mAdapter;
    /**
     * One count per displayed position, header included; after initData each change swaps in a new
     * list, so a list already sent to the listener keeps its values.
     */
    private DzArrayList<Integer> mPrintNumList;
    private DzExcel.DzSheet mSheet;
    private DzExcel mExcel;
    private TextView mTitleView;

    public DataSetPrintNumberFragment(CmActivity mContext, LabelControl mLabelControl, List<Integer> dataIndexList, OnDataSetPrintNumberListener listener) {
        this.mContext = mContext;
        this.mLabelControl = mLabelControl;
        this.mDataIndexList = dataIndexList;
        this.mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_data_set_print_num, container, false);
        initData();
        findView(view);
        return view;
    }

    @Override
    public void refreshContentWidthLanguage() {

    }

    private void findView(View view) {
        RecyclerView mRecyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // type selects the action: 0 lowers by one, 1 sets to num, 2 raises by one. Position 0 is
        // the header row and applies the action to every entry; another position changes only the
        // entry with that index.
        mAdapter = new DataSetPrintNumAdapter(mContext, mExcel, mTableItems, mPrintNumList, maxPrintNum, minPrintNum) {
            @Override
            public void onPrintNumChanged(int position, int num, int type) {
                DzArrayList<Integer> temp = new DzArrayList<>();
                if (type == 0) { // 减少
                    if (position == 0) {// 全部减
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            // Bulk decrease stops at 1: counts 3 and 1 become 2 and 1.
                            int s = mPrintNumList.get(i) - 1;
                            if (s <= 1) {
                                s = 1;
                            }
                            temp.add(s);
                        }
                    } else {// 单个减
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            int s = mPrintNumList.get(i);
                            if (position == i) {
                                s--;
                                if (s <= 1) {
                                    s = 1;
                                }
                            }
                            temp.add(s);
                        }
                    }
                } else if (type == 1) { // 输入
                    if (position == 0) {// 全部改
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            // Bulk input writes one clamped value to every entry: 750 gives 500,
                            // and 0 or a negative value gives 1.
                            int s = num;
                            if (s >= maxPrintNum) {
                                s = maxPrintNum;
                            } else if (s <= 1) {
                                s = 1;
                            }
                            temp.add(s);
                        }
                    } else {// 单个改
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            int s = mPrintNumList.get(i);
                            if (position == i) {
                                s = num;
                            }
                            // The clamp runs on each entry, not only the edited one.
                            if (s >= maxPrintNum) {
                                s = maxPrintNum;
                            } else if (s <= 1) {
                                s = 1;
                            }
                            temp.add(s);
                        }
                    }
                } else if (type == 2) { // 增加
                    if (position == 0) {// 全部加
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            // Bulk increase caps at 500: 499 becomes 500 and 500 stays 500.
                            int s = mPrintNumList.get(i) + 1;
                            if (s >= maxPrintNum) {
                                s = maxPrintNum;
                            }
                            temp.add(s);
                        }
                    } else {// 单个加
                        for (int i = 0; i < mPrintNumList.size(); i++) {
                            int s = mPrintNumList.get(i);
                            if (position == i) {
                                s++;
                                if (s >= maxPrintNum) {
                                    s = maxPrintNum;
                                }
                            }
                            temp.add(s);
                        }
                    }
                }
                // The new list reaches the adapter through setNumList and the listener through
                // onDataChange.
                mPrintNumList = temp;
                mAdapter.setNumList(mPrintNumList);
                mAdapter.notifyDataSetChanged();

                // 回调数据
                onDataChange();
            }
        };
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Sends the current count list: once with all 1s at the end of initData and again after each
     * change.
     */
    private void onDataChange() {
        if (mListener != null) {
            DataSetPrintNumInfo info = new DataSetPrintNumInfo();
            info.printNumList = mPrintNumList;
            mListener.onResult(info);
        }
    }

    public interface OnDataSetPrintNumberListener {
        void onResult(DataSetPrintNumInfo info);
    }

    public static class DataSetPrintNumInfo {
        public DzArrayList<Integer> printNumList;
    }

    /**
     * Returns without building any list when the label, its data info or its sheet is missing; the
     * sheet comes straight from DataInfo.
     */
    private void initData() {
        if (mLabelControl == null) {
            return;
        }
        DataInfo dataInfo = mLabelControl.getDataSheet();
        if (dataInfo == null) {
            return;
        }
        mSheet = dataInfo.mSheet;
        mExcel = dataInfo.mExcel;
        if (mSheet == null) {
            return;
        }

        mTableItems = new ArrayList<>();
        mPrintNumList = new DzArrayList<>();

        List<List<String>> dataList = mSheet.cellTexts;
        Map<String, String> imgData = mSheet.cellImages;
        int maxHeaderNum = 0;
        if (mSheet.headers != null) {
            maxHeaderNum = mSheet.headers.size();
        }

        // Walks sheet rows 1 up to rowEnd - 1, skipping index 0, and keeps only listed indices;
        // each kept row gets as many columns as there are headers, with image cells in the bitmap
        // map and empty strings for missing text.
        for (int i = 1; i < mSheet.rowEnd; i++) {
            if (!mDataIndexList.contains(i)) {
                continue;
            }
            Map<Integer, String> bitmapMap = new HashMap<>();
            Map<Integer, String> contentMap = new HashMap<>();
            List<String> columnList = new ArrayList<>();
            if (dataList != null) {
                if (i < dataList.size() && dataList.get(i) != null) {
                    columnList = dataList.get(i);
                }
            }
            for (int j = 0; j < maxHeaderNum; j++) {
                // cellImages keys are one-based "row_column": row index 5, column index 1 gives
                // "6_2".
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
            mTableItems.add(item);
            mPrintNumList.add(1);
        }
        // The header goes to position 0 of the items while one more 1 is appended to the counts;
        // both lists end up the same length, and every count is still 1.
        mTableItems.add(0, getHeaderItem());
        mPrintNumList.add(1);
        onDataChange();
    }

    /**
     * Runs only after initData has found mSheet; missing headers give an empty list, for which
     * getContentMap returns null.
     */
    private TableItem getHeaderItem() {
        TableItem item = new TableItem();
        List<String> bodyList = mSheet.headers != null ? new ArrayList<>(mSheet.headers) : new ArrayList<String>();
        item.mRowNum = 0;
        item.maxLineNum = bodyList.size();
        item.mBitmapMap = new HashMap<>();
        item.mContentMap = getContentMap(bodyList, bodyList.size());
        return item;
    }

    /**
     * Maps column index to header text, padding with empty strings up to maxLineNum; a null or
     * empty source returns null.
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

}
