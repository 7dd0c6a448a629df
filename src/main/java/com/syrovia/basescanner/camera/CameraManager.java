package com.syrovia.basescanner.camera;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.zxing.ResultPoint;

/**
 * Stand-in for the camera (a device, not rebuilt): it has no preview of its own. Its framing
 * rectangle is the 240 dp box centred on the screen, and preview points are already in view
 * coordinates.
 */
public class CameraManager {
    private static final int FRAME_SIZE_DP = 240;
    private static CameraManager sCameraManager;

    private final Rect framingRect;

    private CameraManager() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int size = (int) (FRAME_SIZE_DP * dm.density);
        int left = (dm.widthPixels - size) / 2;
        int top = (dm.heightPixels - size) / 2;
        framingRect = new Rect(left, top, left + size, top + size);
    }

    public static synchronized CameraManager get() {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager();
        }
        return sCameraManager;
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    public ResultPoint convertToViewCoordinate(ResultPoint point) {
        return point;
    }
}
