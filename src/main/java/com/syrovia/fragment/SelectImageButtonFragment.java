/*
 * Builds a row of icon-plus-label buttons from two parallel lists and reports the index of the
 * tapped one. Item size and spacing are worked out from screen width and density, shrinking items
 * when they would not fit, and one shared set of layout params is applied to every ImageTextView
 * added to the border layout.
 */
package com.syrovia.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzHelp;
import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.ImageTextView;
import com.syrovia.view.R;

import java.util.List;

public class SelectImageButtonFragment extends DzBaseFragment {

    private final List<Drawable> mIconList;
    private final List<String> mTextList;
    private final OnItemClickListener mListener;

    public SelectImageButtonFragment(List<Drawable> iconList, List<String> textList, OnItemClickListener mListener) {
        this.mIconList = iconList;
        this.mTextList = textList;
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContentView = inflater.inflate(R.layout.layout_select_image_button_dialog, container, false);
        initView(mContentView);
        return mContentView;
    }

    // 按钮初始化
    private void initView(View view) {
        // Missing, empty or unequal lists return early and leave the row without items.
        if (mIconList == null || mTextList == null ||
                mIconList.size() == 0 || mTextList.size() == 0 ||
                mIconList.size() != mTextList.size()) {
            return;
        }
        // Density and screen width come from the application context, while the items themselves
        // are created with the fragment's context.
        Context context = DzApplication.getContext();
        float density = DzHelp.getDensity(context);

        LinearLayout borderView = view.findViewById(R.id.linear_item_border);
        int itemCount = mIconList.size();
        // 屏幕宽度
        int width = DzHelp.getWidth(context);
        // 相对于屏幕来说 item大小
        int itemSize = (int) (80 * density);
        // 相对于屏幕来说 item与item之间间距大小
        int spaceSize = (int) (16 * density);
        // 间隔总大小
        int margin = spaceSize * (itemCount + 1);
        // 如果屏幕缩小，重新设置item大小
        if (width <= margin + itemSize * itemCount) {
            // Reached when all items plus spacing do not fit within the screen width.
            // Example: width 250 gives (250 - 128) / 3 = 40px per item.
            itemSize = (width - margin) / itemCount;
        }
        // 设置item左右边距大小
        int itemSideMargin = (width - itemSize * itemCount) / (itemCount + 1) / 2;
        // Half of each gap goes to the container padding and half to every item margin, so two
        // neighbouring margins, or padding plus one margin at an edge, make one full gap. Example:
        // width 1080, density 3, three items give itemSize 240, margin 192, no shrink, and
        // itemSideMargin (1080 - 720) / 4 / 2 = 45.
        borderView.setPadding(itemSideMargin, 0, itemSideMargin, 0);
        // 初始化item布局参数
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
        // Weight 1 on every item lets the LinearLayout share any leftover space equally among
        // them.
        params.weight = 1;
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(itemSideMargin, 0, itemSideMargin, 0);
        // 循环创建item
        for (int i = 0; i < itemCount; i++) {
            ImageTextView imageTextView = new ImageTextView(getContext());
            // 设置图片
            imageTextView.setImageDrawable(mIconList.get(i));
            // 设置文字
            imageTextView.setText(mTextList.get(i));
            // 设置布局参数
            imageTextView.setLayoutParams(params);

            // Copied into a local that is effectively final so each click lambda keeps its own
            // position.
            int index = i;
            imageTextView.setOnClickListener(v -> {
                // A null listener makes the buttons do nothing when tapped.
                if (mListener != null) {
                    mListener.onItemClick(index);
                }
            });
            borderView.addView(imageTextView);
        }
    }

    @Override
    public void refreshContentWidthLanguage() {
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
