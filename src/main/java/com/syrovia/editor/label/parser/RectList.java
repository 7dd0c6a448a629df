/*
 * Turns text holding several rectangles into a list of android.graphics.Rect and back. Rectangles
 * are separated by ";", and each one's four numbers are parsed through IntegerList; DzRect handles
 * one rectangle in each direction.
 */
package com.syrovia.editor.label.parser;

import android.graphics.Rect;

import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzParser;

import java.util.Collection;

public class RectList extends DzArrayList<Rect> {
    /**
     * Separates whole rectangles; numbers inside a rectangle use IntegerList's separators.
     */
    public static final String Seperator = ";";
    private static final long serialVersionUID = 1L;

    public static final RectListParser sRectListParser = new RectListParser();

    public static class RectListParser extends DzParser {
        @Override
        public Object valueOf(Object object) {
            return RectList.valueOf(object);
        }
    }

    public static class DzRect {
        public static Rect valueOf(Object object) {
            IntegerList integerList = IntegerList.valueOf(object);
            // Exactly four integers are required, taken as left, top, right, bottom: "0,0,10,20"
            // gives Rect(0,0,10,20), while three or five numbers give null.
            if (integerList == null || integerList.size() != 4) {
                return null;
            } else {
                return new Rect(
                        integerList.get(0).value,
                        integerList.get(1).value,
                        integerList.get(2).value,
                        integerList.get(3).value
                );
            }
        }

        public static String toString(Rect rect) {
            // Writes the same left, top, right, bottom order that valueOf reads.
            return String.format("%d,%d,%d,%d", rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    public static RectList valueOf(Object object) {
        // An existing RectList is returned as the same instance; null stays null.
        if(object instanceof RectList) return (RectList)object;
        if(object == null) return null;

        RectList rectList = new RectList();
        String value = object.toString();
        String[] values = DzString.split(DzString.noSpace(value), Seperator);
        if(values == null) return rectList;

        for (String str : values) {
            Rect v = DzRect.valueOf(str);
            // Malformed pieces are dropped: "0,0,10,20;1,2,3" yields one rect, since the second
            // piece has only three numbers.
            if(v != null) {
                rectList.add(v);
            }
        }
        return rectList;
    }

    public RectList() {
        super();
    }

    public RectList(int size) {
        super(size);
    }

    public RectList(Collection<Rect> c) {
        super(c);
    }

    @Override
    public Object clone() {
        return new RectList(this);
    }

    @Override
    public String toString() {
        // The early return is needed because substring(1) below would fail on an empty result.
        if(isEmpty()) return "";

        String result = "";
        for(Rect rect : this) {
            // Each rect is prefixed with ";", and substring(1) strips the leading one: two rects
            // give "0,0,10,20;1,2,3,4".
            result += ";" + DzRect.toString(rect);
        }
        return result.substring(1);
    }
}
