/*
 * Lets the user scroll to one entry of a string list and confirm it by index. mCurrItemIndex
 * starts at the caller's index and is overwritten by the WheelViewFragment callback as the
 * selection moves. onConfirmClick reports whatever value it holds at that moment.
 */
package com.syrovia.view.dialog;

import androidx.fragment.app.Fragment;

import com.syrovia.fragment.WheelViewFragment;
import com.syrovia.view.DzDialogFragment;
import com.syrovia.view.DzResource;
import com.syrovia.view.R;

import java.util.List;

public class WheelViewDialog extends DzDialogFragment {

    private final String mTitle;
    /**
     * Not final because the fragment callback rewrites it.
     */
    private int mCurrItemIndex;
    private final List<String> mDataList;
    private final OnWheelItemClickListener mListener;

    public WheelViewDialog(String title, int currItemIndex, List<String> data, OnWheelItemClickListener listener) {
        mTitle = title;
        mCurrItemIndex = currItemIndex;
        mDataList = data;
        mListener = listener;
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected String getConfirmButtonText() {
        return DzResource.getString(R.string.DzCommon_confirm);
    }

    @Override
    protected String getCancelButtonText() {
        return DzResource.getString(R.string.DzCommon_cancel);
    }

    @Override
    protected void onConfirmClick() {
        // The base confirm handling runs first, then the listener gets the index.
        super.onConfirmClick();
        if (mListener != null)
            mListener.onItemClick(mCurrItemIndex);
    }

    @Override
    protected Fragment getFragment() {
        // Built from the current field, so a fragment created again starts on the last reported
        // index rather than the constructor's.
        return new WheelViewFragment(mCurrItemIndex, mDataList, currItemIndex -> mCurrItemIndex = currItemIndex);
    }

    @Override
    protected int dialogStyle() {
        return 1;
    }

    @Override
    protected float getWidthRatio() {
        return 0.95f;
    }

    @Override
    protected boolean shownTopLine() {
        return true;
    }

    /**
     * Called only on confirm; cancel reports nothing from this class.
     */
    public interface OnWheelItemClickListener {
        void onItemClick(int index);
    }

}
