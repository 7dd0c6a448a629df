/*
 * Stand-in for the Huawei HMS scan kit (not served; it drives a camera): told whether the
 * flash light button should be shown. Written from the project's callers only.
 */
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
