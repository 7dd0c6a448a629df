package com.syrovia.barcode.encoder;

import com.syrovia.zxing.EncodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Base of the encoders: encode() turns contents into a module matrix (EncodeResult), or returns
 * null when the symbology can't hold the contents.
 */
public abstract class BaseEncoder {

    public abstract EncodeResult encode(String contents);

    /**
     * What a symbol really holds, as its human-readable text shows it: the contents with a check
     * digit or start/stop characters that the encoder added.
     */
    public static class RealContents {
        /** The symbology (a com.syrovia.zxing.BarcodeFormat or a com.google.zxing.BarcodeFormat), null if not encoded. */
        public final Object format;
        public final String contents;
        /** A check digit was appended to the given contents. */
        public final boolean checkDigitAdded;
        /** Start/stop characters were put around the given contents. */
        public final boolean guardsAdded;
        /** The contents could not be encoded. */
        public final boolean invalid;

        public RealContents(Object format, String contents, boolean checkDigitAdded, boolean guardsAdded, boolean invalid) {
            this.format = format;
            this.contents = contents;
            this.checkDigitAdded = checkDigitAdded;
            this.guardsAdded = guardsAdded;
            this.invalid = invalid;
        }
    }

    /** The zxing core hints among the given ones, under zxing's keys. */
    static Map<com.google.zxing.EncodeHintType, Object> zxingHints(Map<EncodeHintType, Object> hints) {
        Map<com.google.zxing.EncodeHintType, Object> ret = new EnumMap<>(com.google.zxing.EncodeHintType.class);
        if (hints != null) {
            for (Map.Entry<EncodeHintType, Object> entry : hints.entrySet()) {
                if (entry.getKey().zxingHint != null && entry.getValue() != null) ret.put(entry.getKey().zxingHint, entry.getValue());
            }
        }
        return ret;
    }

    /** Text beyond ASCII is encoded as UTF-8 (announced by an ECI); ASCII needs no character set. */
    static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) return false;
        }
        return true;
    }
}
