/*
 * Collects the settings that OptionsPickerView reads straight from the public fields: context,
 * select listener, confirm color, initial column positions and the container to show in. The
 * setters return the builder for chaining, and build creates a new picker view on each call.
 */
package com.syrovia.view.pickerView.builder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.view.pickerView.view.OptionsPickerView;

/**
 * 构建最多三列的滚轮选项选择器。
 */
public class OptionsPickerBuilder {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public final Context context;
    public final OnOptionsSelectListener optionsSelectListener;
    /**
     * Zero means the picker uses its default confirm color.
     */
    public int submitColor;
    public int option1;
    /**
     * option2 and option3 have no setter here and stay 0 unless assigned directly.
     */
    public int option2;
    public int option3;
    public ViewGroup decorView;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.optionsSelectListener = listener;
    }

    public OptionsPickerBuilder setSubmitColor(int color) {
        submitColor = color;
        return this;
    }

    public OptionsPickerBuilder setSelectOptions(int option1) {
        this.option1 = option1;
        return this;
    }

    /**
     * 选择器显示在其中的容器（一般为 Activity 的内容视图）。
     */
    public OptionsPickerBuilder setDecorView(ViewGroup decorView) {
        this.decorView = decorView;
        return this;
    }

    public OptionsPickerView build() {
        return new OptionsPickerView(this);
    }
}
