/*
 * Robolectric tests of BarcodeEncoder. readBack encodes contents, renders the module matrix with
 * createL1Bitmap, decodes the bitmap with a zxing reader and compares the text with what the
 * encoder reports. Other tests check that invalid contents give a null result, that the 2-of-5
 * variants produce exact module patterns, and that a helper bitmap draws only the given module
 * ranges.
 */
package com.syrovia.barcode.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;
import com.syrovia.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BarcodeEncoderTest {

    /** The bitmap, each module scale pixels, at least 20 modules high, in a white quiet zone, read by reader. */
    static Result read(Bitmap bitmap, Reader reader) throws Exception {
        // Each module becomes 3 pixels and gets a 10-module white quiet zone. For a 95-by-1
        // matrix, rows is 20, w is (95 + 20) × 3 = 345 and h is (20 + 20) × 3 = 120.
        int scale = 3, quiet = 10;
        int rows = Math.max(bitmap.getHeight(), 20);
        int w = (bitmap.getWidth() + 2 * quiet) * scale, h = (rows + 2 * quiet) * scale;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = quiet * scale; y < h - quiet * scale; y++) {
            for (int x = quiet * scale; x < w - quiet * scale; x++) {
                // Maps each output pixel back to its module. Rows are scaled to the bitmap height,
                // so a one-row bitmap repeats row 0 for all 20 rows: (0..19) × 1 / 20 is 0.
                pixels[y * w + x] = bitmap.getPixel(x / scale - quiet, (y / scale - quiet) * bitmap.getHeight() / rows);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);
        // Keeps Codabar start and stop letters in the decoded text, so "A123A" can be compared in
        // full.
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, true);
        return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
    }

    private static EncodeResult encode(BarcodeFormat format, String contents) {
        return new BarcodeEncoder(format).encode(contents);
    }

    private static String readBack(BarcodeFormat format, String contents, Reader reader) throws Exception {
        EncodeResult result = encode(format, contents);
        // A result's minWidth must equal the width of its matrix.
        assertEquals(result.matrix.getWidth(), result.minWidth);
        String decoded = read(BarcodeEncoder.createL1Bitmap(result.matrix, 1, Color.BLACK, Color.WHITE), reader).getText();
        // Compares with realContents.contents, i.e. the contents after any check digit or
        // start/stop the encoder added, not the raw input.
        assertEquals(format + " reads back its real contents", result.realContents.contents, decoded);
        return decoded;
    }

    @Test
    public void eachTypeZxingReadsDecodesToItsReadableText() throws Exception {
        MultiFormatReader reader = new MultiFormatReader();
        // Check digits appended where the symbology has one; the bar code layout needs them.
        assertEquals("012345678905", readBack(BarcodeFormat.UPC_A, "01234567890", reader));
        assertEquals("01234565", readBack(BarcodeFormat.UPC_E, "0123456", reader));
        assertEquals("6901234567892", readBack(BarcodeFormat.EAN_13, "690123456789", reader));
        assertEquals("69012341", readBack(BarcodeFormat.EAN_8, "6901234", reader));
        assertEquals("9780123456786", readBack(BarcodeFormat.ISBN, "978012345678", reader));
        assertEquals("12345678901231", readBack(BarcodeFormat.ITF_14, "1234567890123", reader));
        // Codabar gets start/stop A when the contents have none.
        assertEquals("A40156B", readBack(BarcodeFormat.CODABAR, "A40156B", reader));
        assertEquals("A123A", readBack(BarcodeFormat.CODABAR, "123", reader));
        assertEquals("CODE-39 $/+%", readBack(BarcodeFormat.CODE_39, "CODE-39 $/+%", reader));
        assertEquals("123456", readBack(BarcodeFormat.ITF, "123456", reader));
        assertEquals("Code 93", readBack(BarcodeFormat.CODE_93, "Code 93", reader));
        assertEquals("Code-128 {x}", readBack(BarcodeFormat.CODE_128, "Code-128 {x}", reader));
        // Full ASCII Code 39 reads back through a reader in extended mode.
        assertEquals("Lower: a+b@c\t~", readBack(BarcodeFormat.ECODE_39, "Lower: a+b@c\t~", new Code39Reader(false, true)));
    }

    @Test
    public void refusesContentsTheSymbologyCannotHold() {
        // A null result means the encoder refused the contents.
        assertNull("wrong check digit", encode(BarcodeFormat.EAN_13, "6901234567890"));
        assertNull("wrong check digit", encode(BarcodeFormat.ITF_14, "12345678901230"));
        assertNull("wrong length", encode(BarcodeFormat.EAN_8, "690123"));
        assertNull("not a book number", encode(BarcodeFormat.ISBN, "690123456789"));
        assertNull("number system 2", encode(BarcodeFormat.UPC_E, "2123456"));
        assertNull("lower case is not basic Code 39", encode(BarcodeFormat.CODE_39, "abc"));
        assertNull("odd digit count", encode(BarcodeFormat.ITF, "12345"));
        assertNull("not ASCII", encode(BarcodeFormat.ECODE_39, "\u6761\u7801"));
        // The three 2-of-5 variants take only digits.
        for (BarcodeFormat format : new BarcodeFormat[]{BarcodeFormat.MATRIX_25, BarcodeFormat.INDUSTRIAL_25, BarcodeFormat.CHINA_POST}) {
            assertNull(format + " digits only", encode(format, "12A"));
        }

        // A given check digit that is right is kept as it is.
        EncodeResult result = encode(BarcodeFormat.EAN_13, "6901234567892");
        assertEquals("6901234567892", result.realContents.contents);
        assertFalse(result.realContents.checkDigitAdded);
        // The same number without its check digit reports that one was added.
        assertTrue(encode(BarcodeFormat.EAN_13, "690123456789").realContents.checkDigitAdded);
    }

    /** Modules of bars and spaces in turn (from a bar), given as their widths in modules. */
    private static String modules(String widths) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < widths.length(); i++) {
            for (int n = widths.charAt(i) - '0'; n > 0; n--) sb.append(i % 2 == 0 ? '1' : '0');
        }
        return sb.toString();
    }

    private static String modules(EncodeResult result) {
        StringBuilder sb = new StringBuilder();
        // Reads row 0 of the matrix as a 1/0 string.
        for (int x = 0; x < result.matrix.getWidth(); x++) sb.append(result.matrix.get(x, 0) ? '1' : '0');
        return sb.toString();
    }

    @Test
    public void twoOfFiveCodesFollowTheirPublishedPatterns() {
        // Digit 1 is wide-narrow-narrow-narrow-wide, digit 0 narrow-narrow-wide-wide-narrow; wide = 3 modules.
        // Industrial: start bars WWN, digits in the bars only, stop bars WNW.
        assertEquals(modules("313111" + "3111111131" + "1111313111" + "31113"), modules(encode(BarcodeFormat.INDUSTRIAL_25, "10")));
        // Matrix: start WNNNN, digits in bars and spaces with a narrow gap after each, stop WNNNN.
        assertEquals(modules("311111" + "311131" + "113311" + "31111"), modules(encode(BarcodeFormat.MATRIX_25, "10")));
        // China Post: Matrix digits, start NNNN, stop WNN.
        assertEquals(modules("1111" + "311131" + "113311" + "311"), modules(encode(BarcodeFormat.CHINA_POST, "10")));
    }

    @Test
    public void helperBitmapDrawsOnlyTheGuardRanges() {
        // An EAN-13 symbol is 95 modules wide.
        EncodeResult result = encode(BarcodeFormat.EAN_13, "690123456789");
        assertEquals(95, result.minWidth);
        // Scale 2 and a transparent background; the three ranges cover the start, centre and end
        // guards.
        Bitmap helper = BarcodeEncoder.createL1Bitmap(result.matrix, 2, Color.BLACK, Color.TRANSPARENT,
                Arrays.asList(new BarcodeEncoder.Range(0, 3), new BarcodeEncoder.Range(46, 3), new BarcodeEncoder.Range(92, 3)));
        // 95 modules × 2 pixels = 190.
        assertEquals(190, helper.getWidth());
        StringBuilder dark = new StringBuilder();
        // Samples the first pixel of each module; x / 2 gives the module index.
        for (int x = 0; x < helper.getWidth(); x += 2) {
            if (helper.getPixel(x, 0) == Color.BLACK) dark.append(x / 2).append(' ');
        }
        // Start, centre and end guards: bars at modules 0, 2, 46, 48, 92, 94 and nowhere else.
        assertEquals("0 2 46 48 92 94 ", dark.toString());
    }
}
