/*
 * Walks the user through help pages, one per HelpInfo, inside a single cached GuideFragment.
 * currIndex holds the page on screen. Confirm moves it forward and cancel moves it back, and
 * showPageNo pushes the new index, title and button labels to the fragment and dialog. Confirm on
 * the last page, or cancel on the first, closes the dialog and reports to the listener.
 */
package com.syrovia.view.dialog;

import androidx.fragment.app.Fragment;

import com.syrovia.fragment.GuideFragment;
import com.syrovia.view.DzDialogFragment;
import com.syrovia.view.DzResource;
import com.syrovia.view.R;

import java.util.List;

public class GuideDialog extends DzDialogFragment {

    /**
     * Cached so every getFragment call returns the same instance that showPageNo later drives.
     */
    private GuideFragment mGuideFragment;

    private final List<GuideFragment.HelpInfo> mDataList;
    private final GuideFragment.OnButtonClickListener mListener;

    private int currIndex;

    public GuideDialog(List<GuideFragment.HelpInfo> data, GuideFragment.OnButtonClickListener listener) {
        mDataList = data;
        mListener = listener;
    }

    @Override
    protected Fragment getFragment() {
        if (mGuideFragment == null)
            mGuideFragment = new GuideFragment(mDataList);
        return mGuideFragment;
    }

    @Override
    protected String getTitle() {
        return DzResource.getString(R.string.DzCommon_tutorial);
    }

    @Override
    protected float getWidthRatio() {
        return 0.7f;
    }

    @Override
    protected boolean shownTopLine() {
        return true;
    }

    @Override
    protected String getConfirmButtonText() {
        // Label before any page change: Start when there is only one page, Next otherwise.
        if (mDataList != null && currIndex == mDataList.size() - 1)
            return DzResource.getString(R.string.DzCommon_start);
        return DzResource.getString(R.string.DzCommon_next);
    }

    @Override
    protected String getCancelButtonText() {
        return DzResource.getString(R.string.DzCommon_cancel);
    }

    @Override
    protected void onConfirmClick() {
        // With a null or empty list both buttons do nothing and the dialog stays open.
        if (mDataList == null || mDataList.size() == 0)
            return;
        // With three pages, confirm from 0 shows page 1 with Previous/Next, from 1 shows page 2
        // with Previous/Start, and from 2 dismisses.
        if (currIndex < mDataList.size() - 1) {
            currIndex++;
            showPageNo();
        } else {
            // On the last page, Start closes the dialog and notifies the listener if one is set.
            dismiss();
            if (mListener != null) {
                mListener.onConfirm();
            }
        }
    }

    @Override
    protected void onCancelClick() {
        if (mDataList == null || mDataList.size() == 0)
            return;
        if (currIndex > 0) {
            currIndex--;
            showPageNo();
        } else {
            dismiss();
            if (mListener != null)
                mListener.onCancel();
        }
    }

    private void showPageNo() {
        if (mGuideFragment == null)
            return;
        // The fragment gets the index before the bounds checks, so it is updated even when the
        // title and labels are not.
        mGuideFragment.setPageNo(currIndex);
        if (currIndex < 0)
            return;
        if (mDataList == null || currIndex >= mDataList.size())
            return;
        // Page titles replace the tutorial title from getTitle, also on a return to page 0.
        setTitle(mDataList.get(currIndex).title);
        if (currIndex == 0)
            setCancelButtonText(DzResource.getString(R.string.DzCommon_cancel));
        else
            setCancelButtonText(DzResource.getString(R.string.DzCommon_previous));
        if (currIndex == mDataList.size() - 1)
            setConfirmButtonText(DzResource.getString(R.string.DzCommon_start));
        else
            setConfirmButtonText(DzResource.getString(R.string.DzCommon_next));
    }

}
