/*
 * Builds and shows system AlertDialogs for notices, OK/Cancel choices, Yes/No/Cancel choices and
 * progress, and builds a loading Dialog without showing it. Each one resolves its host Context
 * through DzContext: the Activity behind the given Context first, then the top Activity, then the
 * Context itself. A message argument may be a string resource id (Integer) or any object, which is
 * shown via toString. A null listener becomes emptyListener, so the button still appears and
 * closes the dialog. Further helpers relabel buttons or click one automatically after a countdown.
 */
package com.syrovia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 系统样式的对话框：提示、确定/取消、是/否/取消、等待、进度条。
 * 除 {@link #showLoadingDialog(Context, String)} 外，对话框创建后立即显示。
 */
public class DzAlertDialog {

    /**
     * 只关闭对话框、不做其他事的按钮监听。
     */
    public static final DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
        // An AlertDialog button dismisses its dialog after the listener runs, so an empty listener
        // is enough for a plain close button.
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * 对话框要依附的 Activity：Context 本身或它包装的 Activity，否则为最上层的 Activity。
     */
    private static Context dialogContext(Context context) {
        Activity activity = DzContext.getActivity(context);
        if (activity != null) {
            return activity;
        }
        // Used when no Activity wraps the given Context, for example an application context. The
        // given Context is used only if there is no top Activity either.
        Context active = DzContext.getActiveContext();
        return active != null ? active : context;
    }

    private static CharSequence text(Context context, Object content) {
        // An Integer is read as a string resource id, so a plain number passed here loads a
        // resource instead of showing digits. A null content stays null.
        if (content instanceof Integer) {
            return context.getText((Integer) content);
        }
        return content == null ? null : content.toString();
    }

    /**
     * 只有一个按钮（BUTTON_NEGATIVE，“确定”）的提示框；点击按钮时调用 listener 并关闭。
     */
    public static AlertDialog show(Context context, int titleId, Object message, DialogInterface.OnClickListener listener) {
        Context ctx = dialogContext(context);
        // Not cancelable, so the back key cannot close it; the user can only close it with the
        // button.
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(titleId)
                .setMessage(text(ctx, message))
                .setNegativeButton(R.string.DzCommon_confirm, listener == null ? emptyListener : listener)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * 确定（BUTTON_POSITIVE）/取消（BUTTON_NEGATIVE）对话框。
     */
    public static AlertDialog showOKCancel(Context context, int titleId, Object message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        Context ctx = dialogContext(context);
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(titleId)
                .setMessage(text(ctx, message))
                .setPositiveButton(R.string.DzCommon_confirm, okListener == null ? emptyListener : okListener)
                .setNegativeButton(R.string.DzCommon_cancel, cancelListener == null ? emptyListener : cancelListener)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * 是（BUTTON_POSITIVE）/否（BUTTON_NEUTRAL）/取消（BUTTON_NEGATIVE）对话框。
     */
    public static AlertDialog showYesNoCancel(Context context, int titleId, int messageId, DialogInterface.OnClickListener yesListener,
                                              DialogInterface.OnClickListener noListener, DialogInterface.OnClickListener cancelListener) {
        Context ctx = dialogContext(context);
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.DzCommon_yes, yesListener == null ? emptyListener : yesListener)
                .setNeutralButton(R.string.DzCommon_no, noListener == null ? emptyListener : noListener)
                .setNegativeButton(R.string.DzCommon_cancel, cancelListener == null ? emptyListener : cancelListener)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * 修改按钮的文字，保留它原来的监听；按钮原来没有时，加上一个只关闭对话框的按钮。
     */
    public static void setButtonContent(AlertDialog dialog, int whichButton, Object content) {
        if (dialog == null) {
            return;
        }
        Button button = dialog.getButton(whichButton);
        CharSequence text = text(dialog.getContext(), content);
        // A button that is missing or hidden is treated as absent. It is recreated through the
        // four-argument overload with emptyListener, which also makes it visible.
        if (button != null && button.getVisibility() == View.VISIBLE) {
            button.setText(text);
        } else {
            setButtonContent(dialog, whichButton, content, emptyListener);
        }
    }

    /**
     * 设置按钮的文字和监听（点击后对话框关闭）。
     */
    public static void setButtonContent(AlertDialog dialog, int whichButton, Object content, DialogInterface.OnClickListener listener) {
        if (dialog == null) {
            return;
        }
        CharSequence text = text(dialog.getContext(), content);
        // setButton stores the text and listener on the dialog. When the Button view already
        // exists, it is also relabelled and made visible here.
        dialog.setButton(whichButton, text, listener == null ? emptyListener : listener);
        Button button = dialog.getButton(whichButton);
        if (button != null) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 倒计时后自动点击按钮：按钮文字后显示剩余秒数，对话框关闭则停止。
     */
    public static void setAutoCommit(final AlertDialog dialog, final int whichButton, final int seconds) {
        final Button button = dialog == null ? null : dialog.getButton(whichButton);
        if (button == null) {
            return;
        }
        // The original label is captured once, and each tick rewrites it with the count. With
        // seconds = 3 the button shows "OK (3)", "OK (2)", "OK (1)", then reverts to "OK" and is
        // clicked about three seconds after the first post.
        final CharSequence text = button.getText();
        DzHandler.getMainHandler().post(new Runnable() {
            int left = seconds;

            @Override
            public void run() {
                // Stops without clicking once the dialog is dismissed or the button is hidden.
                if (!dialog.isShowing() || button.getVisibility() != View.VISIBLE) {
                    return;
                }
                // When seconds is 0 or less, the first run, which is posted at once, clicks
                // immediately.
                if (left <= 0) {
                    button.setText(text);
                    button.performClick();
                    return;
                }
                button.setText(text + " (" + left + ")");
                --left;
                DzHandler.getMainHandler().postDelayed(this, 1000);
            }
        });
    }

    /**
     * 等待对话框（转圈和一行文字），不可取消；由调用者 show() 和 dismiss()。
     */
    public static Dialog showLoadingDialog(Context context, String message) {
        Context ctx = dialogContext(context);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels, for example 72 px at density 3.
        int padding = (int) (24 * ctx.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(ctx));
        // A null or empty message leaves only the spinner.
        if (message != null && !message.isEmpty()) {
            TextView textView = new TextView(ctx);
            textView.setText(message);
            layout.addView(textView);
        }
        Dialog dialog = new Dialog(ctx);
        dialog.setContentView(layout);
        // Neither the back key nor an outside touch closes it; only the caller's dismiss does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 下载等的进度框。
     */
    public static class ProgressInfo {
        public final AlertDialog mDialog;
        public final ProgressBar mProgressBar;

        /**
         * Package-private, so only showProgressBar creates one, pairing the shown dialog with its
         * bar.
         */
        ProgressInfo(AlertDialog dialog, ProgressBar progressBar) {
            mDialog = dialog;
            mProgressBar = progressBar;
        }

        /**
         * @param progress 0..100
         */
        public void setProgress(final int progress) {
            // The update goes through DzHandler.callRunnable, and the value is clamped first, so
            // 130 shows as 100 and -5 shows as 0.
            DzHandler.callRunnable(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress(Math.max(0, Math.min(100, progress)));
                }
            });
        }
    }

    /**
     * 带进度条和取消按钮（BUTTON_NEGATIVE）的对话框。
     */
    public static ProgressInfo showProgressBar(Context context, String title, String message, String cancelText, DialogInterface.OnClickListener cancelListener) {
        Context ctx = dialogContext(context);
        // The horizontal style gives a determinate bar, and its max of 100 matches the clamp in
        // setProgress.
        ProgressBar progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        int padding = (int) (24 * ctx.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding / 2, padding, 0);
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setView(progressBar)
                .setNegativeButton(cancelText, cancelListener == null ? emptyListener : cancelListener)
                .setCancelable(false)
                .create();
        dialog.show();
        return new ProgressInfo(dialog, progressBar);
    }
}
