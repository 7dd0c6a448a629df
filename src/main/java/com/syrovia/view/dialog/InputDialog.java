/*
 * Asks the user for one text or number value and hands it to the listener on confirm. The
 * InputFragment reports edits through a callback that overwrites mContent, so onConfirmClick
 * passes the latest value, or the default content if no edit was reported.
 */
package com.syrovia.view.dialog;

import androidx.fragment.app.Fragment;

import com.syrovia.fragment.InputFragment;
import com.syrovia.view.DzDialogFragment;
import com.syrovia.view.DzResource;
import com.syrovia.view.R;

public class InputDialog extends DzDialogFragment {

    private final String mTitle;
    private final String mMessage;
    /**
     * Not final because the fragment callback rewrites it.
     */
    private String mContent;
    private final boolean isNumber;
    private final OnContentChangedListener mListener;

    public InputDialog(String title, String message, String defaultContent, boolean isNumber, OnContentChangedListener listener) {
        mTitle = title;
        mMessage = message;
        mContent = defaultContent;
        this.isNumber = isNumber;
        mListener = listener;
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
        // The base confirm handling runs before the listener gets the content.
        super.onConfirmClick();
        if (mListener != null)
            mListener.onChanged(mContent);
    }

    @Override
    protected Fragment getFragment() {
        // Title and message are passed to the fragment; getTitle is not overridden here and the
        // top line is hidden.
        return new InputFragment(mTitle, mMessage, mContent, isNumber, content -> mContent = content);
    }

    @Override
    protected float getWidthRatio() {
        return 0.7f;
    }

    @Override
    protected boolean shownTopLine() {
        return false;
    }

    /**
     * Called only from onConfirmClick; cancel does not reach it from this class.
     */
    public interface OnContentChangedListener {
        void onChanged(String content);
    }

}
