/*
 * Runs a scan end to end. startScan starts DBHuaWeiCameraScanner from a bare host Activity, takes
 * the Intent it started, and builds HuaWeiCaptureActivity from that Intent. camera() then returns
 * the view the activity placed first in its container. Tests feed encoded barcode images to
 * seeImage, whose boolean tells whether the image was taken. They then check what the listener
 * stored.
 */
package com.syrovia.basescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syrovia.scanner.android.CaptureActivityTest.encode;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.syrovia.common.DzApplication;
import com.huawei.hms.hmsscankit.RemoteView;
import com.syrovia.basescanner.android.HuaWeiCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: a scan started through DBHuaWeiCameraScanner reaches its listener with the scanned text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class DBHuaWeiCameraScannerTest {

    /**
     * Written by the listener. received holds the last result, and called shows whether the
     * listener ran at all, which separates a refused image from no scan. JUnit makes a fresh
     * instance for each test, so both start empty.
     */
    private final DBScanner.ScanResult[] received = new DBScanner.ScanResult[1];
    private final boolean[] called = new boolean[1];

    private HuaWeiCaptureActivity startScan(DBScanner.Params params) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new DBHuaWeiCameraScanner().start(host, params, result -> {
            called[0] = true;
            received[0] = result;
        });
        // Robolectric records the started Intent instead of launching it, so the test builds the
        // capture activity from that Intent itself, and whatever the scanner put in the Intent
        // reaches the activity.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(HuaWeiCaptureActivity.class, started).setup().get();
    }

    private static RemoteView camera(HuaWeiCaptureActivity activity) {
        FrameLayout container = activity.findViewById(R.id.container);
        // Relies on the camera view being the container's first child.
        return (RemoteView) container.getChildAt(0);
    }

    @Test
    public void barcodeScannedIntoContentReachesTheListener() throws Exception {
        // As the editor starts it: default parameters, every format.
        HuaWeiCaptureActivity activity = startScan(new DBScanner.Params());

        // Default Params accept every format, so the EAN-13 image is taken, the listener fires
        // with its text and the activity finishes on its own.
        assertTrue(camera(activity).seeImage(encode("5901234123457", BarcodeFormat.EAN_13, 400, 160)));

        assertEquals("5901234123457", received[0].mText);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void templateScanReadsOnlyQrCodes() throws Exception {
        // As the main screen starts it: QR codes only.
        HuaWeiCaptureActivity activity = startScan(DBScanner.Params.QRCode());

        // With QR-only Params, the EAN-13 image is refused and the listener is not called. The
        // same activity then takes a QR code, which shows that a refused image leaves the scan
        // running.
        assertFalse(camera(activity).seeImage(encode("5901234123457", BarcodeFormat.EAN_13, 400, 160)));
        assertFalse(called[0]);

        assertTrue(camera(activity).seeImage(encode("T-42", BarcodeFormat.QR_CODE, 240, 240)));
        assertEquals("T-42", received[0].mText);
    }
}
