/*
 * Runs a camera barcode scanner on the HMS Scan Kit RemoteView and configures it from intent
 * extras: title, layout, accepted formats, manual entry and whether the decoded bitmap is
 * returned. onCreate works out a centred square scan box, builds the RemoteView, wires the result
 * and flashlight callbacks, and adds the view to the container. Every lifecycle callback is then
 * forwarded to that RemoteView. A result can come from the live camera, from an album image
 * handled in onActivityResult, or from the manual-entry dialog, and each ends in onOk or onCancel
 * followed by finish. Back cancels, while the camera, focus and volume keys toggle the light.
 */
package com.syrovia.basescanner.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.basescanner.DBScanner;
import com.syrovia.basescanner.R;
import com.syrovia.common.DzArrays;
import com.syrovia.common.DzHelp;
import com.syrovia.common.DzPermissionUtils;
import com.syrovia.common.DzString;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzAlertDialog;
import com.syrovia.view.DzResource;
import com.syrovia.view.alertView.listener.OnDismissListener;
import com.syrovia.view.alertView.listener.OnItemClickListener;
import com.syrovia.view.alertView.view.AlertView;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;

public class HuaWeiCaptureActivity extends DzActivity {

    private RemoteView remoteView;
    /**
     * Side of the scan box in dp; onCreate multiplies it by the display density to get pixels.
     */
    final int SCAN_FRAME_SIZE = 240;
    private LinearLayout flushBtn;
    /**
     * Passed to startActivityForResult when picking from the album, and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_PHOTO = 0x1113;
    /**
     * Both values are filled in onCreate. mScreenHeight is then overwritten with 85% of the
     * display height, so it holds the reduced height used to centre the box, not the full screen
     * height.
     */
    int mScreenWidth;
    int mScreenHeight;
    /**
     * Accepted formats from "supportScanType", possibly null; the first entry is the primary
     * format, and it is read again when decoding an album image.
     */
    int[] scanType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("scanMiddleTitleName");
        scanType = intent.getIntArrayExtra("supportScanType");
        boolean hasManualInputButton = intent.getBooleanExtra("enableManualInput", false);
        boolean returnBitmap = intent.getBooleanExtra("scanResultDetailInfo", false);

        // A missing or non-positive layout id falls back to the default layout.
        int layoutId = intent.getIntExtra("scanLayout", R.layout.huawei_capture);
        if (layoutId <= 0) {
            layoutId = R.layout.huawei_capture;
        }

        setContentView(layoutId);
        // 重置title
        if (!DzString.isEmpty(title)) {
            // A custom layout may lack the title view or use another view type there; both cases
            // are tolerated and the default title is left alone.
            try {
                TextView titleView = (TextView) findViewById(R.id.scan_middle_title_name);
                if (titleView != null) {
                    titleView.setText(title);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);


        float density = getResources().getDisplayMetrics().density;

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;

        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example: a 2000 px tall display gives 2000 - 300 = 1700.
        int halfWScale = (int) (mScreenHeight - (mScreenHeight * 0.15));
        mScreenHeight = halfWScale;
        Rect rect = new Rect();
        // Each bound is the screen centre minus or plus half the box. Example: density 3, width
        // 1080 and reduced height 1700 give a 720 px box, so left 180, right 900, top 490 and
        // bottom 1210.
        rect.left = (mScreenWidth / 2) - (int) (SCAN_FRAME_SIZE * density) / 2;
        rect.right = (mScreenWidth / 2) + (int) (SCAN_FRAME_SIZE * density) / 2;
        rect.top = (mScreenHeight / 2) - (int) (SCAN_FRAME_SIZE * density) / 2;
        rect.bottom = (mScreenHeight / 2) + (int) (SCAN_FRAME_SIZE * density) / 2;

        // 初始化RemoteView
        RemoteView.Builder builder = new RemoteView.Builder().setContext(this).setBoundingBox(rect);

        if (returnBitmap) {
            builder.enableReturnBitmap();
        }

        // A null or empty list uses the all-format value. A single entry is passed alone. Several
        // entries pass the first as primary and the whole array, first included, as the extra
        // formats.
        int mTypeSize = scanType == null ? 0 : scanType.length;
        if (mTypeSize == 0) {
            // 所有码制
            builder.setFormat(8191);
        } else if (mTypeSize == 1) {
            builder.setFormat(scanType[0]);
        } else {
            builder.setFormat(scanType[0], scanType);
        }
        remoteView = builder.build();
        flushBtn = (LinearLayout) findViewById(R.id.btn_flash);
        // The flash button is only ever shown here, once the kit reports the light as visible; a
        // later false report does not hide it again.
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean visible) {
                if (visible) {
                    flushBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // 自定义识别结果回调函数
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // Only the first result is used. A missing or empty value is sent as nulls to
                // onDecodeSuccess, which cancels and finishes.
                if (result == null || result.length <= 0 || result[0] == null || TextUtils.isEmpty(result[0].getOriginalValue())) {
                    // 识别失败
                    onDecodeSuccess(null, null);
                }else{
                    onDecodeSuccess(result[0], result[0].getOriginalBitmap());
                }
            }
        });

        TextView manualInputButton = (TextView) findViewById(R.id.scan_manual_input);
        TextView tipView = (TextView) findViewById(R.id.scan_tip);

        // Exactly one of the manual-input button and the tip text is visible.
        manualInputButton.setVisibility(hasManualInputButton ? View.VISIBLE : View.GONE);
        tipView.setVisibility(hasManualInputButton ? View.GONE : View.VISIBLE);

        if (hasManualInputButton) {
            manualInputButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Live scanning is paused while the dialog is open, so a camera decode cannot
                    // finish the activity underneath it; the dismiss listener resumes it.
                    pauseScan();

                    final EditText editText = new EditText(HuaWeiCaptureActivity.this);
                    DzHelp.setEditText(editText, null, null, false);

                    AlertView dialog = new AlertView(DzResource.getString(R.string.DzScanner_scan_manual_input_dialog_title), null,
                            DzResource.getString(R.string.DzCommon_cancel), null,
                            new String[]{DzResource.getString(R.string.DzCommon_confirm)},
                            HuaWeiCaptureActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object arg0, int arg1) {
                            // -1 为取消按钮
                            if (arg1 != -1) {
                                // Any button index other than the cancel value submits the text as
                                // typed, even when empty. The text is used as both the string and
                                // its default-charset bytes, with no bitmap.
                                String text = editText.getText().toString();

                                DBScanner.ScanResult result = new DBScanner.ScanResult(text, text.getBytes(), null);

                                onOk(result);
                                finish();
                            }
                        }
                    }
                    );
                    dialog.addExtView(editText);
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(Object arg0) {
                            resumeScan();
                        }
                    });
                    dialog.show();
                }
            });
        }

        // 必须调用此方法
        remoteView.onCreate(savedInstanceState);
        // 导入布局
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The RemoteView fills the whole container; the computed rect only went to the builder as
        // its bounding box.
        frameLayout.addView(remoteView, params);
    }

    /**
     * Cancels by setting RESULT_CANCELED directly and finishing, without calling onCancel.
     */
    public void onBackClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onAlbumClick(View view) {

        // The album only opens after the storage permission check succeeds; on failure the given
        // message is shown in a single-button alert.
        DzPermissionUtils.checkExternalStoragePermissionToScan(this, new DzPermissionUtils.OnCheckPermissionCallback() {
            @Override
            public void onSuccess() {
                // 打开系统相册选择照片
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // The picked image is decoded in onActivityResult under REQUEST_CODE_PHOTO.
                startActivityForResult(intent, REQUEST_CODE_PHOTO);
            }

            @Override
            public void onFailed(String failmsg) {
                new AlertView(null, failmsg, null, null, new String[]{DzResource.getString(R.string.DzCommon_confirm)}, HuaWeiCaptureActivity.this, AlertView.Style.Alert, null).show();
            }
        });

    }

    /**
     * The light state is read before the switch, so the icon is updated to the opposite of the old
     * state.
     */
    public void onFlashClick(View view) {
        // 切换闪光灯
        boolean bOn = remoteView.getLightStatus();
        if (bOn) {
            remoteView.switchLight();
        } else {
            remoteView.switchLight();
        }
        updateHotKeyIcon(!bOn, R.id.btn_flash_img);
    }

    /**
     * Maps the flash state to an icon and a label: when the light is on, it shows the turn-off
     * icon and text. Any other id leaves imageId at 0 and changes nothing.
     */
    private void updateHotKeyIcon(boolean bOn, int id) {
        int imageId = 0, textId = 0;

        if (id == R.id.btn_flash_img || id == R.id.btn_flash_txt) {
            imageId = bOn ? R.drawable.scan_close_light : R.drawable.scan_open_light;
            textId = bOn ? R.string.DzScanner_press_to_light_off : R.string.DzScanner_press_to_light_on;
        }

        if (imageId != 0) {
            ImageView imageView = (ImageView) findViewById(id);

            imageView.setImageResource(imageId);
            ((TextView) findViewById(R.id.btn_flash_txt)).setText(getResources().getText(textId));
        }
    }

    /**
     * Paired with resumeScan around the manual-entry dialog; onDecodeImageFailed also pauses
     * without resuming, since that dialog finishes the activity.
     */
    public void pauseScan() {
        remoteView.pauseContinuouslyScan();
    }

    public void resumeScan() {
        remoteView.resumeContinuouslyScan();
    }

    /**
     * A null result means cancel. Either way the activity finishes, so only the first decode
     * delivered counts.
     */
    private void onDecodeSuccess(HmsScan result, Bitmap barcode) {
        if (result != null) {
            onOk(new DBScanner.ScanResult(result, barcode));
            finish();
        } else {
            onCancel();
            finish();
        }
    }

    /**
     * Each lifecycle callback is forwarded to remoteView after the superclass call, as the kit
     * requires.
     */
    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 必须调用此方法
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 必须调用此方法
        remoteView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 必须调用此方法
        remoteView.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Same effect as onBackClick.
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Toggles the light without updating the flash icon or text.
                remoteView.switchLight();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses live scanning so no camera result can fire behind the dialog; confirming the dialog
     * cancels and finishes.
     */
    private void onDecodeImageFailed() {
        pauseScan();

        DzAlertDialog.show(this, R.string.DzScanner_title_decode_fail, R.string.DzScanner_msg_decode_image_fail,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick falls through, and the scanner keeps running when the activity resumes.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PHOTO:
                    try {
                        // A failure to load the image raises IOException, which leads to the same
                        // failure dialog as an empty decode.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                        HmsScanAnalyzerOptions.Creator creator = new HmsScanAnalyzerOptions.Creator();
                        // With no types set, the creator keeps its defaults. With several, the
                        // first is the primary and the rest are taken starting at index 1, unlike
                        // the live path, which passes the whole array.
                        if (!DzArrays.isEmpty(this.scanType)) {
                            if (this.scanType.length > 1) {
                                int[] subTypes = DzArrays.subArray(this.scanType, 1, this.scanType.length);
                                creator.setHmsScanTypes(this.scanType[0], subTypes);
                            } else {
                                creator.setHmsScanTypes(this.scanType[0]);
                            }
                        }
                        // Photo mode is set because the input is a still image rather than a
                        // camera frame.
                        HmsScan[] result = ScanUtil.decodeWithBitmap(this, bitmap, creator.setPhotoMode(true).create());
                        if (result == null || result.length <= 0 || result[0] == null || TextUtils.isEmpty(result[0].getOriginalValue())) {
                            // 识别失败
                            onDecodeImageFailed();
                        } else {
                            // Returns the picked bitmap itself as the result image.
                            onDecodeSuccess(result[0], bitmap);
                        }
                    } catch (IOException e) {
                        // 识别失败
                        onDecodeImageFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
