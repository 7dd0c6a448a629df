/*
 * Sends images through OCROnline's startRecognize to a CloudServer started at
 * LoginManager.sCloudURL and checks the image size the server reports back in its JSON. recognise
 * waits on a latch for either callback and fails the test if an error arrived. Native graphics
 * mode makes the bitmaps real, so JPEG compression and the EXIF rotation act on actual pixels.
 */
package com.syrovia.cloud.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.alibaba.fastjson.JSONObject;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.ocr.model.OcrError;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.common.DzApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An image is recognised online: a token is fetched, then the image is sent, against the cloud
 * stand-in that the ocr_url setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OCROnlineTest {

    // One folder for the stand-in across the tests, so a token cached by one test stays known.
    private static File sData;

    /**
     * The folder is created once and reused, while the server is stopped and restarted over it, so
     * each test gets a running server.
     */
    private static File startServer() throws Exception {
        if (sData == null) sData = Files.createTempDirectory("ocr").toFile();
        CloudServer.stop();
        CloudServer.start(LoginManager.sCloudURL, sData);
        return sData;
    }

    @Test
    public void imageIsRecognisedOnline() throws Exception {
        startServer();
        // A 30×20 white image; getting 30 and 20 back shows it was sent at its own size.
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        JSONObject json = recognise(bitmap);
        assertEquals(30, json.getIntValue("image_width"));
        assertEquals(20, json.getIntValue("image_height"));
        CloudServer.stop();
    }

    @Test
    public void photoTakenOnItsSideIsSentUprightAtItsOwnSize() throws Exception {
        File photo = new File(startServer(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The JPEG is written first, and the orientation tag is added to the file afterwards.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        JSONObject json = recognise(photo.getPath());
        // Rotating by 90 degrees swaps the sides, so the server must see 20×30. That shows the
        // rotation was applied before sending and the size was kept.
        assertEquals(20, json.getIntValue("image_width"));
        assertEquals(30, json.getIntValue("image_height"));
        CloudServer.stop();
    }

    /**
     * Takes an Object so that one helper covers both overloads, the Bitmap one and the file-path
     * one.
     */
    private JSONObject recognise(Object image) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Slot 0 holds the result text and slot 1 the error text; only one is expected to be
        // filled.
        String[] answer = new String[2];
        OnResultListener<String> listener = new OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                answer[0] = result;
                done.countDown();
            }

            @Override
            public void onError(OcrError error) {
                answer[1] = String.valueOf(error);
                done.countDown();
            }
        };
        if (image instanceof Bitmap) {
            OCROnline.getInstance().startRecognize((Bitmap) image, listener);
        } else {
            OCROnline.getInstance().startRecognize((String) image, listener);
        }
        // Waits up to 20 seconds for either callback; the error slot must then be empty.
        done.await(20, TimeUnit.SECONDS);
        assertNull(answer[1]);
        return JSONObject.parseObject(answer[0]);
    }
}
