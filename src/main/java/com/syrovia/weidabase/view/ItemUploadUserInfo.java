package com.syrovia.weidabase.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrovia.cloud.user.User;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.weidabase.R;

/**
 * A list row for one cloud user that can be ticked: the user name, and a tick icon on the right
 * that shows {@link #isClicked()}. The row leaves taps to the list's item click listener.
 */
public class ItemUploadUserInfo extends ItemBase {
    private final User.UserInfo mUserInfo;
    private boolean mClicked;

    public ItemUploadUserInfo(User.UserInfo userInfo) {
        super(null, userInfo == null ? null : userInfo.username);
        mUserInfo = userInfo;
    }

    public User.UserInfo getUserInfo() {
        return mUserInfo;
    }

    public boolean isClicked() {
        return mClicked;
    }

    public void setClicked(boolean clicked) {
        mClicked = clicked;
    }

    @Override
    protected boolean isClickable() {
        return false;
    }

    @Override
    protected View initView(View convertView, ViewGroup parent) {
        LinearLayout row = newRow(parent);
        ImageView tick = new ImageView(parent.getContext());
        tick.setImageResource(isClicked() ? R.drawable.icon_selected : R.drawable.icon_unselected);
        row.addView(tick, new LinearLayout.LayoutParams(dp(parent.getContext(), 20), dp(parent.getContext(), 20)));
        return row;
    }
}
