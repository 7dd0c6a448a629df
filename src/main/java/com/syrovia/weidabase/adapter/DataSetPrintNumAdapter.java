/*
 * Binds spreadsheet rows (TableItem) into a list where each row shows its cell texts and images in
 * a DataItemView next to a copy-count stepper. Each row's count is read from a shared DzArrayList
 * by adapter position. The adapter never writes that list. Minus, add and typed-in changes are
 * only reported through onPrintNumChanged, which has an empty body here, so a change takes effect
 * only if an overriding class updates the list and refreshes the rows. Cell images are reloaded
 * from a folder derived from the Excel file name on every bind.
 */
package com.syrovia.weidabase.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.DataItemView;
import com.syrovia.view.DzResource;
import com.syrovia.view.alertView.view.AlertView;
import com.syrovia.view.ios.IOSImageView;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.data.TableItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：数据批量打印设置份数ListItem适配器
 */
public class DataSetPrintNumAdapter extends RecyclerView.Adapter<DataSetPrintNumAdapter.DataSetPrintNumViewHolder> {

    private final Context mContext;
    private final DzExcel mExcel;
    /**
     * Not final because setNumList can replace it. It must hold an entry for every position in
     * mRowData, or getPrintNum throws for the missing index.
     */
    private DzArrayList<Integer> mPrintNumList;
    private final List<TableItem> mRowData;
    /**
     * Inclusive bounds. refreshSetNumView clamps the displayed number to them and the input dialog
     * clamps typed values to them. Neither clamp writes back to mPrintNumList.
     */
    private final int maxPrintNum;
    private final int minPrintNum;
    /**
     * These three values are passed as the changeType argument of onPrintNumChanged so the handler
     * can tell how the new value arose.
     */
    private final int CHANGE_TYPE_MINUS = 0; //减
    private final int CHANGE_TYPE_INPUT = 1; //输入
    private final int CHANGE_TYPE_ADD = 2; //加

    protected DataSetPrintNumAdapter(Context context,
                                     DzExcel excel,
                                     List<TableItem> rowData, DzArrayList<Integer> printNumList, int maxPrintNum, int minPrintNum) {
        mContext = context;
        mExcel = excel;
        mRowData = rowData;
        mPrintNumList = printNumList;
        this.maxPrintNum = maxPrintNum;
        this.minPrintNum = minPrintNum;
    }

    /**
     * No notify call is made here, so visible rows keep showing old counts until the caller
     * refreshes the adapter.
     */
    public void setNumList(DzArrayList<Integer> printNumList) {
        mPrintNumList = printNumList;
    }

    /**
     * The list is read at call time, so click handlers see the current list and count, not the
     * values from when the row was bound.
     */
    private int getPrintNum(int position) {
        return mPrintNumList.get(position);
    }

    @Override
    public DataSetPrintNumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new DataSetPrintNumViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_data_set_print_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final DataSetPrintNumViewHolder holder, final int position) {
        refreshSetNumView(holder, position);
        // No arithmetic happens here. The current stored count is passed unchanged with the change
        // type, and the handler decides the new value. For example, a count already at minPrintNum
        // still reports (position, min, CHANGE_TYPE_MINUS).
        holder.mMinusView.setOnClickListener(v -> {
            onPrintNumChanged(position, getPrintNum(position), CHANGE_TYPE_MINUS);
        });
        holder.mAddView.setOnClickListener(v -> {
            onPrintNumChanged(position, getPrintNum(position), CHANGE_TYPE_ADD);
        });
        holder.mRowNumView.setOnClickListener(v -> {
            // A fresh, empty EditText is built for each tap, so the dialog never shows the current
            // count.
            EditText editText = new EditText(mContext);
            DzHelp.setEditText(editText, "", "", true);
            DzHelp.setEditTextFilter(editText, true);
            AlertView alertView = new AlertView(DzResource.getString(R.string.wd_number_of_copies), null,
                    DzResource.getString(R.string.DzCommon_cancel), new String[]{
                    DzResource.getString(R.string.DzCommon_confirm)},
                    null, mContext, AlertView.Style.Alert, (o, position1) -> {
                // -1 为取消按钮
                if (position1 != -1) {
                    // Empty or non-numeric text makes parseInt throw. The catch only prints the
                    // trace, so the row and the handler are left untouched.
                    try {
                        int value = Integer.parseInt(editText.getText().toString());
                        // Out-of-range input is clamped before use. With min 1 and max 99, typing
                        // 0 gives 1 and typing 500 gives 99.
                        if (value < minPrintNum) {
                            value = minPrintNum;
                        } else if (value > maxPrintNum) {
                            value = maxPrintNum;
                        }
                        // The label is updated directly, before the handler runs, so the new
                        // number shows even if no rebind follows. The minus and add icons keep
                        // their old state until refreshSetNumView runs again.
                        holder.mRowNumView.setText(DzString.toString(value));
                        onPrintNumChanged(position, value, CHANGE_TYPE_INPUT);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            alertView.addExtView(editText);
            alertView.show();
        });

        TableItem item = mRowData.get(position);
        Map<Integer, String> contents = item.mContentMap;
        Map<Integer, String> bitmaps = item.mBitmapMap;
        // Every row gets the column count of row 0. Row 0 exists whenever a bind happens, because
        // getItemCount is 0 for an empty list.
        int columnMaxCount = mRowData.get(0).mContentMap.size();

        holder.mDataItemView.setContents(contents);
        // 128 is scaled by the display density, so the left column stays 128 dp wide on any
        // screen.
        holder.mDataItemView.setLeftWidth((int) (DzHelp.getDensity(mContext) * 128));
        holder.mDataItemView.setMaxLine(columnMaxCount);
        holder.mDataItemView.setCurrRowIndex(item.mRowNum);
        holder.mDataItemView.setBitmaps(getBitmaps(bitmaps));
        // Even and odd positions alternate between two background colours, applied to both the
        // data view and the stepper layout.
        if (position % 2 == 0) {
            holder.mDataItemView.setBackgroundColor(DzConfig.getColor(R.color.iOS_groupBackColor));
            holder.mSetPrintNumLayout.setBackgroundColor(DzConfig.getColor(R.color.iOS_groupBackColor));
        } else {
            holder.mDataItemView.setBackgroundColor(DzConfig.getColor(R.color.iOS_label_back));
            holder.mSetPrintNumLayout.setBackgroundColor(DzConfig.getColor(R.color.iOS_label_back));
        }
        holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.iOS_dark_color));
        // The row at position 0 is drawn in black; all other rows in dark gray.
        if (position == 0) {
            holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.DZ_BLACK_COLOR));
        } else {
            holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.iOS_darkGary_color));
        }
    }


    @Override
    public int getItemCount() {
        // A null row list yields zero rows, so onBindViewHolder is never called.
        if (mRowData == null) return 0;
        return mRowData.size();
    }

    public static class DataSetPrintNumViewHolder extends RecyclerView.ViewHolder {
        private final DataItemView mDataItemView;
        private final LinearLayout mSetPrintNumLayout;
        private final IOSImageView mMinusView;
        private final IOSImageView mAddView;
        private final IOSTextView mRowNumView;

        private DataSetPrintNumViewHolder(View view) {
            super(view);
            mSetPrintNumLayout = view.findViewById(R.id.layout_set_num);
            mMinusView = view.findViewById(R.id.img_minus);
            mRowNumView = view.findViewById(R.id.listitem_value);
            mAddView = view.findViewById(R.id.img_add);
            mDataItemView = view.findViewById(R.id.view_data_item);
        }
    }

    /**
     * Picks the stepper icons by comparing the stored count with the bounds. The minimum check
     * comes first. With min 1 and max 99, a stored 0 shows "1" with the edit_minus_min icon, and
     * 150 shows "99" with the edit_add_max icon.
     */
    private void refreshSetNumView(DataSetPrintNumViewHolder holder, int position) {
        int printNum = getPrintNum(position);
        if (printNum <= minPrintNum) {
            holder.mMinusView.setImageDrawable(DzResource.getDrawable(com.syrovia.view.R.drawable.edit_minus_min));
            holder.mAddView.setImageDrawable(DzResource.getDrawable(com.syrovia.view.R.drawable.edit_add_normal));
            printNum = minPrintNum;
        } else {
            if (printNum >= maxPrintNum) {
                holder.mMinusView.setImageDrawable(DzResource.getDrawable(com.syrovia.view.R.drawable.edit_minus_normal));
                holder.mAddView.setImageDrawable(DzResource.getDrawable(com.syrovia.view.R.drawable.edit_add_max));
                printNum = maxPrintNum;
            } else {
                holder.mMinusView.setImageDrawable(DzResource.getDrawable(com.syrovia.view.R.drawable.edit_minus_normal));
                holder.mAddView.setImageDrawable(DzResource.getDrawable(com.syrovia.view.R.drawable.edit_add_normal));
            }
        }
        holder.mRowNumView.setText(DzString.toString(printNum));
    }

    /**
     * A null name map gives null. Otherwise a new map is built with one loaded bitmap per column
     * key, reading every image from disk on each bind.
     */
    private Map<Integer, Bitmap> getBitmaps(Map<Integer, String> names) {
        if (names == null) return null;
        Map<Integer, Bitmap> bitmapMap = new HashMap<>();
        for (Map.Entry<Integer, String> entry : names.entrySet()) {
            int key = entry.getKey();
            Bitmap value = getBitmap(entry.getValue());
            bitmapMap.put(key, value);
        }
        return bitmapMap;
    }


    /**
     * The path is plain concatenation of FilePathManager.sDataPath, the safePath of the Excel file
     * name passed through fileNameWithNewExt with ".images", and imageName. No separator is added
     * here.
     */
    private Bitmap getBitmap(final String imageName) {
        String path = DzDirectory.safePath(DzFile.fileNameWithNewExt(mExcel.fileName, ".images"));
        String fileName = FilePathManager.sDataPath + path;
        String filePath = fileName + imageName;
        return DzBitmap.loadFile(filePath);
    }

    /**
     * Called with the position, a value and one of the CHANGE_TYPE constants for minus, add and
     * confirmed dialog input. It does nothing in this class.
     */
    public void onPrintNumChanged(int position, int value, int changeType) {

    }
}
