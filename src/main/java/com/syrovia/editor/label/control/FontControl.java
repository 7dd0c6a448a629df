/*
 * Adds font, spacing, wrapping and line-spacing properties to a content control, and turns them
 * into an Android text paint and text layouts for drawing. Font name, height in millimetres, a
 * style bit mask, character spacing, wrap mode, auto height and line spacing are each a
 * DzProperty, read and written through the inherited typed getters and setters. Point-size helpers
 * convert to and from the stored millimetre height through FontPoundList. Zoom steps go through
 * getActualFontHeight and applyFontZoom, so subclasses can change both. getContentPaint builds the
 * paint in printer units, and the getLayout and drawText overloads wrap a paint, text, spacing and
 * alignment in a TextLayout.
 */
package com.syrovia.editor.label.control;

import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.syrovia.common.DzEnum;
import com.syrovia.common.DzFloat;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzParser;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.global.IFontManager;
import com.syrovia.editor.label.utils.EditorLength;
import com.syrovia.editor.label.utils.FontPoundList;

import java.util.Map;

/**
 * The static DzProperty fields are created once per class and are the keys passed to the inherited
 * getString, getFloat, getInteger, getEnum and getBoolean accessors.
 */
public abstract class FontControl extends ContentControl {

    /**
     * 字体的最小大小（以毫米为单位）。
     */
    public static final float sMinFontHeight = FontPoundList.Pound2MM(3.0);

    /**
     * 字体的最大大小（以毫米为单位）。
     */
    public static final float sMaxFontHeight = FontPoundList.Pound2MM(300.0);

    /**
     * 默认的字体名称。
     */
    public static String sDefaultFontName = EnvironmentManager.DefaultFontName;

    /**
     * 默认的字体名称。
     */
    public String defaultFontName() {
        // When the global environment has automatic font naming switched off, its configured font
        // name wins. Otherwise the static default is returned, so reassigning sDefaultFontName
        // changes every later result.
        if (!EnvironmentManager.sGlobalEnvironmentManager.getAutoFontName()) {
            // 如果指定了全局字体，则使用指定的字体。
            return EnvironmentManager.sGlobalEnvironmentManager.getFontName();
        }

        return sDefaultFontName;
    }

    /**
     * 默认的字体大小（单位：毫米）。
     */
    public static final float sDefaultFontSize = FontPoundList.Pound2MM(7.0);

    /**
     * 默认字体大小（以毫米为单位）。
     */
    public double defaultFontHeight() {
        // Returns the 7-point default already converted to millimetres, widened from float to
        // double.
        return sDefaultFontSize;
    }

    /**
     * 最大字符间距（单位：毫米）。
     */
    public static final float sMaxCharSpace = 100;

    /**
     * 最大行间距（单位：毫米）。
     */
    public static final float sMaxLineSpace = 100;

    /**
     * 自动换行模式的枚举类型。
     */
    public static enum AutoReturnMode {
        /** 无（表示不进行自动换行）。 */
        None,

        /** 按字符进行自动换行。 */
        Char,

        /** 按单词进行自动换行。 */
        Word
    }

    /**
     * 行距模式的枚举类型。
     */
    public static enum LineSpace {
        /** 单倍行距。 */
        LineSpace_1_0,

        /** 1.2倍的行距。 */
        LineSpace_1_2,

        /** 1.5倍的行距。 */
        LineSpace_1_5,

        /** 双倍行距。 */
        LineSpace_2_0
    }

    /**
     * Only forwards the environment; the default font name is applied later in endInit, not here.
     */
    public FontControl(EnvironmentManager environmentManager) {
        super(environmentManager);
    }

    /**
     * 字体名称。
     */
    public static final DzProperty pFontName = new DzProperty(FontControl.class, "fontName", sDefaultFontName, 4098);

    private static Map<String, String> fontNameMap = null;

    public String getFontName() {
        return getString(pFontName);
    }

    public boolean setFontName(String fontName) {
        return setString(pFontName, fontName);
    }

    /**
     * 字体的字号大小，以毫米为单位。
     */
    public static final DzProperty pFontHeight = new DzProperty(FontControl.class, "fontHeight", sDefaultFontSize, 4098);

    public float getFontHeight() {
        return getFloat(pFontHeight);
    }

    /**
     * Uses the same millimetre-to-printer conversion that getContentPaint applies before setting
     * the paint text size.
     */
    public float getFontHeightPrinter() {
        return getEnvironmentManager().MM2Printer(getFontHeight());
    }

    public boolean setFontHeight(float fontHeight) {
        return setFloat(pFontHeight, fontHeight);
    }

    public boolean setFontHeight(double fontHeight) {
        return setFloat(pFontHeight, fontHeight);
    }

    /**
     * Starts from the raw stored millimetre height, not getActualFontHeight, and converts it to
     * points.
     */
    public float getFontPound() {
        return FontPoundList.MM2Pound(getFloat(pFontHeight));
    }

    /**
     * Points are converted to millimetres before storing, so pFontHeight holds millimetres
     * whichever of these setters is used.
     */
    public boolean setFontPound(float fontPound) {
        return setFloat(pFontHeight, FontPoundList.Pound2MM(fontPound));
    }

    public boolean setFontPound(double fontPound) {
        return setFloat(pFontHeight, FontPoundList.Pound2MM(fontPound));
    }

    public String getFontPoundDesc() {
        return FontPoundList.toShown(getFontPound());
    }

    /**
     * Unlike getFontPoundDesc this starts from getActualFontHeight, so a subclass override of that
     * method changes the label shown.
     */
    public String getActualFontPoundDesc() {
        return FontPoundList.toShown(FontPoundList.MM2Pound(getActualFontHeight()));
    }

    /**
     * Checks the stored height converted to points, while fontZoomIn itself starts from
     * getActualFontHeight.
     */
    public boolean canFontZoomIn() {
        return FontPoundList.canZoomIn(getFontPound());
    }

    public boolean fontZoomIn() {
        // Converts millimetres to points, lets FontPoundList choose the next larger step, converts
        // back, and hands both heights to applyFontZoom so overrides can see the old height.
        float oldFontHeight = getActualFontHeight();
        float newFontHeight = FontPoundList.Pound2MM(FontPoundList.zoomIn(FontPoundList.MM2Pound(oldFontHeight)));
        return applyFontZoom(oldFontHeight, newFontHeight);
    }

    public boolean canFontZoomOut() {
        return FontPoundList.canZoomOut(getFontPound());
    }

    public boolean fontZoomOut() {
        // Same round trip as fontZoomIn, using the next smaller point step.
        float oldFontHeight = getActualFontHeight();
        float newFontHeight = FontPoundList.Pound2MM(FontPoundList.zoomOut(FontPoundList.MM2Pound(oldFontHeight)));
        return applyFontZoom(oldFontHeight, newFontHeight);
    }

    /**
     * Hook for subclasses that draw with a height other than the stored one; here it is just the
     * stored millimetre height.
     */
    public float getActualFontHeight() {
        return getFontHeight();
    }

    /**
     * The base behaviour ignores oldFontHeight and stores only the new height; the old value is
     * passed for overrides.
     */
    protected boolean applyFontZoom(float oldFontHeight, float newFontHeight) {
        return setFontHeight(newFontHeight);
    }

    /**
     * 字体样式。
     */
    public static final int FontStyleBold = 0x1;
    /**
     * Each flag occupies its own bit, so pFontStyle can hold any mix of them; bold plus underline,
     * for example, is 0x1 | 0x4 = 0x5.
     */
    public static final int FontStyleItalic = 0x2;
    public static final int FontStyleUnderline = 0x4;
    public static final int FontStyleStrikeout = 0x8;

    /**
     * 字体样式属性。是一些 FontStyle 值的组合。
     */
    public static final DzProperty pFontStyle = new DzProperty(FontControl.class, "fontStyle", 0, 6146);

    public int getFontStyle() {
        return getInteger(pFontStyle);
    }

    public boolean setFontStyle(int fontStyle) {
        return setInteger(pFontStyle, fontStyle);
    }

    public boolean getFontBold() {
        return (getFontStyle() & FontStyleBold) != 0;
    }

    public boolean setFontBold(boolean bold) {
        // Read-modify-write that changes only the bold bit and keeps the others; with style 0x5,
        // clearing bold gives 0x5 & ~0x1 = 0x4.
        int style = getFontStyle();
        return setFontStyle(bold ? (style | FontStyleBold) : (style & ~FontStyleBold));
    }

    public boolean getFontItalic() {
        return (getFontStyle() & FontStyleItalic) != 0;
    }

    public boolean setFontItalic(boolean italic) {
        // Same read-modify-write as setFontBold, applied to the italic bit 0x2.
        int style = getFontStyle();
        return setFontStyle(italic ? (style | FontStyleItalic) : (style & ~FontStyleItalic));
    }

    public boolean getFontUnderline() {
        return (getFontStyle() & FontStyleUnderline) != 0;
    }

    public boolean setFontUnderline(boolean underline) {
        // Same pattern on the underline bit 0x4.
        int style = getFontStyle();
        return setFontStyle(underline ? (style | FontStyleUnderline) : (style & ~FontStyleUnderline));
    }

    public boolean getFontStrikeout() {
        return (getFontStyle() & FontStyleStrikeout) != 0;
    }

    public boolean setFontStrikeout(boolean strikeout) {
        // Same pattern on the strikeout bit 0x8.
        int style = getFontStyle();
        return setFontStyle(strikeout ? (style | FontStyleStrikeout) : (style & ~FontStyleStrikeout));
    }

    /**
     * 字符间距属性字段，单位为毫米。
     */
    public static final DzProperty pCharSpace = new DzProperty(FontControl.class, "charSpace", 0.0, 4098);

    public float getCharSpace() {
        return getFloat(pCharSpace);
    }

    public boolean setCharSpace(float charSpace) {
        return setFloat(pCharSpace, charSpace);
    }

    public boolean setCharSpace(double charSpace) {
        return setFloat(pCharSpace, charSpace);
    }

    public boolean hasCharSpace() {
        // True only when containProperty reports pCharSpace and its value is not zero under
        // EditorLength.equals, so an explicit 0 counts the same as no spacing.
        return containProperty(pCharSpace) && !EditorLength.equals(getCharSpace(), 0.0F);
    }

    public float getActualCharSpace() {
        // Under Stretch horizontal alignment the configured spacing is ignored and 0 is returned.
        if (getHorizontalAlignment() == HorizontalAlignment.Stretch) {
            return 0;
        }
        return getCharSpace();
    }

    /**
     * 自动换行模式。
     */
    public static final DzProperty pAutoReturn = new DzProperty(FontControl.class, "autoReturn", AutoReturnMode.values(), AutoReturnMode.None, 4098);


    public AutoReturnMode getAutoReturn() {
        // The stored value is resolved against the AutoReturnMode constants by getEnum.
        return getEnum(AutoReturnMode.values(), pAutoReturn);
    }

    public boolean setAutoReturn(AutoReturnMode autoReturnMode) {
        return setValue(pAutoReturn, autoReturnMode);
    }

    /**
     * 自动调整高度属性字段。
     */
    public static final DzProperty pAutoHeight = new DzProperty(FontControl.class, "autoHeight", true, 4138);

    public boolean getAutoHeight() {
        return getBoolean(pAutoHeight);
    }

    public boolean setAutoHeight(boolean autoHeight) {
        return setBoolean(pAutoHeight, autoHeight);
    }

    /**
     * 行间距属性字段。可以是以下值：
     *
     * <pre>
     *     1. {@link LineSpace} 值，或者字符串 1_0、1_2、1_5、2_0。这些值表示行距模式。
     *     2. {@link DzFloat} 值。行间距，单位为毫米。
     *     3. 字符串。这是一个表示小数点或整数的文本字符串。例如，0.5 或 1.0。
     * </pre>
     */
    public static final DzProperty pLineSpace = new DzProperty(FontControl.class, "lineSpace", LineSpace.LineSpace_1_0, 4130, new LineSpaceParser());

    /**
     * Normalises every accepted lineSpace input to either a LineSpace constant or a DzFloat
     * millimetre gap. Constants are written back as short strings such as 1_2, which valueOf maps
     * back to the same constant.
     */
    public static class LineSpaceParser extends DzParser {

        @Override
        public Object valueOf(Object value) {
            if (value instanceof LineSpace) {
                return (LineSpace)value;
            }

            if (value instanceof DzFloat) {
                return (DzFloat)value;
            }

            // Numeric boxes become DzFloat, so a Double 1.5 is stored as a 1.5 mm gap, not as the
            // LineSpace_1_5 mode.
            if (value instanceof Float) {
                return new DzFloat(((Float)value).floatValue());
            }

            if (value instanceof Double) {
                return new DzFloat(((Double)value).doubleValue());
            }

            if (value instanceof Integer) {
                return new DzFloat(((Integer)value).intValue());
            }

            if (value instanceof String) {
                String s = (String)value;
                // Short codes are matched ignoring case, so "1_5" and "1_5" in any letter case
                // both give LineSpace_1_5.
                if (s.compareToIgnoreCase("1_0") == 0) {
                    return LineSpace.LineSpace_1_0;
                }
                if (s.compareToIgnoreCase("1_2") == 0) {
                    return LineSpace.LineSpace_1_2;
                }
                if (s.compareToIgnoreCase("1_5") == 0) {
                    return LineSpace.LineSpace_1_5;
                }
                if (s.compareToIgnoreCase("2_0") == 0) {
                    return LineSpace.LineSpace_2_0;
                }

                // Next, the string is tried as a LineSpace constant name; when that yields null,
                // the string is parsed as a number below.
                LineSpace v = DzEnum.valueOf(LineSpace.class, value);
                if (v != null) {
                    return v;
                }
            }

            // Strings that matched no mode, such as "0.5", and any other value type are handed to
            // DzFloat.parse.
            return DzFloat.parse(value);
        }

        @Override
        public String toString(Object value) {
            // The default branch also covers LineSpace_1_0, so single spacing is written as "1_0".
            if (value instanceof LineSpace) {
                // 1_0、1_2、1_5、2_0
                switch ((LineSpace)value) {
                    case LineSpace_1_2:
                        return "1_2";
                    case LineSpace_1_5:
                        return "1_5";
                    case LineSpace_2_0:
                        return "2_0";
                    default:
                        return "1_0";
                }
            }
            // Non-enum values such as DzFloat use the base parser's text form.
            return super.toString(value);
        }

    }

    public Object getLineSpace() {
        // The result may be a LineSpace constant or a DzFloat, depending on how the value was set
        // or parsed.
        return getValue(pLineSpace);
    }

    public boolean setLineSpace(LineSpace lineSpace) {
        return setValue(pLineSpace, lineSpace);
    }

    /**
     * Numeric overloads store a gap in millimetres that getActualLineSpace returns directly, not a
     * multiplier.
     */
    public boolean setLineSpace(float lineSpace) {
        return setFloat(pLineSpace, lineSpace);
    }

    public boolean setLineSpace(double lineSpace) {
        return setFloat(pLineSpace, lineSpace);
    }

    public boolean hasLineSpace() {
        // False when the property is absent, when it is single spacing, when the value cannot be
        // parsed as a number, or when the numeric gap is zero.
        if (!containProperty(pLineSpace)) {
            return false;
        }

        Object lineSpace = getLineSpace();

        if (lineSpace instanceof LineSpace) {
            return (LineSpace)lineSpace != LineSpace.LineSpace_1_0;
        }

        DzFloat v = DzFloat.parse(lineSpace);
        if (v == null) {
            return false;
        }

        return !v.equals(0.0);
    }

    public float getActualLineSpace() {
        // The same Stretch check is repeated in the float overload; here it also avoids building a
        // print paint.
        if (getVerticalAlignment() == VerticalAlignment.Stretch) {
            return 0;
        }
        // Line height is measured with the print paint, so mode spacing follows the font as
        // printed.
        return getActualLineSpace(getContentPaint(DrawResult.Print));
    }

    protected float getActualLineSpace(Paint paint) {
        // getLineHeight returns printer units, which the float overload converts to millimetres
        // for mode spacing.
        return getActualLineSpace(TextLayout.getLineHeight(paint));
    }

    /**
     * Mode spacing adds a fraction of one line height, in millimetres: with a line height of 4 mm
     * after Printer2MM, LineSpace_1_5 gives 4 * 0.5 = 2 mm and LineSpace_2_0 gives 4 mm.
     */
    protected float getActualLineSpace(float lineHeight) {
        if (getVerticalAlignment() == VerticalAlignment.Stretch) {
            return 0;
        }

        Object lineSpace = getLineSpace();

        if (lineSpace instanceof LineSpace) {
            // LineSpace_1_0 matches no case, so both factors stay 0 and no extra spacing is added.
            double kv = 0;
            double kh = 0;

            switch((LineSpace)lineSpace) {
                case LineSpace_1_2:
                    kh = 0.2;
                    kv = mEnvironmentManager.Printer2MM(lineHeight);
                    break;

                case LineSpace_1_5:
                    kh = 0.5;
                    kv = mEnvironmentManager.Printer2MM(lineHeight);
                    break;

                case LineSpace_2_0:
                    kh = 1;
                    kv = mEnvironmentManager.Printer2MM(lineHeight);
                    break;
            }

            return (float) (kv * kh);
        }

        // Numeric values are already millimetres; anything DzFloat cannot parse falls back to 0.
        return DzFloat.parse(lineSpace, 0.0F);
    }

    @Override
    public void endInit(boolean fromDeserialize) {
        super.endInit(fromDeserialize);

        // Only newly created controls get the default font name; deserialized controls keep the
        // name that was read, and nothing is set when there is no environment manager.
        if (!fromDeserialize && getEnvironmentManager() != null) {
            // 设置默认的字体名称。
            setFontName(defaultFontName());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Appends the font name and the point-size label after the base description.
        sb.append(super.toString());
        sb.append(", ");
        sb.append(getFontName());
        sb.append(", ");
        sb.append(getFontPoundDesc());

        return sb.toString();
    }

    /**
     * 在画布上绘制文本。
     *
     * @param params 绘制参数。
     * @param text 要绘制的原始文本信息。
     * @param textRect 文本的框。
     * @param horAlignment 水平对齐方式。
     * @return 文本排列信息对象。
     */
    public <T extends TextLayout> T drawText(DrawParams params, String text, RectF textRect, HorizontalAlignment horAlignment) {
        // Draws with no character or line spacing, no wrapping and top vertical alignment.
        return drawText(params, text, textRect, 0, 0, AutoReturnMode.None, horAlignment, VerticalAlignment.Top);
    }

    /**
     * 在画布上绘制文本。
     *
     * @param params 绘制参数。
     * @param text 要绘制的原始文本信息。
     * @param textRect 文本的框。
     * @param autoReturnMode 自动换行模式。
     * @param horAlignment 水平对齐方式。
     * @return 文本排列信息对象。
     */
    public <T extends TextLayout> T drawText(DrawParams params, String text, RectF textRect, AutoReturnMode autoReturnMode, HorizontalAlignment horAlignment) {
        // Same as above but with the caller's wrap mode.
        return drawText(params, text, textRect, 0, 0, autoReturnMode, horAlignment, VerticalAlignment.Top);
    }

    /**
     * 在画布上绘制文本。
     *
     * @param params 绘制参数。
     * @param text 要绘制的原始文本信息。
     * @param textRect 文本的框。
     * @param charSpace 字符间距。
     * @param autoReturnMode 自动换行模式。
     * @param horAlignment 水平对齐方式。
     * @return 文本排列信息对象。
     */
    public <T extends TextLayout> T drawText(DrawParams params, String text, RectF textRect, float charSpace,
                                             AutoReturnMode autoReturnMode, HorizontalAlignment horAlignment) {
        // Adds caller-given character spacing; line spacing stays 0 and alignment stays top.
        return drawText(params, text, textRect, charSpace, 0, autoReturnMode, horAlignment, VerticalAlignment.Top);
    }

    /**
     * 将文本绘制到画布上。
     *
     * @param params 绘制参数。
     * @param text 要绘制的原始文本信息。
     * @param textRect 文本的框。
     * @param charSpace 字符间距。
     * @param lineSpace 行间距。
     * @param autoReturnMode 自动换行模式。
     * @param horAlignment 水平对齐方式。
     * @param verAlignment 垂直对齐方式。
     * @return 文本排列信息对象。
     */
    public <T extends TextLayout> T drawText(DrawParams params, String text, RectF textRect,
                                             float charSpace, float lineSpace, AutoReturnMode autoReturnMode,
                                             HorizontalAlignment horAlignment, VerticalAlignment verAlignment) {
        // This TextLayout constructor uses the values as given, with no millimetre-to-printer
        // conversion, unlike the getLayout overloads.
        TextLayout layout = new TextLayout(params.paint, text,
                charSpace, lineSpace, autoReturnMode, horAlignment, verAlignment,
                textRect.width(), textRect.height());
        // The layout is drawn at the rectangle's top-left corner and then returned, so callers can
        // read the arrangement.
        layout.draw(params.canvas, params.paint, textRect.left, textRect.top);
        // The object is always a FontControl.TextLayout, so T must be that type, or a supertype of
        // it, for the caller's assignment to succeed.
        return (T)layout;
    }

    public <T extends TextLayout> T getLayout(Paint textPaint, String text, boolean bCharSpace, boolean bLineSpace,
                                              boolean bHorAlignment, boolean bWidth) {
        // The width flag selects getWidth() or 0; wrapping and vertical alignment are off, and the
        // height is 0.
        return getLayout(textPaint, text, bCharSpace, bLineSpace, false, bHorAlignment, false, bWidth, false);
    }

    public <T extends TextLayout> T getLayout(Paint textPaint, String text, boolean bCharSpace, boolean bLineSpace, boolean bHorAlignment, float rectWidth) {
        // Takes an explicit width in millimetres; wrapping and vertical alignment are off, and the
        // height is 0.
        return getLayout(textPaint, text, bCharSpace, bLineSpace, false, bHorAlignment, false, rectWidth, 0);
    }

    public <T extends TextLayout> T getLayout(Paint textPaint, String text, boolean bCharSpace, boolean bLineSpace,
                                              boolean bAutoReturnMode, boolean bHorAlignment,
                                              boolean bVerAlignment, boolean bWidth, boolean bHeight) {
        // All spacings and sizes here are millimetres, and the environment-aware TextLayout
        // constructor converts them to printer units. Character spacing uses getCharSpace, not
        // getActualCharSpace, so Stretch does not zero it here. Line spacing goes through
        // getActualLineSpace with this paint.
        return (T)new TextLayout(getEnvironmentManager(), textPaint, text, bCharSpace ? getCharSpace() : 0, bLineSpace ? getActualLineSpace(textPaint) : 0,
                bAutoReturnMode ? getAutoReturn() : AutoReturnMode.None,
                bHorAlignment ? getHorizontalAlignment() : HorizontalAlignment.Left,
                bVerAlignment ? getVerticalAlignment() : VerticalAlignment.Top,
                bWidth ? getWidth() : 0, bHeight ? getHeight() : 0);
    }

    public <T extends TextLayout> T getLayout(Paint textPaint, String text, boolean bCharSpace, boolean bLineSpace,
                                              boolean bAutoReturnMode, boolean bHorAlignment, boolean bVerAlignment, float rectWidth, float rectHeight) {
        // Same as the flag-based overload, but with caller-given millimetre width and height.
        return (T)new TextLayout(getEnvironmentManager(), textPaint, text, bCharSpace ? getCharSpace() : 0, bLineSpace ? getActualLineSpace(textPaint) : 0,
                bAutoReturnMode ? getAutoReturn() : AutoReturnMode.None,
                bHorAlignment ? getHorizontalAlignment() : HorizontalAlignment.Left,
                bVerAlignment ? getVerticalAlignment() : VerticalAlignment.Top,
                rectWidth, rectHeight);
    }

    /**
     * 获取绘制指定 {@link DrawResult} 的内容项的 {@link Paint} 对象。
     *
     * @param drawResult 绘制结果。
     * @return 返回内容项的 {@link Paint} 对象。
     */
    @Override
    protected Paint getContentPaint(DrawResult drawResult) {
        // The base class prepares a fresh TextPaint for this draw result; the font settings below
        // are applied on top of it.
        Paint paint = super.getContentPaint(new TextPaint(), drawResult);

        IFontManager fontManager = getEnvironmentManager().getGlobalManager();

        if (fontManager != null) {
            // 设置指定名称的字体，找不到时使用默认字体。
            Typeface typeface = fontManager.getFontTypeface(this, getFontName());
            // The default font is tried only when it is non-empty and differs from the requested
            // name, which avoids repeating the same lookup. If both lookups fail, the paint keeps
            // its existing typeface.
            if (typeface == null && !DzString.isEmpty(sDefaultFontName) && !sDefaultFontName.equalsIgnoreCase(getFontName())) {
                typeface = fontManager.getFontTypeface(this, sDefaultFontName);
            }
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        }

        // 设置字体大小，不小于最小字体。
        float minFontSize = getEnvironmentManager().MM2Printer(sMinFontHeight);
        // Any height below 3 points is raised to sMinFontHeight, with both values converted to
        // printer units before comparing.
        paint.setTextSize(Math.max(getEnvironmentManager().MM2Printer(getFontHeight()), minFontSize));
        // 加粗。
        paint.setFakeBoldText(getFontBold());
        // 倾斜。
        paint.setTextSkewX(getFontItalic() ? -0.25f : 0);
        // 下划线。
        paint.setUnderlineText(getFontUnderline());
        // 删除线。
        paint.setStrikeThruText(getFontStrikeout());

        // 线性文本。
        paint.setLinearText(true);
        // 设置绘制对齐方式为左对齐。
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    /**
     * Adapts the utils TextLayout: the environment-aware constructor converts millimetre inputs to
     * printer units, and the other passes every value through unchanged.
     */
    public static class TextLayout extends com.syrovia.editor.label.utils.TextLayout {
        public TextLayout(EnvironmentManager environmentManager, Paint textPaint, String text, float charSpace, float lineSpace, AutoReturnMode autoReturnMode, HorizontalAlignment horAlignment, VerticalAlignment verAlignment, float rectWidth, float rectHeight) {
            super(textPaint, text, MM2Printer(environmentManager, sMinFontHeight), MM2Printer(environmentManager, charSpace), MM2Printer(environmentManager, lineSpace), autoReturnMode, horAlignment, verAlignment,
                    MM2Printer(environmentManager, rectWidth), MM2Printer(environmentManager, rectHeight));
        }

        public TextLayout(Paint textPaint, String text, float charSpace, float lineSpace, AutoReturnMode autoReturnMode, HorizontalAlignment horAlignment, VerticalAlignment verAlignment, float rectWidth, float rectHeight) {
            super(textPaint, text, sMinFontHeight, charSpace, lineSpace, autoReturnMode, horAlignment, verAlignment, rectWidth, rectHeight);
        }

        public static float MM2Printer(EnvironmentManager environmentManager, float mmValue) {
            // Only positive infinity exceeds Float.MAX_VALUE, so an infinite size is kept as is
            // instead of being converted.
            return mmValue > Float.MAX_VALUE ? mmValue : environmentManager.MM2Printer(mmValue);
        }
    }
}
