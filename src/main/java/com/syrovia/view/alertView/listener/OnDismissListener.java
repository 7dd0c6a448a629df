package com.syrovia.view.alertView.listener;

/**
 * 解散对话回调
 */
public interface OnDismissListener {
    /**
     * Alert view dismiss listener.
     */
    void onDismiss(Object o);
}
