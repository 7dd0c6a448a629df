/*
 * Wraps a list for WheelView, giving its size and items by index; a null list counts as empty, and
 * any index outside the list gives null.
 */
package com.syrovia.view.pickerView.adapter;

import java.util.List;

/**
 * 滚轮的数据：一个列表，显示各项的 toString()。
 */
public class ArrayWheelAdapter<T> {
    private final List<T> mItems;

    public ArrayWheelAdapter(List<T> items) {
        mItems = items;
    }

    public int getItemsCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public T getItem(int index) {
        return (index >= 0 && index < getItemsCount()) ? mItems.get(index) : null;
    }
}
