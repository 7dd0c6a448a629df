/*
 * Builds the message dialog's content in code as one centred TextView with id tv_message, 15 sp
 * grey text and 16 dp padding. The refresh-language hook does nothing, because the text is fixed
 * when the fragment is constructed.
 */
package com.syrovia.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovia.view.DzBaseFragment;
import com.syrovia.view.DzResource;
import com.syrovia.view.R;

/**
 * MessageDialog 的内容：一段居中的消息文字。
 */
public class MessageFragment extends DzBaseFragment {
    private final String mMessage;

    public MessageFragment(String message) {
        mMessage = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setId(R.id.tv_message);
        view.setText(mMessage);
        view.setGravity(Gravity.CENTER);
        // The single-argument setTextSize takes scaled pixels, so the message follows the user's
        // font scale.
        view.setTextSize(15);
        view.setTextColor(DzResource.getColor(R.color.DZ_DARK_GRAY_COLOR));
        // This converts 16 dp to pixels. At a density of 2.0 the padding is 32 px.
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    public void refreshContentWidthLanguage() {
    }
}
