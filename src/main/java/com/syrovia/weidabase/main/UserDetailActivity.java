/*
 * Looks up a user among the users UserManager holds, using the name passed in the intent, then
 * fills the detail fields and offers deletion. Without a match the screen closes before any field
 * is filled. Deleting sends the login ID and the user's ID; on success it returns the user name
 * through onOk and closes.
 */
package com.syrovia.weidabase.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.user.User;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzString;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;

import java.util.List;

/**
 * Shows one user of the logged-in factory, found by user name, and deletes it. onOk is called
 * once the user is deleted.
 */
public class UserDetailActivity extends DzActivity {
    private static final String EXTRA_USER_NAME = "userName";

    private User.UserInfo mUserInfo;

    public static void show(Context context, String userName, OnProgressListener listener) {
        Intent intent = new Intent(context, UserDetailActivity.class);
        intent.putExtra(EXTRA_USER_NAME, userName);
        DzActivity.show(intent, context, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        setTitleText(DzResource.getString(R.string.account_user_detail));

        String userName = getIntent().getStringExtra(EXTRA_USER_NAME);
        // The first non-null entry whose username equals the extra is used; a null item list finds
        // nothing.
        List<User.UserInfo> users = UserManager.sUserManager.getUserInfos().items;
        if (users != null) {
            for (User.UserInfo userInfo : users) {
                if (userInfo != null && DzString.equals(userInfo.username, userName)) {
                    mUserInfo = userInfo;
                    break;
                }
            }
        }
        if (mUserInfo == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_user_name)).setText(mUserInfo.username);
        ((TextView) findViewById(R.id.tv_user_phone)).setText(mUserInfo.userPhone);
        ((TextView) findViewById(R.id.tv_user_email)).setText(mUserInfo.userEmail);
        ((TextView) findViewById(R.id.tv_user_group)).setText(mUserInfo.groupName);
    }

    public void onDeleteViewClick(View v) {
        // On failure the screen is left as it is.
        UserManager.sUserManager.deleteUser(LoginManager.getLoginID(), mUserInfo.userID, new UserManager.OnTreatedCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // The user name is read from the record found in onCreate.
                onOk(mUserInfo.username);
                finish();
            }

            @Override
            public void onFailed(Object result) {
            }
        });
    }
}
