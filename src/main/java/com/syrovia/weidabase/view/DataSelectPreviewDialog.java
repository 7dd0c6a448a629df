/*
 * Shows a data selection preview fragment in a dialog and passes its selection to the listener in
 * one of two modes, chosen by the confirm text. With no confirm text, each selection the fragment
 * reports goes out at once and closes the dialog. Otherwise the latest selection is held until
 * confirm. Cancel reports null, so the listener must handle a missing result.
 */
package com.syrovia.weidabase.view;

import androidx.fragment.app.Fragment;

import com.syrovia.common.DzArrayList;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.view.CmActivity;
import com.syrovia.view.DzDialogFragment;
import com.syrovia.weidabase.data.PreViewType;
import com.syrovia.weidabase.fragment.DataSelectPreviewFragment;

/**
 * 预览
 */
public class DataSelectPreviewDialog extends DzDialogFragment {
    private final CmActivity mContext;
    private final PreViewType mType;
    private final String mConfirmButtonContent;
    private final OnDataSelectListener mListener;
    private final LabelControl mLabelControl;
    private final DzArrayList<Integer> mSelectPages;
    /**
     * Latest selection from the fragment when a confirm button is in use; null until the fragment
     * reports one.
     */
    private DataSelectPreviewFragment.DataSelectPreViewInfo dataSelectPreViewInfo;

    public DataSelectPreviewDialog(CmActivity context,
                                   LabelControl labelRecord,
                                   PreViewType type,
                                   DzArrayList<Integer> selectPages,
                                   String confirmButtonContent,
                                   OnDataSelectListener listener) {
        mContext = context;
        mType = type;
        mLabelControl = labelRecord;
        mSelectPages = selectPages;
        mConfirmButtonContent = confirmButtonContent;
        mListener = listener;
    }

    @Override
    protected Fragment getFragment() {
        return new DataSelectPreviewFragment(mContext, mLabelControl, mType,mSelectPages,dataInfo->{
            if (mConfirmButtonContent==null){
                if (this.mListener != null) {
                    this.mListener.onOk(dataInfo);
                }
                dismiss();

            }else{
                this.dataSelectPreViewInfo = dataInfo;
            }
        });
    }

    @Override
    protected void onCancelClick() {
        if (this.mListener != null) {
            this.mListener.onOk(null);
        }
        dismiss();
    }

    @Override
    protected String getConfirmButtonText() {
        return mConfirmButtonContent;
    }

    @Override
    protected void onConfirmClick() {
        if (this.mListener != null) {
            // Passes null if the fragment reported nothing before confirm.
            this.mListener.onOk(dataSelectPreViewInfo);
        }

        dismiss();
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
        void onOk(DataSelectPreviewFragment.DataSelectPreViewInfo dataSelectPreViewInfo);
    }
}
