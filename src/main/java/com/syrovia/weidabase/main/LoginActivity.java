/*
 * Runs the cloud login screen, whose layout depends on a static public-access flag that show sets
 * before the activity starts. findView picks the views and shows or hides the password field, the
 * tip and the register/reset row, and refreshShownContent fills in texts, hints, the clickable
 * agreement text and the last saved user name. A login tap checks the agreement tick and the name,
 * shows a waiting dialog and calls LoginManager.login. The answer arrives later through a handler
 * registered with LoginManager.piLoginChanged in onCreate and unregistered in onDestroy. On a
 * cloud login the typed name is written to a file and the screen closes.
 */
package com.syrovia.weidabase.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.cloud.login.Login;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.common.DzToast;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzSoftInput;
import com.syrovia.view.DzWebViewActivity;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.weidabase.R;

public class LoginActivity extends DzActivity {
    private EditText mFactoryEdit, mNameEdit, mPasswordEdit;
    private IOSTextView mLeftButtonView, mRightButtonView, mLoginTextView;
    private TextView mAgreementView, mTipTextView;
    private Handler mLoginChangedHandler;
    private ImageView mAgreementSelectIconView;

    /**
     * Static, so it is shared by every instance; onCreate reads it through findView and
     * refreshShownContent, so it must be assigned before the activity is created, as show does.
     */
    private static boolean mPublicAccess;
    /**
     * Created on the first showWaitingDialog call and then reused for later login attempts.
     */
    private Dialog waittingDialog;

    public static void show(Context context, boolean bPublicAccess, OnProgressListener callBack) {
        mPublicAccess = bPublicAccess;
        DzActivity.show(LoginActivity.class, context, callBack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findView();
        refreshShownContent();

        // The handler is kept in a field so that onDestroy can unregister this same instance; it
        // uses the main looper so handleMessage runs on the UI thread, where it changes views and
        // finishes the activity.
        LoginManager.piLoginChanged.registerReceiver(mLoginChangedHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // WhatLoginState: login finished
                if (msg.what == LoginManager.WhatLoginState) {
                    // On a cloud login the submitted name is saved and the screen closes;
                    // otherwise a result of type LoginType_NeedFactory reveals the factory field for
                    // the next attempt.
                    if (LoginManager.isLoginCloud()) {
                        // Writes mCurrUserName, which onLoginViewClick set just before calling
                        // login, so the submitted name is stored rather than the field's current
                        // text.
                        saveInputUserName();
                        finish();
                    } else {
                        // LoginType_NeedFactory: login requires a factory name
                        if (LoginManager.getLoginStatus().loginResult.loginType == Login.LoginResult.LoginType_NeedFactory) {
                            mFactoryEdit.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reached for every WhatLoginState message, so the waiting dialog closes on
                    // failure as well as on success.
                    dismissWaitingDialog();
                }
            }
        });
    }

    /**
     * The agreement tick is checked before the name, so with both missing only the agreement
     * message is shown.
     */
    public void onLoginViewClick(View view) {
        if (!mIsIconSelected) {
            DzToast.show(DzResource.getString(R.string.DzDataController_register_please_read_rick,
                    new Object[]{DzResource.getString(R.string.DzCommon_user_agreement)}));
            return;
        }

        // The factory is null while the field is hidden, so a factory is sent only after a
        // NeedFactory result has revealed the field.
        String factory = mFactoryEdit.getVisibility() == View.VISIBLE ? mFactoryEdit.getText().toString().trim() : null;
        // Kept in a field so that the login handler can save exactly this trimmed name after a
        // cloud login succeeds.
        mCurrUserName = mNameEdit.getText().toString().trim();
        // Unlike the factory and the name, the password is not trimmed before it is hashed.
        String password = mPasswordEdit.getText().toString();

        if (TextUtils.isEmpty(mCurrUserName)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_user_name_or_phone_number));
            DzSoftInput.show(mNameEdit);
            return;
        }

        // The keyboard is hidden before the waiting dialog appears; the dialog is closed by the
        // login handler, not here.
        DzSoftInput.hide(this);
        showWaitingDialog();
        // Only the DzString.dothanHash value of the password is passed on; the result comes back
        // asynchronously as a WhatLogoState message to mLoginChangedHandler.
        LoginManager.login(factory, mCurrUserName, DzString.dothanHash(password));
    }

    /**
     * Starts false for each new activity instance, so the agreement must be ticked again every
     * time the screen opens.
     */
    private boolean mIsIconSelected = false;

    public void onSelectViewClick(View view) {
        mIsIconSelected = !mIsIconSelected;
        refreshSelectionIcon();
    }

    /**
     * Takes no View because findView wires it through a lambda on the register button.
     */
    public void onRegisterViewClick() {
        RegisterActivity.show(this, new OnProgressListener() {
            @Override
            public void onOk(Activity activity, Object result) {
                super.onOk(activity, result);

                // A String result from the register screen is put into the name field; any other
                // result type leaves the field as it is.
                if (result instanceof String) {
                    String userName = (String) result;
                    if (mNameEdit != null)
                        mNameEdit.setText(userName);
                }
            }
        });
    }

    public void onResetPasswordViewClick(View view) {
        RegisterResetPasswordActivity.show(this, null);
    }

    /**
     * Appended to FilePathManager.sRemotePath to form the path of the file that holds the last
     * saved user name.
     */
    private final String lastInputUserName = "LastInputUserName.bin";
    private String mCurrUserName;

    private void saveInputUserName() {
        DzFile.saveString(FilePathManager.sRemotePath + lastInputUserName, mCurrUserName);
    }

    /**
     * Returns an empty string when nothing has been saved yet, so setText always gets a non-null
     * value.
     */
    private String getLastInputUserName() {
        final String name = FilePathManager.sRemotePath + lastInputUserName;

        if (DzFile.exists(name)) {
            return DzFile.loadString(name);
        } else {
            return "";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops login results from reaching a destroyed activity and its views.
        LoginManager.piLoginChanged.unregisterReceiver(mLoginChangedHandler);
    }

    /**
     * Called from onCreate and on each language change, so every text is read again in the current
     * language; this also resets the name field to the saved name.
     */
    private void refreshShownContent() {
        setTitleText(DzResource.getString(R.string.wd_title_login_cloud));

        if (mPublicAccess) {
            mLoginTextView.setText(R.string.DzDataController_str_public_access);
        } else {
            mLoginTextView.setText(R.string.DzDataController_str_login);
        }

        mFactoryEdit.setHint(DzResource.getString(R.string.DzDataController_name_of_factory) + " / " + DzResource.getString(R.string.DzDataController_phone_of_factory));
        mNameEdit.setHint(String.format(
                "%s / %s / %s",
                DzResource.getString(R.string.DzDataController_linfo_user_name),
                DzResource.getString(R.string.DzDataController_linfo_user_phone),
                DzResource.getString(R.string.DzDataController_register_email_address)
        ));

        mNameEdit.setText(getLastInputUserName());
        mPasswordEdit.setHint(DzResource.getString(R.string.DzDataController_login_password));

        final String agreement = DzResource.getString(R.string.DzCommon_user_agreement);
        // The agreement text is placed inside the summary, and its position is then found with
        // indexOf so the span covers just that text. For example, an agreement of 4 characters
        // found at index 10 gives a span from 10 to 14.
        String summary = DzResource.getString(R.string.DzDataController_register_please_read_rick, new Object[]{agreement});

        if (summary != null) {
            int start = summary.indexOf(agreement);
            int end = start + agreement.length();

            SpannableString sb = new SpannableString(summary);

            // Make the agreement part of the text a clickable link
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    DzWebViewActivity.shownRegisterAgreement(LoginActivity.this, null);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Only the colour is set and super is not called, so the link is drawn in the
                    // base colour with no underline.
                    ds.setColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mAgreementView.setText(sb);
        }

        // LinkMovementMethod is needed for taps on the ClickableSpan to reach onClick; the
        // transparent highlight hides the press highlight.
        mAgreementView.setMovementMethod(LinkMovementMethod.getInstance());
        mAgreementView.setHighlightColor(DzResource.getColor(R.color.transparent));

        mLeftButtonView.setText(DzResource.getString(R.string.DzDataController_register_register));
        mRightButtonView.setText(DzResource.getString(R.string.DzDataController_register_re_password));
        mTipTextView.setText(DzResource.getString(R.string.wd_tip_login_content3));
    }

    /**
     * Must run before refreshShownContent, which uses the fields assigned here.
     */
    private void findView() {
        mFactoryEdit = findViewById(R.id.login_factory);
        mNameEdit = findViewById(R.id.login_name);
        mPasswordEdit = findViewById(R.id.login_password);
        mLoginTextView = findViewById(R.id.login_login);
        mTipTextView = findViewById(R.id.tip_text);

        mAgreementSelectIconView = findViewById(R.id.img_select);
        LinearLayout mLayoutRegisterReset = findViewById(R.id.layout_register_reset);

        mAgreementView = findViewById(R.id.tv_agreement_view);
        mLeftButtonView = findViewById(R.id.tv_register);
        mLeftButtonView.setOnClickListener(v -> onRegisterViewClick());
        mRightButtonView = findViewById(R.id.tv_reset_password);

        refreshSelectionIcon();

        // In public access the row is made INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        if (mPublicAccess) {
            mPasswordEdit.setVisibility(View.GONE);
            mTipTextView.setVisibility(View.VISIBLE);
            mLayoutRegisterReset.setVisibility(View.INVISIBLE);

            mLoginTextView.setBackgroundDrawable(getBgDrawable(R.color.MY_REGISTER_COLOR));
        } else {
            mPasswordEdit.setVisibility(View.VISIBLE);
            mTipTextView.setVisibility(View.INVISIBLE);
            mLayoutRegisterReset.setVisibility(View.VISIBLE);

            mLoginTextView.setBackgroundDrawable(getBgDrawable(R.color.DZ_BASE_COLOR));
            mLeftButtonView.setBackgroundDrawable(getBgDrawable(R.color.MY_REGISTER_COLOR));

        }
    }

    /**
     * Builds a filled rounded rectangle in the given colour resource; outerR holds four x/y radius
     * pairs, all equal to 8dp in pixels (16 px at density 2).
     */
    private Drawable getBgDrawable(int color) {
        Drawable drawable;
        int d = getResources().getDimensionPixelSize(R.dimen.dp_8);
        float[] outerR = new float[]{d, d, d, d, d, d, d, d};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        drawable = new ShapeDrawable(rr);
        ((ShapeDrawable) drawable).getPaint().setColor(DzResource.getColor(color));
        return drawable;
    }

    private void refreshSelectionIcon() {
        if (mIsIconSelected) {
            mAgreementSelectIconView.setImageResource(R.drawable.icon_selected);
        } else {
            mAgreementSelectIconView.setImageResource(R.drawable.icon_unselected);
        }
    }

    /**
     * Nothing is shown while the activity is finishing; the second check guards a null return from
     * showLoadingDialog.
     */
    private void showWaitingDialog() {
        if (!isFinishing()) {
            if (waittingDialog == null) {
                waittingDialog = DzAlertDialog.showLoadingDialog(this, "");
            }
            if (waittingDialog != null) {
                waittingDialog.show();
            }
        }
    }

    /**
     * Does nothing if no dialog has been created yet.
     */
    private void dismissWaitingDialog() {
        if (waittingDialog != null) {
            waittingDialog.dismiss();
        }
    }

    @Override
    public void refreshContentWithLanguage() {
        super.refreshContentWithLanguage();
        refreshShownContent();
    }
}
