/*
 * Callback pair for OCR requests: onResult gets the typed result, and onError gets an OcrError.
 */
package com.syrovia.cloud.ocr;

import com.syrovia.cloud.ocr.model.OcrError;

/**
 * OCR 请求结果的回调。
 */
public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OcrError error);
}
