package com.syrovia.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.view.ios.IOSStepperView;
import com.syrovia.view.ios.IOSStyleView;

/**
 * 名称、值和步进器（上一步/下一步）的一行。步进器每次改变 1；
 * 新值由 {@link #onChanged(View, int, int)} 决定（默认直接采用）。
 */
public class ItemIosStepperValue extends ItemBase {
    public int itemValue;
    public int itemMinValue;
    public int itemMaxValue;
    /**
     * 值文本可点击时，点击调用 {@link #onValueClick(View)}。
     */
    protected final boolean valueClickable;

    public ItemIosStepperValue(int nameResId, int value, int minValue, int maxValue) {
        this(null, nameResId, value, minValue, maxValue, true);
    }

    public ItemIosStepperValue(Object beginIcon, Object itemName, int value, int minValue, int maxValue) {
        this(beginIcon, itemName, value, minValue, maxValue, true);
    }

    public ItemIosStepperValue(Object beginIcon, Object itemName, int value, int minValue, int maxValue, boolean valueClickable) {
        super(beginIcon, itemName);
        this.itemValue = value;
        this.itemMinValue = minValue;
        this.itemMaxValue = maxValue;
        this.valueClickable = valueClickable;
    }

    public int getValue() {
        return itemValue;
    }

    public void setValue(int value) {
        itemValue = value;
        refreshView();
    }

    protected Object getShownValue() {
        return String.valueOf(itemValue);
    }

    protected void onValueClick(View v) {
    }

    /**
     * 步进器改变了值。
     */
    protected void onChanged(View v, int oldValue, int newValue) {
        setValue(newValue);
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LinearLayout row = newRow(parent);
        TextView valueView = addValueView(row, getShownValue());
        int padding = dp(parent.getContext(), 8);
        valueView.setPadding(padding, padding, padding, padding);
        if (valueClickable) {
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onValueClick(v);
                }
            });
        }

        IOSStepperView stepper = new IOSStepperView(parent.getContext());
        stepper.setId(com.syrovia.view.R.id.view_gap);
        stepper.setMinValue(itemMinValue);
        stepper.setMaxValue(itemMaxValue);
        stepper.setValue(itemValue);
        stepper.setOpeProgressListener(getOpeProgressListener());
        stepper.setOnChangedListener(new IOSStyleView.OnSelectionChanged() {
            @Override
            public void onChanged(View v, int oldIndex, int newIndex, IOSStyleView.OnChangeType type) {
                ItemIosStepperValue.this.onChanged(v, oldIndex, newIndex);
            }
        });
        row.addView(stepper, new LinearLayout.LayoutParams(dp(parent.getContext(), 96), dp(parent.getContext(), 32)));
        return row;
    }
}
