/*
 * Collects ZXing decode hints and decodes image files with them. The constructor copies any base
 * hints and forces TRY_HARDER. The chainable setters add a format list and a character set. Each
 * decode call creates a new MultiFormatReader, gives it the current hints and passes it to an
 * ImageDecodeTask.
 */
package com.syrovia.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * 图片文件解码器：按给定的码制、字符集和解码参数解码一个图片文件。
 */
public class ImageDecoder {

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public ImageDecoder(Map<DecodeHintType, Object> baseHints) {
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // TRY_HARDER is put after the base hints are copied, so it is always true even if
        // baseHints set it otherwise.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * 为空时识别所有码制。
     */
    public ImageDecoder setDecodeFormats(Collection<BarcodeFormat> decodeFormats) {
        // A null or empty collection changes nothing, so any POSSIBLE_FORMATS from baseHints
        // stays. With no such hint at all, the reader tries every format it supports.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        return this;
    }

    public ImageDecoder setCharacterSet(String characterSet) {
        // A null character set leaves any earlier CHARACTER_SET hint in place.
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        return this;
    }

    /**
     * 在后台解码，结果在主线程中回调。
     */
    public void decode(String imagePath, ImageDecodeTask.Callback callback) {
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        new ImageDecodeTask(reader, imagePath, callback).execute();
    }
}
