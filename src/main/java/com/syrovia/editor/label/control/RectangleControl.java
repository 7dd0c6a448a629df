/*
 * Draws a rectangle, rounded rectangle, ellipse or circle outline, optionally filled, within the
 * control's box. The geometry is inset by half the stroke width, so the whole stroke stays inside
 * the bounds. Default size, line width and corner radius derive from the label's size and layout.
 * Line and corner widths are kept as whole multiples of DefaultLineWidth.
 */
package com.syrovia.editor.label.control;

import android.graphics.Paint;
import android.graphics.RectF;

import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.manager.EnvironmentManager;

public class RectangleControl extends BaseControl {

	/**
	 * 矩形控件属性：默认宽度（默认值10）
	 */
	public static final DzProperty pWidth = new DzProperty(RectangleControl.class, BaseControl.pWidth, 10d);

	/**
	 * 矩形控件属性：默认高度（默认值10）
	 */
	public static final DzProperty pHeight = new DzProperty(RectangleControl.class, BaseControl.pHeight, 10d);

	/**
	 * 矩形控件属性：类型（默认值RectangleType.Rectangle），属性名兼容type和rectangleType
	 */
	public static final DzProperty pRectangleType = new DzProperty(RectangleControl.class, "type;rectangleType", RectangleType.values(), RectangleType.Rectangle, 4130);

	/**
	 * 矩形控件属性：线宽（默认值DefaultLineWidth，毫米单位）
	 */
	public static final float DefaultLineWidth = 0.25F;
	/**
	 * The literal 0.25f equals DefaultLineWidth, so the stored default is one line-width unit in
	 * millimetres.
	 */
	public static final DzProperty pLineWidth = new DzProperty(RectangleControl.class, "lineWidth", 0.25f, 4098);

	/**
	 * 矩形控件属性：圆角宽度（默认值1，毫米单位）
	 */
	public static final DzProperty pCornerWidth = new DzProperty(RectangleControl.class, "cornerWidth", 1d, 4098);

	/**
	 * 矩形控件属性：填充（默认值false）
	 */
	public static final DzProperty pFilled = new DzProperty(RectangleControl.class, "filled", false, 4098);

	/**
	 * 矩形控件的样式枚举的类型定义
	 */
	public enum RectangleType {
		/**
		 * The order fixes each constant's ordinal. drawContent draws any unmatched value as a
		 * plain rectangle.
		 */
		Rectangle,
		RoundRectangle,
		Ellipse,
		Circle,
		;
	}

	/**
	 * 矩形控件的构造函数
	 */
	public RectangleControl(EnvironmentManager environmentManager) {
		super(environmentManager);
	}

	/**
	 * Example for a 50 x 30 label: horizontal layout gives 50 * 0.4 = 20 wide by 30 * 0.8 = 24
	 * high, and vertical layout gives 40 wide by 20 high. A custom layout gives 30 * 0.6 = 18 for
	 * both sides.
	 */
	@Override
	public double defaultWidth() {
		double value;

		if (parentArrangePositionOrDimension()) {
			value = 30.0;
		} else {
			LabelControl rootContainer = (LabelControl) getRootContainer().getRootControl();
			if (rootContainer.defaultHorizontalLayout()) {
				// 水平布局，按标签宽度计算
				value = rootContainer.getLabelWidth();

				// 计算矩形宽度
				value *= 0.4;
			} else if (rootContainer.defaultVerticallayout()){
				// 垂直布局，按标签宽度计算
				value = rootContainer.getLabelWidth();

				// 计算矩形宽度
				value *= 0.8;
			} else {
				// 自定义布局，按标签宽度和标签高度中较小的值计算
				value = Math.min(rootContainer.getLabelWidth(), rootContainer.getLabelHeight());

				// 计算矩形宽度
				value *= 0.6;
			}
		}

		return value;
	}

	@Override
	public double defaultHeight() {
		double value;

		if (parentArrangePositionOrDimension()) {
			value = 30.0;
		} else {
			LabelControl rootContainer = (LabelControl) getRootContainer().getRootControl();
			if (rootContainer.defaultHorizontalLayout()) {
				// 水平布局，按标签高度计算
				value = rootContainer.getLabelHeight();

				// 计算矩形高度
				value *= 0.8;
			} else if (rootContainer.defaultVerticallayout()) {
				// 垂直布局，按标签宽度计算
				value = rootContainer.getLabelWidth();

				// 计算矩形高度
				value *= 0.4;
			} else {
				// 自定义布局，按标签宽度和标签高度中较小的值计算
				value = Math.min(rootContainer.getLabelWidth(), rootContainer.getLabelHeight());

				// 计算矩形高度
				value *= 0.6;
			}
		}

		return value;
	}

	/**
	 * Example: a smaller default side of 20 gives 20 * 0.04 / 0.25 = 3.2, floored to 3, so 0.75
	 * mm. A side of 5 gives 0.8, floored to 0, raised to 1, so 0.25 mm.
	 */
	public double defaultLineWidth() {
		// 取宽高较小值的0.04倍，按默认线宽为单位向下取整
		int w = (int) Math.floor(Math.min(defaultWidth(), defaultHeight()) * 0.04 / DefaultLineWidth);

		// 保证默认线宽不低于1个单位
		w = Math.max(1, w);

		return w * DefaultLineWidth;
	}

	/**
	 * Example: a smaller default side of 20 gives 20 * 0.1 / 0.25 = 8, so 2.0 mm. A side below 2.5
	 * gives 0 and a square corner.
	 */
	public double defaultCornerWidth() {
		// 取宽高较小值的0.1倍，按默认线宽为单位向下取整
		int w = (int) Math.floor(Math.min(defaultWidth(), defaultHeight()) * 0.1 / DefaultLineWidth);

		// 保证默认圆角大小不小于0
		w = Math.max(0, w);

		return w * DefaultLineWidth;
	}

	/**
	 * 获取矩形控件的样式枚举值
	 */
	public RectangleType getRectangleType() {
		return getEnum(RectangleType.values(), pRectangleType);
	}

	/**
	 * 设置矩形控件的样式枚举值
	 */
	public boolean setRectangleType(RectangleType value) {
		return setValue(pRectangleType, value);
	}

	/**
	 * 获取矩形控件的线宽，毫米为单位
	 */
	public float getLineWidth() {
		return getFloat(pLineWidth);
	}

	/**
	 * 设置矩形控件的线宽，毫米为单位
	 */
	public boolean setLineWidth(float value) {
		return setFloat(pLineWidth, value);
	}

	/**
	 * 设置矩形控件的线宽，毫米为单位
	 */
	public boolean setLineWidth(double value) {
		// The double overload stores the value in the same float property as the float overload.
		return setFloat(pLineWidth, value);
	}

	/**
	 * 获取矩形控件的圆角宽度，毫米为单位
	 */
	public float getCornerWidth() {
		return getFloat(pCornerWidth);
	}

	/**
	 * 设置矩形控件的圆角宽度，毫米为单位
	 */
	public boolean setCornerWidth(float value) {
		return setFloat(pCornerWidth, value);
	}

	/**
	 * 设置矩形控件的圆角宽度，毫米为单位
	 */
	public boolean setCornerWidth(double value) {
		return setFloat(pCornerWidth, value);
	}

	/**
	 * 获取矩形控件是否带填充的布尔值
	 */
	public boolean getFilled() {
		return getBoolean(pFilled);
	}

	/**
	 * 设置矩形控件是否带填充的布尔值
	 */
	public boolean setFilled(boolean value) {
		return setBoolean(pFilled, value);
	}

	@Override
	protected void drawContent(DrawParams params) {
		super.drawContent(params);
		EnvironmentManager em = getEnvironmentManager();
		// The width is converted from millimetres to printer units before stroking. Halving it
		// afterwards insets every shape so a stroke centred on the path stays inside the box.
		float lineWidth = em.MM2Printer(getLineWidth());
		params.paint.setStrokeWidth(lineWidth);
		// Filled shapes use FILL_AND_STROKE, so the outline width still applies around the fill.
		params.paint.setStyle(getFilled() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		lineWidth /= 2;
		switch (getRectangleType()) {
			default:
			case Rectangle: {
				params.canvas.drawRect(lineWidth, lineWidth, params.width - lineWidth, params.height - lineWidth, params.paint);
			} break;

			case RoundRectangle: {
				// The same radius is used on both axes, converted from millimetres.
				float radius = em.MM2Printer(getCornerWidth());
				params.canvas.drawRoundRect(new RectF(lineWidth, lineWidth, params.width - lineWidth, params.height - lineWidth), radius, radius, params.paint);
			} break;

			case Ellipse: {
				params.canvas.drawOval(new RectF(lineWidth, lineWidth, params.width - lineWidth, params.height - lineWidth), params.paint);
			} break;

			case Circle: {
				// The circle is centred, and its radius is half the shorter side minus half the
				// stroke. A 100 x 60 box with a 4-unit stroke gives r = 30 - 2 = 28.
				float r = Math.min(params.width / 2, params.height / 2) - lineWidth;
				params.canvas.drawCircle(params.width / 2, params.height / 2, r, params.paint);
			} break;
		}
	}

	/**
	 * 是否需要序列化属性值
	 */
	@Override
	protected boolean needSerialize(DzProperty property) {
		// Alignment is skipped when serializing this control.
		if (property == pHorAlignment || property == pVerAlignment) {
			// 水平对齐方式和垂直对齐方式不需要序列化
			return false;
		}

		return super.needSerialize(property);
	}

	/**
	 * 获取矩形控件的创建回调对象
	 */
	@Override
	public DzFactory.ClassCreator getCreator() {
		return CREATOR;
	}

	/**
	 * 矩形控件的创建回调对象
	 */
	protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(RectangleControl.class, new DzSerializer.DzSerializeClass() {
		@Override
		public String getTagName() {
			// Any of these semicolon-separated tags creates a RectangleControl, including the
			// Circle and Ellipse names.
			return "Rectangle;Rect;Circle;Ellipse";
		}

		@Override
		public Object createInstance(DzSerializer.DzEnvironment environmentManager) {
			return new RectangleControl((EnvironmentManager) environmentManager);
		}
	});
}
