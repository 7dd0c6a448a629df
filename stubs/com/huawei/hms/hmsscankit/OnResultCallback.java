/*
 * Stand-in for the Huawei HMS scan kit (not served; it drives a camera): the result callback
 * of RemoteView. Written from the project's callers only.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
