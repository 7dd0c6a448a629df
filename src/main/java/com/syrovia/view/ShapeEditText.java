/*
 * A single-line text input in a shaped container: an EditText and a clear icon are inflated onto a
 * content layout whose background gives the shape. The constructor applies the ShapeEditText
 * styleable attributes and sets the hosting Activity's soft input mode. It then wires listeners:
 * the text watcher keeps the clear icon visible only while text exists, the clear icon empties the
 * field and hides the keyboard, and focus changes toggle the cursor. The component has no change
 * callback of its own, so callers reach the text through getEditText.
 */
package com.syrovia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrovia.common.DzString;

/**
 * 自定义可设置形状的输入框组件
 */
public class ShapeEditText extends LinearLayout {
    private EditText editText;
    private ImageView mIvClear;
    private RelativeLayout contentLayout;

    public ShapeEditText(Context context) {
        this(context, null);
    }

    public ShapeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be an Activity, because the window setup below casts it and throws
     * ClassCastException otherwise.
     */
    public ShapeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.shape_edit_text, this, true);
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        editText = (EditText) findViewById(R.id.edit_query);
        mIvClear = findViewById(R.id.iv_clear);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShapeEditText, defStyleAttr, 0);
        // Only attributes set in XML are visited, so each branch runs at most once per attribute
        // that is present.
        int index = a.getIndexCount();
        for (int i = 0; i < index; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.ShapeEditText_shapEditTextHint) {
                editText.setHint(a.getString(attr));
            } else if (attr == R.styleable.ShapeEditText_shapEditBackground) {
                contentLayout.setBackgroundResource(a.getResourceId(attr, 0));
            } else if (attr == R.styleable.ShapeEditText_shapEditTextHintColor) {
                editText.setHintTextColor(a.getColor(attr, DzResource.getColor(R.color.iOS_dark_color)));
            } else if (attr == R.styleable.ShapeEditText_shapEditTextColor) {
                editText.setTextColor(a.getColor(attr, DzResource.getColor(R.color.iOS_dark_color)));
            } else if (attr == R.styleable.ShapeEditText_shapEditLeftDrawable) {
                Drawable drawable = a.getDrawable(attr);
                // The drawable goes on the left at its intrinsic size; a null drawable here simply
                // leaves no left image.
                editText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                // The padding is in pixels, not dp, so the gap is 10 px on every screen density.
                editText.setCompoundDrawablePadding(10);
            }
        }
        // The recycled array must not be touched afterwards; the statement that follows starts the
        // window with the keyboard hidden and makes it pan when the keyboard opens.
        a.recycle();
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mIvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting "" fires afterTextChanged, which already hides the icon; clearFocus then
                // fires the focus listener, which hides the cursor.
                editText.setText("");
                editText.clearFocus();
                DzSoftInput.hide(editText);
                mIvClear.setVisibility(GONE);
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap recomputes the icon state, so text entered while the icon was hidden shows
                // it again.
                mIvClear.setVisibility(DzString.isEmpty(editText.getText().toString()) ? GONE : VISIBLE);
                if (!DzSoftInput.isActive(editText)) {
                    DzSoftInput.show(editText);
                }
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cursor is drawn only while the field has focus, so after the clear icon
                // calls clearFocus it disappears until the next tap.
                editText.setCursorVisible(hasFocus);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher reads the field rather than s, but both hold the same contents at
                // this point.
                mIvClear.setVisibility(DzString.isEmpty(editText.getText().toString()) ? GONE : VISIBLE);
            }
        });
    }

    /**
     * This styles the inner content layout from a resource id and overloads
     * View.setBackground(Drawable) rather than overriding it.
     */
    public void setBackground(int id){
        contentLayout.setBackgroundResource(id);
    }

    /**
     * 设置编辑框的hints值
     */
    public void setEditTextHint(String hints) {
        // Replaces any hint applied from the XML attribute in the constructor.
        this.editText.setHint(hints);
    }

    /**
     * 获取编辑框
     */
    public EditText getEditText() {
        // Callers read text and attach their own watchers through this, since the component
        // exposes no listener of its own.
        return editText;
    }
}
