/*
 * Shows a list of choices, each with its own color, and closes as soon as one is picked. The
 * texts, colors and a selection callback go to a ConfirmCancelFragment; the callback dismisses the
 * dialog and then forwards the picked index.
 */
package com.syrovia.view.dialog;

import androidx.fragment.app.Fragment;

import com.syrovia.common.DzString;
import com.syrovia.fragment.AlertListFragment;
import com.syrovia.fragment.ConfirmCancelFragment;
import com.syrovia.view.DzDialogFragment;

import java.util.List;

public class ConfirmCancelDialog extends DzDialogFragment {

    private final String mTitle;
    private final List<String> mDataList;
    private final List<Integer> mDataColorList;
    private final AlertListFragment.OnItemClickListener mListener;

    public ConfirmCancelDialog(String title, List<String> data, List<Integer> dataColor, AlertListFragment.OnItemClickListener listener) {
        mTitle = title;
        mDataList = data;
        mDataColorList = dataColor;
        mListener = listener;
    }

    @Override
    protected Fragment getFragment() {
        // The dismiss is requested before the caller's listener runs; with a null listener a pick
        // only closes the dialog.
        return new ConfirmCancelFragment(mDataList, mDataColorList, selectRole -> {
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
        return 0.7f;
    }

    @Override
    protected boolean shownTopLine() {
        // A null or empty title hides the divider under the title.
        return !DzString.isEmpty(mTitle);
    }

    @Override
    protected String getCancelButtonText() {
        // Null, not a label, is handed to the base class for the cancel button.
        return null;
    }
}
