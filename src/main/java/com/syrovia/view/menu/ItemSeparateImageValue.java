package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syrovia.view.ios.IOSSeparateImageView;
import com.syrovia.view.ios.IOSStyleView;

import java.util.ArrayList;
import java.util.List;

/**
 * 名称和一组图片选项的一行。点击一个选项时，以切换该选项后的选中列表调用 {@link #onClick(List)}：
 * 未选中的选项加到列表最前面，已选中的被移除。显示的选中状态由 {@link #setSelectedIndex(List)} 设置。
 */
public class ItemSeparateImageValue extends ItemBase {
    protected final List<Integer> imageResIds;
    protected List<Integer> selectedIndexes;

    public ItemSeparateImageValue(int nameResId, List<Integer> imageResIds, List<Integer> selectedIndexes) {
        super(null, nameResId);
        this.imageResIds = imageResIds;
        this.selectedIndexes = selectedIndexes == null ? new ArrayList<Integer>() : selectedIndexes;
    }

    public void setSelectedIndex(List<Integer> selectedIndexes) {
        this.selectedIndexes = selectedIndexes == null ? new ArrayList<Integer>() : selectedIndexes;
        refreshView();
    }

    public List<Integer> getSelectedIndex() {
        return selectedIndexes;
    }

    /**
     * 点击选项后的选中列表。
     */
    public void onClick(List<Integer> newValueIndexes) {
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    /**
     * 切换 index 后的新选中列表（不改变当前列表）。
     */
    protected List<Integer> toggled(int index) {
        List<Integer> result = new ArrayList<Integer>(selectedIndexes);
        if (result.contains(index)) {
            result.remove(Integer.valueOf(index));
        } else {
            result.add(0, index);
        }
        return result;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LinearLayout row = newRow(parent);
        IOSSeparateImageView imageView = new IOSSeparateImageView(parent.getContext());
        imageView.setSupportedTintColor(true);
        imageView.setSeparateImageId(imageResIds);
        imageView.setSelectedIndexList(new ArrayList<Integer>(selectedIndexes));
        imageView.updateSeparateViews();
        imageView.setOnChangedListener(new IOSStyleView.OnSelectionChanged() {
            @Override
            public void onChanged(View v, int oldIndex, int newIndex, IOSStyleView.OnChangeType type) {
                onClick(toggled(newIndex));
            }
        });
        int count = imageResIds == null ? 0 : imageResIds.size();
        row.addView(imageView, new LinearLayout.LayoutParams(dp(parent.getContext(), 40) * count, dp(parent.getContext(), 36)));
        return row;
    }
}
