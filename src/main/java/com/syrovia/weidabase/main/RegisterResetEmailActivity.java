/*
 * Replaces the logged-in user's email address by sending a verification code to a new address and
 * then submitting that code. Sending and submitting both check the address with DzString.isEmail,
 * show a shared waiting dialog and call UserManager.sUserManager; replies come back on a handler
 * registered with UserManager.piUserChanged. The handler dismisses the dialog on any reply, starts
 * a 100-step countdown after a code is sent, and on success reports the new address through onOk
 * and closes. findView must run before refreshShownContent and any tap handler, because they use
 * the view fields it fills.
 */
package com.syrovia.weidabase.main;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.syrovia.cloud.login.Login;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTimer;
import com.syrovia.common.DzToast;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzResource;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.weidabase.R;

/**
 * 更换邮箱页面
 */
public class RegisterResetEmailActivity extends DzActivity {

    /**
     * mEditText1 holds the new email address and mEditText2 the verification code.
     */
    private EditText mEditText1;
    private AutoScaleTextView mVerifyView;

    private EditText mEditText2;

    private IOSTextView mConfirmView;

    /**
     * While positive, new code requests are ignored and the send button shows the remaining count.
     */
    private int mRemainder; // 剩余的秒数
    /**
     * Non-null only while a countdown runs, so startTimer never creates a second timer.
     */
    private DzTimer mTimer = null;
    private Dialog mWaittingDialog;

    public static void show(Context context, OnProgressListener progressListener) {
        DzActivity.show(RegisterResetEmailActivity.class, context, progressListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_reset_email);
        findView();
        refreshShownContent();
        // Registered after findView so replies never arrive before the view fields exist.
        UserManager.piUserChanged.registerReceiver(handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and cancelling the timer keep replies and countdown ticks from reaching a
        // destroyed screen.
        UserManager.piUserChanged.unregisterReceiver(handler);
        dismissWaitingDialog();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void onVerifyViewClick(View v) {
        // Ignored while a countdown is still running.
        if (!canCheckEmailRegisterState()) return;

        sendVerify();
    }

    public void onConfirmViewClick(View v) {
        // Only emptiness is checked here; the email format is checked inside resetEmail.
        if (DzString.isEmpty(getEmail())) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_mobile_number));
            return;
        }
        if (DzString.isEmpty(getVerifyCode())) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_verification_code));
            return;
        }

        showWaitingDialog();
        resetEmail();
    }

    private void resetEmail() {
        // The account identifiers come from the current login, not from this screen's input.
        Login.LoginResult result = LoginManager.getLoginResult();
        String userId = result.userID;
        String loginUserName = result.loginID;
        String userName = getEmail();
        String verifyCode = getVerifyCode();
        // When the format fails no request goes out, so no reply will arrive; the dialog is
        // dismissed here or it would stay on screen.
        if (DzString.isEmail(userName)) {
            UserManager.sUserManager.resetEmailNumberByVerifyCode(loginUserName, userId, userName, verifyCode);
        } else {
            dismissWaitingDialog();
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_email_address_error));
        }
    }

    private String getEmail() {
        if (mEditText1 == null) return "";
        Editable editable = mEditText1.getText();
        if (DzString.isEmpty(editable)) {
            return "";
        } else {
            return editable.toString();
        }
    }

    private String getVerifyCode() {
        if (mEditText2 == null) return "";
        Editable editable = mEditText2.getText();
        if (DzString.isEmpty(editable)) {
            return "";
        } else {
            return editable.toString();
        }
    }

    private void sendVerify() {
        String email = getEmail();
        if (DzString.isEmpty(email)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_mobile_number));
            return;
        }

        // The format is checked before the dialog appears, so an invalid address only shows a
        // toast.
        if (DzString.isEmail(email)) {
            showWaitingDialog();
            // The second argument is passed as the literal "2".
            UserManager.sUserManager.sendEmailVerify(email, "2");
        } else {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_email_address_error));
        }
    }

    private void refreshShownContent() {
        setTitleText(DzResource.getString(R.string.DzDataController_register_change_email_address));
        mEditText1.setHint(DzResource.getString(R.string.DzDataController_register_new_email));
        mEditText2.setHint(DzResource.getString(R.string.DzDataController_register_verication_code));
        mConfirmView.setText(DzResource.getString(R.string.DzCommon_replace));
    }

    private void findView() {
        mEditText1 = findViewById(R.id.et_register_1);
        mVerifyView = findViewById(R.id.tv_verify);
        mEditText2 = findViewById(R.id.et_register_2);

        mConfirmView = findViewById(R.id.tv_confirm_view);
        mConfirmView.setBackgroundDrawable(getBgDrawable(R.color.DZ_BASE_COLOR));
        // With mRemainder still 0 this shows the enabled send label.
        refreshRegisterButton();
    }

    private boolean canCheckEmailRegisterState() {
        return mRemainder <= 0;
    }

    private void startTimer() {
        if (mTimer == null) {
            // Each run lowers mRemainder, redraws the button and reposts itself 1000 ms later
            // until the count falls to zero or below.
            mTimer = new DzTimer(new Runnable() {
                @Override
                public void run() {
                    mRemainder--;
                    refreshRegisterButton();
                    if (mRemainder <= 0) {
                        mTimer.cancel();
                        mTimer = null;
                    } else {
                        // The null check keeps a run that follows cancellation in onDestroy from
                        // reposting.
                        if (mTimer != null) mTimer.postDelayed(this, 1000);
                    }
                }
            });
            // 倒计时
            mTimer.start(0);
            // The countdown starts at 100, so the button shows 99s after the first step.
            mRemainder = 100;
        }
    }

    private void showWaitingDialog() {
        if (isFinishing()) {
            return;
        }
        // The dialog is created once and reused for each request.
        if (mWaittingDialog == null) {
            mWaittingDialog = DzAlertDialog.showLoadingDialog(this, "");
        }
        if (mWaittingDialog != null) {
            mWaittingDialog.show();
        }
    }

    private void dismissWaitingDialog() {
        if (mWaittingDialog != null) {
            mWaittingDialog.dismiss();
        }
    }

    private void refreshRegisterButton() {
        // Zero or below gives the base-colored verify label; 7 gives a gray button reading "7s".
        if (mRemainder <= 0) {
            mVerifyView.setBackgroundDrawable(getBgDrawable(R.color.DZ_BASE_COLOR));
            mVerifyView.setText(DzResource.getString(R.string.DzDataController_register_verify));
        } else {
            mVerifyView.setBackgroundDrawable(getBgDrawable(R.color.DZ_GRAY_COLOR));
            mVerifyView.setText(mRemainder + "s");
        }
    }

    private Drawable getBgDrawable(int color) {
        int radius = getResources().getDimensionPixelSize(R.dimen.dp_8);
        // Four corners, each with an x and y radius; the null inset gives a filled rounded
        // rectangle.
        float[] outerRadii = {radius, radius,   // 左上角
                radius, radius,     // 右上角
                radius, radius,     // 右下角
                radius, radius};    // 左下角
        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        //指定颜色
        shapeDrawable.getPaint().setColor(DzResource.getColor(color));
        return shapeDrawable;
    }

    /**
     * Runs on the main looper and dismisses the waiting dialog before handling any reply code.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissWaitingDialog();
            switch (msg.what) {
                case UserManager.WhatSendVarifySuccess: // 验证码已发送
                    startTimer();
                    DzToast.show(DzResource.getString(R.string.DzDataController_sended_please_check));
                    break;
                case UserManager.WhatSendVarifyFailed: // 验证码发送失败
                    Object message = msg.obj;
                    if (message instanceof String) {
                        DzToast.show((String) message);
                    }
                    break;
                case UserManager.WhatResetEmailNumberSuccess: // 更换邮箱成功
                    dismissWaitingDialog();
                    // Hands the new address, read back from the field, to onOk before closing.
                    onOk(getEmail());
                    finish();
                    break;
                case UserManager.WhatResetEmailNumberFailed: // 更换邮箱失败
                    Object errorMessage = msg.obj;
                    if (errorMessage instanceof String) {
                        DzToast.show((String) errorMessage);
                    }
                    break;
            }
        }
    };

    @Override
    public void refreshContentWithLanguage() {
        super.refreshContentWithLanguage();
        // Re-applies the title, hints and button text in the current language.
        refreshShownContent();
    }
}
