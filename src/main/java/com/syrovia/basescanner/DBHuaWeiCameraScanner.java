/*
 * Opens HuaWeiCaptureActivity with the Params copied into Intent extras. DzActivity.show reports
 * the activity's outcome, and this turns it into one listener call: a ScanResult on success,
 * otherwise null. The listener may be null.
 */
package com.syrovia.basescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syrovia.basescanner.android.HuaWeiCaptureActivity;
import com.syrovia.view.DzActivity;

/**
 * 通过华为扫码界面（HuaWeiCaptureActivity）扫码。
 */
public class DBHuaWeiCameraScanner extends DBScanner {

    @Override
    public void start(Context context, Params params, final OnScannerListener listener) {
        // A null params falls back to the defaults, so each extra is still written with a defined
        // value.
        if (params == null) {
            params = new Params();
        }
        Intent intent = new Intent(context, HuaWeiCaptureActivity.class);
        intent.putExtra("scanMiddleTitleName", params.title);
        intent.putExtra("supportScanType", params.supportScanType);
        intent.putExtra("enableManualInput", params.enableManualInput);
        intent.putExtra("scanResultDetailInfo", params.scanResultDetailInfo);
        // scanLayout is only put when positive, so 0 or a negative value leaves the extra out and
        // the activity uses its own layout.
        if (params.scanLayout > 0) {
            intent.putExtra("scanLayout", params.scanLayout);
        }
        DzActivity.show(intent, context, new DzActivity.OnProgressListener() {
            @Override
            public void onOk(Activity activity, Object result) {
                if (listener != null) {
                    // A result of any other type reaches the listener as null, the same as a
                    // cancel.
                    listener.onOk(result instanceof ScanResult ? (ScanResult) result : null);
                }
            }

            @Override
            public void onCancel(Activity activity) {
                if (listener != null) {
                    // A cancel is reported through onOk with null, since the listener has no
                    // separate cancel method.
                    listener.onOk(null);
                }
            }
        });
    }
}
