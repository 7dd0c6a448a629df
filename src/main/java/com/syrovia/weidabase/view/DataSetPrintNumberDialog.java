/*
 * Shows a DataSetPrintNumberFragment inside a DzDialogFragment and passes its result to one
 * listener. The fragment reports each selection through a callback that overwrites
 * dataSelectPreViewInfo. Confirming passes the latest stored value to onOk, while cancelling
 * passes null, and both then dismiss the dialog.
 */
package com.syrovia.weidabase.view;

import androidx.fragment.app.Fragment;

import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzDialogFragment;
import com.syrovia.weidabase.fragment.DataSetPrintNumberFragment;

import java.util.List;

public class DataSetPrintNumberDialog extends DzDialogFragment {
    private final CmActivity mContext;
    private final LabelControl mLabelControl;
    private final List<Integer> mDataIndexList;
    private final OnDataPrintNumberChangeListener mListener;
    /**
     * The last value the fragment reported. It stays null until the fragment's callback first
     * runs, so confirming before that also delivers null.
     */
    private DataSetPrintNumberFragment.DataSetPrintNumInfo dataSelectPreViewInfo;
    private final String mTitleContent;
    private final String mConfirmButtonContent;

    public DataSetPrintNumberDialog(CmActivity context, LabelControl labelControl, List<Integer> dataIndexList, String titleContent, String confirmButtonContent, OnDataPrintNumberChangeListener listener) {
        mContext = context;
        mLabelControl = labelControl;
        mDataIndexList = dataIndexList;
        mTitleContent = titleContent;
        mConfirmButtonContent = confirmButtonContent;
        mListener = listener;
    }

    @Override
    protected float getWidthRatio() {
        return 0.95F;
    }

    @Override
    protected float getHeightRatio() {
        return 0.9F;
    }

    @Override
    protected String getTitle() {
        return mTitleContent;
    }

    @Override
    protected Fragment getFragment() {
        // Each call builds a new fragment, but all of them write into the same field, so only the
        // most recent report is kept.
        return new DataSetPrintNumberFragment(mContext, mLabelControl, mDataIndexList,
                dataSelectPreViewInfo -> this.dataSelectPreViewInfo = dataSelectPreViewInfo);
    }

    @Override
    protected void onCancelClick() {
        if (mListener != null) {
            // Cancel uses the same onOk callback with null, so listeners must treat null as no
            // result.
            mListener.onOk(null);
        }
        dismiss();
    }

    @Override
    protected String getConfirmButtonText() {
        return mConfirmButtonContent;
    }

    @Override
    protected void onConfirmClick() {
        if (mListener != null) {
            mListener.onOk(dataSelectPreViewInfo);
        }
        dismiss();
    }

    @Override
    protected boolean shownTopLine() {
        return true;
    }

    @Override
    protected int dialogStyle() {
        return 1;
    }

    public interface OnDataPrintNumberChangeListener {
        void onOk(DataSetPrintNumberFragment.DataSetPrintNumInfo info);
    }
}
