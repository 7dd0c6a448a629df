/*
 * Text entry dialog built by its Builder. The Builder keeps the dialog and its EditText after
 * create(), and every content and keyboard method works on those two fields. Before create(),
 * those methods do nothing and getContent returns null. All three buttons go through
 * onButtonClick: a set button listener receives every tap, and without one the Builder handles the
 * taps itself.
 */
package com.syrovia.yinlifun.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.editor.label.manager.global.IContentManager;
import com.syrovia.view.DzSoftInput;

/**
 * Multi-line text entry for an element's content, with three buttons: the positive one (which 0),
 * clear (which 1) and the negative one (which 2). What each button does is up to the
 * OnDialogButtonClickedListener; the text shown on the outer two comes from the Builder.
 */
public class InputContentDialog extends Dialog {

    /**
     * which is 0, 1 or 2 as the button order below; text is the current entry; extra is always
     * null from this Builder.
     */
    public interface OnDialogButtonClickedListener {
        void onClick(int which, String text, Object extra);
    }

    /**
     * Private so that dialogs are made only through Builder.create().
     */
    private InputContentDialog(Activity activity) {
        super(activity);
    }

    public static class Builder {
        private final Activity mActivity;
        private final IContentManager.OnInputContentListener mInputListener;
        private OnDialogButtonClickedListener mButtonListener;
        /**
         * 0 keeps the button text given in the layout.
         */
        private int mPositiveTextRes;
        private int mNegativeTextRes;
        /**
         * 0 or less leaves the layout's minimum height.
         */
        private int mEditAreaMinHeight;
        private InputContentDialog mDialog;
        private EditText mEditText;

        public Builder(Activity activity, IContentManager.OnInputContentListener listener) {
            mActivity = activity;
            mInputListener = listener;
        }

        public Builder setOnDialogButtonClickedListener(OnDialogButtonClickedListener listener) {
            mButtonListener = listener;
            return this;
        }

        public Builder setPositiveButtonContent(int resId) {
            mPositiveTextRes = resId;
            return this;
        }

        public Builder setNegativeButtonContent(int resId) {
            mNegativeTextRes = resId;
            return this;
        }

        /**
         * May be called before or after create(): the value is kept for create(), and it also
         * takes effect at once if the entry already exists.
         */
        public Builder setEditAreaMinHeight(int px) {
            mEditAreaMinHeight = px;
            if (mEditText != null) {
                mEditText.setMinHeight(px);
            }
            return this;
        }

        /**
         * Builds the dialog. Without a button listener, the negative button hands the text to
         * the input listener and closes, and the positive one closes.
         */
        public InputContentDialog create() {
            mDialog = new InputContentDialog(mActivity);
            // Must come before setContentView; Android refuses window features requested after
            // content is set.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_input_content);
            Window window = mDialog.getWindow();
            if (window != null) {
                // The dialog spans the screen width, and its height wraps the entry and buttons.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Calling create() again replaces both the dialog and the entry that later calls act
            // on.
            mEditText = mDialog.findViewById(R.id.input_content_edit);
            if (mEditAreaMinHeight > 0) {
                mEditText.setMinHeight(mEditAreaMinHeight);
            }
            TextView positive = mDialog.findViewById(R.id.input_content_positive);
            TextView clear = mDialog.findViewById(R.id.input_content_clear);
            TextView negative = mDialog.findViewById(R.id.input_content_negative);
            if (mPositiveTextRes != 0) {
                positive.setText(mPositiveTextRes);
            }
            if (mNegativeTextRes != 0) {
                negative.setText(mNegativeTextRes);
            }
            // These indices are the which values passed to the listener.
            positive.setOnClickListener(v -> onButtonClick(0));
            clear.setOnClickListener(v -> onButtonClick(1));
            negative.setOnClickListener(v -> onButtonClick(2));
            return mDialog;
        }

        private void onButtonClick(int which) {
            String text = getContent();
            // A set listener takes all three buttons, including clear, so the Builder then neither
            // clears nor dismisses by itself.
            if (mButtonListener != null) {
                mButtonListener.onClick(which, text, null);
            } else if (which == 2) {
                if (mInputListener != null) {
                    mInputListener.onOk(text, null);
                }
                dismiss();
            } else if (which == 0) {
                dismiss();
            } else {
                // Only which 1 (clear) reaches here.
                clearContent();
            }
        }

        public String getContent() {
            return mEditText == null ? null : mEditText.getText().toString();
        }

        /**
         * Puts the text in the entry, with the cursor at its end.
         */
        public void setContent(String content) {
            if (mEditText == null) {
                return;
            }
            mEditText.setText(content == null ? "" : content);
            // Moves the cursor after the last character, e.g. to 3 for "abc".
            mEditText.setSelection(mEditText.getText().length());
        }

        public void clearContent() {
            if (mEditText != null) {
                mEditText.setText("");
            }
        }

        public void showSoftInput() {
            if (mEditText != null) {
                mEditText.requestFocus();
                DzSoftInput.show(mEditText);
            }
        }

        public void dismiss() {
            if (mEditText != null) {
                // Hides the soft keyboard before closing, so it does not stay up over the
                // activity.
                DzSoftInput.hide(mEditText);
            }
            // Dismisses only a dialog that is showing.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }
}
