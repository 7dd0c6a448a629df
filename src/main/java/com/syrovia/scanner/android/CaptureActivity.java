/*
 * Runs a barcode scan screen. onResume reads decode formats, hints, character set and a result
 * display time from the launching intent, initializes CameraManager, and opens the camera once a
 * preview surface exists, either at once or from surfaceCreated; opening also creates the
 * CaptureHandler that reports live decodes to handleDecode. Live results and results decoded from
 * a gallery image both go through showResult, which posts a delayed callback on captureHandler
 * that returns SCAN_RESULT and SCAN_RESULT_FORMAT and finishes. An accelerometer listener keeps
 * the orientation in CameraManager and rotates the back icon and flash controls to match. onPause
 * releases the sensor, handler, timer and camera driver that onResume set up.
 */
package com.syrovia.scanner.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.common.DzFile;
import com.syrovia.common.DzToast;
import com.syrovia.scanner.ImageDecodeTask;
import com.syrovia.scanner.ImageDecoder;
import com.syrovia.scanner.R;
import com.syrovia.scanner.camera.CameraManager;
import com.syrovia.scanner.decode.CaptureHandler;
import com.syrovia.scanner.decode.IntentParser;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * This activity opens the camera, and draws the preview frame. Decoding is done in
 * {@link CaptureHandler}.
 *
 */
public final class CaptureActivity extends DzActivity implements SurfaceHolder.Callback, CaptureHandler.Callback, ResultPointCallback {

    /**
     * Tag passed to every ScanLog call in this class.
     */
    private static final String TAG = CaptureActivity.class.getSimpleName();

    private ScanController scanController;
    private CaptureHandler captureHandler;
    private boolean hasSurface;
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, Object> decodeHints;
    private String characterSet;
    private InactivityTimer activityTimer;
    private ViewfinderView viewfinderView;
    private TextView flashText;
    private ImageView backIcon;
    private ImageView flashImage;
    /**
     * Read from the RESULT_DISPLAY_DURATION_MS extra in onResume, default 0, and also used as the
     * delay before showResult returns the result and finishes.
     */
    private long resultDisplayDurationMs = 0; // 显示解码结果的时间长度，单位毫秒。> 0时，在预览框中显示条码图片和一些绘制点的位置。

    private SensorManager sensorManager;
    /**
     * Loaded from preferences_screen_rotation (default true) on every onResume, so a changed
     * setting takes effect when the screen comes back.
     */
    private boolean screenRotationEnabled;

    /**
     * Registered in onResume and unregistered in onPause; maps gravity on the x and y axes to one
     * of 0, 90, 180 or 270 degrees.
     */
    SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
                return;
            if (CameraManager.get() == null)
                return;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // With rotation disabled, work is done only while CameraManager reports 360: the
            // stored key_orientation (default 0) is applied with a zero-length animation and
            // written back. The value is then no longer 360 unless key_orientation itself holds
            // 360, so later events return straight away.
            if (!screenRotationEnabled) {
                if (prefs != null) {
                    if (CameraManager.get().getOrientation() == 360) {
                        int appOrientation = prefs.getInt("key_orientation", 0);
                        animateRotation(appOrientation, CameraManager.get().getOrientation(), 0);
                        CameraManager.get().setOrientation(appOrientation);
                    }
                }
                return;
            }

            float x = event.values[0];
            float y = event.values[1];
            // Gravity lies mostly along z when the device is flat. For example x = 1 and y = 0.5
            // give 1.5, below 2, so the event is ignored and the orientation stays as it is.
            if (Math.abs(x) + Math.abs(y) < 2) {
                // 水平放置时，无法判断旋转方向。
                return;
            }

            int orientation = CameraManager.get().getOrientation();
            // One axis must clearly dominate. x = 3, y = 9 gives 30 < 63, so 0; x = 9, y = 3 fails
            // both y tests, then 30 < 63, so 270. At x = y = 6 no test passes (60 is not below
            // 42), so the current orientation is kept, which stops flipping near the diagonal.
            if (Math.abs(x) * 10 < y * 7) {
                orientation = 0;
            } else if (Math.abs(x) * 10 < -y * 7) {
                orientation = 180;
            } else if (Math.abs(y) * 10 < x * 7) {
                orientation = 270;
            } else if (Math.abs(y) * 10 < -x * 7) {
                orientation = 90;
            }
            // Animates over 500 ms and stores the new value only on a real change, so steady
            // readings cause no animation.
            if (orientation != CameraManager.get().getOrientation()) {
                animateRotation(orientation, CameraManager.get().getOrientation(), 500L);
                CameraManager.get().setOrientation(orientation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Window window = getWindow();
        // Stops the screen from dimming while the preview is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.capture);

        hasSurface = false;
        activityTimer = new InactivityTimer(this);
        scanController = new ScanController(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        try {
            // Looked up by reflection because the constant is missing on some platform levels; a
            // missing field is ignored and any other failure is only printed.
            int flag = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
            window.addFlags(flag);
        } catch (NoSuchFieldException nsfe) {
            // Ignore: the field may not exist
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Cleared on every resume, so a value from an earlier intent isn't kept when the new
        // intent lacks it.
        decodeFormats = null;
        characterSet = null;

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        flashText = (TextView) findViewById(R.id.btn_flash_txt);
        flashImage = (ImageView) findViewById(R.id.btn_flash_img);
        backIcon = (ImageView) findViewById(R.id.title_backicon);

        if (intent != null) {
            String action = intent.getAction();
            resultDisplayDurationMs = getIntent().getLongExtra("RESULT_DISPLAY_DURATION_MS", 0L);
            // Formats and hints are parsed only for this action; with any other action
            // decodeFormats stays null.
            if ("com.syrovia.scanner.android.SCAN".equals(action)) {
                decodeFormats = IntentParser.parseDecodeFormats(intent);
                decodeHints = HintParser.parseDecodeHints(intent);
            }

            characterSet = intent.getStringExtra("CHARACTER_SET");
        }

        // Must run before the CameraManager.get() calls below and in initCamera2; the sensor
        // listener and ViewfinderView check get() for null because they can run before this point.
        CameraManager.init(getApplication());

        // Cleared so initCamera2 builds a new handler with the formats, hints and character set
        // just read.
        captureHandler = null;

        showViewfinder();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera2(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }

        // Surface handling comes first, so the camera may already be open when these two start.
        scanController.prepare();
        activityTimer.onResume();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //update flash button display
        updateFlashFromPreferences(prefs);

        screenRotationEnabled = prefs.getBoolean("preferences_screen_rotation", true);

        //start sensor listener
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                , SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Only syncs the flash button with the stored preference; the light itself is not switched
     * here.
     */
    private void updateFlashFromPreferences(final SharedPreferences prefs) {
        boolean currentSetting = prefs.getBoolean("preferences_front_light_mode", false);
        int buttonId = R.id.btn_flash_img;
        updateFlashButton(currentSetting, buttonId);
    }

    @Override
    protected void onPause() {
        // Release mirrors onResume: sensor first, then the decode handler, before closeDriver
        // releases the camera; onResume creates a fresh handler.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        activityTimer.onPause();
        CameraManager.get().closeDriver();
        // Without a surface the callback added in onResume is still waiting and is removed; with a
        // surface it stays registered so surfaceDestroyed can clear hasSurface.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }

        DzToast.hide();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back cancels like onBackClick and onBack.
            case KeyEvent.KEYCODE_BACK: {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
            // These keys are consumed to trigger autofocus.
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // Handle these events so they don't launch the Camera app
                CameraManager.get().requestAutoFocus();
                return true;
            }
            // Use volume up to toggle the light
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // Volume up switches the light but, unlike onFlashClick, leaves the stored
                // preference and the button unchanged.
                CameraManager.get().toggleLight();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onAlbumClick(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 49153 is the only one onActivityResult handles.
        startActivityForResult(intent, 49153);
    }

    @SuppressLint("ApplySharedPref")
    public void onFlashClick(View view) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean currentSetting = prefs.getBoolean("preferences_front_light_mode", false);

        // commit writes synchronously; the light is then switched and the button drawn from the
        // new value, so button, preference and light stay in step.
        prefs.edit().putBoolean("preferences_front_light_mode", !currentSetting).commit();
        int buttonId = R.id.btn_flash_img;

        CameraManager.get().toggleLight();

        updateFlashButton(!currentSetting, buttonId);
    }

    public void onBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void updateFlashButton(boolean isOpenLight, int buttonId) {
        int bgResId = 0;
        int textResId = 0;
        // Only the two flash ids produce resources; for any other id both stay 0 and nothing is
        // changed. The text always goes to btn_flash_txt.
        if (buttonId == R.id.btn_flash_img || buttonId == R.id.btn_flash_txt) {
            bgResId = isOpenLight ? R.drawable.scan_close_light : R.drawable.scan_open_light;
            textResId = isOpenLight ? R.string.press_to_light_off : R.string.press_to_light_on;
        }

        if (bgResId != 0) {
            ((ImageView) findViewById(buttonId)).setImageResource(bgResId);
            ((TextView) findViewById(R.id.btn_flash_txt)).setText(getResources().getText(textResId));
        }
    }

    /**
     * Both angles are mirrored first, then the one that is larger by more than 180 has 360 taken
     * off so the turn is the short way. Example: current 0 and destination 90 mirror to 0 and 270;
     * 270 - 0 > 180, so the destination becomes -90 and the views turn 90 degrees, not 270.
     */
    public void animateRotation(int destOrientation, int currentOritentaion, long animationDuration) {
        float currentDegree = mirrorAngle(currentOritentaion);
        float destDegree = mirrorAngle(destOrientation);
        if (currentDegree - destDegree > 180) {
            currentDegree -= 360;
        } else if (destDegree - currentDegree > 180) {
            destDegree -= 360;
        }

        RotateAnimation ra = new RotateAnimation(
                currentDegree, destDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Fill-after keeps the views at the final angle; a duration of 0 applies it at once.
        ra.setFillAfter(true);
        ra.setDuration(animationDuration);
        // One animation instance drives all three views, so they turn together.
        backIcon.startAnimation(ra);
        flashImage.startAnimation(ra);
        flashText.startAnimation(ra);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged here; initCamera2 then throws IllegalStateException.
        if (holder == null) {
            ScanLog.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The flag keeps a repeated callback from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is not closed here; that happens in onPause.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CameraManager cm = CameraManager.get();
        if (cm != null) {
            // Passes the current orientation back to setOrientation after the surface format or
            // size changes.
            cm.setOrientation(cm.getOrientation());
        }
    }

    @Override
    public void handleDecode(Result rawResult) {
        // While a picked image is being decoded, or when the result is null, the live result is
        // dropped and preview decoding restarts with the result bitmap cleared.
        if (decoding || rawResult == null) {
            // Continue capturing
            if (captureHandler != null) {
                captureHandler.restartPreviewAndDecode();
                resetViewfinder();
            }
            return;
        }

        activityTimer.onActivity();
        Bitmap barcode = captureHandler.getBarcodeBitmap();
        // The points are drawn onto the handler's bitmap scaled by its factor; a null bitmap stays
        // null.
        barcode = drawResultPoints(barcode, captureHandler.getScaleFactor(), rawResult);
        showResult(rawResult, barcode);
    }

    private void showResult(final Result rawResult, Bitmap barcodeImage) {
        scanController.onScanned();

        // The frozen image is shown only when a display time is set; image-file results pass null
        // and show nothing.
        if (barcodeImage != null && resultDisplayDurationMs > 0) {
            viewfinderView.setResultBitmap(barcodeImage);
        }

        final ImageDecodeTask.DecodeResult decodeResult = new ImageDecodeTask.DecodeResult(rawResult, barcodeImage);
        // The result is returned only through this posted callback, so it needs captureHandler to
        // exist.
        if (captureHandler != null) {
            captureHandler.postDelayedResult(new CaptureHandler.ResultCallback() {
                @Override
                public void onResult() {
                    // 输出解码结果，再结束当前的 Activity，将解码结果返回调用者
                    outputDecodeResult(decodeResult);
                    finish();
                }
            }, resultDisplayDurationMs);
        }
    }

    /**
     * Returns the decoded text and format to the caller (extras "SCAN_RESULT" and
     * "SCAN_RESULT_FORMAT") and hands the decode result to the progress listener.
     */
    private void outputDecodeResult(ImageDecodeTask.DecodeResult decodeResult) {
        // The reply intent reuses the launching intent's action.
        Intent intent = new Intent(getIntent().getAction());
        intent.putExtra("SCAN_RESULT", decodeResult.result.getText());
        intent.putExtra("SCAN_RESULT_FORMAT", decodeResult.result.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        onOk(decodeResult);
    }

    /**
     * Superimpose a line for 1D or dots for 2D to highlight the key features of the barcode.
     *
     * @param barcode   A bitmap of the captured image.
     * @param scaleFactor amount by which thumbnail was scaled
     * @param rawResult The decoded results which contains the points to draw.
     * @return the bitmap with result points drawn onto it
     */
    private Bitmap drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
        if (barcode == null) {
            return null;
        }

        // Two points give one line, four UPC-A or EAN-13 points give two lines, any other count
        // gives dots. Drawing happens on the passed bitmap itself, which is also returned.
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.result_points));
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4 &&
                    (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                            rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                // UPC-A / EAN-13: draw two lines
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
                drawResultLine(canvas, paint, points[2], points[3], scaleFactor);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    if (point != null) {
                        // Point coordinates belong to the unscaled image, so each is multiplied by
                        // scaleFactor to fit the thumbnail.
                        canvas.drawPoint(point.getX() * scaleFactor, point.getY() * scaleFactor, paint);
                    }
                }
            }
        }
        return barcode;
    }

    private static void drawResultLine(Canvas canvas, Paint paint, ResultPoint a,
                                       ResultPoint b, float scaleFactor) {
        // A null point is skipped without drawing.
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(),
                    scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Returns when the camera is already open, which a late surface callback can cause.
        if (CameraManager.get().isOpen()) {
            ScanLog.d(TAG, "initCamera() while already openScan -- late SurfaceView callback?");
            return;
        }
        try {
            CameraManager.get().openDriver(surfaceHolder);
            // The handler is built only once per resume, after the driver opens; the viewfinder is
            // cleared with it.
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, decodeFormats,
                        decodeHints, characterSet, this);
                resetViewfinder();
            }
        } catch (IOException ioe) {
            ScanLog.d(TAG, ioe.toString());
            showCameraError();
            return;
        } catch (RuntimeException e) {
            ScanLog.d(TAG, "Unexpected error initializing camera", e);
            showCameraError();
        }
    }

    private void showCameraError() {
        DzAlertDialog.show(this,
                R.string.app_name,
                getString(R.string.msg_camera_framework_bug),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
    }

    /**
     * 扫描框可以显示了
     */
    private void showViewfinder() {
        viewfinderView.setVisibility(View.VISIBLE);
    }

    /**
     * 扫描框刷新
     */
    public void resetViewfinder() {
        viewfinderView.clearResultBitmap();
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }

    /**
     * Set when a picked image starts decoding; cleared on success or when the failure dialog's
     * button is pressed. While set, handleDecode drops live results.
     */
    private boolean decoding; // 是否正在解码图片

    /**
     * 通过图片文件解码
     */
    private void decodeImageFile(Uri uriImage) {
        if (uriImage == null) {
            return;
        }

        // When the resolved file is missing, a toast names the path and decoding is never flagged.
        String imagePath = DzFile.getUriFilePath(this, uriImage);
        if (!DzFile.exists(imagePath)) {
            // 文件不存在
            DzToast.show(getString(R.string.msg_file_not_exist, imagePath));
            return;
        }
        decoding = true; // 设置成正在解码。
        // 执行解码
        new ImageDecoder(decodeHints).setDecodeFormats(decodeFormats).setCharacterSet(characterSet).decode(imagePath, new ImageDecodeTask.Callback() {
            @Override
            public void onSuccess(ImageDecodeTask.DecodeResult decodeResult) {
                decoding = false;// 取消正在解码标记。
                // Passes no bitmap, so showResult returns the result after the delay without
                // showing an image.
                showResult(decodeResult.result, null);
            }

            @Override
            public void onFailure(Exception e) {
                // decoding stays set until the dialog button is pressed, so live results keep
                // being dropped while the dialog shows.
                showDecodeError();
            }
        });
    }

    /**
     * 显示图片解码错误
     */
    private void showDecodeError() {
        DzAlertDialog.show(CaptureActivity.this,
                R.string.title_decode_fail,
                R.string.msg_decode_image_fail,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // 取消正在解码标记。
                        decoding = false;
                    }
                });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the gallery request is handled, and a cancelled pick is ignored.
        switch (requestCode) {
            case 49153: {
                if (resultCode == RESULT_OK) {
                    decodeImageFile(data.getData());
                }
            }
            break;
        }
    }

    /**
     * 控制显示屏的旋转方向
     */
    private int mirrorAngle(int angle) {
        // Swaps 90 and 270 and maps 360 to 0; 0, 180 and any other value are returned unchanged.
        switch (angle) {
            case 90:
                angle = 270;
                break;
            case 270:
                angle = 90;
                break;
            case 360:
                angle = 0;
                break;
        }
        return angle;
    }

}
