/*
 * Starts CaptureActivity with the SCAN intent and creates its preview surface, so the
 * CameraManager image source opens. The activity is then fed either a PNG returned from the album
 * picker or a bitmap set as the camera image. Codes are generated with zxing's MultiFormatWriter
 * through encode. Results are read from the activity's result intent once waitFor sees it
 * finishing, and a decode failure is detected as a shown dialog with the expected message.
 * tearDown pauses, stops and destroys the activity, then clears the static camera image.
 */
package com.syrovia.scanner.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.syrovia.common.DzApplication;
import com.syrovia.scanner.R;
import com.syrovia.scanner.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Job: the zxing scanner decodes a picture file and a preview frame of the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class CaptureActivityTest {

    /**
     * Set by start; tearDown uses it, so every test must call start.
     */
    private ActivityController<CaptureActivity> controller;

    @After
    public void tearDown() {
        // Pausing closes the camera stand-in, as leaving the screen does.
        controller.pause().stop().destroy();
        CameraManager.setCameraImage(null);
    }

    /**
     * Set matrix bits become opaque black pixels and the rest opaque white. The bitmap takes the
     * matrix's size, which the writer can make larger than asked.
     */
    public static Bitmap encode(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, width, height);
        Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bmp;
    }

    /**
     * PNG at quality 100 is lossless, so the decoder sees exactly the generated pixels.
     */
    static File png(Bitmap bmp) throws Exception {
        File file = File.createTempFile("scan", ".png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    /**
     * Polls for up to 10 s, idling the main looper each round. It returns quietly on timeout, so
     * the caller must still assert the outcome.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the screen and creates its preview surface, which opens the camera stand-in. */
    private CaptureActivity start() {
        controller = Robolectric.buildActivity(CaptureActivity.class, new Intent("com.syrovia.scanner.android.SCAN")).setup();
        CaptureActivity activity = controller.get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        // The test calls surfaceCreated itself with the preview's holder, which is the step that
        // opens the camera image source.
        activity.surfaceCreated(preview.getHolder());
        return activity;
    }

    private void pickImage(CaptureActivity activity, File file) {
        // The click starts the picker for a result. The test takes that started intent and answers
        // it with RESULT_OK and the file's URI.
        activity.onAlbumClick(null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void decodesEan13PictureIntoItsDigits() throws Exception {
        CaptureActivity activity = start();
        pickImage(activity, png(encode("5901234123457", BarcodeFormat.EAN_13, 400, 160)));

        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the decoded digits and the format name.
        assertEquals("5901234123457", result.getStringExtra("SCAN_RESULT"));
        assertEquals("EAN_13", result.getStringExtra("SCAN_RESULT_FORMAT"));
    }

    @Test
    public void unreadablePictureShowsTheDecodeFailure() throws Exception {
        CaptureActivity activity = start();
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        pickImage(activity, png(blank));

        String message = activity.getString(R.string.msg_decode_image_fail);
        waitFor(() -> shownDialog(message) != null);
        assertTrue(shownDialog(message).isShowing());
        // The screen stays open after the failure, so the user can try again.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void decodesQrCodeSeenByTheCamera() throws Exception {
        CaptureActivity activity = start();
        // Set after start, so the opened camera source delivers this QR code as a preview frame.
        CameraManager.setCameraImage(encode("hello camera", BarcodeFormat.QR_CODE, 240, 240));

        waitFor(activity::isFinishing);
        assertEquals("hello camera", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    private static Dialog shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.R.id.message);
            // contentEquals compares against the view's CharSequence text, whatever its concrete
            // type.
            if (view != null && message.contentEquals(view.getText())) {
                return dialog;
            }
        }
        return null;
    }
}
