/*
 * Turns text into a PDF417 module matrix through zxing's PDF417Writer. The caller's hints that
 * have a zxing key are passed on. Empty input, or anything the writer rejects with WriterException
 * or IllegalArgumentException, gives null. The real contents are the input unchanged, with no
 * check digit or start/stop characters.
 */
package com.syrovia.barcode.encoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.syrovia.zxing.EncodeHintType;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** PDF417 through zxing core's writer, one column a module (zxing draws each row 4 modules high). */
public class PDF417Encoder extends BaseEncoder {

    private final Map<EncodeHintType, Object> mHints;

    public PDF417Encoder(Map<EncodeHintType, Object> hints) {
        mHints = hints;
    }

    @Override
    public EncodeResult encode(String contents) {
        if (contents == null || contents.isEmpty()) return null;
        Map<com.google.zxing.EncodeHintType, Object> hints = zxingHints(mHints);
        // Only text beyond ASCII gets the UTF-8 character set. zxingHints builds a new map on each
        // call, so this put never changes mHints.
        if (!isAscii(contents)) hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
        try {
            BitMatrix matrix = new PDF417Writer().encode(contents, BarcodeFormat.PDF_417, 0, 0, hints);
            return new EncodeResult(matrix, new RealContents(BarcodeFormat.PDF_417, contents, false, false, false));
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
