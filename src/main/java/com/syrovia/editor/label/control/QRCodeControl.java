/*
 * Encodes the control's shown text as a QR Code, PDF417 or DataMatrix symbol and draws it as a
 * bitmap fitted into the control's box. The stored properties are turned into an encoder hint map
 * by encode(), and createBitmap then paints the resulting matrix with colours that depend on
 * printing versus preview and on anti-colour mode. On-screen bitmaps are cached per colour key in
 * mCachedBitmapMap. updateCache drops the current entry and re-encodes to recompute the minimum
 * size after most property changes. Raw bytes set through setQrRawBytes are passed to the QR
 * encoder until setContent replaces the text.
 */
package com.syrovia.editor.label.control;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.syrovia.barcode.encoder.DataMatrixEncoder;
import com.syrovia.barcode.encoder.EncodeResult;
import com.syrovia.barcode.encoder.PDF417Encoder;
import com.syrovia.barcode.encoder.QRCodeEncoder;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzEnum;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.R;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.zxing.EncodeHintType;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 二维码控件
 */
public class QRCodeControl extends ContentControl {
	/**
	 * Returned by getEmptyContent, so a control with no text still encodes and draws this
	 * placeholder.
	 */
	public static final String sEmptyHintContent = DzConfig.getString(R.string.DzLabelEditor_empty_qrcode_hint);

	/**
	 * 获取二维码每个点的最小点数
	 */
	public static final int sMinBarDots = DzConfig.getInteger(R.string.DzLabelEditor_min_bar_dots, 1);

	/**
	 * 二维码控件属性：宽度（默认值10）
	 */
	public static final DzProperty pWidth = new DzProperty(QRCodeControl.class, ContentControl.pWidth, 10.0);

	/**
	 * 二维码控件属性：高度（默认值10）
	 */
	public static final DzProperty pHeight = new DzProperty(QRCodeControl.class, ContentControl.pHeight, 10.0);

	/**
	 * 二维码控件属性：水平对齐方式（默认值HorizontalAlignment.Center）
	 */
	public static final DzProperty pHorAlignment = new DzProperty(QRCodeControl.class, ContentControl.pHorAlignment, HorizontalAlignment.Center);

	/**
	 * 二维码控件属性：垂直对齐方式（默认值VerticalAlignment.Center）
	 */
	public static final DzProperty pVerAlignment = new DzProperty(QRCodeControl.class, ContentControl.pVerAlignment, VerticalAlignment.Center);

	/**
	 * 二维码控件属性：二维码内容留空区域大小（默认值ZoneSize.None）
	 */
	public static final DzProperty pZoneSize = new DzProperty(QRCodeControl.class, "zoneSize", ZoneSize.values(), ZoneSize.None, 2);

	/**
	 * 二维码控件属性：二维码内容纠错级别（默认值Low）
	 */
	public static final DzProperty pEccLevel = new DzProperty(QRCodeControl.class, "eccLevel", EccLevel.values(), EccLevel.Low, 2);

	/**
	 * 二维码控件属性：条码类型（默认值CodeType.QRCode）
	 */
	public static final DzProperty pCodeType = new DzProperty(QRCodeControl.class, "type", CodeType.values(), CodeType.QRCode, 34);

	/**
	 * 二维码控件属性：二维码版本号（默认值0, 1-40有效）
	 */
	public static final DzProperty pQrVersion = new DzProperty(QRCodeControl.class, "version", 0, 2);

	/**
	 * 二维码控件属性：二维码的编码模式（默认值0, 大于0有效）
	 */
	public static final DzProperty pQrMode = new DzProperty(QRCodeControl.class, "mode", 0, 2);

	/**
	 * 二维码控件属性：二维码的掩码模式（默认值-1, 允许值0-7）
	 */
	public static final DzProperty pQrMask = new DzProperty(QRCodeControl.class, "mask", -1, 2);

	/**
	 * 二维码控件属性：二维码的矩阵形状（默认值DMCodeShape.None）
	 */
	public static final DzProperty pDMCodeShape = new DzProperty(QRCodeControl.class, "dmCodeShape", DMCodeShape.values(), DMCodeShape.None, 2);

	/**
	 * 二维码控件属性：二维码的防伪水印模式（默认值-1, 允许值0-4）
	 */
	public static final DzProperty pWaterMarkMode = new DzProperty(QRCodeControl.class, "waterMarkMode", -1, 34);

	/**
	 * 二维码控件属性：二维码的防伪水印种子（默认值0）
	 */
	public static final DzProperty pWaterMarkSeed = new DzProperty(QRCodeControl.class, "waterMarkSeed", 0, 2);

	/**
	 * 二维码控件的留空区域大小枚举的类型定义
	 */
	public enum ZoneSize implements DzEnum.ValueEnum {
		/**
		 * value() is put into the MARGIN hint for QR codes only, so Zone4 passes 4 and None passes
		 * 0.
		 */
		None(0),
		Zone2(2),
		Zone4(4),
		;

		ZoneSize(int value) {
			mValue = value;
		}

		/**
		 * 获取留空区域大小枚举对应的实际留空区域大小
		 */
		@Override
		public int value() {
			return mValue;
		}

		final int mValue;
	}

	/**
	 * 二维码控件的二维码内容纠错级别枚举的类型定义
	 */
	public enum EccLevel implements Serializable {
		/**
		 * Each constant wraps a ZXing ErrorCorrectionLevel that encode() puts into the
		 * ERROR_CORRECTION hint for QR codes only.
		 */
		Low(ErrorCorrectionLevel.L),
		Middle(ErrorCorrectionLevel.M),
		Quality(ErrorCorrectionLevel.Q),
		High(ErrorCorrectionLevel.H),
		;

		EccLevel(ErrorCorrectionLevel level) {
			mLevel = level;
		}

		/**
		 * 获取纠错级别枚举对应的真实纠错级别
		 */
		public ErrorCorrectionLevel level() {
			return mLevel;
		}

		final ErrorCorrectionLevel mLevel;
	}

	/**
	 * 二维码控件的条码类型枚举的类型定义
	 */
	public enum CodeType implements DzEnum.ValueEnum {
		/**
		 * Selects the encoder branch in encode(); drawContent also uses QRCode to choose square
		 * fitting instead of aspect-preserving fitting.
		 */
		QRCode(0),
		PDF417(1),
		DataMatrix(2),
		;

		CodeType(int value) {
			mValue = value;
		}

		/**
		 * 获取条码类型枚举对应的实际条码类型
		 */
		@Override
		public int value() {
			return mValue;
		}

		final int mValue;
	}

	/**
	 * 二维码控件的二维码矩阵形状枚举的类型定义
	 */
	public enum DMCodeShape implements DzEnum.ValueEnum {
		/**
		 * Used only for DataMatrix; None maps to FORCE_NONE, so the encoder is not restricted to
		 * one shape.
		 */
		None(0),
		Square(1),
		Rectangle(2),
		;

		DMCodeShape(int value) {
			mValue = value;
		}

		/**
		 * 获取矩阵形状枚举对应的值
		 */
		@Override
		public int value() {
			return mValue;
		}

		final int mValue;
	}

	/**
	 * 创建二维码控件对象的构造函数
	 */
	public QRCodeControl(EnvironmentManager environmentManager) {
		super(environmentManager);
	}

	/**
	 * Outside a parent-arranged layout, the size is a share of the label. With a horizontal label
	 * 30 high it is 30 * 0.4 = 12; with a custom 50 x 40 label it is 40 * 0.3 = 12. Inside an
	 * arranging parent it is a fixed 10.
	 */
	@Override
	public double defaultWidth() {
		double value;

		if (parentArrangePositionOrDimension()) {
			value = 10.0;
		} else {
			LabelControl rootContainer = (LabelControl) getRootContainer().getRootControl();
			double ratio = 0.4;
			if (rootContainer.defaultHorizontalLayout()) {
				// 水平布局，按标签高度计算
				value = rootContainer.getLabelHeight();
			} else if (rootContainer.defaultVerticallayout()) {
				// 垂直布局，按标签宽度计算
				value = rootContainer.getLabelWidth();
			} else {
				// 自定义布局，按标签宽度和标签高度中较小的值计算
				value = Math.min(rootContainer.getLabelWidth(), rootContainer.getLabelHeight());
				ratio = 0.3;
			}

			value *= ratio;
		}

		return value;
	}

	/**
	 * Same as the default width, so a new control starts square.
	 */
	@Override
	public double defaultHeight() {
		return defaultWidth();
	}

	/**
	 * 获取二维码内容留空区域大小枚举值
	 */
	public ZoneSize getZoneSize() {
		return getEnum(ZoneSize.values(), pZoneSize);
	}

	/**
	 * 设置二维码内容留空区域大小枚举值
	 */
	public boolean setZoneSize(ZoneSize value) {
		return setValue(pZoneSize, value);
	}

	/**
	 * 获取控件的二维码内容纠错级别枚举值
	 */
	public EccLevel getEccLevel() {
		return getEnum(EccLevel.values(), pEccLevel);
	}

	/**
	 * 设置控件的二维码内容纠错级别枚举值
	 */
	public boolean setEccLevel(EccLevel value) {
		return setValue(pEccLevel, value);
	}

	/**
	 * 获取条码类型枚举值
	 */
	public CodeType getCodeType() {
		return getEnum(CodeType.values(), pCodeType);
	}

	/**
	 * 设置条码类型枚举值
	 */
	public boolean setCodeType(int value) {
		return setValue(pCodeType, value);
	}

	/**
	 * 获取二维码版本号，1-40有效，其他无效
	 */
	public int getQrVersion() {
		return getInteger(pQrVersion);
	}

	/**
	 * 设置二维码版本号，1-40有效，其他无效
	 */
	public boolean setQrVersion(int value) {
		return setInteger(pQrVersion, value);
	}

	/**
	 * 获取二维码的编码模式，大于0有效，其他无效
	 */
	public int getQrMode() {
		return getInteger(pQrMode);
	}

	/**
	 * 设置二维码的编码模式，大于0有效，其他无效
	 */
	public boolean setQrMode(int value) {
		return setInteger(pQrMode, value);
	}

	/**
	 * 获取二维码的掩码模式，0-7有效，其他无效
	 */
	public int getQrMask() {
		return getInteger(pQrMask);
	}

	/**
	 * 设置二维码的掩码模式，0-7有效，其他无效
	 */
	public boolean setQrMask(int value) {
		return setInteger(pQrMask, value);
	}

	/**
	 * 获取二维码矩阵形状枚举值
	 */
	public DMCodeShape getDMCodeShape() {
		return getEnum(DMCodeShape.values(), pDMCodeShape);
	}

	/**
	 * 设置二维码矩阵形状枚举值
	 */
	public boolean setDMCodeShape(int value) {
		return setValue(pDMCodeShape, value);
	}

	/**
	 * 获取二维码的防伪水印模式，0-4有效，其他无效
	 */
	public int getWaterMarkMode() {
		return getInteger(pWaterMarkMode);
	}

	/**
	 * 设置二维码的防伪水印模式，0-4有效，其他无效
	 */
	public boolean setWaterMarkMode(int value) {
		return setValue(pWaterMarkMode, value);
	}

	/**
	 * 获取二维码的防伪水印种子
	 */
	public int getWaterMarkSeed() {
		return getInteger(pWaterMarkSeed);
	}

	/**
	 * 设置二维码的防伪水印种子
	 */
	public boolean setWaterMarkSeed(int value) {
		return setValue(pWaterMarkSeed, value);
	}

	/**
	 * 根据指定的字符串内容计算并设置二维码的防伪水印种子
	 */
	public boolean setWaterMarkSeed(String string) {
		// The seed is computed from the string by QRCodeEncoder.calcWaterMarkSeed and stored as an
		// int.
		return setValue(pWaterMarkSeed, QRCodeEncoder.calcWaterMarkSeed(string));
	}

	@Override
	public String getEmptyContent() {
		return sEmptyHintContent;
	}

	@Override
	public boolean setContent(String content) {
		// Captured before clearing, so the call reports a change when raw bytes were dropped even
		// if the text is the same. Stale bytes would otherwise keep overriding the new text in the
		// QR hints.
		boolean changed = mQrRawBytes != null;
		mQrRawBytes = null;
		return super.setContent(content) || changed;
	}

	/**
	 * Either null, a non-empty String or a non-empty byte[]; encode() passes it as the RAWBYTES
	 * hint only for QR codes.
	 */
	protected Object mQrRawBytes; // 二维码内容的原始字节

	/**
	 * 设置二维码内容的原始字节（字符串形式），并通知内容属性已变化
	 */
	public void setQrRawBytes(String value) {
		// An empty string is stored as null. A Set change on pContent is then fired with identical
		// old and new values, so the content-change path runs although the text itself did not
		// change.
		mQrRawBytes = TextUtils.isEmpty(value) ? null : value;
		Object content = getValue(pContent);
		onPropertyChanged(pContent, content, content, DzProvider.ChangedType.Set);
	}

	/**
	 * 设置二维码内容的原始字节，并通知内容属性已变化
	 */
	public void setQrRawBytes(byte[] bytes) {
		// A null or zero-length array is stored as null, so no RAWBYTES hint is added.
		mQrRawBytes = bytes == null || bytes.length <= 0 ? null : bytes;
		Object content = getValue(pContent);
		onPropertyChanged(pContent, content, content, DzProvider.ChangedType.Set);
	}

	@Override
	public void initUndefinedProperty(List<DzProperty> undefinedProperties) {
		// Only the error-correction level and zone size receive explicit defaults here; other
		// undefined properties keep their declared defaults.
		if (undefinedProperties == null) return;

		for (DzProperty property : undefinedProperties) {
			if (property == pEccLevel) {
				// 设置默认的二维码内容纠错级别
				setEccLevel(EccLevel.Low);
			} else if (property == pZoneSize) {
				// 设置默认的二维码内容留空区域大小
				setZoneSize(ZoneSize.None);
			}
		}
	}

	@Override
	public String getShownContent() {
		String result = super.getShownContent();
		// Empty Excel-bound content stays empty instead of showing the placeholder, so encode()
		// returns null and nothing is drawn.
		if (TextUtils.isEmpty(result) && hasBondedData() && getContentType() == ContentType.Excel) {
			// 绑定了表格数据但内容为空，直接返回空内容
			return result;
		}

		if (TextUtils.isEmpty(result)) {
			return getEmptyContent();
		}

		// 是网址时，使用去掉前后空格的字符串
		String trimmed = result.trim();
		if (DzString.isValidURL(trimmed)) {
			return trimmed;
		}

		return result;
	}

	@Override
	protected void drawContent(DrawParams params) {
		super.drawContent(params);

		Bitmap bitmap = drawnPreviewBitmap();
		// On screen the cached preview is reused. Printing and sharing always re-encode, with
		// isForPrint true, so they get the print colours from getForegroundColor and
		// getBackgroundColor.
		if (bitmap == null || params.drawResult == DrawResult.Print || params.drawResult == DrawResult.Share) {
			// 没有预览图，或者打印、分享时，重新生成位图
			EncodeResult result = encode();
			if (result == null || result.matrix == null) {
				bitmap = null;
			} else {
				bitmap = createBitmap(result, params.drawResult == DrawResult.Print || params.drawResult == DrawResult.Share);
			}
		}

		if (bitmap != null) {
			int w, h;
			if (getCodeType().ordinal() == CodeType.QRCode.ordinal()) {
				// 二维码在控件的最大内接正方形内显示
				w = h = (int) (Math.min(params.width, params.height) + 0.0001);
				float s = h / (float) bitmap.getWidth();
				// From 1x to below 2.5x, snap to whole multiples so every module covers the same
				// number of pixels. For example, a 45 px code in a 100 px box gives s = 2.22 and is
				// drawn at 90 px.
				if (s >= 1.0f && s < 2.5f) {
					// 放大倍数小于2.5时，按整数倍缩放
					w = h = bitmap.getWidth() * (int) (s + 0.0001);
				}
			} else {
				// Other symbols fit the box while keeping their own aspect ratio. Example: a 100 x
				// 40 box (ratio 2.5) and a 60 x 20 bitmap (ratio 3) take the width branch, giving
				// w = 100, h = 33 and size 1.67. The snap below then draws it at 60 x 20.
				float angle_ratio = params.width / params.height;
				float bitmap_ratio = bitmap.getWidth() / (float) bitmap.getHeight();
				float size = 0;
				if (angle_ratio > bitmap_ratio) {
					h = (int) (params.height + 0.0001);
					// Multiplying before the integer division keeps the derived side from losing
					// precision to early truncation.
					w = h * bitmap.getWidth() / bitmap.getHeight();
					size = h / (float) bitmap.getHeight();
				} else {
					w = (int) (params.width + 0.0001);
					h = w * bitmap.getHeight() / bitmap.getWidth();
					size = w / (float) bitmap.getWidth();
				}

				// A size below 1 or at least 2.5 keeps the fitted w and h. Sizes in between are
				// reduced to a whole multiple of the bitmap.
				if (size >= 1.0f && size < 2.5f) {
					// 放大倍数小于2.5时，按整数倍缩放
					w = (int) (size + 0.0001) * bitmap.getWidth();
					h = (int) (size + 0.0001) * bitmap.getHeight();
				}
			}

			int x, y;
			// Any unlisted alignment falls through to Center.
			switch (getHorizontalAlignment()) {
				default:
				case Center: x = (int) ((params.width - w) / 2); break;
				case Left: x = 0; break;
				case Right: x = (int) (params.width - w); break;
			}

			switch (getVerticalAlignment()) {
				default:
				case Center: y = (int) ((params.height - h) / 2); break;
				case Top: y = 0; break;
				case Bottom: y = (int) (params.height - h); break;
			}

			// A null source rect draws the whole bitmap scaled into the destination rectangle.
			params.canvas.drawBitmap(bitmap, null, new Rect(x, y, x + w, y + h), params.paint);
		}

		// Only bitmaps made just for this draw are recycled. The cached preview is returned again
		// by drawnPreviewBitmap and must stay usable.
		if (bitmap != null && bitmap != drawnPreviewBitmap()) {
			bitmap.recycle();
		}
	}

	@Override
	protected boolean needSerialize(DzProperty property) {
		// Alignment is skipped when serializing this control.
		if (property == pHorAlignment || property == pVerAlignment) {
			// 水平对齐方式和垂直对齐方式不需要序列化
			return false;
		}

		return super.needSerialize(property);
	}

	@Override
	protected int[] getForegroundColor(boolean isPrinting) {
		// With anti-colour on screen, the modules take the global background colour, so the code
		// appears inverted against the anti-colour background.
		if (!isPrinting && getAntiColor()) {
			return new int[] { EnvironmentManager.sGlobalEnvironmentManager.BackgroundColor };
		} else {
			return super.getForegroundColor(isPrinting);
		}
	}

	@Override
	protected int[] getBackgroundColor(boolean isPrinting) {
		// Print output gets an opaque background: black with anti-colour, white otherwise. The
		// normal on-screen preview uses a transparent background so the label shows through.
		if (isPrinting) {
			// 打印时，获取二维码输出位图的背景色
			if (getAntiColor()) {
				return new int[] { Color.BLACK };
			} else {
				return new int[] { Color.WHITE };
			}
		} else {
			// 绘制时，获取二维码输出位图的背景色
			if (!getAntiColor()) {
				return new int[] { Color.TRANSPARENT };
			} else {
				return super.getBackgroundColor(false);
			}
		}
	}

	/**
	 * 获取预览用的二维码位图，按颜色缓存
	 */
	protected Bitmap drawnPreviewBitmap() {
		if (mCachedBitmapMap == null) {
			mCachedBitmapMap = new HashMap<String, Bitmap>();
		}

		// The key is the colour that differs between modes plus a _B or _F suffix. Changing colour
		// or anti-colour mode therefore selects a separate cache entry.
		String key = getAntiColor() ?
				DzInteger.toHexString(getBackgroundColor(false)[0]) + "_B" : // 反色
				DzInteger.toHexString(getForegroundColor(false)[0]) + "_F";

		Bitmap bitmap = mCachedBitmapMap.get(key);
		if (bitmap == null) {
			// When encoding fails, createBitmap returns null and nothing is cached, so the next
			// call tries again.
			bitmap = createBitmap(encode(), false);

			if (bitmap != null) {
				mCachedBitmapMap.put(key, bitmap);
			}
		}

		return bitmap;
	}

	@Override
	protected void updateCache(DzProperty property) {
		super.updateCache(property);

		// For other properties the current preview is discarded and the symbol re-encoded, because
		// content or encoding settings may have changed. The minimum control size is then derived
		// from the symbol.
		if (property != pXorY && property != pDrawColor) {
			// 控件位置和绘制颜色变化不需要取消缓存的预览位图
			cleanCache();

			EncodeResult result = encode();
			if (result == null || result.matrix == null) {
				setMinDimen(0.0F, 0.0F);
			} else {
				// The minimum size scales the result's minimum width and height by sMinBarDots
				// before converting printer units to millimetres. With sMinBarDots 2, a minWidth
				// of 25 gives Printer2MM(50).
				setMinDimen(
						getEnvironmentManager().Printer2MM(result.minWidth * sMinBarDots), // 控件最小宽度
						getEnvironmentManager().Printer2MM(result.minHeight * sMinBarDots) // 控件最小高度
						);
			}
		}
	}

	/**
	 * 根据条码类型和相关属性编码控件内容
	 */
	protected EncodeResult encode() {
		String content = getShownContent();
		// A null result tells drawContent and updateCache that there is nothing to draw, so the
		// minimum size becomes 0 x 0.
		if (DzString.isEmpty(content)) return null;

		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		CodeType codeType = getCodeType();
		if (codeType == CodeType.QRCode) {
			hints.put(EncodeHintType.ERROR_CORRECTION, getEccLevel().level());
			hints.put(EncodeHintType.MARGIN, getZoneSize().value());

			int version = getQrVersion();
			// Only versions 1 to 40 add a hint; the default 0 and any other value add none.
			if (1 <= version && version <= 40) {
				hints.put(EncodeHintType.QRCODE_VERSION, version);
			}

			int mode = getQrMode();
			if (0 < mode) {
				hints.put(EncodeHintType.QRCODE_MODE, mode);
			}

			int mask = getQrMask();
			// Masks 0 to 7 are passed; the default -1 adds no hint.
			if (0 <= mask && mask <= 7) {
				hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
			}

			if (mQrRawBytes != null) {
				hints.put(EncodeHintType.RAWBYTES, mQrRawBytes);
			}

			int waterMarkMode = getWaterMarkMode();
			// Mode and seed are always added together, and only for modes 0 to 4; the default -1
			// adds neither.
			if (0 <= waterMarkMode && waterMarkMode <= 4) {
				hints.put(EncodeHintType.DT_WATERMARK_MODE, waterMarkMode);
				hints.put(EncodeHintType.DT_WATERMARK_SEED, getWaterMarkSeed());
			}

			return new QRCodeEncoder(hints).encode(getShownContent());
		} else if (codeType == CodeType.PDF417) {
			// PDF417 ignores the control's QR settings. It uses a fixed zero margin and error
			// correction 2, with ZXing Dimensions limiting columns and rows each to 2–30.
			hints.put(EncodeHintType.MARGIN, 0);
			hints.put(EncodeHintType.ERROR_CORRECTION, 2);
			hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(2, 30, 2, 30));

			return new PDF417Encoder(hints).encode(getShownContent());
		} else if (codeType == CodeType.DataMatrix) {
			switch (getDMCodeShape()) {
				case Square: hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE); break;
				case Rectangle: hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE); break;
				default:  hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_NONE); break;
			}

			return new DataMatrixEncoder(hints).encode(getShownContent());
		} else {
			return null;
		}
	}

	/**
	 * 根据编码结果和前景色、背景色生成位图
	 */
	protected Bitmap createBitmap(EncodeResult result, boolean isForPrint) {
		if (result == null || result.matrix == null) {
			return null;
		}

		getEnvironmentManager();
		// The first element of each colour array is used as the single module colour and
		// background colour.
		int fg = getForegroundColor(isForPrint)[0];
		int bg = getBackgroundColor(isForPrint)[0];
		return QRCodeEncoder.createBitmap(result.matrix, fg, bg);
	}

	@Override
	public void cleanCache() {
		super.cleanCache();
		// Nothing has been cached yet, so there is nothing to remove.
		if (mCachedBitmapMap == null) return;

		String key = getAntiColor() ?
				DzInteger.toHexString(getBackgroundColor(false)[0]) + "_B" : // 反色
				DzInteger.toHexString(getForegroundColor(false)[0]) + "_F";

		// Only the entry for the current colour key is removed; bitmaps cached under other colours
		// remain in the map.
		mCachedBitmapMap.remove(key);
	}

	/**
	 * Created lazily by drawnPreviewBitmap, keyed by colour hex plus a _B or _F suffix.
	 */
	protected Map<String, Bitmap> mCachedBitmapMap; // 缓存的预览位图

	/**
	 * 获取二维码控件的创建回调对象
	 */
	@Override
	public DzFactory.ClassCreator getCreator() {
		return CREATOR;
	}

	/**
	 * 二维码控件的创建回调对象
	 */
	protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(QRCodeControl.class, new DzSerializer.DzSerializeClass() {
		@Override
		public String getTagName() {
			// Semicolon-separated tag names, so elements tagged with either name create this
			// control.
			return "Qrcode;Barcode2D";
		}

		@Override
		public Object createInstance(DzSerializer.DzEnvironment environmentManager) {
			return new QRCodeControl((EnvironmentManager) environmentManager);
		}
	});
}
