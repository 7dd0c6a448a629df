package com.syrovia.barcode.encoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.syrovia.zxing.EncodeHintType;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Data Matrix through zxing core's writer, one module a dot, square or rectangular as the shape hint asks. */
public class DataMatrixEncoder extends BaseEncoder {

    private final Map<EncodeHintType, Object> mHints;

    public DataMatrixEncoder(Map<EncodeHintType, Object> hints) {
        mHints = hints;
    }

    @Override
    public EncodeResult encode(String contents) {
        if (contents == null || contents.isEmpty()) return null;
        Map<com.google.zxing.EncodeHintType, Object> hints = zxingHints(mHints);
        if (!isAscii(contents)) {
            // Only zxing's compact encoder writes a character set (ECI).
            hints.put(com.google.zxing.EncodeHintType.DATA_MATRIX_COMPACT, true);
            hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
        }
        try {
            BitMatrix matrix = new DataMatrixWriter().encode(contents, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
            return new EncodeResult(matrix, new RealContents(BarcodeFormat.DATA_MATRIX, contents, false, false, false));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
