package com.syrovia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 首次启动时的用户协议对话框：同意或不同意。
 */
public class DzAgreementUtil {
    public interface OnClickListener {
        void onAgree();

        void onDisagree();
    }

    private final AlertDialog mDialog;

    /**
     * @param isCancel 是否可以按返回键关闭（关闭视为不同意）
     */
    public DzAgreementUtil(Activity activity, String text, boolean isCancel, final OnClickListener listener) {
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dzview_agreement_user)
                .setMessage(text)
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
                        if (listener != null) {
                            listener.onDisagree();
                        }
                    }
                })
                .create();
    }

    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
