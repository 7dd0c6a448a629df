/*
 * fastjson models for ribbon data. RibbonInfos lists RibbonInfo entries. Each entry is a ribbon
 * number with its color bands, and each band is a color string with a left offset and a width.
 */
package com.syrovia.cloud.ribbon;

import android.graphics.Color;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.Base;

import java.util.List;

/**
 * 色带：一个色带编号对应的各条颜色带（位置与宽度的单位为毫米）。
 */
public interface Ribbon {
    class ColorInfo extends Base {
        /**
         * 颜色，如 "#FF0000"
         */
        @JSONField
        public String color;
        @JSONField
        public float left;
        @JSONField
        public float width;

        public int getColor() {
            // Any failure to parse color, including a null or malformed string, gives Color.BLACK
            // instead of an exception.
            try {
                return Color.parseColor(color);
            } catch (Throwable e) {
                return Color.BLACK;
            }
        }

        public float getLeft() {
            return left;
        }

        public float getWidth() {
            return width;
        }
    }

    class RibbonInfo extends Base {
        /**
         * 色带编号（耗材信息中的 ribbonColor）
         */
        @JSONField
        public int no;
        @JSONField
        public List<ColorInfo> colors;
    }

    class RibbonInfos extends Base {
        @JSONField
        public List<RibbonInfo> items;
    }
}
