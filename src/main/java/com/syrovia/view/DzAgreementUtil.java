/*
 * Builds an agree/disagree dialog once in the constructor, then shows or dismisses it on demand.
 * The message is the given text, or a default string when the text is null or empty, followed by
 * two clickable labels that open the user agreement and privacy pages. Both the Disagree button
 * and cancelling the dialog call onDisagree. The links only respond after show sets a
 * LinkMovementMethod on the dialog's message view.
 */
package com.syrovia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * 首次启动时的用户协议对话框：同意或不同意。文字（没有时为默认的提示）后面是“用户协议”和“隐私政策”的链接，
 * 点击打开对应的页面。
 */
public class DzAgreementUtil {
    public interface OnClickListener {
        void onAgree();

        void onDisagree();
    }

    /**
     * Created once, so repeated show calls reuse the same dialog and message.
     */
    private final AlertDialog mDialog;

    /**
     * @param isCancel 是否可以按返回键关闭（关闭视为不同意）
     */
    public DzAgreementUtil(Activity activity, String text, boolean isCancel, final OnClickListener listener) {
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dzview_agreement_user)
                .setMessage(buildMessage(activity, text))
                .setCancelable(isCancel)
                .setPositiveButton(R.string.dzview_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onAgree();
                        }
                    }
                })
                .setNegativeButton(R.string.dzview_disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDisagree();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog, which is possible only when isCancel is true,
                        // counts as a refusal. The listener therefore hears onDisagree for both
                        // ways out.
                        if (listener != null) {
                            listener.onDisagree();
                        }
                    }
                })
                .create();
    }

    private static CharSequence buildMessage(final Activity activity, String text) {
        SpannableStringBuilder message = new SpannableStringBuilder(text == null || text.isEmpty()
                ? activity.getString(R.string.dzview_agreement_content) : text);
        // The newline puts both links on their own line after the body text, separated by two
        // spaces.
        message.append("\n");
        appendLink(message, activity.getString(R.string.dzview_agreement_user), new Runnable() {
            @Override
            public void run() {
                DzWebViewActivity.showAgreement(activity, null);
            }
        });
        message.append("  ");
        appendLink(message, activity.getString(R.string.DzCommon_privacy_policy), new Runnable() {
            @Override
            public void run() {
                DzWebViewActivity.showPrivacy(activity, null);
            }
        });
        return message;
    }

    private static void appendLink(SpannableStringBuilder message, String label, final Runnable open) {
        // The span covers exactly the appended label, from its start to the new end.
        // EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the separator, out of the link.
        // For example, body "Hi\n" has length 3, so a label of length 4 gets the span 3..7.
        int start = message.length();
        message.append(label);
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                open.run();
            }
        }, start, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void show() {
        // Does nothing while the dialog is already showing, so a second show call neither re-shows
        // it nor redoes the link setup.
        if (!mDialog.isShowing()) {
            mDialog.show();
            // The message view exists only after show, so the movement method is set here. Without
            // it, the ClickableSpans do not respond to taps.
            TextView message = mDialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
