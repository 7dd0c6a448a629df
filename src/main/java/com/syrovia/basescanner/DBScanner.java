/*
 * Base of the scanners. Params holds the scan screen's options, a subclass's start launches the
 * scan, and OnScannerListener receives a ScanResult or null. The two-argument start passes default
 * Params on to the abstract one.
 */
package com.syrovia.basescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.huawei.hms.ml.scan.HmsScan;

import java.nio.charset.StandardCharsets;

/**
 * 扫码器：启动扫码界面，并把扫码结果交给监听者。
 */
public abstract class DBScanner {

    /**
     * 扫码参数，对应扫码界面的 Intent 参数。
     */
    public static class Params {
        /** 扫码界面标题（"scanMiddleTitleName"），为空时用布局自带的标题。 */
        public String title;
        /** 支持的码制（"supportScanType"），为空时识别所有码制。 */
        public int[] supportScanType;
        /** 是否显示手动输入按钮（"enableManualInput"）。 */
        public boolean enableManualInput;
        /** 是否返回扫码图片（"scanResultDetailInfo"）。 */
        public boolean scanResultDetailInfo;
        /** 自定义布局（"scanLayout"），0 为默认布局。 */
        public int scanLayout;

        /**
         * Defaults: no title, all symbologies, no manual input, no returned image and layout 0.
         */
        public Params() {
        }

        /**
         * 只识别二维码。
         */
        public static Params QRCode() {
            Params params = new Params();
            // Every other field keeps its default.
            params.supportScanType = new int[]{HmsScan.QRCODE_SCAN_TYPE};
            return params;
        }
    }

    /**
     * 扫码结果。
     */
    public static class ScanResult {
        public String mText;
        public byte[] mRawBytes;
        public Bitmap mBitmap;

        public ScanResult(String text, byte[] rawBytes, Bitmap bitmap) {
            mText = text;
            mRawBytes = rawBytes;
            mBitmap = bitmap;
        }

        public ScanResult(HmsScan scan, Bitmap bitmap) {
            // The raw bytes are the UTF-8 encoding of the decoded text, not bytes read from the
            // symbol. scan and its original value must not be null, because getBytes is called on
            // that value.
            this(scan.getOriginalValue(), scan.getOriginalValue().getBytes(StandardCharsets.UTF_8), bitmap);
        }
    }

    /**
     * 扫码结束时调用；取消扫码时 result 为 null。
     */
    public interface OnScannerListener {
        void onOk(ScanResult result);
    }

    public void start(Context context, OnScannerListener listener) {
        start(context, new Params(), listener);
    }

    public abstract void start(Context context, Params params, OnScannerListener listener);
}
