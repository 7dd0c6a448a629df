/*
 * Keeps an ascending table of font sizes in points and converts between points and millimetres.
 * Sizes are compared in tenths of a point through round. getMatchedIndex binary-searches on those
 * tenths and returns either the index or an encoded insertion point. zoomIn, zoomOut and validMM
 * decode that result to pick a neighbouring table entry. sDescs wraps each size for display in the
 * form toShown gives.
 */
package com.syrovia.editor.label.utils;

import com.syrovia.common.DzFloat;

/**
 * 字号（磅）列表，以及磅与毫米的换算（1 磅 = 25.4/72 毫米）。
 */
public class FontPoundList {
    /**
     * One point is about 0.3528 mm, so 10.5 pt is about 3.70 mm.
     */
    public static final float MMPerPound = 25.4f / 72;

    /** 可选的字号（磅），升序 */
    protected static final float[] sPounds = {3, 4, 5, 5.5f, 6, 6.5f, 7, 7.5f, 8, 9, 10, 10.5f, 11, 12, 14, 15, 16, 18, 20, 22, 24, 26, 28,
            32, 36, 42, 48, 56, 64, 72, 96, 128, 160, 200, 250, 300};

    public static class FontPoundDesc {
        public final float mPound;

        public FontPoundDesc(float pound) {
            mPound = pound;
        }

        public String getDesc() {
            return toShown(mPound);
        }

        @Override
        public String toString() {
            return getDesc();
        }
    }

    private static final FontPoundDesc[] sDescs = new FontPoundDesc[sPounds.length];

    static {
        for (int i = 0; i < sPounds.length; i++) sDescs[i] = new FontPoundDesc(sPounds[i]);
    }

    public static FontPoundDesc[] getFontPoundDescs() {
        // A new array is returned, so callers cannot reorder or replace the shared entries. The
        // descriptor objects themselves are shared.
        return sDescs.clone();
    }

    public static float Pound2MM(double pound) {
        return (float) (pound * MMPerPound);
    }

    public static float MM2Pound(float mm) {
        return mm / MMPerPound;
    }

    /**
     * 显示的字号，最多一位小数，例如 10.5、7。
     */
    public static String toShown(float pound) {
        String s = DzFloat.toString(pound, 1);
        // A size with no fraction loses its ".0", so 7 shows as "7" while 10.5 stays "10.5".
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static int round(float pound) {
        // Sizes are matched in tenths of a point. 10.46 and 10.5 both become 105, so they count as
        // the same size.
        return Math.round(pound * 10);
    }

    /**
     * 字号在列表中的位置；不在列表中时返回 -(插入位置) - 1。比较精确到 0.1 磅。
     */
    public static int getMatchedIndex(float pound) {
        int key = round(pound);
        int low = 0, high = sPounds.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int v = round(sPounds[mid]);
            if (v < key) low = mid + 1;
            else if (v > key) high = mid - 1;
            else return mid;
        }
        // When there is no match, low is where the size would be inserted. For 13 pt, low lands on
        // the 14 entry at index 14, and the method returns -15.
        return -(low + 1);
    }

    public static boolean canZoomIn(float pound) {
        return round(pound) < round(sPounds[sPounds.length - 1]);
    }

    public static boolean canZoomOut(float pound) {
        return round(pound) > round(sPounds[0]);
    }

    /**
     * 下一个更大的字号，已是最大时不变。
     */
    public static float zoomIn(float pound) {
        int index = getMatchedIndex(pound);
        // An exact match moves one entry up, and a miss uses its insertion point. 12 goes to 14,
        // and 13 also goes to 14. Anything above 300 stays at 300.
        int next = index >= 0 ? index + 1 : -index - 1;
        return next < sPounds.length ? sPounds[next] : sPounds[sPounds.length - 1];
    }

    /**
     * 下一个更小的字号，已是最小时不变。
     */
    public static float zoomOut(float pound) {
        int index = getMatchedIndex(pound);
        // A miss decodes to the entry just below the insertion point. 13 gives 12, and 2 gives -1,
        // which is clamped to the smallest size, 3.
        int prev = index >= 0 ? index - 1 : -index - 2;
        return prev >= 0 ? sPounds[prev] : sPounds[0];
    }

    /**
     * 把毫米高度调整为列表中不大于它的最大字号（不小于最小字号）的高度。
     */
    public static float validMM(float mm) {
        int index = getMatchedIndex(MM2Pound(mm));
        // The value is rounded down to a table entry. A height of 13 pt maps to 12 pt; values
        // below 3 pt or above 300 pt are clamped to the ends of the table.
        int i = index >= 0 ? index : -index - 2;
        return Pound2MM(sPounds[Math.max(0, Math.min(i, sPounds.length - 1))]);
    }
}
