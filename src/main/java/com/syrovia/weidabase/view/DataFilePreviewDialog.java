/*
 * Shows a file preview fragment in a dialog and, on confirm, gives the listener the file path and
 * the chosen sheet. The fragment's page callback keeps mCurrSheetId current, so the result
 * reflects the last page it reported.
 */
package com.syrovia.weidabase.view;

import androidx.fragment.app.Fragment;

import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzDialogFragment;
import com.syrovia.weidabase.data.SelectedDataInfo;
import com.syrovia.weidabase.fragment.DataFilePreviewFragment;

/**
 * 预览
 */
public class DataFilePreviewDialog extends DzDialogFragment {
    private final LabelControl mLabelControl;
    private final CmActivity mContext;
    private final String mFilePath;
    private final String mConfirmButtonContent;
    private final OnDataSelectListener mListener;

    /**
     * 0-based page index from the fragment; stays 0 until it reports one.
     */
    private int mCurrSheetId = 0;

    public DataFilePreviewDialog(CmActivity context,
                                 String filePath,
                                 LabelControl labelControl,
                                 String confirmButtonContent,
                                 OnDataSelectListener listener) {
        mContext = context;
        mFilePath = filePath;
        mLabelControl = labelControl;
        mConfirmButtonContent = confirmButtonContent;
        mListener = listener;
    }

    @Override
    protected Fragment getFragment() {
        return new DataFilePreviewFragment(mContext, mFilePath,mLabelControl,page -> {
            mCurrSheetId = page;
        });
    }

    @Override
    protected void onCancelClick() {
        // Cancel closes the dialog without calling the listener.
        dismiss();
    }

    @Override
    protected String getConfirmButtonText() {
        return mConfirmButtonContent;
    }

    @Override
    protected void onConfirmClick() {
        // The sheet is passed as a 1-based string, so page 0 becomes "1". This method does not
        // call dismiss itself.
        SelectedDataInfo selectedDataInfo = new SelectedDataInfo(mFilePath, ""+ (mCurrSheetId + 1));
        if (this.mListener != null) {
            this.mListener.onOk(selectedDataInfo);
        }
    }

    @Override
    protected int dialogStyle() {
        return 1;
    }

    @Override
    protected boolean shownTopLine() {
        return false;
    }

    @Override
    protected float getHeightRatio() {
        return 0.9f;
    }

    @Override
    protected float getWidthRatio() {
        return 0.95f;
    }

    public interface OnDataSelectListener {
        void onOk(SelectedDataInfo selectedDataInfo);
    }
}
