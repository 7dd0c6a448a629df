/*
 * Lists font group names, highlighting the row at mSelectIndex and forwarding taps to the
 * overridable onFontGroupClick hook. The last three entries of the list are always rendered as
 * blank, non-clickable rows. Neither setter notifies the adapter, so callers must refresh it
 * themselves after changing the data or the selection.
 */
package com.syrovia.weidabase.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.view.DzResource;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.weidabase.R;

import java.util.List;

public class FontGroupAdapter extends RecyclerView.Adapter<FontGroupAdapter.FontGroupViewHolder> {


    private List<String> mGroupList;
    /**
     * Defaults to 0, so the first group is highlighted until setSelectGroupIndex is called.
     */
    private int mSelectIndex;

    public void setData(List<String> groupList) {
        mGroupList = groupList;
    }

    public void setSelectGroupIndex(int selectIndex) {
        mSelectIndex = selectIndex;
    }

    @Override
    public FontGroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FontGroupViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_item_group_container,
                viewGroup, false));
    }

    @Override
    public void onBindViewHolder(FontGroupViewHolder vh, final int position) {
        // With 10 groups, positions 7, 8 and 9 return here. Their text and click handling are
        // cleared; other view state keeps whatever the layout or an earlier bind left in them.
        if (position >= mGroupList.size() - 3) {
            vh.mFontGroupView.setText("");
            vh.mConvertView.setOnClickListener(null);
            vh.mConvertView.setClickable(false);
            return;
        }
        final String group = mGroupList.get(position);
        vh.mFontGroupView.setText(group);
        // The size check runs again at click time against whatever list mGroupList holds then. A
        // row bound earlier stops responding if setData has since made it one of the last three
        // entries.
        vh.mConvertView.setOnClickListener(v -> {
            if (position < mGroupList.size() - 3) {
                onFontGroupClick(position, group);
            }
        });
        if (mSelectIndex == position) {
            vh.mConvertView.setBackgroundColor(DzResource.getColor(R.color.DZ_WHITE_COLOR));
            vh.mFontGroupView.setTextColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
        } else {
            vh.mConvertView.setBackgroundColor(DzResource.getColor(R.color.DZ_BACKGROUND_COLOR));
            vh.mFontGroupView.setTextColor(DzResource.getColor(R.color.DZ_GRAY_COLOR));
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows, so setData must be called before anything is shown.
        if (mGroupList == null) return 0;
        return mGroupList.size();
    }

    /**
     * Receives the tapped position and group name. It is empty here and is only called for rows
     * outside the trailing three.
     */
    public void onFontGroupClick(int position, String groupName) {

    }


    public static class FontGroupViewHolder extends RecyclerView.ViewHolder {
        private final AutoScaleTextView mFontGroupView;
        private final LinearLayout mConvertView;

        public FontGroupViewHolder(View itemView) {
            super(itemView);
            mConvertView = itemView.findViewById(R.id.listview_item);
            mFontGroupView = itemView.findViewById(R.id.listitem_name);
        }
    }
}
