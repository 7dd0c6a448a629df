package com.syrovia.zxing;

/**
 * The one-dimensional symbologies that the label editor offers (BarcodeControl.BarcodeType).
 * zxing core lacks ISBN, ECODE_39, ITF_14, CHINA_POST, MATRIX_25 and INDUSTRIAL_25, so the
 * editor keeps its own enum; com.syrovia.barcode.encoder.BarcodeEncoder encodes each of them.
 */
public enum BarcodeFormat {
    UPC_A,
    UPC_E,
    EAN_13,
    EAN_8,
    CODE_39,
    ITF,
    CODABAR,
    CODE_93,
    CODE_128,
    /** EAN-13 of a book number: 978 or 979 first. */
    ISBN,
    /** Code 39 full ASCII (extended). */
    ECODE_39,
    /** ITF of 14 digits, the last a GS1 check digit. */
    ITF_14,
    /** China Post 2 of 5 (Matrix 2 of 5 digits, own start and stop). */
    CHINA_POST,
    MATRIX_25,
    INDUSTRIAL_25,
}
