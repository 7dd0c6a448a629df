package com.syrovia.yinlifun.utils;

import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.common.DzBitmap;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.utils.FontPoundList;

/**
 * Small helpers shared by the app's screens.
 */
public class Utils {

    /**
     * A label is horizontal (landscape) when it is printed turned by a quarter: its length then
     * runs along the tape. New labels pick Left90 for landscape and Normal for portrait.
     */
    public static boolean isLabelHorizontal(LabelControl label) {
        if (label == null) {
            return false;
        }
        DzBitmap.Direction direction = label.getLabelOrientation();
        return direction == DzBitmap.Direction.Left90 || direction == DzBitmap.Direction.Right90;
    }

    /**
     * Brings an opened label to the style this app edits in: its border is drawn at the global
     * border scale that the splash sets (1).
     */
    public static void resetStyle(LabelControl label) {
        if (label == null) {
            return;
        }
        label.setBorderScale(1f);
    }

    /**
     * The font sizes offered by the font size list and stepper, in the order of FontPoundList, so
     * an index from FontPoundList.getMatchedIndex points into it.
     */
    public static FontPoundList.FontPoundDesc[] getFontPoundDescs() {
        return FontPoundList.getFontPoundDescs();
    }

    /**
     * Shown name of a label in a list: its size with the shorter side first, then its name in the
     * current language, e.g. "(12 x 40)  Tag".
     */
    public static String getLabelShownName(LabelsManager.LabelInfo info) {
        if (info == null) {
            return "";
        }
        int width = (int) info.labelWidth;
        int height = (int) info.labelHeight;
        String name = info.getShownLabelName();
        if (name == null) {
            name = "";
        }
        return "(" + Math.min(width, height) + " x " + Math.max(width, height) + ")  " + name;
    }
}
