/*
 * A text view that tells a listener whenever the input method finishes a composing span.
 * onCreateInputConnection wraps the connection made by the superclass in DzInputConnection, whose
 * finishComposingText calls the listener before passing the call on. When the superclass makes no
 * connection, null is returned and nothing is reported.
 */
package com.syrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * desc   : 可以监听输入法结束组合输入
 */
@SuppressWarnings({"unused"})
public class DzTextView extends AppCompatTextView
{
    public interface OnFinishComposingListener{
        /**
         * 输入法结束组合输入时触发
         */
        void onFinishComposing();
    }

    private OnFinishComposingListener mFinishComposingListener;

    public DzTextView(Context context)
    {
        this(context, null);
    }

    public DzTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DzTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    public void setOnFinishComposingListener(OnFinishComposingListener listener)
    {
        this.mFinishComposingListener=listener;
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        if (super.onCreateInputConnection(outAttrs) != null)
        {
            return new DzInputConnection(super.onCreateInputConnection(outAttrs), false);
        }
        return null;

    }

    // Inner, non-static class, so each call reads the outer view's current listener; a listener
    // set after the connection was created is still called.
    class DzInputConnection extends InputConnectionWrapper
    {

        public DzInputConnection(InputConnection target, boolean mutable)
        {
            super(target, mutable);
        }

        @Override
        public boolean finishComposingText()
        {
            // With no listener set, the call is only forwarded to the wrapped connection.
            if (mFinishComposingListener != null)
            {
                mFinishComposingListener.onFinishComposing();
            }
            return super.finishComposingText();
        }
    }
}
