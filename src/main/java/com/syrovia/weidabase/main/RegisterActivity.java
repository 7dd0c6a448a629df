/*
 * Drives account sign-up with either a phone number or an email address, using a verification
 * code, a password and an agreement checkbox. Button taps start requests on
 * UserManager.sUserManager and show a shared waiting dialog; replies arrive as messages on the
 * handler registered with UserManager.piUserChanged, which dismisses the dialog and reacts per
 * message code. A successful code send starts a countdown in mRemainder that disables the send
 * button until it reaches zero. findView must run before refreshShownContent and the click
 * handlers, because they all use the view fields it fills.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.cloud.user.UserManager;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzString;
import com.syrovia.common.DzTimer;
import com.syrovia.common.DzToast;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzWebViewActivity;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.ios.IOSTextView;
import com.syrovia.weidabase.R;

/**
 * 注册页面，手机号或邮箱注册
 */
public class RegisterActivity extends DzActivity {

    /**
     * mEditText1 holds the account (phone or email), mEditText2 the verification code and
     * mEditText3 the password; the three getters read them in that mapping.
     */
    private EditText mEditText1;
    private AutoScaleTextView mVerifyView;

    private EditText mEditText2;
    private EditText mEditText3;

    private IOSTextView mConfirmView;
    private ImageView mAgreementSelectIconView;
    private TextView mAgreementView;

    /**
     * Agreement checkbox state, flipped by onSelectViewClick; onConfirmViewClick refuses to
     * register while it is false.
     */
    private boolean mIsIconSelected = false;

    /**
     * Zero or below means a new code may be requested and the send button shows its normal label.
     */
    private int mRemainder; // 剩余的秒数
    /**
     * Non-null only while a countdown is running, so startTimer never creates a second timer.
     */
    private DzTimer mTimer = null;
    private Dialog mWaittingDialog;

    public static void show(Context context, OnProgressListener progressListener) {
        DzActivity.show(RegisterActivity.class, context, progressListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findView looks up views, and findView must fill the fields
        // before refreshShownContent writes hints and texts into them.
        setContentView(R.layout.activity_register);
        findView();
        refreshShownContent();
        // Registered last so replies only arrive once every view field is set.
        UserManager.piUserChanged.registerReceiver(handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops further replies from touching views of a destroyed screen;
        // cancelling the timer stops the countdown runnable from reposting itself.
        UserManager.piUserChanged.unregisterReceiver(handler);
        dismissWaitingDialog();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void onSelectViewClick(View v) {
        mIsIconSelected = !mIsIconSelected;
        refreshSelectionIcon();
    }


    public void onVerifyViewClick(View v) {
        // While a countdown runs, taps are ignored without any message.
        if (!canCheckPhoneRegisterState()) return;

        String phone100 = getPhoneNumber();
        if (DzString.isEmpty(phone100)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_mobile_number));
            return;
        }

        // The dialog stays up until the handler receives any reply, since handleMessage dismisses
        // it first.
        showWaitingDialog();
        // A single '@' routes the text to email verification; anything else is sent as a phone
        // number.
        if (DzString.contains(phone100, "@")) {
            UserManager.sUserManager.sendEmailVerify(phone100, "0");
        } else {
            UserManager.sUserManager.sendPhoneVerify(phone100, "0");
        }
    }

    public void onConfirmViewClick(View v) {

        // Checks run in a fixed order (agreement, account, password, code); the first failure
        // shows its toast and stops, so no request is sent.
        if (!mIsIconSelected) {
            DzToast.show(DzResource.getString(R.string.DzDataController_register_please_read_rick,
                    DzResource.getString(R.string.DzCommon_user_agreement)));
            return;
        }

        String phoneNumber = getPhoneNumber();
        if (DzString.isEmpty(phoneNumber)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_mobile_number));
            return;
        }

        String password = getPassWord();
        if (DzString.isEmpty(password)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_password));
            return;
        }

        String code = getVerifyCode();
        if (DzString.isEmpty(code)) {
            DzToast.show(DzResource.getString(R.string.DzDataController_enter_verification_code));
            return;
        }

        showWaitingDialog();
        register(phoneNumber, code, password);
    }


    private String getPhoneNumber() {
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

    private String getPassWord() {
        if (mEditText3 == null) return "";
        Editable editable = mEditText3.getText();
        if (DzString.isEmpty(editable)) {
            return "";
        } else {
            // Only the DzString.dothanHash result leaves this screen; empty input still returns
            // "", so the empty check in onConfirmViewClick keeps working.
            return DzString.dothanHash(editable.toString());
        }
    }

    private void register(String userName, String code, String password) {
        // Uses DzString.isEmail rather than the '@' test in onVerifyViewClick to choose the email
        // or phone registration call.
        if (DzString.isEmail(userName)) {
            UserManager.sUserManager.registerByEmailVerifyCode(userName, code, password);
        } else {
            UserManager.sUserManager.registerByPhoneVerifyCode(userName, code, password);
        }

    }


    // 刷新页面
    private void refreshShownContent() {
        setTitleText(DzResource.getString(R.string.wd_title_login_cloud));
        final String emailText = DzResource.getString(R.string.DzDataController_register_email_address);
        final String mobileText = DzResource.getString(R.string.DzDataController_register_mobile_number);
        // Chinese users get a combined "mobile/email" hint; every other language sees only the
        // email hint.
        String text = DzApplication.isSimpleChinese() ? String.format("%s/%s", mobileText, emailText) : emailText;
        mEditText1.setHint(text);
        mEditText2.setHint(DzResource.getString(R.string.DzDataController_register_verication_code));
        mEditText3.setHint(DzResource.getString(R.string.DzDataController_password));
        mConfirmView.setText(DzResource.getString(R.string.DzDataController_register_register));


        final String agreementString = DzResource.getString(R.string.DzCommon_user_agreement);
        text = DzResource.getString(R.string.DzDataController_register_please_read_rick, agreementString);
        if (text != null) {
            // The span covers only the agreement name inside the full sentence, e.g. a sentence
            // with the name at index 10 and a name of length 6 gives a clickable range 10 to 16.
            int start = text.indexOf(agreementString);
            int end = start + agreementString.length();
            // 设置TextView可点击
            mAgreementView.setMovementMethod(LinkMovementMethod.getInstance());
            // 去掉点击时的高亮背景色
            mAgreementView.setHighlightColor(DzResource.getColor(R.color.transparent));
            SpannableString spanStr = new SpannableString(text);
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    DzWebViewActivity.shownRegisterAgreement(RegisterActivity.this, null);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Overriding without calling super drops the default link styling, so the text
                    // only takes DZ_BASE_COLOR and gets no underline.
                    ds.setColor(DzResource.getColor(R.color.DZ_BASE_COLOR));
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mAgreementView.setText(spanStr);
        }
    }

    private void findView() {
        mEditText1 = findViewById(R.id.et_register_1);
        // Email input type keeps the '@' key reachable on the keyboard, since the field accepts
        // email as well as phone numbers.
        mEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mVerifyView = findViewById(R.id.tv_verify);
        mEditText2 = findViewById(R.id.et_register_2);
        mEditText3 = findViewById(R.id.et_register_3);

        mConfirmView = findViewById(R.id.tv_confirm_view);
        mAgreementSelectIconView = findViewById(R.id.img_select);
        mAgreementView = findViewById(R.id.tv_agreement_view);
        mConfirmView.setBackgroundDrawable(getBgDrawable(R.color.DZ_BASE_COLOR));

        LinearLayout selectView = findViewById(R.id.layout_agreement_view);
        // The agreement row is forced visible because registration cannot proceed without the
        // checkbox.
        selectView.setVisibility(View.VISIBLE);

        // With mRemainder still 0, refreshRegisterButton shows the enabled send label.
        refreshSelectionIcon();
        refreshRegisterButton();
    }

    private boolean canCheckPhoneRegisterState() {
        return mRemainder <= 0;
    }

    private void startTimer() {
        if (mTimer == null) {
            // Each run lowers mRemainder by one, redraws the button and reposts itself 1000 ms
            // later until the count reaches zero, then drops the timer.
            mTimer = new DzTimer(new Runnable() {
                @Override
                public void run() {
                    mRemainder--;
                    refreshRegisterButton();
                    if (mRemainder == 0) {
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
            // The countdown begins at 100, so the button goes through 99s, 98s down to 1s before
            // reverting.
            mRemainder = 100;
        }
    }

    private void showWaitingDialog() {
        if (isFinishing()) {
            return;
        }
        // One dialog instance is created and reused for every later request.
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
        // At 0 the button is base-colored with the verify label; at 42 it turns gray and reads
        // "42s".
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
        // Four corners, each with an x and y radius; passing null for the inset draws a filled
        // rounded rectangle.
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

    private void refreshSelectionIcon() {
        if (mIsIconSelected) {
            mAgreementSelectIconView.setImageResource(R.drawable.icon_selected);
        } else {
            mAgreementSelectIconView.setImageResource(R.drawable.icon_unselected);
        }
    }

    /**
     * Bound to the main looper, so replies run on the UI thread and may touch views directly.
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
                case UserManager.WhatRegisterSuccess: // 注册成功
                    DzToast.show(DzResource.getString(R.string.DzDataController_register_registerd_successfully));
                    // Hands the entered account to onOk before closing the screen.
                    onOk(getPhoneNumber());
                    finish();
                    break;
                case UserManager.WhatRegisterFailed: // 注册失败
                    DzToast.show((String) msg.obj);
                    break;
                case UserManager.WhatResetPasswordSuccess: // 修改密码成功
                    DzToast.show(DzResource.getString(R.string.DzDataController_modify_password_successful));
                    onOk(getPhoneNumber());
                    finish();
                    break;
            }
        }
    };

    @Override
    public void refreshContentWithLanguage() {
        super.refreshContentWithLanguage();
        refreshShownContent();
    }
}
