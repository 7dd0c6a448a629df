/*
 * Lets a user set a new cloud password with a one-time verification code sent to the phone number
 * or email address typed in the first field. Tapping the verify view requests a code, and tapping
 * confirm submits the account, the code and the new password; both requests show a waiting dialog.
 * Results arrive later as messages on a main-thread Handler registered with
 * UserManager.piUserChanged. That handler closes the dialog, starts the resend countdown after a
 * code is sent, and on success calls onOk and finishes. The countdown shares mRemainder and mTimer
 * with the verify view, which turns gray and ignores taps while mRemainder is above zero.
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
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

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

public class RegisterResetPasswordActivity extends DzActivity {

    public static void show(Context context, OnProgressListener listener) {
        show(RegisterResetPasswordActivity.class, context, listener);
    }

    private EditText    mEditText1;
    private AutoScaleTextView mVerifyView;
    private EditText    mEditText2;
    private EditText    mEditText3;
    private IOSTextView mConfirmView;
    private Dialog      mWaittingDialog;

    /**
     * Countdown state: mTimer is non-null only while a countdown is scheduled, and mRemainder
     * holds the seconds left, 0 when idle, which lets the verify view accept taps again.
     */
    private DzTimer     mTimer      = null;
    private int         mRemainder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_reset_password);
        findView();
        refreshShownContent();
        // Registered after findView so that replies can touch the views; the matching unregister
        // is in onDestroy.
        UserManager.piUserChanged.registerReceiver(handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops result delivery and clears mTimer; the tick runnable checks mTimer before
        // reposting, so nulling it here ends the countdown loop.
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
     * Bound to the main looper so every UI call in handleMessage runs on the UI thread, whichever
     * thread posts the result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message closes the waiting dialog first, including message codes this screen
            // does not handle.
            dismissWaitingDialog();
            switch (msg.what) {
                case UserManager.WhatSendVarifySuccess:
                    // The countdown starts only after the send is reported successful, so a failed
                    // send leaves the verify view usable at once.
                    startTimer();
                    DzToast.show(DzResource.getString(R.string.DzDataController_sended_please_check));
                    break;
                case UserManager.WhatRegisterSuccess:
                    DzToast.show(DzResource.getString(R.string.DzDataController_register_registerd_successfully));
                    // Reports the entered phone number or email, not the password, to onOk before
                    // closing.
                    onOk(getPhoneNumber());
                    finish();
                    break;
                case UserManager.WhatResetPasswordSuccess:
                    DzToast.show(DzResource.getString(R.string.DzDataController_modify_password_successful));
                    onOk(getPhoneNumber());
                    finish();
                    break;
                case UserManager.WhatRegisterFailed:
                    DzToast.show((String) msg.obj);
                    break;
                case UserManager.WhatSendVarifyFailed:
                    // Only a String payload is shown; any other payload is dropped without a
                    // toast.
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
        // Returns while a countdown is running, so repeated taps cannot request another code until
        // mRemainder reaches 0.
        if (!canCheckPhoneRegisterState()) {
            return;
        }
        String strPhoneNumber = getPhoneNumber();
        if (DzString.isEmpty(strPhoneNumber)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_mobile_number));
            return;
        }

        showWaitingDialog();
        if (DzString.contains(strPhoneNumber, "@")) {
            UserManager.sUserManager.sendEmailVerify(strPhoneNumber, "1");
        } else {
            UserManager.sUserManager.sendPhoneVerify(strPhoneNumber, "1");
        }
    }

    /**
     * Checks account, password and code in that order and shows a toast for the first empty one,
     * so each tap gives at most one prompt; the request is sent only when all three are filled.
     */
    public void onConfirmViewClick(View v) {
        String strPhoneNumber = getPhoneNumber();
        if (DzString.isEmpty(strPhoneNumber)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_mobile_number));
            return;
        }

        // getPassWord returns the result of DzString.dothanHash, so UserManager receives that
        // value rather than the typed text.
        String strPwd = getPassWord();
        if (DzString.isEmpty(strPwd)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_password));
            return;
        }

        String strVerify = getVerifyCode();
        if (DzString.isEmpty(strVerify)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_verification_code));
            return;
        }

        showWaitingDialog();
        resetPassword(strPhoneNumber, strVerify, strPwd);
    }

    /**
     * Returns an empty string instead of null when the view is missing or empty, so callers only
     * need DzString.isEmpty.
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

    private String getPassWord() {
        if (mEditText3 == null) {
            return "";
        }
        Editable editable = mEditText3.getText();
        if (DzString.isEmpty(editable)) {
            return "";
        }
        // Only non-empty input is transformed; empty input stays "" so onConfirmViewClick can
        // reject it.
        return DzString.dothanHash(editable.toString());
    }

    private void resetPassword(String phoneNumber, String verifyCode, String password) {
        UserManager.sUserManager.resetPasswordByVerifyCode(phoneNumber, verifyCode, "2", password);
    }

    /**
     * Called from onCreate and refreshContentWithLanguage to re-read every label from DzResource,
     * so a language switch updates the hints in place; it dereferences the views, so findView must
     * run first.
     */
    private void refreshShownContent() {
        setTitleText(DzResource.getString(R.string.wd_title_login_cloud));
        // Joins both account labels with a slash, for example labels A and B give "A/B", because
        // the first field accepts either kind of account.
        String strHint = String.format("%s/%s", DzResource.getString(R.string.DzDataController_register_mobile_number), DzResource.getString(R.string.DzDataController_register_email_address));
        mEditText1.setHint(strHint);
        mEditText2.setHint(DzResource.getString(R.string.DzDataController_register_verication_code));
        mEditText3.setHint(DzResource.getString(R.string.DzDataController_register_new_password));
        mConfirmView.setText(DzResource.getString(R.string.DzDataController_register_re_password));
    }

    private void findView() {
        mEditText1 = (EditText) findViewById(R.id.et_register_1);
        // The email-address input type makes the keyboard offer @ for the email branch of
        // onVerifyViewClick.
        mEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mVerifyView = (AutoScaleTextView) findViewById(R.id.tv_verify);
        mEditText2 = (EditText) findViewById(R.id.et_register_2);
        mEditText3 = (EditText) findViewById(R.id.et_register_3);
        mConfirmView = (IOSTextView) findViewById(R.id.tv_confirm_view);
        mConfirmView.setBackgroundDrawable(getBgDrawable(R.color.DZ_BASE_COLOR));
        // Sets the verify view's first look; mRemainder is still 0 here, so it shows the base
        // color and the verify label.
        refreshRegisterButton();
    }

    private boolean canCheckPhoneRegisterState() {
        return mRemainder <= 0;
    }

    /**
     * Does nothing if a countdown already exists, so a second success message does not start a
     * parallel loop.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new DzTimer(new Runnable() {
                @Override
                public void run() {
                    // One tick per second: starting from 100 the view shows 99s, 98s and so on,
                    // and at 0 it returns to the verify label and the timer is dropped.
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
        // Skips showing while the activity is finishing; the dialog is built once and reused for
        // later requests.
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
        // Gray with the remaining seconds while counting, base color with the verify label when
        // idle, which shows the user whether a tap will be accepted.
        if (mRemainder <= 0) {
            mVerifyView.setBackgroundDrawable(getBgDrawable(R.color.DZ_BASE_COLOR));
            mVerifyView.setText(DzResource.getString(R.string.DzDataController_register_verify));
        } else {
            mVerifyView.setBackgroundDrawable(getBgDrawable(R.color.DZ_GRAY_COLOR));
            mVerifyView.setText(mRemainder + "s");
        }
    }

    /**
     * Builds a new filled rounded rectangle in the given color on each call; eight equal radii
     * give every corner the same dp_8 curve in x and y, and a null inset and inner radii leave no
     * hole.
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
