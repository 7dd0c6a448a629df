/*
 * Previews a data file as a searchable table with sheet tabs. onCreateView builds the views and
 * then loads the file on a background thread behind a loading dialog. When loading ends, the work
 * moves back to the main thread to pick the current sheet and redraw. If the file is the one bound
 * to the label, the label's own sheet is used. Rows are filtered live by the search box, and row 0
 * is always kept. Sheet changes go to OnDataSheetChangeListener. The refresh button deletes a
 * ".dzedc" file next to the data file and reloads, and the scan button fills the search box from a
 * camera scan.
 */
package com.syrovia.weidabase.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.basescanner.DBHuaWeiCameraScanner;
import com.syrovia.basescanner.DBScanner;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzPermissionUtils;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.excel.DzExcel;
import com.syrovia.excel.DzNetData;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzHandler;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzSoftInput;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.adapter.DataItemAdapter;
import com.syrovia.weidabase.adapter.SheetTitleAdapter;
import com.syrovia.weidabase.data.TableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataFilePreviewFragment extends DzBaseFragment {
    /**
     * Used as the context for the loading dialog, scanner, alert and layout managers.
     */
    private final CmActivity mContext;
    private final String mDataFilePath;
    private ImageView mInputClearView;
    private EditText mInputEdit;
    private LinearLayout mSheetLayout;
    private LinearLayout mEmptyLayout;
    private TextView mEmptyTipView;
    private HorizontalScrollView mDataItemLayout;
    private final LabelControl mLabelControl;
    private final OnDataSheetChangeListener mListener;
    /**
     * Zero-based index into mSheets; it is also the tab index drawn as selected.
     */
    private int mCurrSheetID;
    private List<DzExcel.DzSheet> mSheets;
    private SheetTitleAdapter mSheetTitleAdapter;
    private DataItemAdapter mDataItemAdapter;
    private DzExcel.DzSheet mCurrSheet;
    /**
     * The same list instance is cleared and refilled on each refresh and then handed to the data
     * adapter.
     */
    private final List<TableItem> shownTableItems = new ArrayList<>();
    /**
     * Set when this file's path equals the label's data path, ignoring case; the sheet is then
     * taken from the label.
     */
    private boolean mIsBondedDataFile;
    private DzExcel mExcel;

    public DataFilePreviewFragment(CmActivity context, String dataFilePath, LabelControl labelControl, OnDataSheetChangeListener listener) {
        mContext = context;
        mLabelControl = labelControl;
        mDataFilePath = dataFilePath;
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_data_file_preview, container, false);
        initView(view);
        loadData();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadData() {

        // With an empty path nothing is loaded, and the empty state drawn by initView stays on
        // screen.
        if (DzString.isEmpty(mDataFilePath)) {
            return;
        }
        if (mLabelControl != null) {
            // The bound path is the data directory prefix joined directly with the label's data
            // file name.
            String dataPath = FilePathManager.sDataPath + mLabelControl.getDataFile();
            if (DzString.equalsIgnoreCase(mDataFilePath, dataPath)) {
                mIsBondedDataFile = true;
            }
        }

        // The dialog is dismissed on the main thread when loading ends, or in onDestroyView if the
        // view goes first.
        mLoadingDialog = DzAlertDialog.showLoadingDialog(mContext, null);
        mLoadingDialog.show();

        // mExcel is written on this worker thread and read on the main thread only after the post
        // below.
        new Thread(() -> {
            // Extensions that DzNetData supports are loaded through it; every other file goes to
            // DzExcel.loadFile.
            if (DzNetData.isSupportedExtName(mDataFilePath)) {
                mExcel = DzNetData.loadFile(mDataFilePath, null);
            } else {
                mExcel = DzExcel.loadFile(mDataFilePath, true);
            }

            // Back on the main thread the steps run in order: close the dialog, choose the sheet,
            // then redraw.
            DzHandler.getMainHandler().post(() -> {
                dismissLoadingDialog();
                initData();
                refreshView();
            });
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissLoadingDialog();
    }

    private void initData() {
        // When no workbook was produced, mSheets and mCurrSheet keep their earlier values.
        if (mExcel == null) {
            return;
        }
        mSheets = mExcel.listSheets;
        if (mSheets == null) {
            return;
        }
        int sheetSize = mSheets.size();
        // A sheet is chosen only while the current index is in range; a bound file uses the
        // label's sheet object rather than the list entry.
        if (sheetSize > mCurrSheetID) {
            if (mIsBondedDataFile) {
                mCurrSheet = mLabelControl.getDataSheet().mSheet;
            } else {
                mCurrSheet = mSheets.get(mCurrSheetID);
            }
        }
        if (mIsBondedDataFile) {
            try {
                // The label's sheet id is treated as one-based; for example, "3" gives index 2. A
                // parse failure keeps the previous index.
                mCurrSheetID = Integer.parseInt(mLabelControl.getDataSheet().mSheetId) - 1;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (mListener != null) {
            // The listener is told the sheet index after every load, even when it has not changed.
            mListener.onSheetChanged(mCurrSheetID);
        }
    }

    private void initView(View view) {

        IOSImageView btnRefresh = view.findViewById(R.id.title_main_left);
        btnRefresh.setOnClickListener(v -> {
            // For example, "/x/a.xlsx" leads to deleting "/x/a.xlsx.dzedc" before the file is read
            // again.
            String excelEdFile = mDataFilePath + ".dzedc";
            DzFile.delete(excelEdFile);
            loadData();
        });

        IOSImageView scanBtn = view.findViewById(R.id.img_scan);

        scanBtn.setOnClickListener(v -> {

            DzPermissionUtils.checkCameraPermissionToScan(mContext, new DzPermissionUtils.OnCheckPermissionCallback() {
                @Override
                public void onSuccess() {
                    DBScanner scanner = new DBHuaWeiCameraScanner();
                    scanner.start(mContext, new DBScanner.Params(), new DBScanner.OnScannerListener() {
                        @Override
                        public void onOk(DBScanner.ScanResult scanResult) {
                            if (scanResult != null) {
                                String result = scanResult.mText;
                                if (mInputEdit != null) {
                                    // setText also fires the text watcher, so the view is
                                    // refreshed twice after a scan.
                                    mInputEdit.setText(result);
                                    refreshView();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailed(String message) {
                    // When the camera permission check fails, its message is shown in an alert
                    // with only a close button.
                    new AlertView(null, message, DzResource.getString(R.string.str_close),
                            null,
                            null,
                            mContext,
                            AlertView.Style.Alert,
                            null).show();
                }
            });
        });

        mInputEdit = view.findViewById(R.id.edit_search);
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon follows whether the trimmed text is blank, and every change
                // refilters the rows.
                if (DzString.isTrimEmpty(mInputEdit.getText().toString())) {
                    mInputClearView.setVisibility(View.GONE);
                } else {
                    mInputClearView.setVisibility(View.VISIBLE);
                }
                refreshView();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mInputClearView = view.findViewById(R.id.image_clear);
        // Clearing goes through the text watcher, which hides the icon and refreshes.
        mInputClearView.setOnClickListener(v -> mInputEdit.setText(""));

        mSheetLayout = view.findViewById(R.id.ll_data_sheet);
        RecyclerView sheetTitleRecycler = view.findViewById(R.id.rcv_data_sheet);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        sheetTitleRecycler.setLayoutManager(linearLayoutManager);
        // A tab tap highlights the tab, switches the current sheet, tells the listener and redraws
        // the table.
        mSheetTitleAdapter = new SheetTitleAdapter(position -> {
            mSheetTitleAdapter.setSelectItem(position);
            mSheetTitleAdapter.notifyDataSetChanged();
            if (mSheets != null && mSheets.size() > position) {
                mCurrSheet = mSheets.get(position);
            }
            mCurrSheetID = position;
            if (mListener != null) {
                mListener.onSheetChanged(position);
            }
            if (mSheets != null) {
                mCurrSheet = mSheets.get(mCurrSheetID);
            }
            refreshView();
        });
        sheetTitleRecycler.setAdapter(mSheetTitleAdapter);

        mEmptyLayout = view.findViewById(R.id.empty_view);
        mEmptyTipView = view.findViewById(R.id.tip_content);

        mDataItemLayout = view.findViewById(R.id.hsv_data_item_layout);
        RecyclerView dataItemRecycler = view.findViewById(R.id.data_item_recycler);
        LinearLayoutManager dataItemLayout = new LinearLayoutManager(mContext);
        dataItemLayout.setOrientation(RecyclerView.VERTICAL);
        dataItemRecycler.setLayoutManager(dataItemLayout);

        mDataItemAdapter = new DataItemAdapter(mContext);
        dataItemRecycler.setAdapter(mDataItemAdapter);
        initEvents();
        // Runs before any data is loaded; mSheets and mCurrSheet are still null, so the empty
        // layout shows.
        refreshView();
    }

    private void initEvents() {
        mInputEdit.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search key only hides the keyboard because filtering is already live;
                // returning true consumes every editor action.
                DzSoftInput.hide(mInputEdit);
            }
            return true;
        });
    }

    private void refreshView() {
        // Tabs appear only when the file has two or more sheets.
        if (mSheets != null && mSheets.size() > 1) {
            mSheetLayout.setVisibility(View.VISIBLE);
            refreshTitleView();
        } else {
            mSheetLayout.setVisibility(View.GONE);
        }

        // A missing sheet, or one whose rowStart is not below rowEnd (for example 0 and 0), shows
        // the no-data tip.
        if (mCurrSheet == null || mCurrSheet.rowStart >= mCurrSheet.rowEnd) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mDataItemLayout.setVisibility(View.GONE);
            mEmptyTipView.setText(DzResource.getString(R.string.DzCommon_data_not_found_data_column));
            return;
        }
        List<TableItem> tableItems = getTableItems();
        if (!tableItems.isEmpty()) {
            mDataItemLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            refreshDataItemView(tableItems);
        } else {
            // The tip text is not changed here, so it keeps whatever was set earlier.
            mDataItemLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void refreshTitleView() {
        // Repeats the caller's check so that this method can be called safely on its own.
        if (mSheets == null || mSheets.size() <= 1) {
            return;
        }
        if (mSheetTitleAdapter == null) {
            return;
        }
        mSheetTitleAdapter.setData(mSheets);
        mSheetTitleAdapter.setSelectItem(mCurrSheetID);
        mSheetTitleAdapter.notifyDataSetChanged();
    }

    private void refreshDataItemView(List<TableItem> tableItems) {
        shownTableItems.clear();
        shownTableItems.addAll(tableItems);
        if (mDataItemAdapter != null) {
            mDataItemAdapter.setData(shownTableItems, mExcel);
            mDataItemAdapter.notifyDataSetChanged();
        }
    }

    private List<TableItem> getTableItems() {
        List<TableItem> tableItemList = new ArrayList<>();
        if (mCurrSheet == null) {
            return tableItemList;
        }
        List<List<String>> textsData = mCurrSheet.cellTexts;
        Map<String, String> cellImages = mCurrSheet.cellImages;
        int maxLineNum = 0;
        // The column count comes from the headers. With no headers it is 0, every row gets empty
        // maps, and only row 0 survives the filter.
        if (mCurrSheet.headers != null) {
            maxLineNum = mCurrSheet.headers.size();
        }

        // Walks rows from 0 to rowEnd regardless of rowStart; missing or null row data is treated
        // as an empty row.
        for (int i = 0; i < mCurrSheet.rowEnd; i++) {
            Map<Integer, String> bitmapMap = new HashMap<>();
            Map<Integer, String> contentMap = new HashMap<>();
            List<String> rowData = new ArrayList<>();
            if (textsData != null && i < textsData.size() && textsData.get(i) != null) {
                rowData = textsData.get(i);
            }
            for (int j = 0; j < maxLineNum; j++) {
                // Image keys are one-based "row_column"; for example, row index 2 and column index
                // 0 give "3_1".
                String key = (i + 1) + "_" + (j + 1);
                // Each column lands in exactly one map: an image path if one exists, otherwise the
                // cell text, or "" when the row is shorter than the headers.
                if (cellImages.containsKey(key)) {
                    bitmapMap.put(j, cellImages.get(key));
                } else {
                    if (j < rowData.size()) {
                        contentMap.put(j, rowData.get(j));
                    } else {
                        contentMap.put(j, "");
                    }
                }
            }
            // Row 0 skips the filter, so it always stays at the top.
            if (i > 0 && !isMatchesData(contentMap, bitmapMap)) {
                continue;
            }
            TableItem tableItem = new TableItem();
            tableItem.mRowNum = i;
            tableItem.maxLineNum = maxLineNum;
            tableItem.mContentMap = contentMap;
            tableItem.mBitmapMap = bitmapMap;
            tableItemList.add(tableItem);
        }
        return tableItemList;
    }

    private boolean isMatchesData(Map<Integer, String> contentMap, Map<Integer, String> imageMap) {
        // A row with no columns is excluded from the results.
        if (contentMap.size() == 0 && imageMap.size() == 0) {
            return false;
        }
        if (mInputEdit == null) {
            return false;
        }
        String input = mInputEdit.getText().toString();
        // Blank search text keeps every row.
        if (DzString.isTrimEmpty(input)) {
            return true;
        }
        // The search is split on single spaces, and a row matches if any word is contained in any
        // image value or cell text. For example, "ab 12" matches a row that has "ab" in one cell.
        String[] strArray = input.split(" ");
        for (String s : strArray) {
            for (String value : imageMap.values()) {
                if (DzString.contains(value, s)) {
                    return true;
                }
            }
        }
        for (String s : strArray) {
            for (String value : contentMap.values()) {
                if (DzString.contains(value, s)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void refreshContentWidthLanguage() {

    }

    public interface OnDataSheetChangeListener {
        /**
         * Receives the zero-based index of the sheet now shown.
         */
        void onSheetChanged(int sheetID);
    }

    /**
     * Set back to null after dismissing, so later dismiss calls do nothing.
     */
    private Dialog mLoadingDialog;

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
}
