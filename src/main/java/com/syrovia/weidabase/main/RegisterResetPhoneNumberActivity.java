/*
 * Lets a logged-in user replace the account phone number after confirming a verification code sent
 * to the new number. The verify view requests a code for the number in the first field. Confirm
 * submits that number and the code together with the user and login IDs from LoginManager's stored
 * login result. Replies come back as messages to a main-thread Handler registered with
 * UserManager.piUserChanged, which closes the waiting dialog, starts a 100-second resend countdown
 * after a code is sent, and on success passes the new number to onOk and finishes. mRemainder and
 * mTimer drive both the countdown and whether the verify view accepts taps.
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

public class RegisterResetPhoneNumberActivity extends DzActivity {

    public static void show(Context context, OnProgressListener listener) {
        show(RegisterResetPhoneNumberActivity.class, context, listener);
    }

    private EditText mEditText1;
    private AutoScaleTextView mVerifyView;
    private EditText mEditText2;
    private IOSTextView mConfirmView;
    private Dialog mWaittingDialog;

    /**
     * mTimer is non-null only while a countdown is scheduled; mRemainder holds the seconds left,
     * and 0 means the verify view accepts taps.
     */
    private DzTimer mTimer = null;
    private int mRemainder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_reset_phone_number);
        findView();
        refreshShownContent();
        // Replies to both the code request and the number change arrive only through this handler;
        // the matching unregister is in onDestroy.
        UserManager.piUserChanged.registerReceiver(handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops result delivery and nulls mTimer, which the tick runnable checks before reposting,
        // so the countdown loop ends with the screen.
        UserManager.piUserChanged.unregisterReceiver(handler);
        dismissWaitingDialog();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void refreshContentWithLanguage() {
        super.refreshContentWithLanguage();
        refreshShownContent();
    }

    /**
     * Bound to the main looper so the toasts, view updates and finish in handleMessage run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every reply closes the waiting dialog, including message codes not listed below.
            dismissWaitingDialog();
            switch (msg.what) {
                case UserManager.WhatSendVarifySuccess:
                    startTimer();
                    DzToast.show(DzResource.getString(R.string.DzDataController_sended_please_check));
                    break;
                // Success closes the screen without a toast and hands the entered new number to
                // onOk.
                case UserManager.WhatResetPhoneNumberSuccess:
                    dismissWaitingDialog();
                    onOk(getPhoneNumber());
                    finish();
                    break;
                case UserManager.WhatResetPhoneNumberFailed:
                    // Failure payloads are shown only when they are Strings; anything else is
                    // dropped without a toast.
                    if (msg.obj instanceof String) {
                        DzToast.show((String) msg.obj);
                    }
                    break;
                case UserManager.WhatSendVarifyFailed:
                    if (msg.obj instanceof String) {
                        DzToast.show((String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void onVerifyViewClick(View v) {
        // Ignored while the countdown runs, so no new code can be requested until mRemainder
        // reaches 0.
        if (!canCheckPhoneRegisterState()) {
            return;
        }
        sendVerify();
    }

    public void onConfirmViewClick(View v) {
        // Checks the number, then the code, and toasts for the first empty one; the request goes
        // out only when both are filled.
        String strPhoneNumber = getPhoneNumber();
        if (DzString.isEmpty(strPhoneNumber)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_mobile_number));
            return;
        }

        String strVerifyCode = getVerifyCode();
        if (DzString.isEmpty(strVerifyCode)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_verification_code));
            return;
        }

        showWaitingDialog();
        resetPhoneNumber();
    }

    private void resetPhoneNumber() {
        // Depends on a stored login result; its userID and loginID identify whose number is
        // changed.
        Login.LoginResult result = LoginManager.getLoginResult();
        String strUserId = result.userID;
        String strLoginId = result.loginID;

        // Both fields are read again here instead of being passed in; they still hold the values
        // just checked in onConfirmViewClick.
        String strPhoneNumber = getPhoneNumber();
        String strVerifyCode = getVerifyCode();

        UserManager.sUserManager.resetPhoneNumberByVerifyCode(strLoginId, strUserId, strPhoneNumber, strVerifyCode);
    }

    /**
     * Returns "" instead of null for a missing view or empty text, so callers test only with
     * DzString.isEmpty.
     */
    private String getPhoneNumber() {
        if (mEditText1 == null) {
            return "";
        }
        Editable editable = mEditText1.getText();
        if (DzString.isEmpty(editable)) {
            return "";
        }
        return editable.toString();
    }

    private String getVerifyCode() {
        if (mEditText2 == null) {
            return "";
        }
        Editable editable = mEditText2.getText();
        if (DzString.isEmpty(editable)) {
            return "";
        }
        return editable.toString();
    }

    /**
     * Codes for the new number go only through sendPhoneVerify; an empty field shows a toast and
     * sends nothing.
     */
    private void sendVerify() {
        String strPhoneNumber = getPhoneNumber();
        if (DzString.isEmpty(strPhoneNumber)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_mobile_number));
            return;
        }

        showWaitingDialog();
        UserManager.sUserManager.sendPhoneVerify(strPhoneNumber, "2");
    }

    /**
     * Re-reads the title, hints and button text from DzResource; runs in onCreate and on language
     * change, after findView has set the views.
     */
    private void refreshShownContent() {
        setTitleText(DzResource.getString(R.string.DzDataController_register_change_mobile_number));
        mEditText1.setHint(DzResource.getString(R.string.DzDataController_register_new_mobile_number));

        mEditText2.setHint(DzResource.getString(R.string.DzDataController_register_verication_code));
        mConfirmView.setText(DzResource.getString(R.string.DzCommon_replace));
    }

    /**
     * Ends with refreshRegisterButton while mRemainder is still 0, so the verify view starts in
     * its enabled, base-color look.
     */
    private void findView() {
        mEditText1 = (EditText) findViewById(R.id.et_register_1);
        mVerifyView = (AutoScaleTextView) findViewById(R.id.tv_verify);
        mEditText2 = (EditText) findViewById(R.id.et_register_2);
        mConfirmView = (IOSTextView) findViewById(R.id.tv_confirm_view);
        mConfirmView.setBackgroundDrawable(getBgDrawable(R.color.DZ_BASE_COLOR));
        refreshRegisterButton();
    }

    private boolean canCheckPhoneRegisterState() {
        return mRemainder <= 0;
    }

    private void startTimer() {
        // Only one countdown at a time; a repeated send-success message leaves the running one
        // alone.
        if (mTimer == null) {
            mTimer = new DzTimer(new Runnable() {
                @Override
                public void run() {
                    // Each tick lowers the count and redraws, so from 100 the view reads 99s, 98s
                    // and so on until the verify label returns at 0.
                    mRemainder--;
                    refreshRegisterButton();

                    if (mRemainder == 0) {
                        mTimer.cancel();
                        mTimer = null;
                    } else if (mTimer != null) {
                        mTimer.postDelayed(this, 1000);
                    }
                }
            });

            mTimer.start(0);
            // Countdown length in seconds, given the 1000 ms repost delay.
            mRemainder = 100;
        }
    }

    private void showWaitingDialog() {
        // No dialog for a finishing activity; otherwise one dialog is created on first use and
        // shown again for each later request.
        if (!isFinishing()) {
            if (mWaittingDialog == null) {
                mWaittingDialog = DzAlertDialog.showLoadingDialog(this, "");
            }
            if (mWaittingDialog != null) {
                mWaittingDialog.show();
            }
        }
    }

    private void dismissWaitingDialog() {
        if (mWaittingDialog != null) {
            mWaittingDialog.dismiss();
        }
    }

    private void refreshRegisterButton() {
        // Gray with the seconds left while counting, base color with the verify label when idle.
        if (mRemainder <= 0) {
            mVerifyView.setBackgroundDrawable(getBgDrawable(R.color.DZ_BASE_COLOR));
            mVerifyView.setText(DzResource.getString(R.string.DzDataController_register_verify));
        } else {
            mVerifyView.setBackgroundDrawable(getBgDrawable(R.color.DZ_GRAY_COLOR));
            mVerifyView.setText(mRemainder + "s");
        }
    }

    /**
     * Returns a new filled rounded rectangle in the given color; all eight radii equal the dp_8
     * size, so every corner gets the same curve.
     */
    private Drawable getBgDrawable(int res) {
        float radio = getResources().getDimensionPixelSize(R.dimen.dp_8);
        float[] roundArray = {radio, radio, radio, radio, radio, radio, radio, radio};
        RoundRectShape roundRectShape = new RoundRectShape(roundArray, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(DzResource.getColor(res));
        return shapeDrawable;
    }
}
