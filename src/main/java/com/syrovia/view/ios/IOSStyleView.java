package com.syrovia.view.ios;

import android.view.View;

/**
 * iOS 样式控件的标记接口，以及它们共用的选择变化监听。
 */
public interface IOSStyleView {

    /**
     * 选择变化的来源：点击分段、上一步、下一步。
     */
    enum OnChangeType {
        UIClick, UIPrev, UINext
    }

    interface OnSelectionChanged {
        void onChanged(View v, int oldIndex, int newIndex, OnChangeType type);
    }
}
