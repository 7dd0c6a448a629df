/*
 * Shows data files as square tiles in a grid, each with an icon chosen from the file type, its
 * size on disk and its name. Each tile's width and height divide the DzHelp width, less 16 density
 * units, by the column count given to the constructor. The tile whose path matches the in-use path
 * gets an outline in the base color. setIsEditing switches tiles between opening on click and
 * showing delete controls. Clicks go to three empty methods that a subclass overrides.
 */
package com.syrovia.weidabase.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.common.DzBackgroundDrawable;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzString;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.DzResource;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.weidabase.R;

import java.io.File;
import java.util.List;

/**
 * 业务数据列表适配器
 */
public class DataListAdapter extends RecyclerView.Adapter<DataListAdapter.DataListViewHolder> {

    /**
     * Compared with each bound path through DzString.equals to decide which tile gets the outline.
     */
    private final String mUsedDataFilepath;
    /**
     * Number of tiles per row; it divides the available width in onBindViewHolder.
     */
    private final int mCount;
    private List<String> mDataList;
    private final Context mContext;
    /**
     * Read when a tile is bound and again when it is clicked. setIsEditing does not rebind, so a
     * tile's look changes only when it is rebound.
     */
    private boolean isEditing;

    /**
     * 使用数据文件的路径
     */
    public DataListAdapter(Context context, int count, String usedDataFilepath) {
        mContext = context;
        mCount = count;
        this.mUsedDataFilepath = usedDataFilepath;
    }

    /**
     * Keeps the list as given and sends no change notification.
     */
    public void setData(List<String> dataList) {
        mDataList = dataList;
    }

    /**
     * 设置编辑状态(true:编辑状态/false:非编辑状态)
     */
    public void setIsEditing(boolean isEdit) {
        this.isEditing = isEdit;
    }

    @NonNull
    @Override
    public DataListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_data_file_item, parent, false);

        return new DataListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DataListViewHolder holder, int position) {
        String data = mDataList.get(position);

        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) holder.mItemView.getLayoutParams();
        // For a width of 1080 and a density of 3 with three columns, both sizes are (1080 - 48) /
        // 3 = 344, which makes the tile square. The cast requires the RecyclerView to use a
        // GridLayoutManager.
        params.width = (int) ((DzHelp.getWidth(mContext) - DzHelp.getDensity(mContext) * 16) / mCount);
        params.height = (int) ((DzHelp.getWidth(mContext) - DzHelp.getDensity(mContext) * 16) / mCount);

        // The edit flag is checked at click time, so a tile bound before edit mode began still
        // ignores clicks once editing is on.
        holder.mItemView.setOnClickListener(v -> {
            if (!isEditing) {
                onFileClicked(data);
            }
        });

        onDzExcelInit(holder, data);
    }

    @Override
    public int getItemCount() {
        if (mDataList == null) {
            return 0;
        }
        return mDataList.size();
    }

    static class DataListViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mItemView;
        public FrameLayout mFrameLayout;
        public LinearLayout mDeleteEditLayout;
        public LinearLayout mNetDataEditLayout;
        public LinearLayout mDeleteLayout;
        public ImageView mDataFileView;
        public AutoScaleTextView mDataSizeView;
        public AutoScaleTextView mDataFileNameView;

        public DataListViewHolder(@NonNull View itemView) {
            super(itemView);

            mItemView = itemView.findViewById(R.id.data_file_item_view);
            mFrameLayout = itemView.findViewById(R.id.back_view);
            mDeleteEditLayout = itemView.findViewById(R.id.layout_delete_edit);
            mNetDataEditLayout = itemView.findViewById(R.id.layout_edit_btn);
            mDeleteLayout = itemView.findViewById(R.id.layout_delete_btn);
            mDataFileView = itemView.findViewById(R.id.image_file_icon);
            mDataSizeView = itemView.findViewById(R.id.data_file_size);
            mDataFileNameView = itemView.findViewById(R.id.data_file_name);
        }
    }

    private void onDzExcelInit(DataListViewHolder holder, String data) {
        // Fills one tile from its path. Because holders are reused for other files, visibility and
        // background are set again on every call.
        boolean isUsedData = DzString.equals(data, mUsedDataFilepath);
        DzExcel.Type type = DzExcel.getFileType(data);

        String fileName = DzFile.fileNameWithoutExt(data);
        String ext = DzFile.getExtName(data);

        // Name and extension are shown on two lines; the net data branch below replaces this with
        // the name alone.
        String name = fileName + "\n" + ext;
        int resId;
        // Hidden at the start of each bind so that a holder that last showed a net data file loses
        // its edit button. Only the last branch shows it again.
        holder.mNetDataEditLayout.setVisibility(View.GONE);
        if (type == DzExcel.Type.CSV) {
            //CSV
            resId = R.drawable.file_csv;
        } else if (type == DzExcel.Type.PDF) {
            //PDF
            resId = R.drawable.file_pdf;
        } else if (type == DzExcel.Type.XLSX) {
            //XLSX
            resId = R.drawable.file_xlsx;
        } else if (type == DzExcel.Type.XLS) {
            //XLS
            resId = R.drawable.file_xls;
        } else {
            //NetData
            name = fileName;
            // Any type other than CSV, PDF, XLSX or XLS lands here and is treated as net data. Its
            // edit button passes the path to onNetDataFileEdit.
            resId = R.drawable.file_netdata;
            holder.mNetDataEditLayout.setVisibility(View.VISIBLE);
            holder.mNetDataEditLayout.setOnClickListener(v -> {
                onNetDataFileEdit(data);
            });
        }

        holder.mDataFileView.setImageDrawable(DzResource.getDrawable(resId));
        holder.mDataSizeView.setText(getFileSize(data));
        holder.mDataFileNameView.setText(name);

        float density = DzHelp.getDensity(mContext);
        // In edit mode the tile uses the dismiss-white background and its delete button passes the
        // path to onFileDeleted. Outside edit mode the whole delete area is hidden.
        if (isEditing) {
            holder.mDeleteEditLayout.setVisibility(View.VISIBLE);
            GradientDrawable gradientDrawable = getDrawable(DzResource.getColor(R.color.DZ_DISMISS_WHITE_COLOR));
            if (isUsedData) {
                // The outline is 2 density units wide, e.g. 6 pixels at density 3, and marks the
                // in-use file in both modes.
                gradientDrawable.setStroke(((int) (2 * density)), DzResource.getColor(R.color.DZ_BASE_COLOR));
            }
            holder.mFrameLayout.setBackground(gradientDrawable);
            holder.mDeleteLayout.setOnClickListener(v -> {
                onFileDeleted(data);
            });
        } else {
            holder.mDeleteEditLayout.setVisibility(View.GONE);
            GradientDrawable gradientDrawable = getDrawable(DzResource.getColor(R.color.DZ_WHITE_COLOR));
            if (isUsedData) {
                gradientDrawable.setStroke(((int) (2 * density)), DzResource.getColor(R.color.DZ_BASE_COLOR));
            }
            holder.mFrameLayout.setBackground(gradientDrawable);
        }
    }

    private GradientDrawable getDrawable(int color) {
        // A new drawable is built on each call, so the stroke added for the in-use file stays on
        // that tile alone.
        return DzBackgroundDrawable.createRectangleWithCorner(color,
                true, true, 20);
    }

    private String getFileSize(String filePath) {
        // Returns an empty string for a missing path or a directory. The limits are strict and use
        // integer division: 1024 bytes shows as B, 1025 shows as 1 KB, and 2,500,000 gives 2500000
        // / 1024 / 1024 = 2 M.
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            long fileSize = file.length();

            long m = 1024;
            long max = m * m;
            String result;
            if (fileSize > max) {
                //M
                result = String.format(DzResource.getString(R.string.string_format_ds),
                        (int) (fileSize / m / m), "M");
            } else if (fileSize > m) {
                //KB
                result = String.format(DzResource.getString(R.string.string_format_ds),
                        (int) (fileSize / m), "KB");
            } else {
                //B
                result = String.format(DzResource.getString(R.string.string_format_ds),
                        fileSize, "B");
            }

            return result;
        }

        return "";
    }

    /**
     * Empty hooks; a subclass overrides them to open, edit or delete the file whose path is
     * passed.
     */
    public void onFileClicked(String filePath) {

    }

    public void onNetDataFileEdit(String filePath) {

    }

    public void onFileDeleted(String filePath) {

    }
}
