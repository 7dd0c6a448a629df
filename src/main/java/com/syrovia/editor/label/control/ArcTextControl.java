/*
 * Defines a text control that lays its text along a circle, with its box size, font height and
 * line width derived from the label's dimensions. Layout goes to ArcTextLayout, fed with the
 * control's size, line width, font height, the alignment ordinal and the getAntiColor flag, and
 * the background is filled as a circle. Straight-text properties such as alignments, spacings,
 * auto return and auto height are not serialized for this class. A newly created control resizes
 * itself to the default square in endInit, and CREATOR registers the class under the tag "ArcText"
 * for the serializer.
 */
package com.syrovia.editor.label.control;

import android.graphics.Paint;

import com.syrovia.common.DzConfig;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.R;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.utils.ArcTextLayout;
import com.syrovia.editor.label.utils.FontPoundList;

public class ArcTextControl extends TextControl {
    @Override
    public double defaultWidth() {
        // The root control must be a LabelControl or the cast throws. A horizontal label uses 60%
        // of the label height, a vertical one 60% of the label width, otherwise 40% of the smaller
        // side; e.g. a 40 x 30 label that is neither gets min(40, 30) * 0.4 = 12.
        LabelControl labelControl = (LabelControl) getRootContainer().getRootControl();
        double ratio = 0.6;
        double result;
        if (labelControl.defaultHorizontalLayout()) {
            result = labelControl.getLabelHeight();
        } else if (labelControl.defaultVerticallayout()) {
            result = labelControl.getLabelWidth();
        } else {
            result = Math.min(labelControl.getLabelWidth(), labelControl.getLabelHeight());
            ratio = 0.4;
        }
        return result * ratio;
    }

    @Override
    public double defaultHeight() {
        // Height equals width so the arc is laid out in a square box.
        return defaultWidth();
    }

    @Override
    public double defaultFontHeight() {
        // With automatic font height off, the globally configured height is used when positive,
        // else sDefaultFontSize; with it on, 15% of the default height goes to
        // FontPoundList.validMM, e.g. a height of 12 passes 1.8.
        if (!EnvironmentManager.sGlobalEnvironmentManager.getAutoFontHeight())
            return EnvironmentManager.sGlobalEnvironmentManager.getFontHeight() > 0 ? EnvironmentManager.sGlobalEnvironmentManager.getFontHeight() : sDefaultFontSize;
        return FontPoundList.validMM((float) (defaultHeight() * 0.15));
    }

    /**
     * 默认线宽：高度的4%，按0.25取整，最小0.25。
     */
    public float defaultLineWidth() {
        // Example: height 30 gives 30 * 0.04 / 0.25 = 4.8, floored to 4, times 0.25 = 1.0; any
        // height below 6.25 floors under 1 and is raised to the 0.25 minimum.
        return (float) (Math.max(1, (int) Math.floor(defaultHeight() * 0.04 / 0.25)) * 0.25);
    }

    @Override
    public boolean setAutoHeight(boolean value) {
        return super.setAutoHeight(value);
    }

    @Override
    public String getEmptyContent() {
        return DzConfig.getString(R.string.DzLabelEditor_empty_text_hint);
    }

    /**
     * 获取最终显示的内容
     */
    @Override
    protected String getFinallyShownContent(boolean sortChs) {
        // The sortChs argument is not used here; the shown content is returned as it is.
        return getShownContent();
    }

    @Override
    protected void drawBackground(DrawParams params) {
        // Only the first of the background colors is used. The radius is half the smaller side
        // less half the line width, so a 20 x 20 box with line width 1 gets r = 9.5, centered in
        // the box.
        Paint bkPaint = new Paint();
        bkPaint.setStyle(Paint.Style.FILL);
        bkPaint.setColor(getBackgroundColor(params.drawResult == DrawResult.Print)[0]);
        float r = Math.min(params.width / 2f, params.height / 2f) - getLineWidth() / 2f;
        params.canvas.drawCircle(params.width / 2f, params.height / 2f, r, bkPaint);
    }

    /**
     * 弧形文本对齐方式：<br/>
     * Out：外侧对齐;In：内侧对齐;<br/>
     */
    public enum ArcAlignment {Out, In}

    ;

    /**
     * pArcAlignment属性描述符：文字朝外对齐，文字朝内对齐
     */
    public static final DzProperty pArcAlignment = new DzProperty(ArcTextControl.class, "arcAlignment", ArcAlignment.values(), ArcAlignment.Out, 4098);// 弧形文本排列方式：外侧或内侧对齐

    /**
     * 获取弧形文本的对齐方式。
     */
    public ArcAlignment getArcAlignment() {
        return getEnum(ArcAlignment.values(), pArcAlignment);
    }

    /**
     * 设置弧形文本的对齐方式。
     *
     * @param value 弧形文本的对齐方式。
     */
    public boolean setArcAlignment(ArcAlignment value) {
        return setValue(pArcAlignment, value);
    }

    @Override
    public <T extends TextLayout> T getLayout(Paint paint, String text, boolean forContentW, boolean forContentH, boolean clipFont, boolean mirror, boolean ignoreBorder, boolean supportCCW, boolean forTest) {
        // A new ArcTextLayout is built on every call. The alignment is passed as its ordinal, Out
        // as 0 and In as 1, so reordering ArcAlignment changes what the layout receives; the seven
        // boolean flags of this method are not passed on.
        return (T) new ArcTextLayout(getEnvironmentManager(), paint, text,
                0f, 0f, getLineWidth(),
                getWidth(), getHeight(),
                getFontHeight(), getArcAlignment().ordinal(), getAntiColor());
    }

    @Override
    protected boolean needSerialize(DzProperty prop) {
        // These inherited straight-text properties are never written for an arc text; every other
        // property falls back to the parent's decision.
        if (prop == pHorAlignment
                || prop == pVerAlignment
                || prop == pCharSpace
                || prop == pAutoReturn
                || prop == pAutoHeight
                || prop == pLineSpace
                ) {
            return false;
        }
        return super.needSerialize(prop);
    }

    @Override
    public void endInit(boolean loading) {
        super.endInit(loading);
        // Only a freshly created control with an environment takes the default size; while
        // loading, the saved width and height are kept.
        if (!loading && getEnvironmentManager() != null) {
            setWidth(defaultWidth());
            setHeight(defaultHeight());
        }
    }

    /**
     * 获取弧形文本控件构建器。
     */
    @Override
    public DzFactory.ClassCreator getCreator() {
        return CREATOR;
    }

    /**
     * pHeight属性描述符：设置弧形文字的高度
     */
    public static final DzProperty pHeight = new DzProperty(ArcTextControl.class, BaseControl.pHeight, 20d);

    /**
     * pAutoHeight属性描述符：设置弧形文字是否自适应高度
     */
    public static final DzProperty pAutoHeight = new DzProperty(ArcTextControl.class, FontControl.pAutoHeight, false);// 自动高度

    /**
     * Pairs the class with the serializer tag "ArcText" and builds instances from the serializer's
     * environment, which must be an EnvironmentManager or the cast throws.
     */
    protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(ArcTextControl.class,
            new DzSerializer.DzSerializeClass() {
                @Override
                public String getTagName() {
                    return "ArcText";
                }

                @Override
                public Object createInstance(DzSerializer.DzEnvironment environment) {
                    return new ArcTextControl((EnvironmentManager) environment);
                }
            });

    /**
     * Fetched once when the class initializes, whereas getEmptyContent calls DzConfig.getString on
     * every call.
     */
    public static final String sEmptyHintContent = DzConfig.getString(R.string.DzLabelEditor_empty_text_hint);

    /**
     * 构造函数，创建弧形文本对象。
     *
     * @param environment 环境控制器
     */
    public ArcTextControl(EnvironmentManager environment) {
        super(environment);
    }

}
