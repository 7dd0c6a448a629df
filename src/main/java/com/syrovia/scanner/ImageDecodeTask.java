/*
 * Decodes one image file into a barcode result off the main thread. execute queues the task on one
 * shared background thread. run loads the file as a bitmap, turns its pixels into a luminance
 * source and decodes it with the given reader. It then posts either success, carrying the result
 * and the bitmap, or failure to the main thread. Tasks from every instance run one at a time, in
 * the order they were submitted.
 */
package com.syrovia.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程中解码一个图片文件，并在主线程中回调结果。
 */
public class ImageDecodeTask implements Runnable {

    /**
     * All instances share this single thread, so decodes never overlap. It is a daemon thread, so
     * it does not keep the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ImageDecode");
        thread.setDaemon(true);
        return thread;
    });

    public static class DecodeResult {
        public final Result result;
        public final Bitmap bitmap;

        public DecodeResult(Result result, Bitmap bitmap) {
            this.result = result;
            this.bitmap = bitmap;
        }
    }

    public interface Callback {
        void onSuccess(DecodeResult decodeResult);

        void onFailure(Exception e);
    }

    private final MultiFormatReader reader;
    private final String imagePath;
    private final Callback callback;
    /**
     * The handler is bound to the main looper, so both callbacks run on the main thread wherever
     * the task was created.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ImageDecodeTask(MultiFormatReader reader, String imagePath, Callback callback) {
        this.reader = reader;
        this.imagePath = imagePath;
        this.callback = callback;
    }

    void execute() {
        sExecutor.execute(this);
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) {
                // decodeFile returns null for a missing or unreadable image, and that case is
                // turned into an exception so it reaches onFailure.
                throw new FileNotFoundException(imagePath);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int is stored per pixel; a 4000x3000 image needs 12,000,000 ints, about 48 MB.
            // This is why OutOfMemoryError is caught below.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // Decoding uses the hints already set on the reader. When no code is found, ZXing
            // throws a ReaderException, which goes to onFailure.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            final DecodeResult decodeResult = new DecodeResult(result, bitmap);
            mainHandler.post(() -> callback.onSuccess(decodeResult));
        } catch (final Exception e) {
            mainHandler.post(() -> callback.onFailure(e));
        } catch (final OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it is wrapped to fit the callback
            // signature.
            mainHandler.post(() -> callback.onFailure(new Exception(e)));
        } finally {
            // The reader is reset after every attempt, whether it succeeded or failed.
            reader.reset();
        }
    }
}
