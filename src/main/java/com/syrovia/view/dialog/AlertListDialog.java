package com.syrovia.view.dialog;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrovia.common.DzString;
import com.syrovia.fragment.AlertListFragment;
import com.syrovia.view.DzDialogFragment;

import java.util.List;

/**
 * List picker: choosing an item closes the dialog and reports the item to an optional listener.
 */
public class AlertListDialog extends DzDialogFragment {

    private final String mTitle;
    private final List<String> mDataList;
    private final int mItemTextColor;
    private final AlertListFragment.OnItemClickListener mListener;

    public AlertListDialog(String title, List<String> data, int itemTextColor, AlertListFragment.OnItemClickListener listener) {
        mTitle = title;
        mDataList = data;
        mItemTextColor = itemTextColor;
        mListener = listener;
    }

    /**
     * Used by the system to re-create the dialog. Title, data and listener are not saved.
     */
    public AlertListDialog() {
        this(null, null, 0, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without data (re-created by the system) the saved state, which holds the content
        // fragment, is not restored and the dialog closes itself.
        super.onCreate(mDataList == null ? null : savedInstanceState);
        if (mDataList == null)
            dismiss();
    }

    @Override
    protected Fragment getFragment() {
        // Dismiss runs before the listener, so the callback sees a closed dialog. A null listener
        // just closes it.
        return new AlertListFragment(mDataList, mItemTextColor, selectRole -> {
            dismiss();
            if (mListener != null)
                mListener.onItemClick(selectRole);
        });
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected float getWidthRatio() {
        return 0.95f;
    }

    @Override
    protected boolean shownTopLine() {
        // The separator under the title is hidden when the title is empty.
        return !DzString.isEmpty(mTitle);
    }

    @Override
    protected int dialogStyle() {
        return 1;
    }

}
