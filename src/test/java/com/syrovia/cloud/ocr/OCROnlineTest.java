package com.syrovia.cloud.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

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

    @Test
    public void imageIsRecognisedOnline() throws Exception {
        CloudServer.stop();
        CloudServer.start(LoginManager.sCloudURL, Files.createTempDirectory("ocr").toFile());
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        CountDownLatch done = new CountDownLatch(1);
        String[] answer = new String[2];
        OCROnline.getInstance().startRecognize(bitmap, new OnResultListener<String>() {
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
        });
        done.await(20, TimeUnit.SECONDS);
        assertNull(answer[1]);
        JSONObject json = JSONObject.parseObject(answer[0]);
        assertEquals(30, json.getIntValue("image_width"));
        assertEquals(20, json.getIntValue("image_height"));
        CloudServer.stop();
    }
}
