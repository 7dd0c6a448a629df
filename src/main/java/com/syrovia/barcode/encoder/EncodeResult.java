package com.syrovia.barcode.encoder;

import com.google.zxing.common.BitMatrix;

/**
 * An encoded symbol: its modules (one row for a linear barcode), the smallest size in modules,
 * and what it really holds.
 */
public class EncodeResult {
    public final BitMatrix matrix;
    public final int minWidth;
    public final int minHeight;
    public final BaseEncoder.RealContents realContents;

    public EncodeResult(BitMatrix matrix, BaseEncoder.RealContents realContents) {
        this.matrix = matrix;
        this.minWidth = matrix.getWidth();
        this.minHeight = matrix.getHeight();
        this.realContents = realContents;
    }
}
