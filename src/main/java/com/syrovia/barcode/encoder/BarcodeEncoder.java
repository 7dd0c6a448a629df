package com.syrovia.barcode.encoder;

import android.graphics.Bitmap;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.oned.UPCEWriter;
import com.syrovia.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.List;

/**
 * Linear barcodes: one row of modules, without quiet zone. zxing core's writers encode the
 * symbologies it knows; ISBN, ITF-14, extended Code 39 and the 2 of 5 codes are built here on the
 * published symbology rules. The real contents carry the check digit (EAN/UPC, ISBN, ITF-14) or
 * the start/stop characters (Codabar) that the encoder added.
 */
public class BarcodeEncoder extends BaseEncoder {

    /** A run of modules, counted from the first bar. */
    public static class Range {
        public final int start;
        public final int length;

        public Range(int start, int length) {
            this.start = start;
            this.length = length;
        }
    }

    private static final String CODE39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
    private static final String CODABAR_GUARDS = "ABCDTN*E";
    /** 2 of 5 digits 0-9: narrow (n) and wide (w) elements with the weights 1, 2, 4, 7 and parity. */
    private static final String[] TWO_OF_FIVE = {"nnwwn", "wnnnw", "nwnnw", "wwnnn", "nnwnw", "wnwnn", "nwwnn", "nnnww", "wnnwn", "nwnwn"};

    private final BarcodeFormat mFormat;

    public BarcodeEncoder(BarcodeFormat format) {
        mFormat = format;
    }

    @Override
    public EncodeResult encode(String contents) {
        if (contents == null || contents.isEmpty()) return null;
        String text = contents;
        boolean guards = false;
        boolean[] code;
        try {
            switch (mFormat) {
                case UPC_A:
                    // UPC-A is EAN-13 with a leading 0.
                    text = gs1(contents, 11, false);
                    code = new EAN13Writer().encode("0" + text);
                    break;
                case ISBN:
                    if (!contents.startsWith("978") && !contents.startsWith("979")) return null;
                    // fall through: a book number is an EAN-13.
                case EAN_13:
                    text = gs1(contents, 12, false);
                    code = new EAN13Writer().encode(text);
                    break;
                case EAN_8:
                    text = gs1(contents, 7, false);
                    code = new EAN8Writer().encode(text);
                    break;
                case UPC_E:
                    // The check digit is that of the UPC-A number that the UPC-E stands for.
                    text = gs1(contents, 7, true);
                    code = new UPCEWriter().encode(text);
                    break;
                case CODE_39:
                    for (int i = 0; i < contents.length(); i++) {
                        if (CODE39_CHARS.indexOf(contents.charAt(i)) < 0) return null;
                    }
                    code = new Code39Writer().encode(contents);
                    break;
                case ECODE_39:
                    code = new Code39Writer().encode(toCode39FullAscii(contents));
                    break;
                case ITF:
                    code = new ITFWriter().encode(contents);
                    break;
                case ITF_14:
                    text = gs1(contents, 13, false);
                    code = new ITFWriter().encode(text);
                    break;
                case CODABAR:
                    // Contents without start/stop characters (or too short for them) get A at both ends.
                    guards = contents.length() < 2 || CODABAR_GUARDS.indexOf(Character.toUpperCase(contents.charAt(0))) < 0;
                    if (guards) text = "A" + contents + "A";
                    code = new CodaBarWriter().encode(text);
                    break;
                case CODE_93:
                    code = new Code93Writer().encode(contents);
                    break;
                case CODE_128:
                    code = new Code128Writer().encode(contents);
                    break;
                case MATRIX_25:
                case INDUSTRIAL_25:
                case CHINA_POST:
                    code = twoOfFive(contents, mFormat);
                    break;
                default:
                    return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        BitMatrix matrix = new BitMatrix(code.length, 1);
        for (int x = 0; x < code.length; x++) {
            if (code[x]) matrix.set(x, 0);
        }
        return new EncodeResult(matrix, new RealContents(mFormat, text, !guards && text.length() > contents.length(), guards, false));
    }

    /**
     * GS1 numbers (EAN, UPC, ITF-14): dataLength digits get their check digit appended; one digit
     * more must be the right check digit. UPC-E takes the check digit of the UPC-A number that it
     * stands for.
     */
    static String gs1(String contents, int dataLength, boolean upce) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) < '0' || contents.charAt(i) > '9') throw new IllegalArgumentException("Digits only: " + contents);
        }
        if (contents.length() != dataLength && contents.length() != dataLength + 1) throw new IllegalArgumentException("Wrong length: " + contents);
        String data = contents.substring(0, dataLength);
        char check = checkDigit(upce ? UPCEReader.convertUPCEtoUPCA(data) : data);
        if (contents.length() == dataLength) return data + check;
        if (contents.charAt(dataLength) != check) throw new IllegalArgumentException("Wrong check digit: " + contents);
        return contents;
    }

    /** GS1 modulo 10 check digit: weights 3 and 1 in turn, 3 on the last digit. */
    static char checkDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        return (char) ('0' + (10 - sum % 10) % 10);
    }

    /** Code 39 full ASCII: every ASCII character as one or two characters of the basic set. */
    static String toCode39FullAscii(String contents) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < contents.length(); i++) {
            char c = contents.charAt(i);
            if (c > 127) throw new IllegalArgumentException("Not ASCII: " + contents);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '-' || c == '.') sb.append(c);
            else if (c == 0) sb.append("%U");
            else if (c <= 26) sb.append('$').append((char) ('A' + c - 1));
            else if (c <= 31) sb.append('%').append((char) ('A' + c - 27));
            else if (c <= ',') sb.append('/').append((char) ('A' + c - '!'));
            else if (c == '/') sb.append("/O");
            else if (c == ':') sb.append("/Z");
            else if (c <= '?') sb.append('%').append((char) ('F' + c - ';'));
            else if (c == '@') sb.append("%V");
            else if (c <= '_') sb.append('%').append((char) ('K' + c - '['));
            else if (c == '`') sb.append("%W");
            else if (c <= 'z') sb.append('+').append((char) ('A' + c - 'a'));
            else sb.append('%').append((char) ('P' + c - '{'));
        }
        return sb.toString();
    }

    /**
     * The discrete 2 of 5 codes, narrow 1 and wide 3 modules. Industrial 2 of 5 carries the digit
     * in its five bars (narrow spaces between); Matrix 2 of 5 in three bars and two spaces, then a
     * narrow space; China Post uses the Matrix digits with its own start (narrow bar, space, bar,
     * space) and stop (wide bar, narrow space, narrow bar).
     */
    static boolean[] twoOfFive(String digits, BarcodeFormat format) {
        boolean industrial = format == BarcodeFormat.INDUSTRIAL_25;
        StringBuilder widths = new StringBuilder(industrial ? "313111" : format == BarcodeFormat.MATRIX_25 ? "311111" : "1111");
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') throw new IllegalArgumentException("Digits only: " + digits);
            for (char e : TWO_OF_FIVE[c - '0'].toCharArray()) {
                widths.append(e == 'w' ? '3' : '1');
                if (industrial) widths.append('1');
            }
            if (!industrial) widths.append('1');
        }
        widths.append(industrial ? "31113" : format == BarcodeFormat.MATRIX_25 ? "31111" : "311");
        int length = 0;
        for (int i = 0; i < widths.length(); i++) length += widths.charAt(i) - '0';
        boolean[] code = new boolean[length];
        for (int i = 0, x = 0; i < widths.length(); i++) {
            int w = widths.charAt(i) - '0';
            // Elements alternate bar, space, starting with a bar.
            if (i % 2 == 0) Arrays.fill(code, x, x + w, true);
            x += w;
        }
        return code;
    }

    public static Bitmap createL1Bitmap(BitMatrix matrix, int scale, int foreColor, int backColor) {
        return createL1Bitmap(matrix, scale, foreColor, backColor, null);
    }

    /**
     * One pixel row of the bars, scale pixels a module, to be stretched to the bar height. With
     * ranges, only the bars inside them are drawn (the guard bars that reach into the text).
     */
    public static Bitmap createL1Bitmap(BitMatrix matrix, int scale, int foreColor, int backColor, List<Range> ranges) {
        int width = matrix.getWidth() * scale;
        int[] pixels = new int[width];
        for (int x = 0; x < matrix.getWidth(); x++) {
            boolean dark = matrix.get(x, 0);
            if (dark && ranges != null) {
                dark = false;
                for (Range range : ranges) {
                    if (x >= range.start && x < range.start + range.length) dark = true;
                }
            }
            Arrays.fill(pixels, x * scale, (x + 1) * scale, dark ? foreColor : backColor);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, 1);
        return bitmap;
    }
}
