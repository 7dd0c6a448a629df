/*
 * Runs a scan loop between the main thread and a private decode thread. The constructor merges all
 * hints into one MultiFormatReader, starts the preview and asks CameraManager for a frame
 * addressed to the decode handler. Each frame is decoded on that thread. A failure posts back to
 * this main-thread handler, which requests another frame while the state is PREVIEW; a success
 * stores the thumbnail and scale and calls the Callback. restartPreviewAndDecode resumes the loop
 * after a success, and quitSynchronously ends it for good.
 */
package com.syrovia.scanner.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.syrovia.scanner.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码界面的消息处理：在解码线程中解码相机的预览帧，解码失败时请求下一帧，解码成功时在主线程中回调。
 */
public final class CaptureHandler extends Handler {

    public interface Callback {
        void handleDecode(Result rawResult);
    }

    public interface ResultCallback {
        void onResult();
    }

    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;

    /**
     * PREVIEW accepts frames, SUCCESS ignores them until a restart, and DONE is final and blocks
     * any restart.
     */
    private enum State {PREVIEW, SUCCESS, DONE}

    private final Callback callback;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("CaptureDecode");
    private final Handler decodeHandler;
    private State state;
    private Bitmap barcodeBitmap;
    private float scaleFactor = 1.0f;

    public CaptureHandler(Callback callback, Collection<BarcodeFormat> decodeFormats,
                          Map<DecodeHintType, Object> baseHints, String characterSet,
                          ResultPointCallback resultPointCallback) {
        super(Looper.getMainLooper());
        this.callback = callback;

        // The explicit formats, character set and point callback override entries with the same
        // key in baseHints, because they are put after putAll.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
        reader.setHints(hints);

        // The thread must be started before getLooper is called, and decodeHandler must exist
        // before the first frame request below.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), this::decode);

        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    /**
     * 解码线程：解码一帧。
     */
    private boolean decode(Message message) {
        if (message.what != MSG_DECODE) {
            return false;
        }
        byte[] data = (byte[]) message.obj;
        int width = message.arg1;
        int height = message.arg2;
        // Decodes the whole frame, with no crop and no flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // 这一帧中没有条码
        } finally {
            // Clears the reader's per-decode state after every frame, whether it succeeded or
            // failed, so the next frame starts fresh.
            reader.reset();
        }
        if (result == null) {
            sendEmptyMessage(MSG_DECODE_FAILED);
            return true;
        }
        // The thumbnail comes from the same source, and the scale is thumbWidth / width. For
        // example, a 160-pixel-wide thumbnail of a 640-pixel frame gives 0.25 for mapping result
        // points.
        int[] pixels = source.renderThumbnail();
        int thumbWidth = source.getThumbnailWidth();
        int thumbHeight = source.getThumbnailHeight();
        Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, thumbWidth, 0, 0, thumbWidth, thumbHeight);
        obtainMessage(MSG_DECODE_SUCCEEDED, new Object[]{result, bitmap, (float) thumbWidth / width}).sendToTarget();
        return true;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_DECODE_SUCCEEDED:
                // A result that arrives after a success or after quitting is dropped, so the
                // callback fires at most once per restart.
                if (state == State.PREVIEW) {
                    state = State.SUCCESS;
                    Object[] decoded = (Object[]) message.obj;
                    barcodeBitmap = (Bitmap) decoded[1];
                    scaleFactor = (Float) decoded[2];
                    callback.handleDecode((Result) decoded[0]);
                }
                break;
            case MSG_DECODE_FAILED:
                if (state == State.PREVIEW) {
                    // Keeps the loop running: each failed frame triggers one new frame request.
                    CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 继续预览并解码下一帧。
     */
    public void restartPreviewAndDecode() {
        // After quitSynchronously the state stays DONE, so later calls do nothing.
        if (state != State.DONE) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
        }
    }

    public void quitSynchronously() {
        // Setting DONE first makes any message still in flight be ignored. The decode thread is
        // then given up to 500 ms to end before the queued success and failure messages are
        // removed.
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }

    /**
     * 解码成功的那一帧的缩略图（可修改），结果点乘以 getScaleFactor() 即为缩略图中的位置。
     */
    public Bitmap getBarcodeBitmap() {
        return barcodeBitmap;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Runs the callback on the main thread after delayMs. It is not tied to the state, so it still
     * runs if quitSynchronously is called in between.
     */
    public void postDelayedResult(final ResultCallback resultCallback, long delayMs) {
        postDelayed(resultCallback::onResult, delayMs);
    }
}
