/*
 * Line element for a label, drawn inside its box as a filled bar, alternating dash segments or a
 * corner-to-corner diagonal, according to pLineType and pDashGap. In XML the line is stored as two
 * end points instead of position and size. On load, serializeProperties turns x1, y1, x2 and y2
 * into X, Y, width and height. On save, serializeBody rebuilds the end points, and needSerialize
 * keeps position, size and alignment out of the normal property output. CREATOR ties the class to
 * the Line tag.
 */
package com.syrovia.editor.label.control;

import android.graphics.Color;
import android.graphics.Paint;

import com.syrovia.common.DzFloat;
import com.syrovia.data.DzTagObject;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.utils.EditorLength;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 线条控件类
 */
public class LineControl extends BaseControl {

    /**
     * 线条控件的构造函数。
     * @param environmentManager 环境管理器
     */
    public LineControl(EnvironmentManager environmentManager) {
        super(environmentManager);
    }

    /**
     * 此控件的默认宽度。
     */
    @Override
    public double defaultWidth() {
        // Expects the root container's root control to be a LabelControl, otherwise the cast
        // throws. A line whose parent does not arrange it gets 40% of the label width for the
        // default horizontal layout, 80% for vertical, and otherwise 60% of the shorter side; a 50
        // by 30 label in neither layout gives 18. When the parent arranges it, a fixed 10 is used.
        if (!parentArrangePositionOrDimension()) {
            LabelControl labelControl = (LabelControl) getRootContainer().getRootControl();
            return labelControl.defaultHorizontalLayout()
                    ? labelControl.getLabelWidth() * 0.4
                    : labelControl.defaultVerticallayout()
                    ? labelControl.getLabelWidth() * 0.8
                    : Math.min(labelControl.getLabelWidth(), labelControl.getLabelHeight()) * 0.6;
        } else {
            return 10.0;
        }
    }

    /**
     * 此控件的默认高度。0.5毫米。
     */
    @Override
    public double defaultHeight() {
        return 0.5;
    }

    /**
     * Redeclares the inherited width and height keys for this class with line-specific defaults of
     * 10 and 0.5.
     */
    public static final DzProperty pWidth = new DzProperty(LineControl.class, BaseControl.pWidth, 10.0);

    public static final DzProperty pHeight = new DzProperty(LineControl.class, BaseControl.pHeight, 0.5);

    /**
     * 线型的枚举类型。
     */
    public static enum LineType {
        /** 连续线。 */
        Solid,

        /** 虚线。 */
        Dash,

        /** 左下角到右上角。 */
        LB_RT,

        /** 左上角到右下角。 */
        LT_RB;
    }

    /**
     * 线条类型属性。
     */
    public static final DzProperty pLineType = new DzProperty(LineControl.class, "type;lineType", LineType.values(), LineType.Solid, 4130);

    public LineType getLineType() {
        return getEnum(LineType.values(), pLineType);
    }

    public boolean setLineType(LineType lineType) {
        return setValue(pLineType, lineType);
    }

    /**
     * 虚线间距的属性。
     */
    public static final DzProperty pDashGap = new DzProperty(LineControl.class, "dashGap", 1.0, 4098);

    public float getDashGap() {
        return getFloat(pDashGap);
    }

    public boolean setDashGap(float dashGap) {
        return setFloat(pDashGap, dashGap);
    }

    public boolean setDashGap(double dashGap) {
        return setFloat(pDashGap, dashGap);
    }

    @Override
    protected void drawContent(DrawParams params) {
        super.drawContent(params);

        // FILL is used for the rectangles; the diagonals use the stroke width set in their
        // branches.
        params.paint.setStyle(Paint.Style.FILL);

        // A gap below 0.01 mm falls back to the solid rectangle instead.
        if (getLineType() == LineType.Dash && getDashGap() >= 0.01f) {
            float gap = getEnvironmentManager().MM2Printer(getDashGap());

            // 交替绘制前景色与背景色的线段。
            for (float x = 0, step = gap, color = 1; x < params.width; x += step, color = color != 0 ? 0 : 1) {
                // Segments of one gap length alternate, starting with the foreground. Printing
                // uses black and white; on screen the first foreground and background colours are
                // used. With width 10 and gap 3, segments start at 0, 3, 6 and 9, and the last is
                // clipped to end at 10.
                params.paint.setColor(color != 0 ? (params.drawResult == DrawResult.Print ? Color.BLACK : getForegroundColor(false)[0]) : (params.drawResult == DrawResult.Print ? Color.WHITE : getBackgroundColor(false)[0]));
                params.canvas.drawRect(x, 0, Math.min(x + step, params.width), params.height, params.paint);
            }
        } else if (getLineType() == LineType.LB_RT) {
            // Diagonals are stroked 0.5 mm wide, converted to printer units.
            params.paint.setStrokeWidth(getEnvironmentManager().MM2Printer(0.5));
            params.canvas.drawLine(0, params.height, params.width, 0, params.paint);
        } else if (getLineType() == LineType.LT_RB) {
            params.paint.setStrokeWidth(getEnvironmentManager().MM2Printer(0.5));
            params.canvas.drawLine(0, 0, params.width, params.height, params.paint);
        } else {
            // Solid lines, and dashes whose gap is too small, fill the whole control area.
            params.canvas.drawRect(0, 0, params.width, params.height, params.paint);
        }
    }

    @Override
    protected int[] getBackgroundColor(boolean fixedColor) {
        // With fixedColor, anti-colour gives black and otherwise white. Without it, the background
        // is transparent unless anti-colour is on, in which case the base colours are used.
        if (fixedColor) {
            return getAntiColor() ? new int[]{ Color.BLACK } : new int[]{ Color.WHITE };
        } else {
            return getAntiColor() ? super.getBackgroundColor(false) : new int[]{ Color.TRANSPARENT };
        }
    }

    @Override
    public void serializeProperties(Iterable<DzTagObject> properties) throws XmlPullParserException {
        super.serializeProperties(properties);

        // Reads the end-point values collected while parsing; missing or unparseable ones count as
        // 0, so x1 5 and x2 25 give X 5 and width 20.
        float x1 = DzFloat.parse(popDummyString("x1"), 0.0F);
        float y1 = DzFloat.parse(popDummyString("y1"), 0.0F);
        float x2 = DzFloat.parse(popDummyString("x2"), 0.0F);
        float y2 = DzFloat.parse(popDummyString("y2"), 0.0F);

        setFloat(pX, x1);
        setFloat(pY, y1);
        // Size is the difference between the end points, so an end point left of or above the
        // start gives a negative size.
        setFloat(pWidth, x2 - x1);
        setFloat(pHeight, y2 - y1);
    }

    @Override
    public void serializeBody(XmlSerializer serializer, String nameSpace, Iterable<DzProperty> properties) throws IOException {
        // End points are position plus stored width and height, the inverse of
        // serializeProperties, and are written before the base body.
        DzSerializer.serializeText(serializer, "x1", EditorLength.toString(getX()), nameSpace);
        DzSerializer.serializeText(serializer, "y1", EditorLength.toString(getY()), nameSpace);
        DzSerializer.serializeText(serializer, "x2", EditorLength.toString(getX() + getFloat(pWidth)), nameSpace);
        DzSerializer.serializeText(serializer, "y2", EditorLength.toString(getY() + getFloat(pHeight)), nameSpace);

        super.serializeBody(serializer, nameSpace, properties);
    }

    @Override
    protected boolean needSerialize(DzProperty property) {
        // Position and size are written as the end-point elements instead; alignment is also left
        // out for lines.
        return (property == pX || property == pY || property == pWidth || property == pHeight
                || property == pHorAlignment || property == pVerAlignment) ? false : super.needSerialize(property);
    }

    /**
     * 用于此类的Creator。
     */
    protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(LineControl.class, new DzSerializer.DzSerializeClass() {

        @Override
        public String getTagName() {
            return "Line";
        }

        @Override
        public Object createInstance(DzSerializer.DzEnvironment pEnv) {
            // Casts the serializer environment to EnvironmentManager; any other environment type
            // throws ClassCastException.
            return new LineControl((EnvironmentManager) pEnv);
        }

    });

    @Override
    public DzFactory.ClassCreator getCreator() {
        return CREATOR;
    }

}
