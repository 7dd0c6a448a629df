/*
 * Shows a message with two buttons whose labels and colors are set by the caller. The left button
 * maps to the base class's cancel button and the right one to its confirm button. MessageFragment
 * only displays the text, and clicks are handled here and forwarded to the listener.
 */
package com.syrovia.view.dialog;

import androidx.fragment.app.Fragment;

import com.syrovia.fragment.MessageFragment;
import com.syrovia.view.DzDialogFragment;
import com.syrovia.view.DzResource;
import com.syrovia.view.R;

public class MessageDialog extends DzDialogFragment {

    private final String mTitle;
    private final String mMessage;
    private final String mLeftButtonContent;
    private final String mRightButtonContent;
    private final int mLeftButtonColor;
    private final int mRightButtonColor;
    private final OnButtonClickListener mListener;

    public MessageDialog(String title, String message, String leftButtonContent, String rightButtonContent, OnButtonClickListener listener) {
        // Fills in the defaults: the first system action color for the left button, the second for
        // the right.
        this(title, message, leftButtonContent, rightButtonContent, DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR), DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR2), listener);
    }

    public MessageDialog(String title, String message, String leftButtonContent, String rightButtonContent, int leftButtonColor, int rightButtonColor, OnButtonClickListener listener) {
        mTitle = title;
        mMessage = message;
        mLeftButtonContent = leftButtonContent;
        mRightButtonContent = rightButtonContent;
        mLeftButtonColor = leftButtonColor;
        mRightButtonColor = rightButtonColor;
        mListener = listener;
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected String getCancelButtonText() {
        return mLeftButtonContent;
    }

    @Override
    protected String getConfirmButtonText() {
        return mRightButtonContent;
    }

    @Override
    protected int getCancelButtonColor() {
        return mLeftButtonColor;
    }

    @Override
    protected int getConfirmButtonColor() {
        return mRightButtonColor;
    }

    @Override
    protected Fragment getFragment() {
        return new MessageFragment(mMessage);
    }

    @Override
    protected void onConfirmClick() {
        // Confirm closes the dialog only when a listener is set; without one, pressing it leaves
        // the dialog open.
        if (mListener != null) {
            dismiss();
            mListener.onConfirm();
        }
    }

    @Override
    protected void onCancelClick() {
        // Cancel always dismisses, then notifies the listener if one is present.
        dismiss();
        if (mListener != null)
            mListener.onCancel();
    }

    @Override
    protected float getWidthRatio() {
        return 0.7f;
    }

    @Override
    protected boolean shownBottomLine() {
        return true;
    }

    /**
     * onConfirm answers the right button and onCancel the left.
     */
    public interface OnButtonClickListener {
        void onConfirm();

        void onCancel();
    }

}
