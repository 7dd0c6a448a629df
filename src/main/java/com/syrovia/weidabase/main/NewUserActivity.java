/*
 * Collects name, phone, group and password for a new user, checks that name and password are not
 * empty, and sends them with the login ID to UserManager. A loading dialog covers the wait. On
 * success the name is returned through onOk and the screen closes; on failure only the dialog is
 * hidden, so the input can be changed and sent again.
 */
package com.syrovia.weidabase.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;

/**
 * Creates a user in the logged-in factory. On success the new user name is handed to onOk.
 */
public class NewUserActivity extends DzActivity {
    private EditText mNameEdit, mPhoneEdit, mGroupEdit, mPasswordEdit;
    private Dialog mWaittingDialog;

    public static void show(Context context, OnProgressListener listener) {
        DzActivity.show(NewUserActivity.class, context, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        mNameEdit = findViewById(R.id.et_user_name);
        mPhoneEdit = findViewById(R.id.et_user_phone);
        mGroupEdit = findViewById(R.id.et_user_group);
        mPasswordEdit = findViewById(R.id.et_user_password);
        setTitleText(DzResource.getString(R.string.account_new_user));
    }

    public void onConfirmViewClick(View v) {
        final String name = mNameEdit.getText().toString().trim();
        if (DzString.isEmpty(name)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_user_name_or_phone_number));
            return;
        }
        // Unlike the other fields, the password is not trimmed, so spaces count.
        String password = mPasswordEdit.getText().toString();
        if (DzString.isEmpty(password)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_password));
            return;
        }

        // The dialog is created once and shown again on later attempts.
        if (mWaittingDialog == null) {
            mWaittingDialog = DzAlertDialog.showLoadingDialog(this, "");
        }
        mWaittingDialog.show();
        // As on the other account screens, only the hash of the password is sent.
        UserManager.sUserManager.createNewUser(LoginManager.getLoginID(), name, mPhoneEdit.getText().toString().trim(),
                mGroupEdit.getText().toString().trim(), DzString.dothanHash(password), null, 0, new UserManager.OnTreatedCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess() {
                        mWaittingDialog.dismiss();
                        // name is final so the callback can hand it to onOk.
                        onOk(name);
                        finish();
                    }

                    @Override
                    public void onFailed(Object result) {
                        mWaittingDialog.dismiss();
                    }
                });
    }
}
