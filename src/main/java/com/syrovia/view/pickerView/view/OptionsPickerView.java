/*
 * Draws a picker panel over a translucent overlay that fills a container, with cancel and confirm
 * buttons above up to three wheels. The constructor builds the overlay and the panel once.
 * setNPicker then rebuilds the wheels from the given lists, starting at the builder's positions.
 * show attaches the overlay to the builder's container or to the activity content view, and
 * dismiss detaches it; the picker counts as showing only while the overlay has a parent. Confirm
 * dismisses first, then passes each wheel's current index to the listener if there is one, with 0
 * for columns that have no wheel.
 */
package com.syrovia.view.pickerView.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.view.DzResource;
import com.syrovia.view.R;
import com.syrovia.view.pickerView.adapter.ArrayWheelAdapter;
import com.syrovia.view.pickerView.builder.OptionsPickerBuilder;
import com.syrovia.view.wheelView.view.WheelView;

import java.util.List;

/**
 * 滚轮选项选择器：盖在容器底部，顶部为“取消”和“确定”，下面每个非空的选项列表一个滚轮。
 * 确定时以各滚轮的当前项回调，然后关闭；点取消或背景关闭。
 */
public class OptionsPickerView {
    private final OptionsPickerBuilder mBuilder;
    private final FrameLayout mRoot;
    private final LinearLayout mWheels;
    private final WheelView[] mWheelViews = new WheelView[3];
    private ViewGroup mContainer;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        mBuilder = builder;
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;

        mRoot = new FrameLayout(context);
        // The overlay dims what is behind it and closes the picker when tapped outside the panel.
        mRoot.setBackgroundColor(0x60000000);
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(DzResource.getColor(R.color.iOS_item_back));
        // The panel is clickable so taps on it are consumed there and do not reach the overlay's
        // dismiss listener.
        panel.setClickable(true);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = newButton(context, R.string.DzCommon_cancel, DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR2));
        cancel.setId(R.id.tv_close);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView submit = newButton(context, R.string.DzCommon_confirm,
                builder.submitColor != 0 ? builder.submitColor : DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR));
        submit.setId(R.id.tv_confirm);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnData(v);
            }
        });
        // Both buttons get weight 1 and zero width, so each takes half the bar, 44 dp tall.
        bar.addView(cancel, new LinearLayout.LayoutParams(0, (int) (44 * density), 1f));
        bar.addView(submit, new LinearLayout.LayoutParams(0, (int) (44 * density), 1f));
        panel.addView(bar);

        mWheels = new LinearLayout(context);
        mWheels.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(mWheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mRoot.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static TextView newButton(Context context, int textId, int color) {
        TextView button = new TextView(context);
        button.setText(textId);
        button.setTextColor(color);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * 设置各列的选项；为 null 的列不显示。
     */
    public void setNPicker(List<?> options1Items, List<?> options2Items, List<?> options3Items) {
        mWheels.removeAllViews();
        List<?>[] lists = new List<?>[]{options1Items, options2Items, options3Items};
        // Start positions are read from the builder at the time of this call, so changing them
        // afterwards does not move the wheels.
        int[] selected = new int[]{mBuilder.option1, mBuilder.option2, mBuilder.option3};
        for (int i = 0; i < lists.length; i++) {
            // The slot is cleared first so that a column dropped by a later call no longer reports
            // its old wheel.
            mWheelViews[i] = null;
            if (lists[i] == null) {
                continue;
            }
            WheelView wheelView = new WheelView(mBuilder.context);
            wheelView.setCyclic(false);
            wheelView.setAdapter(new ArrayWheelAdapter<>(lists[i]));
            // This runs after the adapter is set and with cycling off, so an out-of-range start is
            // clamped; for example, option1 of 7 over five items starts at index 4.
            wheelView.setCurrentItem(selected[i]);
            mWheelViews[i] = wheelView;
            mWheels.addView(wheelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void show() {
        // The early return means repeated calls never add the overlay twice.
        if (isShowing()) {
            return;
        }
        mContainer = mBuilder.decorView;
        // Without a container from the builder, an Activity context falls back to its content
        // view; with neither, show does nothing.
        if (mContainer == null && mBuilder.context instanceof Activity) {
            mContainer = ((Activity) mBuilder.context).findViewById(android.R.id.content);
        }
        if (mContainer != null) {
            mContainer.addView(mRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public boolean isShowing() {
        return mRoot.getParent() != null;
    }

    public void dismiss() {
        if (mRoot.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRoot.getParent()).removeView(mRoot);
        }
    }

    private int current(int column) {
        return mWheelViews[column] == null ? 0 : mWheelViews[column].getCurrentItem();
    }

    protected void returnData(View v) {
        dismiss();
        if (mBuilder.optionsSelectListener != null) {
            mBuilder.optionsSelectListener.onOptionsSelect(current(0), current(1), current(2), v);
        }
    }
}
