package com.syrovia.scanner.decode;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/**
 * 从扫码 Intent 中读取要识别的码制。
 */
public final class IntentParser {

    private IntentParser() {
    }

    /**
     * The extra "SCAN_FORMATS" is a comma separated list of format names, e.g. "QR_CODE,EAN_13".
     * Returns null, meaning every format, when it is missing or names none.
     */
    public static Collection<BarcodeFormat> parseDecodeFormats(Intent intent) {
        String formats = intent.getStringExtra("SCAN_FORMATS");
        if (formats == null) {
            return null;
        }
        Collection<BarcodeFormat> result = EnumSet.noneOf(BarcodeFormat.class);
        for (String name : formats.split(",")) {
            try {
                result.add(BarcodeFormat.valueOf(name.trim()));
            } catch (IllegalArgumentException ignored) {
                // 忽略不认识的码制
            }
        }
        return result.isEmpty() ? null : result;
    }
}
