/*
 * Checks that the QR, PDF417 and Data Matrix encoders build matrices that ZXing's
 * MultiFormatReader reads back to the same text, and that the hints passed to each encoder shape
 * the result: version, margin, mask, mode, raw bytes, watermark and symbol shape. Each test fills
 * an EnumMap of hints and encodes. It then renders the EncodeResult's matrix to a black-on-white
 * bitmap with QRCodeEncoder.createBitmap and reads it through BarcodeEncoderTest.read. When the
 * hints leave no room for the contents, encode returns null, and the tests check for that null as
 * the failure.
 */
package com.syrovia.barcode.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.syrovia.zxing.EncodeHintType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric supplies android.graphics, so createBitmap and Color work on the JVM. Naming the
 * plain Application keeps the app's own application class out of these encoder tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QRCodeEncoderTest {

    /**
     * Mixes characters outside ASCII with letters, a space and digits, so every encoder must carry
     * multi-byte text and the decoder must give it back unchanged.
     */
    private static final String CHINESE = "\u6807\u7b7e\u6253\u5370 label 123";

    /**
     * Returns the whole ZXing Result rather than just its text, so a test can inspect metadata
     * such as the byte segments.
     */
    private static Result read(EncodeResult result) throws Exception {
        return BarcodeEncoderTest.read(QRCodeEncoder.createBitmap(result.matrix, Color.BLACK, Color.WHITE), new MultiFormatReader());
    }

    private static String decode(EncodeResult result) throws Exception {
        return read(result).getText();
    }

    /** The hints QRCodeControl gives a QR code. */
    private static Map<EncodeHintType, Object> qrHints(ErrorCorrectionLevel level, int margin) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, level);
        // The margin is counted in modules on each side, as the version test's width shows.
        hints.put(EncodeHintType.MARGIN, margin);
        return hints;
    }

    @Test
    public void qrCodeHonoursVersionMarginAndReadsBack() throws Exception {
        Map<EncodeHintType, Object> hints = qrHints(ErrorCorrectionLevel.H, 2);
        hints.put(EncodeHintType.QRCODE_VERSION, 5);
        hints.put(EncodeHintType.QR_MASK_PATTERN, 3);
        // Fixing both the version and the mask means the size is known in advance: 37 modules plus
        // the margin.
        EncodeResult result = new QRCodeEncoder(hints).encode(CHINESE);
        // Version 5 is 37 modules, plus 2 on each side.
        assertEquals(41, result.minWidth);
        assertEquals(41, result.minHeight);
        assertEquals(CHINESE, decode(result));

        hints.put(EncodeHintType.QRCODE_VERSION, 1);
        // Version 1 at level H is too small for this text, and encode gives null rather than a
        // larger symbol.
        assertNull("too much for version 1 at level H", new QRCodeEncoder(hints).encode(CHINESE));
    }

    @Test
    public void qrModeLimitsTheContentsAndRawBytesAreWrittenAsTheyAre() throws Exception {
        Map<EncodeHintType, Object> hints = qrHints(ErrorCorrectionLevel.M, 0);
        // Mode 1 accepts only digits, and mode 2 accepts the upper-case letters, digits and space
        // tried here. Any other character makes encode return null.
        hints.put(EncodeHintType.QRCODE_MODE, 1);
        assertEquals("0123456789", decode(new QRCodeEncoder(hints).encode("0123456789")));
        assertNull("letters in numeric mode", new QRCodeEncoder(hints).encode("ABC"));
        hints.put(EncodeHintType.QRCODE_MODE, 2);
        assertEquals("ABC 12", decode(new QRCodeEncoder(hints).encode("ABC 12")));
        assertNull("lower case in alphanumeric mode", new QRCodeEncoder(hints).encode("abc"));

        // The mode is removed first, so the raw-byte case runs without a character-mode limit.
        hints.remove(EncodeHintType.QRCODE_MODE);
        byte[] raw = {0x01, (byte) 0xFF, (byte) 0x80, 'x'};
        hints.put(EncodeHintType.RAWBYTES, raw);
        // With RAWBYTES set, the text argument is not what gets written. The decoder's first
        // BYTE_SEGMENTS entry equals the raw array byte for byte, including the values above 0x7F.
        EncodeResult result = new QRCodeEncoder(hints).encode("ignored text");
        Object segments = read(result).getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        assertArrayEquals(raw, (byte[]) ((List<?>) segments).get(0));
    }

    @Test
    public void watermarkFlipsSeededModulesAndTheCodeStillReads() throws Exception {
        Map<EncodeHintType, Object> hints = qrHints(ErrorCorrectionLevel.Q, 0);
        hints.put(EncodeHintType.QRCODE_VERSION, 4);
        // The unmarked matrix uses the same version, level and text, so both have the same size
        // for xor and the XOR isolates the watermark's changes.
        BitMatrix plain = new QRCodeEncoder(hints).encode("https://example.com/label/42").matrix;
        hints.put(EncodeHintType.DT_WATERMARK_MODE, 4);
        // The seed comes from a string through calcWaterMarkSeed, and the last check shows that a
        // different string changes which modules flip.
        hints.put(EncodeHintType.DT_WATERMARK_SEED, QRCodeEncoder.calcWaterMarkSeed("Syrovia"));
        EncodeResult marked = new QRCodeEncoder(hints).encode("https://example.com/label/42");
        // Cloned because xor works in place and would otherwise alter the marked result.
        BitMatrix diff = marked.matrix.clone();
        diff.xor(plain);
        // Version 4-Q has 26 error correction codewords a block: 4 + 1 marks fit.
        assertEquals(5, count(diff));
        // The flipped modules stay within what error correction repairs, so the text still
        // decodes.
        assertEquals("https://example.com/label/42", decode(marked));

        hints.put(EncodeHintType.DT_WATERMARK_SEED, QRCodeEncoder.calcWaterMarkSeed("Other"));
        assertNotEquals(marked.matrix, new QRCodeEncoder(hints).encode("https://example.com/label/42").matrix);
    }

    /**
     * Counts set modules row by row; applied to the XOR, this is the number of modules the
     * watermark changed.
     */
    private static int count(BitMatrix m) {
        int n = 0;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y)) n++;
        }
        return n;
    }

    @Test
    public void pdf417AndDataMatrixReadBack() throws Exception {
        // The hints QRCodeControl gives PDF417.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, 2);
        // For PDF417 the error correction hint is an integer level rather than the QR enum.
        // Dimensions bounds the symbol to 2–30 columns and 2–30 rows.
        hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(2, 30, 2, 30));
        assertEquals(CHINESE, decode(new PDF417Encoder(hints).encode(CHINESE)));

        // Cleared so that no PDF417 hint reaches the Data Matrix encoder.
        hints.clear();
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
        EncodeResult result = new DataMatrixEncoder(hints).encode("DM 0123");
        // FORCE_RECTANGLE must give unequal sides; FORCE_SQUARE, below, must give equal ones even
        // with multi-byte text.
        assertNotEquals("rectangular", result.minWidth, result.minHeight);
        assertEquals("DM 0123", decode(result));
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        result = new DataMatrixEncoder(hints).encode(CHINESE);
        assertEquals(result.minWidth, result.minHeight);
        assertEquals(CHINESE, decode(result));
    }
}
