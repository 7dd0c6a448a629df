/*
 * A search bar that inflates a layout holding an edit field, a clear icon and a close label, then
 * routes typed text to one registered OnTextChangeListener through doTextChange. When
 * needNotifyChangeAfterInput is true, every edit reaches the listener from afterTextChanged. When
 * it is false, the listener hears only the search IME action and the clear icon. The clear icon's
 * visibility follows whether the field holds text. The constructor also sets the hosting
 * Activity's soft input mode, and the close label finishes that Activity.
 */
package com.syrovia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.common.DzString;

/**
 * 搜索输入组件
 */
public class SearchView extends LinearLayout {
    private EditText mEtSearch;
    private ImageView mIvClear;
    private OnTextChangeListener mOnTextChangeListener;
    /**
     * Defaults to false, so out of the box the listener fires only on the search action or on
     * clearing; it is read at each event, so changing it affects only later edits.
     */
    private boolean needNotifyChangeAfterInput = false;

    /**
     * Returns the inner field itself, so calling setText on it still passes through the text
     * watcher and may notify the listener.
     */
    public EditText getEtSearch() {
        return mEtSearch;
    }

    public SearchView(Context context) {
        this(context, null, 0);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be an Activity: both the window setup below and the close handler cast it,
     * and the cast throws ClassCastException otherwise.
     */
    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.searchbar, this);
        mEtSearch = findViewById(R.id.et_search);
        mIvClear = findViewById(R.id.iv_clear);
        TextView tvClose = findViewById(R.id.tv_close);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SearchView, defStyleAttr, 0);
        // getIndexCount covers only attributes actually set, so an attribute absent from XML
        // leaves the layout's own hint or hint color unchanged.
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.SearchView_searchHint) {
                SpannableString ss = new SpannableString(a.getString(attr));
                mEtSearch.setHint(ss);
            } else if (attr == R.styleable.SearchView_hintTextColor) {
                mEtSearch.setHintTextColor(a.getColor(attr, DzResource.getColor(R.color.iOS_dark_color)));
            }
        }
        // The array must not be read after recycling; the statement that follows starts the window
        // with the keyboard hidden and makes it pan rather than resize when the keyboard opens.
        a.recycle();
        ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mIvClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged, which hides the icon and, when immediate
                // notification is on, notifies the listener. The explicit doTextChange below runs
                // only when the flag is off, so the listener receives the empty text once.
                mEtSearch.setText("");
                mEtSearch.clearFocus();
                if (!needNotifyChangeAfterInput) {
                    doTextChange(mEtSearch.getEditableText());
                }
                DzSoftInput.hide(mEtSearch);
                mIvClear.setVisibility(GONE);
            }
        });
        tvClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)getContext()).finish();
            }
        });
        mEtSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a field that still holds text brings the clear icon back; the keyboard
                // is requested only when DzSoftInput.isActive says it is not already active.
                if (!DzString.isEmpty(mEtSearch.getText())) {
                    mIvClear.setVisibility(VISIBLE);
                }
                if(!DzSoftInput.isActive(mEtSearch)){
                    DzSoftInput.show(mEtSearch);
                }
            }
        });
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // If triggered by an enter key, this is the event;
                // otherwise, this is null.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // This runs regardless of the flag, so with immediate notification on,
                    // searching for "abc" delivers "abc" once per keystroke and once more here.
                    doTextChange(v.getEditableText());
                    DzSoftInput.hide(mEtSearch);
                }
                // Returning true consumes every editor action, not just search.
                return true;
            }
        });
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the clear icon's setText(""); for example,
                // typing "a" shows the icon and deleting back to "" hides it.
                if (!TextUtils.isEmpty(s)) {
                    mIvClear.setVisibility(VISIBLE);
                } else {
                    mIvClear.setVisibility(GONE);
                }
                if(needNotifyChangeAfterInput) {
                    doTextChange(s);
                }
            }
        });
    }

    public void setOnTextChangeListener(OnTextChangeListener onTextChangeListener) {
        this.mOnTextChangeListener = onTextChangeListener;
    }

    /**
     * Does nothing while no listener is registered, so changes made before setOnTextChangeListener
     * are not replayed.
     */
    private void doTextChange(Editable s) {
        if (mOnTextChangeListener != null) {
            mOnTextChangeListener.onTextChange(s);
        }
    }

    /**
     * 设置输入后是否立即通知搜索内容改变
     */
    public SearchView setNeedNotifyChangeAfterInput(boolean needNotifyChangeAfterInput) {
        // Returns this so it can be chained right after construction.
        this.needNotifyChangeAfterInput = needNotifyChangeAfterInput;
        return this;
    }

    public interface OnTextChangeListener {
        void onTextChange(Editable s);
    }
}
