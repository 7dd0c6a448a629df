/*
 * An AppCompatEditText that wraps the input method's connection, so a listener hears each
 * finishComposingText call before it reaches the wrapped connection.
 */
package com.syrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class DzEditText extends AppCompatEditText {

    public DzEditText(Context context) {
        this(context, null);
    }

    public DzEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DzEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Optional; when it is null, composing ends without notice. Only one listener is kept, and
     * setting another replaces it.
     */
    private OnFinishComposingListener mFinishComposingListener;
    public void setOnFinishComposingListener(final OnFinishComposingListener listener) {
        mFinishComposingListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // When the base class returns no connection, nothing is wrapped and null is passed on.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection != null) {
            return new DzInputConnection(connection, false);
        }
        return null;
    }

    class DzInputConnection extends InputConnectionWrapper {
        public DzInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean finishComposingText() {
            // The listener runs first and whatever the outcome; the wrapped connection's result is
            // what gets returned.
            if(mFinishComposingListener != null) {
                mFinishComposingListener.onFinishComposing();
            }
            return super.finishComposingText();
        }
    }

    public interface OnFinishComposingListener {
        void onFinishComposing();
    }
}
