/*
 * Converts between stored property values and the text written to files; DzProperty delegates both
 * directions to its parser when one is set. The base class passes input through and formats floats
 * and doubles with DzFloat, while sColorParser handles lists of ARGB colors.
 */
package com.syrovia.editor;

import com.syrovia.common.DzFloat;

import java.util.ArrayList;
import java.util.List;

/**
 * 属性值与文本之间的转换器。
 */
public abstract class DzParser {
    /**
     * 把任意输入（通常是文件中读出的文本）转换为属性值。默认原样返回。
     */
    public Object valueOf(Object value) {
        return value;
    }

    /**
     * 把属性值转换为保存用的文本。
     */
    public String toString(Object value) {
        if (value == null) return null;
        // Floats and doubles are formatted by DzFloat with argument 3; every other value uses its
        // own toString.
        if (value instanceof Float || value instanceof Double) return DzFloat.toString(((Number) value).doubleValue(), 3);
        return value.toString();
    }

    /**
     * 颜色列表，值类型为 int[]，文本为以逗号分隔的 #AARRGGBB。
     */
    public static final DzParser sColorParser = new DzParser() {
        @Override
        public Object valueOf(Object value) {
            if (value == null || value instanceof int[]) return value;
            if (value instanceof Number) return new int[]{((Number) value).intValue()};
            List<Integer> colors = new ArrayList<>();
            // Items may be separated by commas, semicolons, vertical bars or spaces. An optional #
            // or 0x prefix is stripped before the hex parse.
            for (String s : value.toString().split("[,;| ]")) {
                s = s.trim();
                if (s.isEmpty()) continue;
                if (s.startsWith("#")) s = s.substring(1);
                else if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
                try {
                    // Up to six hex digits get full alpha, so "#FF0000" becomes 0xFFFF0000. Eight
                    // digits, such as "80FF0000", keep the alpha they give.
                    long v = Long.parseLong(s, 16);
                    // 六位的 RRGGBB 视为不透明颜色
                    colors.add(s.length() <= 6 ? (int) (v | 0xFF000000L) : (int) v);
                } catch (NumberFormatException e) {
                    // 无法识别的颜色被忽略
                }
            }
            // Text with no readable color yields null, not an empty array.
            if (colors.isEmpty()) return null;
            int[] result = new int[colors.size()];
            for (int i = 0; i < result.length; i++) result[i] = colors.get(i);
            return result;
        }

        @Override
        public String toString(Object value) {
            // The input is normalized first, so text or a number is reformatted too; 0xFFFF0000 is
            // written as "#FFFF0000".
            int[] colors = (int[]) valueOf(value);
            if (colors == null) return null;
            StringBuilder sb = new StringBuilder();
            for (int color : colors) {
                if (sb.length() > 0) sb.append(',');
                sb.append(String.format("#%08X", color));
            }
            return sb.toString();
        }
    };
}
