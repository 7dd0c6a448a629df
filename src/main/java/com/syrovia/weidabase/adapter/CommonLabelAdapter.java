/*
 * Binds a list of label file paths to rows, each showing the loaded label's preview and shown name
 * plus a delete button. Rows are reused through a view holder stored in the view's tag, so every
 * bind resets the name and the delete listener for the current path. A delete tap hands that path
 * to onDeleteBtnClick.
 */
package com.syrovia.weidabase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.cloud.GlobalManager;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.weidabase.R;

import java.util.List;

/**
 * Common template rows: each shows the label's preview and name, with a delete button.
 */
public class CommonLabelAdapter extends BaseAdapter {

    private final Context mContext;
    private final GlobalManager mGlobalManager;
    /**
     * The caller's list is held as given, not copied; null counts as an empty list in getCount.
     */
    private List<String> mLabelPaths;

    public CommonLabelAdapter(Context context, GlobalManager globalManager, List<String> labelPaths) {
        mContext = context;
        mGlobalManager = globalManager;
        mLabelPaths = labelPaths;
    }

    public void setLabelPaths(List<String> labelPaths) {
        mLabelPaths = labelPaths;
    }

    @Override
    public int getCount() {
        return mLabelPaths == null ? 0 : mLabelPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return mLabelPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonLabelViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_common_label_item, parent, false);
            // A new row gets a holder that looks its child views up once; later binds get it back
            // from the tag.
            holder = new CommonLabelViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CommonLabelViewHolder) convertView.getTag();
        }

        String labelPath = mLabelPaths.get(position);
        // The manager is set on every bind, before the file is loaded.
        holder.mLabelView.setGlobalManager(mGlobalManager);
        // The name is cleared first so a reused row never keeps the previous label's name.
        holder.mLabelNameView.setText("");
        // If the file does not load, the row keeps the empty name set above.
        if (holder.mLabelView.loadFile(labelPath)) {
            holder.mLabelView.getLabelControl().setSupportRibbonColor(true);
            holder.mLabelNameView.setText(holder.mLabelView.getLabelShownName());
        }
        // The listener is set again on each bind so a reused row deletes the path it now shows,
        // not the one it showed before.
        holder.mDeleteView.setOnClickListener(v -> onDeleteBtnClick(labelPath));
        return convertView;
    }

    /**
     * Empty hook meant to be overridden; it gets the path of the row's label.
     */
    public void onDeleteBtnClick(String fileName) {

    }

    static class CommonLabelViewHolder {
        public LabelView mLabelView;
        public TextView mLabelNameView;
        public ImageView mDeleteView;

        CommonLabelViewHolder(View itemView) {
            mLabelView = itemView.findViewById(R.id.common_label_view);
            mLabelNameView = itemView.findViewById(R.id.common_label_name);
            mDeleteView = itemView.findViewById(R.id.common_label_delete);
        }
    }
}
