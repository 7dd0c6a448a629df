/*
 * Row with a title and a list of choices built in code, one child row per string in mItemValues,
 * where the row at mSelectedIndex is drawn with a tinted check mark. Tapping a choice calls the
 * empty onItemClick hook with its index; the item does not change its own selection, so the caller
 * calls setSelectedIndex, which stores the index and redraws. Each bind clears and rebuilds all
 * choice rows.
 */
package com.syrovia.yinlifun.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzHelp;
import com.syrovia.view.DzResource;
import com.syrovia.view.menu.ItemBase;

import java.util.List;

public class ItemLabelSizeView extends ItemBase {
    /**
     * 当前参数项要显示的内容或者内容的获取方式。
     */
    private final List<String> mItemValues;

    /**
     * Any index outside the list, such as -1, leaves every choice without a check mark.
     */
    private int mSelectedIndex;

    /**
     * 构造函数，创建一个普通菜单项。
     *
     * @param beginIcon   起始图标
     * @param itemName    该菜单项要显示的字符串或者其他对象。
     * @param itemValues  该菜单项要显示的字符串或者其他对象。
     * @param selectIndex 选中的参数项
     */
    public ItemLabelSizeView(Object beginIcon, Object itemName, List<String> itemValues, int selectIndex) {
        super(beginIcon, itemName);
        this.mItemValues = itemValues;
        this.mSelectedIndex = selectIndex;
    }

    /**
     * 获取当前菜单项布局对应的资源 ID。
     *
     * @return 返回当前菜单项布局对应的资源 ID。
     */
    protected int getLayoutResID() {
        return R.layout.layout_item_label_height;
    }

    /**
     * 初始化当前菜单项对应的界面视图。
     *
     * @param convertView 如果该值不为 null，说明当前 View 可以直接更新，则不需要重新创建 View。
     * @param parent      当前 View 的父 View。
     * @return 返回当前菜单项对应的显示视图。
     */
    @Override
    protected View initView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutResID(), null);
        }
        ((TextView) convertView.findViewById(R.id.tv_labelheight_name)).setText((String) itemName);
        LinearLayout parentLayout = convertView.findViewById(R.id.layout_item_values);
        // Cleared first so a recycled view does not keep the choice rows of an earlier bind.
        parentLayout.removeAllViews();
        // A null or empty list leaves the container empty under the title.
        if (mItemValues != null && mItemValues.size() > 0) {
            final int size = mItemValues.size();
            for (int i = 0; i < size; i++) {
                parentLayout.addView(getItem(i, mSelectedIndex == i));
            }
        }
        return convertView;
    }

    private LinearLayout getItem(final int index, final boolean selected) {
        Context context = DzApplication.getContext();
        // 16 dp in pixels, e.g. 32 px at density 2; used as the end padding of the text and the
        // vertical padding of the check image.
        int padding = (int) (16 * DzHelp.getDensity(context));
        int viewHeight = (int) DzResource.getDimension(R.dimen.view_listitem_height);
        LinearLayout item = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The height from the list item dimension resource replaces the WRAP_CONTENT given above.
        params.height = viewHeight;
        item.setLayoutParams(params);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is captured as final so each child row reports its own position.
                onItemClick(index);
            }
        });

        TextView textView = new TextView(context);
        textView.setText(mItemValues.get(index));
        // Zero width with weight 1 makes the text take all space left over, pushing the check
        // image to the end.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        textView.setLayoutParams(tvParams);
        textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Plain choices keep a 16 dp gap at the end; the selected one has none because the check
        // image follows its text.
        textView.setPadding(0, 0, selected ? 0 : padding, 0);
        textView.setTextColor(DzResource.getColor(R.color.YLF_GARY_COLOR));
        textView.setTextSize(13f);
        item.addView(textView);

        if (selected) {
            ImageView imageView = new ImageView(context);
            // Square image as tall as the row; the 16 dp top and bottom padding shrinks the drawn
            // check inside it.
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(viewHeight, viewHeight);
            imageView.setLayoutParams(imgParams);
            imageView.setImageResource(R.drawable.icon_duihao);
            imageView.setImageTintList(ColorStateList.valueOf(DzResource.getColor(R.color.DZ_BASE_COLOR)));
            imageView.setPadding(0, padding, 0, padding);
            item.addView(imageView);
        }

        return item;
    }


    /**
     * Stores the new index and redraws so the check mark moves.
     */
    public void setSelectedIndex(int index) {
        this.mSelectedIndex = index;
        refreshView();
    }

    /**
     * 在进行某种菜单列表操作时触发该事件。
     *
     * @param position 要操作的菜单项在列表中的索引值。
     */
    public void onItemClick(int position) {
    }
}
