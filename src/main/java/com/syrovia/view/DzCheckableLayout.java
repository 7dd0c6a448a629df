/*
 * A LinearLayout whose Checkable calls go to the view with id iv_checkable. That view is looked up
 * on every call by findViewById, which checks the layout itself as well as its descendants. When
 * no such view exists, or it is not Checkable, setChecked and toggle do nothing and isChecked
 * returns false.
 */
package com.syrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Checkable布局类，实现Checkable接口，且要求含有id为iv_checkable的子View实现Checkable接口。
 */

public class DzCheckableLayout extends LinearLayout implements Checkable {
    public DzCheckableLayout(Context context) {
        this(context, null);
    }

    public DzCheckableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DzCheckableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        Checkable checkedView = getCheckable();
        if (checkedView != null) checkedView.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        Checkable checkedView = getCheckable();
        return checkedView != null ? checkedView.isChecked() : false;
    }

    @Override
    public void toggle() {
        Checkable checkedView = getCheckable();
        if (checkedView != null) checkedView.toggle();
    }

    protected Checkable getCheckable() {
        try {
            // The catch turns a failed cast into null, so a wrong view type behaves like a missing
            // one.
            return (Checkable) findViewById(R.id.iv_checkable);
        } catch (Throwable throwable) {
            return null;
        }
    }

}
