/*
 * Holds a menu item that keeps an extra value and an end-visibility flag alongside the id and
 * shown value passed to ItemBase. It also builds a row view with six text fields. initView
 * inflates the layout once and caches the six TextViews in a ViewHolder stored as the view's tag,
 * so a recycled view skips the lookups. It then fills each field by position from the list
 * returned by getShownValues. The INVISIBLE subclass fixes endVisibility to View.INVISIBLE.
 */
package com.syrovia.yinlifun.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.view.menu.ItemBase;

import java.util.ArrayList;
import java.util.List;

public class ItemTextValue extends ItemBase {
    public Object itemValue;
    public int endVisibility;

    public ItemTextValue(Object id, Object shownValue, Object value, int endVisibility) {
        super(id, shownValue);
        this.itemValue = value;
        this.endVisibility = endVisibility;
    }

    /**
     * Static, so every instance shares this one list unless a subclass overrides getShownValues.
     */
    private static final List<String> mLineValues = new ArrayList<>();

    /**
     * initView casts the result to List<String>, so an override must return a list of strings or
     * null.
     */
    protected Object getShownValues() {
        return mLineValues;
    }

    /**
     * The layout must contain ids text1 to text6, because initView looks up all six and calls
     * setText on each.
     */
    protected int getLayoutResID() {
        return R.layout.layout_item_empty_ios;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutResID(), null);

            holder = new ViewHolder();
            holder.mTextView1 = (TextView) convertView.findViewById(R.id.text1);
            holder.mTextView2 = (TextView) convertView.findViewById(R.id.text2);
            holder.mTextView3 = (TextView) convertView.findViewById(R.id.text3);
            holder.mTextView4 = (TextView) convertView.findViewById(R.id.text4);
            holder.mTextView5 = (TextView) convertView.findViewById(R.id.text5);
            holder.mTextView6 = (TextView) convertView.findViewById(R.id.text6);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // With a null or empty list the texts are left untouched, so a recycled view keeps the
        // text it last showed.
        if (getShownValues() != null && ((List<String>) getShownValues()).size() > 0) {
            // Example: a two-string list fills text1 and text2 and sets text3 to text6 to empty
            // strings.
            String text1 = ((List<String>) getShownValues()).size() > 0 ? ((List<String>) getShownValues()).get(0) : "";
            String text2 = ((List<String>) getShownValues()).size() > 1 ? ((List<String>) getShownValues()).get(1) : "";
            String text3 = ((List<String>) getShownValues()).size() > 2 ? ((List<String>) getShownValues()).get(2) : "";
            String text4 = ((List<String>) getShownValues()).size() > 3 ? ((List<String>) getShownValues()).get(3) : "";
            String text5 = ((List<String>) getShownValues()).size() > 4 ? ((List<String>) getShownValues()).get(4) : "";
            String text6 = ((List<String>) getShownValues()).size() > 5 ? ((List<String>) getShownValues()).get(5) : "";
            holder.mTextView1.setText(text1);
            holder.mTextView2.setText(text2);
            holder.mTextView3.setText(text3);
            holder.mTextView4.setText(text4);
            holder.mTextView5.setText(text5);
            holder.mTextView6.setText(text6);
        }
        return convertView;
    }


    static class ViewHolder {
        private TextView mTextView1;
        private TextView mTextView2;
        private TextView mTextView3;
        private TextView mTextView4;
        private TextView mTextView5;
        private TextView mTextView6;
    }

    public static class INVISIBLE extends ItemTextValue {

        public INVISIBLE(Object id, Object shownValue, Object value) {
            super(id, shownValue, value, View.INVISIBLE);
        }
    }
}
