/*
 * Turns the scan Intent's extras into a ZXing decode-hint map by matching each extra key against a
 * DecodeHintType name, leaving out the formats hint.
 */
package com.syrovia.scanner.android;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * 从扫码 Intent 中读取解码参数：名称与 DecodeHintType 相同的 extra。
 */
final class HintParser {

    private HintParser() {
    }

    static Map<DecodeHintType, Object> parseDecodeHints(Intent intent) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return hints;
        }
        for (DecodeHintType type : DecodeHintType.values()) {
            // 码制由 IntentParser 读取
            if (type == DecodeHintType.POSSIBLE_FORMATS || !extras.containsKey(type.name())) {
                continue;
            }
            Class<?> valueType = type.getValueType();
            Object value = extras.get(type.name());
            // Void and Boolean hints are flags. A false or non-Boolean extra adds nothing, so the
            // reader keeps its default for that hint.
            if (valueType == Void.class || valueType == Boolean.class) {
                // 开关类参数：true（或无值）时打开
                if (value == null || Boolean.TRUE.equals(value)) {
                    hints.put(type, Boolean.TRUE);
                }
            } else if (valueType.isInstance(value)) {
                hints.put(type, value);
            }
        }
        return hints;
    }
}
