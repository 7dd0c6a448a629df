package com.syrovia.barcode.encoder;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.syrovia.zxing.EncodeHintType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * QR codes through zxing core's encoder, with the editor's own hints:
 * - QRCODE_MODE (1 numeric, 2 alphanumeric, 4 byte, 8 kanji) is the widest mode the contents
 *   may need; zxing picks the most compact mode within it, and contents beyond it are refused.
 * - RAWBYTES are encoded byte for byte instead of the text.
 * - DT_WATERMARK_MODE (0-4) and DT_WATERMARK_SEED flip a few data modules at places that the seed
 *   picks: mode + 1 of them, at most a quarter of the error correction codewords of a block, so
 *   the code still reads, and whoever knows the seed finds the marks.
 */
public class QRCodeEncoder extends BaseEncoder {

    private final Map<EncodeHintType, Object> mHints;

    public QRCodeEncoder(Map<EncodeHintType, Object> hints) {
        mHints = hints;
    }

    @Override
    public EncodeResult encode(String contents) {
        Map<com.google.zxing.EncodeHintType, Object> hints = zxingHints(mHints);
        Object raw = hint(EncodeHintType.RAWBYTES);
        String text = contents;
        if (raw instanceof byte[]) {
            // Without a character set hint zxing writes each char of an ISO-8859-1 string as its byte.
            text = new String((byte[]) raw, StandardCharsets.ISO_8859_1);
        } else if (raw != null) {
            text = raw.toString();
        } else if (text != null && !isAscii(text)) {
            hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
        }
        if (text == null || text.isEmpty()) return null;
        try {
            Object mode = hint(EncodeHintType.QRCODE_MODE);
            Mode widest = mode != null ? Mode.forBits(Integer.parseInt(mode.toString())) : Mode.BYTE;
            if (widest == Mode.KANJI) hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "Shift_JIS");

            Object level = hints.get(com.google.zxing.EncodeHintType.ERROR_CORRECTION);
            ErrorCorrectionLevel ecLevel = level != null ? ErrorCorrectionLevel.valueOf(level.toString()) : ErrorCorrectionLevel.L;
            QRCode code = Encoder.encode(text, ecLevel, hints);
            if (!withinMode(code.getMode(), widest)) return null;

            Object margin = hints.get(com.google.zxing.EncodeHintType.MARGIN);
            int quietZone = margin != null ? Integer.parseInt(margin.toString()) : 4;
            ByteMatrix modules = code.getMatrix();
            int size = modules.getWidth();
            BitMatrix matrix = new BitMatrix(size + quietZone * 2);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (modules.get(x, y) == 1) matrix.set(x + quietZone, y + quietZone);
                }
            }
            Object waterMarkMode = hint(EncodeHintType.DT_WATERMARK_MODE);
            if (waterMarkMode != null) {
                Object seed = hint(EncodeHintType.DT_WATERMARK_SEED);
                int count = Math.min(Integer.parseInt(waterMarkMode.toString()) + 1,
                        code.getVersion().getECBlocksForLevel(ecLevel).getECCodewordsPerBlock() / 4);
                for (int[] p : waterMarkModules(code.getVersion(), count, seed != null ? Integer.parseInt(seed.toString()) : 0)) {
                    matrix.flip(p[0] + quietZone, p[1] + quietZone);
                }
            }
            return new EncodeResult(matrix, new RealContents(com.google.zxing.BarcodeFormat.QR_CODE, text, false, false, false));
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    private Object hint(EncodeHintType type) {
        return mHints != null ? mHints.get(type) : null;
    }

    /** Numeric lies within alphanumeric, both within byte; kanji only within kanji. */
    private static boolean withinMode(Mode mode, Mode widest) {
        if (mode == widest) return true;
        if (widest == Mode.BYTE) return mode == Mode.NUMERIC || mode == Mode.ALPHANUMERIC;
        return widest == Mode.ALPHANUMERIC && mode == Mode.NUMERIC;
    }

    /** count data modules picked by the seed, never in finder, timing, alignment, format or version patterns. */
    static List<int[]> waterMarkModules(Version version, int count, int seed) {
        int size = version.getDimensionForVersion();
        Random random = new Random(seed);
        Set<Integer> picked = new HashSet<>();
        List<int[]> ret = new ArrayList<>();
        while (ret.size() < count) {
            int x = random.nextInt(size);
            int y = random.nextInt(size);
            if (isFunctionModule(version, size, x, y) || !picked.add(y * size + x)) continue;
            ret.add(new int[]{x, y});
        }
        return ret;
    }

    private static boolean isFunctionModule(Version version, int size, int x, int y) {
        // Finder patterns with separators and format information, timing patterns.
        if ((x < 9 && y < 9) || (x >= size - 8 && y < 9) || (x < 9 && y >= size - 8) || x == 6 || y == 6) return true;
        // Version information (version 7 and up).
        if (version.getVersionNumber() >= 7 && ((x >= size - 11 && y < 6) || (x < 6 && y >= size - 11))) return true;
        int[] centers = version.getAlignmentPatternCenters();
        for (int cy : centers) {
            for (int cx : centers) {
                if (Math.abs(x - cx) <= 2 && Math.abs(y - cy) <= 2) return true;
            }
        }
        return false;
    }

    /** The watermark seed of a string: the CRC-32 of its UTF-8 bytes (0 for none). */
    public static int calcWaterMarkSeed(String string) {
        if (string == null || string.isEmpty()) return 0;
        CRC32 crc = new CRC32();
        crc.update(string.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }

    /** One pixel a module; also draws PDF417 and Data Matrix symbols. */
    public static Bitmap createBitmap(BitMatrix matrix, int foreColor, int backColor) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? foreColor : backColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
