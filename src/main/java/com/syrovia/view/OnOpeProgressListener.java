/*
 * Callback for reporting the progress of a press-and-hold operation.
 */
package com.syrovia.view;

/**
 * 长按连续操作的进度：开始时为 1，结束时为 0。
 */
public interface OnOpeProgressListener {
    void onTouchProgress(int progress);
}
