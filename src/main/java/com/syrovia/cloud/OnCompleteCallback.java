/*
 * result is typed Object, so receivers tell success from failure by checking its type.
 */
package com.syrovia.cloud;

/**
 * 请求完成时的回调：成功时收到解析后的结果对象，失败时收到 ApiResult。
 */
public interface OnCompleteCallback {
    void onComplete(Object result);
}
