/*
 * Shows a set of icon-and-label buttons and closes on the first pick, reporting its index. Both
 * lists go unchanged to SelectImageButtonFragment, whose selection callback dismisses the dialog
 * and then forwards the index.
 */
package com.syrovia.view.dialog;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.syrovia.fragment.SelectImageButtonFragment;
import com.syrovia.view.DzDialogFragment;

import java.util.List;

public class SelectImageButtonDialog extends DzDialogFragment {

    private final String mTitle;
    private final List<Drawable> mIconList;
    private final List<String> mTextList;
    private final OnItemClickListener mListener;

    public SelectImageButtonDialog(String title, List<Drawable> iconList, List<String> textList, OnItemClickListener listener) {
        mTitle = title;
        mIconList = iconList;
        mTextList = textList;
        mListener = listener;
    }

    @Override
    protected Fragment getFragment() {
        return new SelectImageButtonFragment(mIconList, mTextList, selectRole -> {
            dismiss();
            // With a null listener a pick only closes the dialog.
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
        // The divider is shown even when the title is null or empty.
        return true;
    }

    @Override
    protected int dialogStyle() {
        return 1;
    }

    /**
     * The dialog's own listener type, which receives the picked index.
     */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

}
