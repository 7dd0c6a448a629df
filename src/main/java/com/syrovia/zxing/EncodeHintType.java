package com.syrovia.zxing;

/**
 * Hints the label editor hands to the encoders of com.syrovia.barcode.encoder. Those that zxing
 * core knows name their zxing counterpart; QRCODE_MODE, RAWBYTES and the watermark hints are the
 * editor's own and are handled by QRCodeEncoder.
 */
public enum EncodeHintType {
    /** QR: an ErrorCorrectionLevel; PDF417: a level 0-8. */
    ERROR_CORRECTION(com.google.zxing.EncodeHintType.ERROR_CORRECTION),
    /** Quiet zone in modules. */
    MARGIN(com.google.zxing.EncodeHintType.MARGIN),
    /** QR version 1-40. */
    QRCODE_VERSION(com.google.zxing.EncodeHintType.QR_VERSION),
    /** QR mode indicator: 1 numeric, 2 alphanumeric, 4 byte, 8 kanji. */
    QRCODE_MODE(null),
    /** QR mask pattern 0-7. */
    QR_MASK_PATTERN(com.google.zxing.EncodeHintType.QR_MASK_PATTERN),
    /** QR: bytes to encode as they are (byte[], or a String of one char a byte) instead of the text. */
    RAWBYTES(null),
    /** QR watermark strength 0-4. */
    DT_WATERMARK_MODE(null),
    /** QR watermark seed (QRCodeEncoder.calcWaterMarkSeed). */
    DT_WATERMARK_SEED(null),
    PDF417_DIMENSIONS(com.google.zxing.EncodeHintType.PDF417_DIMENSIONS),
    DATA_MATRIX_SHAPE(com.google.zxing.EncodeHintType.DATA_MATRIX_SHAPE),
    ;

    /** The zxing core hint of the same meaning, or null for the editor's own hints. */
    public final com.google.zxing.EncodeHintType zxingHint;

    EncodeHintType(com.google.zxing.EncodeHintType zxingHint) {
        this.zxingHint = zxingHint;
    }
}
