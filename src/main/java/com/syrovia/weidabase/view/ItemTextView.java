/*
 * A list row that shows one centred text as a button. It reuses the recycled view when that is a
 * TextView and otherwise creates one. Each time, it sets the row height, a 16 sp text size, the
 * colour resource and the text.
 */
package com.syrovia.weidabase.view;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.syrovia.view.DzResource;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.weidabase.R;

/**
 * A list row holding one centred text in the given colour, used as a button; a tap calls onClick.
 */
public class ItemTextView extends ItemBase {
    private final int mColorResId;

    public ItemTextView(int textResId, int colorResId) {
        // No begin icon; the text resource id is passed as the item name and resolved in initView.
        super(null, textResId);
        mColorResId = colorResId;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) DzResource.getDimension(R.dimen.view_listitem_height)));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(DzResource.getColor(mColorResId));
        Object name = getShownName();
        // An Integer name is looked up as a string resource; any other value goes through
        // String.valueOf, so a null name shows "null".
        textView.setText(name instanceof Integer ? DzResource.getString((Integer) name) : String.valueOf(name));
        return textView;
    }
}
