package com.syrovia.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.syrovia.view.DzAlertDialog;

/**
 * 全程序唯一的等待对话框（DzAlertDialog.showLoadingDialog）：show 时取代正在显示的对话框，dismiss 关闭它。
 * 在主线程调用。
 */
public class LoadDialogUtil {

    private static final LoadDialogUtil sInstance = new LoadDialogUtil();

    private Dialog mDialog;

    public static LoadDialogUtil getInstance() {
        return sInstance;
    }

    /**
     * @param message    显示的文字，null 时只显示转圈
     * @param cancelable 是否可以用返回键关闭
     */
    public void show(Context context, String message, boolean cancelable) {
        dismiss();
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        mDialog = DzAlertDialog.showLoadingDialog(context, message);
        mDialog.setCancelable(cancelable);
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } catch (Throwable e) {
                // the window is already gone
            }
            mDialog = null;
        }
    }
}
