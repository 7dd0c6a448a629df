package com.syrovia.scanner.camera;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.ResultPoint;

import java.io.IOException;

/**
 * Stand-in for the camera (a device, not rebuilt). It drives no hardware: the picture in front of
 * the stand-in camera is set with setCameraImage, and each preview frame request is answered with
 * that picture as an NV21 frame (its luminance plane), as the camera's one-shot preview callback
 * would. A request made while nothing is in front of the camera waits for the next picture.
 */
public final class CameraManager {

    private static final int FRAME_SIZE_DP = 240;

    private static CameraManager sCameraManager;
    private static Bitmap sCameraImage;

    private final Rect framingRect;
    private int orientation = 360; // 360: 尚未确定方向
    private boolean open;
    private boolean previewing;
    private boolean lightOn;
    private Handler previewHandler;
    private int previewMessage;
    private int frameWidth;
    private int frameHeight;

    private CameraManager(Application application) {
        DisplayMetrics dm = application.getResources().getDisplayMetrics();
        int size = (int) (FRAME_SIZE_DP * dm.density);
        int left = (dm.widthPixels - size) / 2;
        int top = (dm.heightPixels - size) / 2;
        framingRect = new Rect(left, top, left + size, top + size);
    }

    public static void init(Application application) {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager(application);
        }
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    /**
     * Puts a picture in front of the stand-in camera (null for none) and answers a waiting preview
     * frame request with it.
     */
    public static synchronized void setCameraImage(Bitmap image) {
        sCameraImage = image;
        if (sCameraManager != null) {
            sCameraManager.deliverPreviewFrame();
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isOpen() {
        return open;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("No preview surface");
        }
        open = true;
    }

    public synchronized void closeDriver() {
        stopPreview();
        open = false;
        lightOn = false;
    }

    public synchronized void startPreview() {
        previewing = open;
    }

    public synchronized void stopPreview() {
        previewing = false;
        previewHandler = null;
    }

    /**
     * The next preview frame goes to the handler as message (what, arg1 width, arg2 height, obj
     * the NV21 bytes).
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (previewing) {
            previewHandler = handler;
            previewMessage = message;
            deliverPreviewFrame();
        }
    }

    private synchronized void deliverPreviewFrame() {
        Bitmap image = sCameraImage;
        if (previewHandler == null || image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // 亮度近似为 (R + 2G + B) / 4
            nv21[i] = (byte) ((((p >> 16) & 0xFF) + ((p >> 7) & 0x1FE) + (p & 0xFF)) >> 2);
        }
        for (int i = pixels.length; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        frameWidth = width;
        frameHeight = height;
        previewHandler.obtainMessage(previewMessage, width, height, nv21).sendToTarget();
        previewHandler = null;
    }

    public void requestAutoFocus() {
        // 替身相机没有对焦
    }

    public void toggleLight() {
        lightOn = !lightOn;
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /**
     * Maps a point of the preview frame into the framing rectangle, where the frame is shown.
     */
    public ResultPoint convertResultPoint(ResultPoint point) {
        if (point == null || frameWidth <= 0 || frameHeight <= 0) {
            return null;
        }
        return new ResultPoint(framingRect.left + point.getX() * framingRect.width() / frameWidth,
                framingRect.top + point.getY() * framingRect.height() / frameHeight);
    }
}
