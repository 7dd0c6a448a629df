package com.syrovia.view.aboutUs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.view.DzResource;
import com.syrovia.view.R;
import com.syrovia.view.menu.ItemBase;

/**
 * 关于我们的头部项：应用图标和名称。
 */
public class ItemAppInfoValue extends ItemBase {

    public ItemAppInfoValue(int appIconResId, String appName) {
        super(appIconResId, appName);
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dp(context, 16);
        column.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(context);
        icon.setId(R.id.imgView);
        icon.setImageResource((Integer) beginIcon);
        column.addView(icon, new LinearLayout.LayoutParams(dp(context, 72), dp(context, 72)));

        TextView name = new TextView(context);
        name.setId(R.id.textView);
        name.setText(getShownName());
        name.setTextSize(18);
        name.setTextColor(DzResource.getColor(R.color.DZ_DARK_GRAY_COLOR));
        name.setGravity(Gravity.CENTER);
        column.addView(name);
        return column;
    }
}
