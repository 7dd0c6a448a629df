/*
 * Binds table rows to DataItemView cells in a RecyclerView, passing each row's text by column and
 * loading its image cells from disk. setData supplies the rows and an optional workbook, and the
 * workbook's file name locates the folder of extracted images. Rows with at least one loaded image
 * get a fixed height of 400; other rows get a height scaled from DzHelp.getHeight. Backgrounds
 * alternate by position, and the first row gets its own text color.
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
import com.syrovia.weidabase.data.TableItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataItemAdapter extends RecyclerView.Adapter<DataItemAdapter.DataItemViewHolder> {

    private final Context mContext;
    /**
     * Row 0 of this list also sets the line count used for every row.
     */
    private List<TableItem> mTableItems;
    /**
     * Source of the image folder name; nullable, as setData allows.
     */
    private DzExcel mExcel;

    public DataItemAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps both references as given and sends no change notification itself.
     */
    public void setData(List<TableItem> tableItems, @Nullable DzExcel excel) {
        mTableItems = tableItems;
        mExcel = excel;
    }

    @NonNull
    @Override
    public DataItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_data_file_data_item, parent, false);

        return new DataItemAdapter.DataItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DataItemViewHolder holder, int position) {
        TableItem tableItem = mTableItems.get(position);

        Map<Integer, String> contents = tableItem.mContentMap;

        Map<Integer, String> bitmaps = tableItem.mBitmapMap;

        // Every row draws as many lines as the first row has columns. get(0) is reached only while
        // getItemCount is above zero, so the list is non-empty here.
        int maxLine = mTableItems.get(0).mContentMap.size();

        holder.mDataItemView.setContents(contents);
        holder.mDataItemView.setMaxLine(maxLine);
        holder.mDataItemView.setCurrRowIndex(position);
        // getBitmaps returns null when the row has no image map, and an empty map when none of its
        // images loads; both cases take the scaled height below.
        Map<Integer, Bitmap> maps = getBitmaps(bitmaps);
        holder.mDataItemView.setBitmaps(maps);

        int height;
        if (maps != null && maps.size() > 0) {
            //行高 400
            height = 400;
        } else {
            // For example, if DzHelp.getHeight returns 2000, the row is (int)(2000 * 0.067) = 134
            // pixels high.
            height = (int) (DzHelp.getHeight(mContext) * 0.067);
        }

        // The height is written back on every bind because holders are reused for rows of
        // different heights.
        ViewGroup.LayoutParams layoutParams = holder.mRootView.getLayoutParams();
        layoutParams.height = height;
        holder.mRootView.setLayoutParams(layoutParams);

        holder.mDataItemView.setCellHeight(height);

        // Even and odd positions get different backgrounds; both branches set a color, so a
        // recycled holder never keeps an old one.
        if (position % 2 == 0) {
            holder.mDataItemView.setBackgroundColor(DzConfig.getColor(R.color.iOS_groupBackColor));
        } else {
            holder.mDataItemView.setBackgroundColor(DzConfig.getColor(R.color.iOS_label_back));
        }

        // Only position 0 gets the black text color; every later row gets the grey one.
        if (position == 0) {
            holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.DZ_BLACK_COLOR));
        } else {
            holder.mDataItemView.setTextColor(DzConfig.getColor(R.color.iOS_darkGary_color));
        }

        holder.mDataItemView.requestLayout();
    }

    @Override
    public int getItemCount() {
        // Nothing is shown until rows are set; without a data file, rows are shown without images.
        if (mTableItems == null) {
            return 0;
        }
        return mTableItems.size();
    }

    @Nullable
    private Map<Integer, Bitmap> getBitmaps(Map<Integer, String> images) {
        // A null image map gives null rather than an empty map; onBindViewHolder checks for both.
        if (images == null) {
            return null;
        }

        Map<Integer, Bitmap> map = new HashMap<>();

        for (Map.Entry<Integer, String> entry : images.entrySet()) {
            int colIndex = entry.getKey();

            String imagePath = entry.getValue();

            Bitmap bitmap = getBitmap(imagePath);
            // Images that fail to load are left out, so a row whose files are all missing counts
            // as having no images.
            if (bitmap != null) {
                map.put(colIndex, bitmap);
            }
        }
        return map;
    }

    @Nullable
    private Bitmap getBitmap(String imagePath) {
        if (mExcel == null) {
            return null;
        }
        String extractImagesPath = DzFile.fileNameWithNewExt(mExcel.fileName, ".images");
        // The full path joins sDataPath, the safePath form of the workbook name with its extension
        // set to .images, and the row's stored image path, with no separator added here.
        imagePath = FilePathManager.sDataPath + DzDirectory.safePath(extractImagesPath) + imagePath;
        return DzBitmap.loadFile(imagePath);
    }

    public static class DataItemViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout mRootView;
        private final DataItemView mDataItemView;

        private DataItemViewHolder(View view) {
            super(view);
            // mRootView carries the row height; mDataItemView draws the cells.
            mRootView = view.findViewById(R.id.data_file_item_view);
            mDataItemView = view.findViewById(R.id.data_item_view);
        }
    }
}
