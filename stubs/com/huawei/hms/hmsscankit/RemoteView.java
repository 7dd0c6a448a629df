/*
 * Stand-in for the Huawei HMS scan kit (not served; it drives a camera). A plain view in place
 * of the camera preview: whatever is put in front of the stand-in camera with seeImage (or,
 * before the screen starts, setCameraImage) is decoded with ScanUtil, and a code found while
 * scanning is running is handed to the result callback, as the camera would.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class RemoteView extends FrameLayout {

    private static Bitmap sCameraImage;

    private final int scanTypes;
    private final boolean returnBitmap;
    private OnResultCallback resultCallback;
    private OnLightVisibleCallBack lightVisibleCallback;
    private boolean resumed;
    private boolean paused;
    private boolean lightOn;

    private RemoteView(Builder builder) {
        super(builder.activity);
        scanTypes = builder.scanTypes;
        returnBitmap = builder.returnBitmap;
    }

    /**
     * What the stand-in camera sees when a scanning screen starts; null for nothing.
     */
    public static void setCameraImage(Bitmap image) {
        sCameraImage = image;
    }

    /**
     * Shows an image to the stand-in camera. Returns whether a code was found and handed on.
     */
    public boolean seeImage(Bitmap image) {
        if (!resumed || paused || resultCallback == null) {
            return false;
        }
        HmsScan[] result = ScanUtil.decodeWithBitmap(getContext(), image,
                new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(scanTypes).create());
        if (result.length == 0) {
            return false;
        }
        HmsScan scan = result[0];
        resultCallback.onResult(new HmsScan[]{new HmsScan(scan.getOriginalValue(), scan.getScanType(),
                returnBitmap ? image : null)});
        return true;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        lightVisibleCallback = callback;
    }

    public boolean getLightStatus() {
        return lightOn;
    }

    public void switchLight() {
        lightOn = !lightOn;
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
        // The stand-in camera has a light, so its button is offered.
        if (lightVisibleCallback != null) {
            lightVisibleCallback.onVisibleChanged(true);
        }
        final Bitmap image = sCameraImage;
        if (image != null) {
            post(() -> seeImage(image));
        }
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
        resultCallback = null;
        lightVisibleCallback = null;
    }

    public static class Builder {
        private Activity activity;
        private int scanTypes = HmsScan.ALL_SCAN_TYPE;
        private boolean returnBitmap;

        public Builder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public Builder setFormat(int type, int... moreTypes) {
            scanTypes = type;
            for (int t : moreTypes) {
                scanTypes |= t;
            }
            return this;
        }

        public Builder enableReturnBitmap() {
            returnBitmap = true;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }
}
