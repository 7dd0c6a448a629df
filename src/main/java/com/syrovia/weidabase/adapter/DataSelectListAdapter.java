/*
 * Lists table rows for choosing from a preview, with the first row holding the column titles. In
 * MultiSelect mode each row shows a check image, and a tap adds or removes that row's number in
 * the selection list. Tapping the row numbered 0 selects or clears all data rows at once. In other
 * modes the row at position mCurrPage is highlighted, and in SingleSelect a tap reports the row's
 * index in the list. setSelectItems keeps the caller's list, and taps change that list in place.
 */
package com.syrovia.weidabase.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.DataItemView;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.data.PreViewType;
import com.syrovia.weidabase.data.TableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSelectListAdapter extends RecyclerView.Adapter<DataSelectListAdapter.DataItemViewHolder> {

    /**
     * Compared with the adapter position, not the row number, to highlight the current row outside
     * MultiSelect.
     */
    private final int mCurrPage;
    private final PreViewType mType;
    private final OnItemSelected mListener;
    private final Context mContext;
    /**
     * Starts empty. setContents may replace it with null, and getItemCount and onBindViewHolder
     * both allow for that.
     */
    private List<TableItem> mRowData = new ArrayList<>();
    /**
     * Holds row numbers (mRowNum), not positions. While it is null, multi-select taps change
     * nothing and report nothing.
     */
    private List<Integer> mSelectPages;
    /**
     * Used without a null check when images load, so it must be set whenever rows carry image
     * paths.
     */
    private final DzExcel mExcel;

    public DataSelectListAdapter(Context context, DzExcel excel, PreViewType type, int curPage, OnItemSelected listener) {
        mContext = context;
        mExcel = excel;
        mType = type;
        mCurrPage = curPage;
        mListener = listener;
    }

    /**
     * 设置数据
     *
     * @param rowData 数据
     */
    public void setContents(List<TableItem> rowData) {
        this.mRowData = rowData;
    }

    /**
     * 关联选中的数据
     *
     * @param selectItems 选中的数据
     */
    public void setSelectItems(List<Integer> selectItems) {
        this.mSelectPages = selectItems;
    }

    public List<Integer> getSelectedItems() {
        return this.mSelectPages;
    }

    /**
     * 判断是否是全选中的状态
     * 如果是，返回true，否则返回false
     */
    private boolean isAllItemSelected() {
        // Copies the rows and skips index 0, the title row, so a list holding only the title
        // counts as not all selected. mSelectPages must be set once data rows exist. For example,
        // with row numbers 0, 1, 2, 3 and a selection of [1, 3], row 2 fails and the result is
        // false.
        if (mRowData != null) {
            List<TableItem> currentList = new ArrayList<>(mRowData);
            if (currentList.size() > 1) {
                //注意：currentList(0)的是标题
                for (int i = 1; i < currentList.size(); i++) {
                    TableItem item = currentList.get(i);
                    if (!mSelectPages.contains(item.mRowNum)) {
                        return false;
                    }
                }
                return true;
            }

        }
        return false;
    }

    @NonNull
    @Override
    public DataItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_data_file_data_item, parent, false);

        return new DataItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DataItemViewHolder holder, int position) {
        // Each guard returns early and leaves the recycled view as it was last bound.
        if (mRowData == null || mRowData.size() == 0 || position >= mRowData.size()) {
            return;
        }

        TableItem tableItem = mRowData.get(position);
        if (tableItem == null) {
            return;
        }

        // The title row's column count sets how many lines every row draws.
        TableItem tableItemTitle = mRowData.get(0);
        if (tableItemTitle == null) {
            return;
        }

        Map<Integer, String> contentTitle = tableItemTitle.mContentMap;
        if (contentTitle == null) {
            return;
        }

        Map<Integer, String> contents = tableItem.mContentMap;

        Map<Integer, String> bitmaps = tableItem.mBitmapMap;

        int height;
        // The height depends on the image paths the row lists, not on whether they load, so a row
        // whose files are missing still gets 400.
        if (bitmaps != null && bitmaps.size() > 0) {
            //行高 400
            height = 400;
        } else {
            height = (int) (DzHelp.getHeight(mContext) * 0.067);
        }

        // Written back on each bind because holders move between rows of different heights.
        ViewGroup.LayoutParams layoutParams = holder.mRootView.getLayoutParams();
        layoutParams.height = height;
        holder.mRootView.setLayoutParams(layoutParams);

        holder.mDataItemView.setCellHeight(height);

        if (position % 2 == 0) {
            holder.mDataItemView.setBackgroundColor(DzConfig.getColor(R.color.iOS_groupBackColor));
        } else {
            holder.mDataItemView.setBackgroundColor(DzConfig.getColor(R.color.iOS_label_back));
        }

        holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.iOS_dark_color));
        if (position == 0) {
            // Position 0 gets black text and every other row gets grey.
            holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.DZ_BLACK_COLOR));
        } else {
            holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.iOS_darkGary_color));
        }

        if (mType == PreViewType.MultiSelect) {
            holder.mDataItemView.setIsShownSelectImg(true);
            // When every data row is selected, every row shows as checked, the title row included.
            // Otherwise a row is checked only if its row number is in the selection.
            if (isAllItemSelected()) {
                holder.mDataItemView.setIsSelect(true);
            } else {
                holder.mDataItemView.setIsSelect(mSelectPages != null && mSelectPages.contains(tableItem.mRowNum));
            }
            // Space for the check image: 48 density units, e.g. 132 pixels at density 2.75.
            int leftWidth = (int) (DzHelp.getDensity(mContext) * 48);
            holder.mDataItemView.setLeftWidth(leftWidth);
        } else {
            // Outside MultiSelect, the row whose position equals mCurrPage switches to the action
            // color with light text, replacing the colors set above.
            if (position == mCurrPage) {
                //设置选中状态的行颜色
                holder.mDataItemView.setBackgroundColor(DzConfig.getColor(R.color.DZ_SYSTEM_ACTION_COLOR));
                holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.iOS_groupBackColor));
            }
            holder.mDataItemView.setIsShownSelectImg(false);
        }

        int maxLine = contentTitle.size();
        holder.mDataItemView.setContents(contents);
        holder.mDataItemView.setMaxLine(maxLine);
        // The cell gets the row number, which can differ from the position.
        holder.mDataItemView.setCurrRowIndex(tableItem.mRowNum);
        // getBitmaps keeps an entry for every path, with a null bitmap wherever loading fails.
        holder.mDataItemView.setBitmaps(getBitmaps(bitmaps));
        // The listener captures this bind's tableItem and is replaced on every bind, so a recycled
        // holder reports only the row it now shows. After a tap only this row is redrawn; other
        // visible rows show a title tap's effect once they are rebound.
        holder.mDataItemView.setOnClickListener(v -> {
            holder.mDataItemView.onClicked();
            if (mType == PreViewType.MultiSelect) {
                // Without a selection list the tap returns here, before the listener call and the
                // redraw.
                if (mSelectPages == null) {
                    return;
                }

                if (mSelectPages.contains(tableItem.mRowNum)) {
                    // The number is first found by indexOf and then removed by that index through
                    // remove(int).
                    int pos = mSelectPages.indexOf(tableItem.mRowNum);
                    if (pos < mSelectPages.size()) {
                        mSelectPages.remove(pos);
                    }
                } else {
                    // Row number 0 is taken as the title row. Tapping it clears every data row
                    // when all are selected; otherwise it adds only the missing numbers, so no
                    // number is added twice.
                    if (tableItem.mRowNum != 0) {
                        mSelectPages.add(tableItem.mRowNum);
                    } else {
                        if (isAllItemSelected()) {
                            //注意：mRowData(0)的是标题，不处理
                            for (int i = 1; i < mRowData.size(); i++) {
                                int index = mRowData.get(i).mRowNum;
                                if (mSelectPages.contains(index)) {
                                    //已经选择的直接设置为未选择状态
                                    int pos = mSelectPages.indexOf(index);
                                    if (pos < mSelectPages.size()) {
                                        mSelectPages.remove(pos);
                                    }
                                }
                            }
                        } else {
                            //注意：mRowData(0)的是标题，不处理
                            for (int i = 1; i < mRowData.size(); i++) {
                                int index = mRowData.get(i).mRowNum;
                                if (!mSelectPages.contains(index)) {
                                    //没有选择的全部设置为选择状态
                                    mSelectPages.add(index);
                                }
                            }
                        }
                    }
                }

                if (mListener != null) {
                    // Reports the tapped row's number, 0 for the title row, after the selection
                    // has changed.
                    mListener.onItemSelected(tableItem.mRowNum);
                }
            } else if (mType == PreViewType.SingleSelect) {
                //单选
                if (mListener != null) {
                    // Reports the row's index in mRowData, found with indexOf, so the title row
                    // counts and the first data row is 1.
                    mListener.onItemSelected(mRowData.indexOf(tableItem));
                }
            }
            //刷新UI
            holder.mDataItemView.invalidate();
        });

        //刷新UI
        holder.mDataItemView.invalidate();
    }

    @Override
    public int getItemCount() {
        if (mRowData == null) {
            return 0;
        }
        return mRowData.size();
    }

    @Nullable
    private Map<Integer, Bitmap> getBitmaps(Map<Integer, String> images) {
        // Returns null when there is no image map; otherwise the map has one entry per path.
        if (images == null) {
            return null;
        }

        Map<Integer, Bitmap> map = new HashMap<>();

        for (Map.Entry<Integer, String> entry : images.entrySet()) {
            int colIndex = entry.getKey();

            String imagePath = entry.getValue();

            Bitmap bitmap = getBitmap(imagePath);

            map.put(colIndex, bitmap);
        }
        return map;
    }

    @Nullable
    private Bitmap getBitmap(String imagePath) {
        String extractImagesPath = DzFile.fileNameWithNewExt(mExcel.fileName, ".images");
        // Built as in DataItemAdapter: sDataPath, then the safePath form of the workbook name with
        // .images as its extension, then the stored path.
        imagePath = FilePathManager.sDataPath + DzDirectory.safePath(extractImagesPath) + imagePath;
        return DzBitmap.loadFile(imagePath);
    }

    public static class DataItemViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout mRootView;
        private final DataItemView mDataItemView;

        private DataItemViewHolder(View view) {
            super(view);
            mRootView = view.findViewById(R.id.data_file_item_view);
            mDataItemView = view.findViewById(R.id.data_item_view);
        }
    }

    /**
     * Receives a row number in MultiSelect and a list index in SingleSelect, as the click handler
     * passes them.
     */
    public interface OnItemSelected {
        void onItemSelected(int pos);
    }
}
