/*
 * Wraps a DzFloat length for the label editor. It reports three decimals as its own precision
 * through getDecimalLength, while the shown text is built with two decimals. Every instance
 * formatter goes through toShown(ShownType). The static helpers pass one of the two fixed decimal
 * counts to DzFloat's static toString, equals and compare. The range-hint helpers fill a resource
 * template with a minimum, a maximum and a unit, which defaults to the millimetre hint string.
 */
package com.syrovia.editor.label.utils;

import com.syrovia.common.DzConfig;
import com.syrovia.common.DzFloat;
import com.syrovia.editor.label.R;
import com.syrovia.view.DzResource;

// 保存时使用3位小数
public class EditorLength extends DzFloat {
	public static final int ShownDecimalLength = 2;	// 显示时统一的小数位数
	public static final int SavedDecimalLength = 3;

	/**
	 * Instance field resolved from resources when each object is built, so sZero also looks the
	 * unit up once at class load.
	 */
	public String PostfixMM = " " + DzResource.getString(R.string.str_mm);

	@Override
	public int getDecimalLength() {
		// Overrides the count DzFloat asks for, so this type reports 3 places even though the
		// shown text uses ShownDecimalLength.
		return SavedDecimalLength;
	}

	/**
	 * Shared instance built by the no-argument constructor.
	 */
	public static final EditorLength sZero = new EditorLength();

	public EditorLength() {
		super();
	}

	public EditorLength(double d) {
		super(d);
	}

	public EditorLength(float f) {
		super(f);
	}

	public EditorLength(DzFloat other) {
		super(other);
	}

	public EditorLength(Object val) {
		// Arbitrary input is first converted by DzFloat.parse, then copied through the DzFloat
		// constructor.
		super(DzFloat.parse(val));
	}

	public enum ShownType {
		Simple,
		Normal,
		Normal_MM
	}

	/**
	 * Text is first produced at ShownDecimalLength places. Simple strips trailing zeros only when
	 * a '.' appears after the first character, so integer text such as "100" keeps its zeros,
	 * while "1.50" becomes "1.5" and "2.00" becomes "2." and then "2". Normal returns the text
	 * unchanged, and Normal_MM appends PostfixMM.
	 */
	public String toShown(ShownType type) {
		String s = super.toString(ShownDecimalLength);
		switch (type) {
			case Simple:
				if (s.indexOf('.') > 0) { // 去掉小数末尾的0
					while (s.endsWith("0")) {
						s = s.substring(0, s.length() - 1);
					}
					if (s.endsWith(".")) {
						s = s.substring(0, s.length() - 1);
					}
				}
				break;
			case Normal:
				break;
			case Normal_MM:
				s += PostfixMM; // mm
				break;
		}
		return s;

	}


	/**
	 * 输入框时的方式，无字符后缀
	 */
	public String toInput() {
		return toShown(ShownType.Simple);
	}

	/**
	 * 显示的方式
	 */
	public String toShown() {
		return toShown(ShownType.Normal_MM);
	}

	/**
	 * 数字方式，按显示的小数位数显示，无字符后缀
	 */
	public String toNormal() {
		return toShown(ShownType.Normal);
	}

	/**
	 * Static formatting passes SavedDecimalLength for stored text and ShownDecimalLength for shown
	 * text to DzFloat's toString(value, digits).
	 */
	public static String toString(float val) {
		return toString(val, SavedDecimalLength);
	}

	public static String toString(double val) {
		return toString(val, SavedDecimalLength);
	}

	public static String toShown(float val) {
		return toString(val, ShownDecimalLength);
	}

	public static String toShown(double val) {
		return toString(val, ShownDecimalLength);
	}

	/**
	 * 放入 长度描述 比如 长度为1-5，这里弹窗就是 提示用户 长度【1】至【5】 之间.
	 *
	 * @param min
	 * @param max
	 */
	public static String getRangeHint(final int min, final int max) {
		// Concatenating with "" always yields a String for the unit argument, even when the lookup
		// result is null.
		return getRangeHint(min, max, "" + DzConfig.getString(R.string.DzLabelEditor_general_hint_mm));
	}

	/**
	 * 国际化 提示[%d] 和 【%d】的 前后内容
	 *
	 * @param minSize
	 * @param maxSize
	 * @param sizeUnit
	 */
	public static String getRangeHint(final int minSize, final int maxSize, final String sizeUnit) {
		// Each overload picks the template that matches its argument type: the int version uses
		// range_hint, the double version range_hint_f, and the String version range_hint_s.
		return DzResource.getString(R.string.DzLabelEditor_length_range_hint, minSize, maxSize, sizeUnit);
	}

	public static String getRangeHint(final double min, final double max) {
		return getRangeHint(min, max, "" + DzConfig.getString(R.string.DzLabelEditor_general_hint_mm));
	}

	public static String getRangeHint(final double minSize, final double maxSize, final String sizeUnit) {
		return DzResource.getString(R.string.DzLabelEditor_length_range_hint_f, minSize, maxSize, sizeUnit);
	}

	public static String getRangeHint(final String minSize, final String maxSize) {
		return getRangeHint(minSize, maxSize, "" + DzConfig.getString(R.string.DzLabelEditor_general_hint_mm));
	}

	public static String getRangeHint(final String minSize, final String maxSize, final String sizeUnit) {
		return DzResource.getString(R.string.DzLabelEditor_length_range_hint_s, minSize, maxSize, sizeUnit);
	}

	/**
	 * Equality and ordering are judged at SavedDecimalLength, that is 3 decimals, through
	 * DzFloat's static versions.
	 */
	public static boolean equals(double a, double b) {
		return equals(a, b, SavedDecimalLength);
	}

	public static boolean equals(float a, float b) {
		return equals(a, b, SavedDecimalLength);
	}

	public static int compare(double a, double b) {
		return compare(a, b, SavedDecimalLength);
	}

	public static int compare(float a, float b) {
		return compare(a, b, SavedDecimalLength);
	}


}
