/*
 * Lists label templates, each drawn in a LabelView scaled to the screen, with its display name
 * underneath. Each bind loads the label file into the view. It also sizes the view to about the
 * screen width, keeping the label's aspect ratio. The height is capped at 40% of the screen
 * height. A tap passes the label's file name to OpenedLabels. The list can be given in the
 * constructor or replaced later with setData, which refreshes all rows.
 */
package com.syrovia.yinlifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.common.DzHelp;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.yinlifun.manager.MyGlobalManager;
import com.syrovia.yinlifun.utils.Utils;

import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

    private List<LabelsManager.LabelInfo> mLabelInfoList;

    private final Context mContext;

    public TemplateAdapter(Context context, List<LabelsManager.LabelInfo> labelInfoList) {
        mContext = context;
        mLabelInfoList = labelInfoList;
    }

    public void setData(List<LabelsManager.LabelInfo> labelInfoList) {
        this.mLabelInfoList = labelInfoList;
        notifyDataSetChanged();
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_template, parent, false);
        return new TemplateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder holder, int position) {
        // Binding quietly does nothing when the list or its entry is null, and the holder keeps
        // whatever it last showed.
        if (mLabelInfoList == null) return;

        if (position == mLabelInfoList.size()) return;

        LabelsManager.LabelInfo labelInfo = mLabelInfoList.get(position);
        if (labelInfo == null) return;


        // The view gets the shared MyGlobalManager.sGlobalManager before the file is loaded into
        // it.
        holder.mLabelView.setGlobalManager(MyGlobalManager.sGlobalManager);
        holder.mLabelView.setOnClickListener((View view) -> {
            onItemClick(labelInfo);
        });

        ViewGroup.LayoutParams layoutParams = holder.mLabelView.getLayoutParams();
        int screenWidth = DzHelp.getWidth(mContext);
        int screenHeight = DzHelp.getHeight(mContext);

        // The width is the screen width minus 40 density-scaled pixels. For example, 1080 px at
        // density 3 gives 960.
        int labelWidth = (int) (screenWidth - 40 * DzHelp.getDensity(mContext));
        // The height follows the label's own ratio. A 50 by 30 label at width 960 gives 30 * 960 /
        // 50 = 576.
        int labelHeight = (int) (labelInfo.labelHeight * labelWidth / labelInfo.labelWidth);

        // Tall labels are capped at 40% of the screen height, and the width shrinks to keep the
        // ratio. On a 1920 px screen, a 40 by 60 label would need 1440. It becomes 768 high and
        // 768 * 40 / 60 = 512 wide.
        if (labelHeight > screenHeight * 0.4) {
            labelHeight = (int) (screenHeight * 0.4);
            labelWidth = (int) (labelHeight * labelInfo.labelWidth / labelInfo.labelHeight);
        }

        layoutParams.width = labelWidth;
        layoutParams.height = labelHeight;
        holder.mLabelView.setLayoutParams(layoutParams);
        String fileName = labelInfo.getFileName();
        // Ribbon colour support is switched on only when loadFile reports success.
        if (holder.mLabelView.loadFile(fileName)) {
            holder.mLabelView.getLabelControl().setSupportRibbonColor(true);
        }

        final String showName = Utils.getLabelShownName(labelInfo);
        holder.mLabelNameView.setText(showName);
    }

    @Override
    public int getItemCount() {
        return mLabelInfoList == null ? 0 : mLabelInfoList.size();
    }

    /**
     * This is a public method, so a subclass can override it to change what a tap does.
     */
    public void onItemClick(LabelsManager.LabelInfo labelInfo) {
        OpenedLabels.onLabelOpened(labelInfo.getFileName());
    }

    static class TemplateViewHolder extends RecyclerView.ViewHolder {
        public TextView mLabelNameView;
        public LabelView mLabelView;

        public TemplateViewHolder(View itemView) {
            super(itemView);
            mLabelNameView = itemView.findViewById(R.id.template_ylf_labelname);
            mLabelView = itemView.findViewById(R.id.template_ylf_labelview);
        }
    }
}
