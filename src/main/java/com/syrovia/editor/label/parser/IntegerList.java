/*
 * Turns separated text into a list of DzInteger values and prints it back comma-joined; the nested
 * parser lets DzParser users call valueOf.
 */
package com.syrovia.editor.label.parser;

import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzParser;

public class IntegerList extends DzArrayList<DzInteger> {

    /**
     * Separator string used by valueOf here and, through DzRect, for the numbers inside each
     * RectList entry.
     */
    public static final String Seperator = ",;|";

    private static final long serialVersionUID = 1L;

    public static final IntegerListParser sIntegerListParser = new IntegerListParser();

    public static class IntegerListParser extends DzParser {
        @Override
        public Object valueOf(Object object) {
            return IntegerList.valueOf(object);
        }
    }

    public static IntegerList valueOf(Object object) {
        // An existing IntegerList is returned as the same instance; null stays null.
        if(object instanceof IntegerList) return (IntegerList)object;
        if(object == null) return null;

        IntegerList integerList = new IntegerList();
        String value = object.toString();
        String[] values = DzString.split(DzString.noSpace(value), Seperator);
        // A null split result gives an empty list rather than null.
        if(values == null) return integerList;

        for (String str : values) {
            DzInteger v = DzInteger.parse(str.trim());
            // Pieces for which DzInteger.parse returns null are dropped, so the list can be
            // shorter than the piece count.
            if(v != null) {
                integerList.add(v);
            }
        }
        return integerList;
    }

    @Override
    public String toString() {
        // The "," used here is part of Seperator, so the output can be parsed back.
        return DzString.join(",", this);
    }
}
