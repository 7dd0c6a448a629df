/*
 * Shows a list of strings on a WheelView, starts it at a given index and reports each selected
 * index to an optional listener. The index, data and listener come in through the constructor, and
 * initView sets the adapter, listener, starting item and non-cyclic mode in that order.
 */
package com.syrovia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.R;
import com.syrovia.view.pickerView.adapter.ArrayWheelAdapter;
import com.syrovia.view.wheelView.view.WheelView;

import java.util.List;

public class WheelViewFragment extends DzBaseFragment {

    /**
     * Used as the wheel's starting position.
     */
    private final int mCurrItemIndex; // 当前item序号
    private final List<String> mDataList;
    private final OnWheelSelectedClickListener mListener;

    public WheelViewFragment(int currItemIndex, List<String> dataList, OnWheelSelectedClickListener listener) {
        mCurrItemIndex = currItemIndex;
        mDataList = dataList;
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContentView = inflater.inflate(R.layout.fragment_wheelview, container, false);
        initView(mContentView);
        return mContentView;
    }

    private void initView(View view) {
        WheelView wheelView = view.findViewById(R.id.view_wheelview);
        wheelView.setAdapter(new ArrayWheelAdapter<>(mDataList));
        // Forwards the wheel's selected index; a null listener drops it.
        wheelView.setOnItemSelectedListener((index) -> {
            if (mListener != null) {
                mListener.onSelected(index);
            }
        });
        // Runs after setAdapter, so the index is applied to the list just loaded.
        wheelView.setCurrentItem(mCurrItemIndex);
        // Turns off wrap-around, so scrolling stops at the first and last entries.
        wheelView.setCyclic(false);
    }

    /**
     * Left empty; the wheel shows the caller's strings unchanged.
     */
    @Override
    public void refreshContentWidthLanguage() {
    }

    public interface OnWheelSelectedClickListener {
        void onSelected(int position);
    }
}
