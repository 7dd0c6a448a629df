/*
 * Turns separated text into a list of EditorLength values and prints it back comma-joined; the
 * nested parser lets the editor's DzParser machinery call valueOf.
 */
package com.syrovia.editor.label.parser;

import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzFloat;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzParser;
import com.syrovia.editor.label.utils.EditorLength;

import java.util.Collection;

public class FloatList extends DzArrayList<EditorLength> {
    private static final long serialVersionUID = 1L;

    public static final FloatListParser sFloatListParser = new FloatListParser();

    public static class FloatListParser extends DzParser {
        @Override
        public Object valueOf(Object object) {
            return FloatList.valueOf(object);
        }
    }

    public static FloatList valueOf(Object object) {
        // An existing FloatList is returned as the same instance; null stays null.
        if (object instanceof FloatList) return (FloatList) object;
        if (object == null) return null;

        FloatList floatList = new FloatList();
        String text = object.toString();
        // Whitespace is removed before splitting with the separator string ",;|".
        String[] values = DzString.split(DzString.noSpace(text), ",;|");
        // A null split result gives an empty list rather than null.
        if (values == null) return floatList;

        for (String value : values) {
            DzFloat val = DzFloat.parse(value.trim());
            // Pieces for which DzFloat.parse returns null are skipped without error, so the list
            // can be shorter than the piece count.
            if (val != null) {
                floatList.add(new EditorLength(val));
            }
        }
        return floatList;
    }

    public FloatList() {
        super();
    }

    public FloatList(int size) {
        super(size);
    }

    public FloatList(Collection<? extends EditorLength> c) {
        super(c);
    }

    @Override
    public Object clone() {
        // The clone is a new FloatList built from this list's elements.
        return new FloatList(this);
    }

    @Override
    public String toString() {
        // The "," used here is part of valueOf's separator string, so the output can be parsed
        // back.
        return DzString.join(",", this);
    }
}
