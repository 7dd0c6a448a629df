/*
 * Presents a title, an optional message and a text field prefilled with given content, and reports
 * each edit to an optional listener. Inflation wires everything up in initView: the message is
 * hidden when empty, a clear button empties the field, the keyboard is opened, and only then is
 * the change watcher attached. The clear button is shown only while the field holds text, and the
 * listener always receives a non-null string.
 */
package com.syrovia.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrovia.common.DzHelp;
import com.syrovia.common.DzString;
import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.DzSoftInput;
import com.syrovia.view.R;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;

public class InputFragment extends DzBaseFragment {

    private final String mTitle;
    private final String mMessage;
    private final String mContent;
    /**
     * Passed to DzHelp.setEditText when the field is set up.
     */
    private final boolean isNumber;
    private final OnEditTextChangeListener mListener;

    private EditText mEditText;

    public InputFragment(String title, String message, String content, boolean isNumber, OnEditTextChangeListener mListener) {
        mTitle = title;
        mMessage = message;
        mContent = content;
        this.isNumber = isNumber;
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContentView = inflater.inflate(R.layout.fragment_input, container, false);
        initView(mContentView);
        return mContentView;
    }

    private void initView(View view) {
        // 获取标题并设置文字
        AutoScaleTextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(mTitle);
        // 获取描述并设置文字
        AutoScaleTextView tvMessage = view.findViewById(R.id.tv_message);
        // An empty message removes the message view from the layout with GONE, so it takes no
        // space.
        if (DzString.isEmpty(mMessage)) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(mMessage);
        }
        // 清除文本框内容按钮
        ImageView clearView = view.findViewById(R.id.view_edit_clear);
        // mEditText is assigned a few lines below, but the lambda reads it only when clicked,
        // after initView has finished.
        clearView.setOnClickListener(v -> mEditText.setText(""));
        // 初始化文本框
        mEditText = view.findViewById(R.id.view_edittext);
        DzHelp.setEditText(mEditText, "", mContent, isNumber);
        // The field is filled before the watcher is attached, so the initial content does not
        // reach the listener.
        mEditText.setText(mContent);
        // 设置文本框聚焦，弹出键盘
        DzSoftInput.show(mEditText);
        // 文本框内容变化监听设置
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content;
                // Null text and text that DzString.isEmpty treats as empty both hide the clear
                // button and report "", so the listener never gets null.
                if (s == null || DzString.isEmpty(s.toString())) {
                    clearView.setVisibility(View.GONE);
                    content = "";
                }  else {
                    clearView.setVisibility(View.VISIBLE);
                    content = s.toString();
                }
                // Called on every change, including a press of the clear button, which reports "".
                if (mListener != null) {
                    mListener.onContentChanged(content);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Left empty; the texts were set once from the constructor values.
     */
    @Override
    public void refreshContentWidthLanguage() {
    }

    /**
     * Receives the current field content after each change.
     */
    public interface OnEditTextChangeListener {
        void onContentChanged(String content);
    }

}
