/*
 * Draws a one-dimensional barcode element on a label. The shown content is encoded into a module
 * matrix by BarcodeEncoder. That matrix becomes a main bar bitmap and, for UPC/EAN/ISBN types, a
 * helper bitmap built from fixed module ranges, and both are drawn with optional readable text
 * above or below the bars. The barcode type is a serialized property, while the text position and
 * start/stop visibility are packed into one flags integer. Preview bitmaps are cached per
 * foreground color and dropped by cleanCache, which updateCache calls on most property changes
 * before it recomputes the minimum size. Print and share drawing builds fresh bitmaps and recycles
 * them afterwards.
 */
package com.syrovia.editor.label.control;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.syrovia.barcode.encoder.BarcodeEncoder;
import com.syrovia.barcode.encoder.BaseEncoder;
import com.syrovia.barcode.encoder.EncodeResult;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzEnum;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.R;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.utils.FontPoundList;
import com.syrovia.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeControl extends FontControl {
    /**
     * drawContent uses this as bitmap pixels, scaled by ratio, to place the first and last digits
     * beside the bars; updateCache multiplies it by sMinBarDots and by 2 for the minimum width.
     */
    public static final int DockHorizMargin = 7; // UPC/EAN码的左右边缩进的黑白条空间点数
    /**
     * Multiplied by ratio in drawContent to get the gap between the bars and the outer digits
     * drawn beside them.
     */
    public static final int DockCharMargin = 1;
    public static final int BarIsbnMargin = 0; // "ISBN" 字样之上的空间留白。
    public static final int BarTextMargin = 1; // 条形码图和文本之间的间隔留白。
    /**
     * Lower bound for the minimum height in updateCache, applied after the encoder's minimum
     * height is converted with Printer2MM.
     */
    public static final float MinBarHeight = 1.0F;
    public static final String sEmptyHintContent = DzConfig.getString(R.string.DzLabelEditor_empty_barcode_hint);
    public static final String sDefaultFontName = "\u6761\u5f62\u7801";
    /**
     * Read from config with a fallback of 1; it multiplies the encoder's minimum module counts
     * before they are converted to a minimum size.
     */
    public static final int sMinBarDots = DzConfig.getInteger(R.string.DzLabelEditor_min_bar_dots, 1);

    public static final int TEXT_NONE = 0x0000; // 无文字。
    public static final int TEXT_UPPER = 0x0001; // 文字居上。
    public static final int TEXT_BELOW = 0x0002; // 文字居下。
    public static final int TEXT_MASK = (TEXT_UPPER | TEXT_BELOW);

    /**
     * A set bit means the characters are hidden, so the flag defaults to showing them.
     */
    public static final int NO_START_STOP = 0x0004; // 起始/终止字符在隐藏时，不显示在界面上。

    public static final DzProperty pWidth = new DzProperty(BarcodeControl.class, FontControl.pWidth, 30.0); // 宽
    public static final DzProperty pHeight = new DzProperty(BarcodeControl.class, FontControl.pHeight, 10.0); // 高

    public static final DzProperty pFontName = new DzProperty(BarcodeControl.class, FontControl.pFontName, sDefaultFontName);
    public static final DzProperty pFontHeight = new DzProperty(BarcodeControl.class, FontControl.pFontHeight, FontPoundList.Pound2MM(6.5));
    public static final DzProperty pHorAlignment = new DzProperty(BarcodeControl.class, FontControl.pHorAlignment, HorizontalAlignment.Center);
    public static final DzProperty pTextAlignment = new DzProperty(BarcodeControl.class, "textAlignment", HorizontalAlignment.values(),
            HorizontalAlignment.Center, 4098);
    public static final DzProperty pBarcodeType = new DzProperty(BarcodeControl.class, "type;barcodeType", BarcodeType.values(), BarcodeType.CODE128,
            4130);
    /**
     * The default 2 equals TEXT_BELOW with NO_START_STOP clear, so a new barcode shows its text
     * below the bars along with any start/stop characters.
     */
    public static final DzProperty pBarcodeFlags = new DzProperty(BarcodeControl.class, "flags;barcodeFlags", 2,
            4130);

    /**
     * Each constant pairs a stored int value, a display name returned by toString, and the
     * BarcodeFormat handed to the encoder; AUTO reuses the CODE_128 format.
     */
    public enum BarcodeType implements DzEnum.ValueEnum {
        UPCA(0x0014, "UPC-A", BarcodeFormat.UPC_A),
        UPCE(0x0015, "UPC-E", BarcodeFormat.UPC_E),
        EAN13(0x0016, "EAN-13", BarcodeFormat.EAN_13),
        EAN8(0x0017, "EAN-8", BarcodeFormat.EAN_8),
        CODE39(0x0018, "CODE-39", BarcodeFormat.CODE_39),
        ITF25(0x0019, "ITF-25", BarcodeFormat.ITF),
        CODABAR(0x001A, "CODABAR", BarcodeFormat.CODABAR),
        CODE93(0x001B, "CODE-93", BarcodeFormat.CODE_93),
        CODE128(0x001C, "CODE-128", BarcodeFormat.CODE_128),
        ISBN(0x001D, "ISBN", BarcodeFormat.ISBN),
        ECODE39(0x001E, "ECODE-39", BarcodeFormat.ECODE_39),
        ITF14(0x001F, "ITF-14", BarcodeFormat.ITF_14),
        ChinaPost(0x0020, "CHINA POST", BarcodeFormat.CHINA_POST),
        Matrix25(0x0021, "MATRIX-25", BarcodeFormat.MATRIX_25),
        Industrial25(0x0022, "INDUSTRIAL-25", BarcodeFormat.INDUSTRIAL_25),
        AUTO(0x003C, "AUTO", BarcodeFormat.CODE_128);

        final int mValue;
        final String mDesc;
        final BarcodeFormat mFormat;

        BarcodeType(int value, String desc, BarcodeFormat format) {
            mValue = value;
            mDesc = desc;
            mFormat = format;
        }

        @Override
        public int value() {
            return mValue;
        }

        @Override
        public String toString() {
            return mDesc;
        }

        /**
         * Linear scan that returns the first constant whose format matches. CODE_128 therefore
         * maps to CODE128 and never to AUTO, which comes later. A null or unmatched format yields
         * null.
         */
        public static BarcodeType valueOf(BarcodeFormat format) {
            if (format != null) {
                for (BarcodeType v : values()) {
                    if (v.mFormat == format) return v;
                }
            }
            return null;
        }
    }

    /**
     * Each list is passed to createL1Bitmap when the helper bitmap is built for its type; ISBN
     * shares the EAN-13 list.
     */
    public static final List<BarcodeEncoder.Range> sEAN13Ranges = new ArrayList<>();
    public static final List<BarcodeEncoder.Range> sEAN8Ranges = new ArrayList<>();
    public static final List<BarcodeEncoder.Range> sUPCARanges = new ArrayList<>();
    public static final List<BarcodeEncoder.Range> sUPCERanges = new ArrayList<>();
    static {
        sEAN13Ranges.add(new BarcodeEncoder.Range(0, 3));
        sEAN13Ranges.add(new BarcodeEncoder.Range(46, 3));
        sEAN13Ranges.add(new BarcodeEncoder.Range(92, 3));

        sEAN8Ranges.add(new BarcodeEncoder.Range(0, 3));
        sEAN8Ranges.add(new BarcodeEncoder.Range(32, 3));
        sEAN8Ranges.add(new BarcodeEncoder.Range(64, 3));

        sUPCARanges.add(new BarcodeEncoder.Range(0, 7 + 3));
        sUPCARanges.add(new BarcodeEncoder.Range(46, 3));
        sUPCARanges.add(new BarcodeEncoder.Range(85, 7 + 3));

        sUPCERanges.add(new BarcodeEncoder.Range(0, 3));
        sUPCERanges.add(new BarcodeEncoder.Range(46, 5));
    }

    /**
     * Set by every encode() call and read by getReadableText, so the readable text reflects the
     * most recent encoding, not the current property values.
     */
    protected BaseEncoder.RealContents mRealContents;

    public BarcodeControl(EnvironmentManager environmentManager) {
        super(environmentManager);
    }

    @Override
    public double defaultWidth() {
        // Returns 30 when the parent arranges position or size. Otherwise it sizes from the label,
        // for example a 50 x 30 label with vertical layout gives 50 * 0.8 = 40.
        if (parentArrangePositionOrDimension()) return 30.0;

        LabelControl label = (LabelControl) getRootContainer().getRootControl();
        if (label.defaultHorizontalLayout()) return label.getLabelHeight();
        if (label.defaultVerticallayout()) return label.getLabelWidth() * 0.8;
        return Math.min(label.getLabelWidth(), label.getLabelHeight()) * 0.8;
    }

    @Override
    public double defaultHeight() {
        // Continuing the example above, a default width of 40 gives a default height of 16.
        return defaultWidth() * 0.4;
    }

    public HorizontalAlignment getTextAlignment() {
        return getEnum(HorizontalAlignment.values(), pTextAlignment);
    }

    public boolean setTextAlignment(HorizontalAlignment v) {
        return setValue(pTextAlignment, v);
    }

    public BarcodeType getBarcodeType() {
        // An unset or AUTO value resolves to CODE128, so callers and encode() never see AUTO.
        BarcodeType ret = getEnum(BarcodeType.values(), pBarcodeType);
        if (ret == null || ret == BarcodeType.AUTO) ret = BarcodeType.CODE128;
        return ret;
    }

    public boolean setBarcodeType(BarcodeType v) {
        return setValue(pBarcodeType, v);
    }

    public boolean setBarcodeType(BarcodeFormat format) {
        BarcodeType v = BarcodeType.valueOf(format);
        // A format with no matching type falls back to CODE128 instead of leaving the property
        // unchanged.
        if (v == null) return setBarcodeType(BarcodeType.CODE128);
        return setBarcodeType(v);
    }

    @Override
    public String defaultFontName() {
        return sDefaultFontName;
    }

    @Override
    public double defaultFontHeight() {
        // A quarter of the default height, snapped by validMM; a default height of 16 passes 4.0.
        return FontPoundList.validMM((float) (defaultHeight() * 0.25));
    }

    public int getBarcodeFlags() {
        return getInteger(pBarcodeFlags);
    }

    public boolean setBarcodeFlags(int v) {
        return setInteger(pBarcodeFlags, v);
    }

    public int getTextPosition() {
        // Keeps only the two low bits, so flags 6 give TEXT_BELOW (2).
        return getBarcodeFlags() & TEXT_MASK;
    }

    public boolean setTextPosition(int v) {
        int f = getBarcodeFlags();
        // Replaces the two text bits and keeps the rest, so flags 6 with TEXT_UPPER become (6 &
        // ~3) | 1 = 5.
        return setBarcodeFlags((f & ~TEXT_MASK) | v);
    }

    public boolean getShowStartStop() {
        return (getBarcodeFlags() & NO_START_STOP) == 0;
    }

    /**
     * Showing clears NO_START_STOP and hiding sets it; for example, hiding with flags 2 stores 6.
     */
    public boolean setShowStartStop(boolean v) {
        int f = getBarcodeFlags();
        if (v) {
            return setBarcodeFlags(f & ~NO_START_STOP);
        } else {
            return setBarcodeFlags(f | NO_START_STOP);
        }
    }

    @Override
    public String getEmptyContent() {
        // Supplies per-type sample content that getShownContent falls back to when the real
        // content is empty; types without a sample use the configured hint text.
        switch (getBarcodeType()) {
            case EAN13:
                return "690123456789";
            case UPCA:
                return "69012345678";
            case EAN8:
                return "6901234";
            case UPCE:
                return "0123456";
            case ISBN:
                return "978012345678";
            default:
                return sEmptyHintContent;
        }
    }

    @Override
    public String getShownContent() {
        String ret = super.getShownContent();
        // Empty content bound to Excel data stays empty instead of showing the sample, so encode()
        // returns null and no bars are drawn.
        if (TextUtils.isEmpty(ret) && hasBondedData() && getContentType() == ContentType.Excel) return ret;

        return TextUtils.isEmpty(ret) ? getEmptyContent() : ret;
    }

    public String getReadableText() {
        // Uses an empty string when no encoding has happened yet or the last one had empty
        // content.
        String ret = DzString.noNull(mRealContents != null ? mRealContents.contents : null);
        switch (getBarcodeType()) {
            case CODE39: { // 39码默认的起始/终止字符
                // With start/stop shown, contents ABC are read as *ABC*.
                if (getShowStartStop()) ret = "*" + ret + "*";
                break;
            }
            case CODABAR: {
                // With start/stop hidden, the first and last characters are dropped, so A123B
                // reads as 123; strings shorter than 2 are left as they are.
                if (!getShowStartStop() && ret.length() >= 2) ret = ret.substring(1, ret.length() - 1);
                break;
            }
        }
        return ret;
    }

    @Override
    protected int[] getBackgroundColor(boolean isPrintMode) {
        // In print mode the background is black when colors are inverted and white otherwise; on
        // screen it is transparent so the label shows through.
        if (isPrintMode) {
            return getAntiColor() ? new int[]{Color.BLACK} : new int[]{Color.WHITE};
        } else {
            return new int[]{Color.TRANSPARENT};
        }
    }

    /**
     * Registers the class with the factory so that a serialized element with either tag name in
     * the semicolon-joined string creates a BarcodeControl.
     */
    protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(BarcodeControl.class, new DzSerializer.DzSerializeClass() {
        @Override
        public String getTagName() {
            return "Barcode;Barcode1D";
        }

        @Override
        public Object createInstance(DzSerializer.DzEnvironment environment) {
            return new BarcodeControl((EnvironmentManager) environment);
        }
    });

    @Override
    public DzFactory.ClassCreator getCreator() {
        return CREATOR;
    }

    @Override
    protected boolean needSerialize(DzProperty property) {
        // Alignment, spacing and wrapping properties inherited from FontControl are not written
        // out; drawContent still reads the horizontal alignment to place the bars.
        return (property != pHorAlignment && property != pVerAlignment && property != pCharSpace && property != pAutoReturn && property != pAutoHeight && property != pLineSpace)
                && super.needSerialize(property);
    }

    protected Map<String, Bitmap> mCachedBitmapMap;

    /**
     * The cache key is the hex form of the preview foreground color, so a color change gets its
     * own bitmap until cleanCache clears them all.
     */
    protected Bitmap cachedPreviewBitmap() {
        if (mCachedBitmapMap == null) mCachedBitmapMap = new HashMap<>();
        String key = DzInteger.toHexString(getForegroundColor(false)[0]);
        Bitmap bitmap = mCachedBitmapMap.get(key);
        if (null == bitmap) {
            // Calls encode(), which also refreshes mRealContents.
            bitmap = createMainBitmap(encode(), false);
            mCachedBitmapMap.put(key, bitmap);
        }
        return bitmap;
    }

    protected Map<String, Bitmap> mHelperBitmapMap;

    /**
     * When createHelperBitmap returns null, the null is stored but treated as a miss, so this
     * rebuilds on every call for types without a helper.
     */
    protected Bitmap helperPreviewBitmap() {
        if (mHelperBitmapMap == null) mHelperBitmapMap = new HashMap<>();
        String key = DzInteger.toHexString(getForegroundColor(false)[0]);
        Bitmap bitmap = mHelperBitmapMap.get(key);
        if (null == bitmap) {
            bitmap = createHelperBitmap(encode(), false);
            mHelperBitmapMap.put(key, bitmap);
        }
        return bitmap;
    }

    @Override
    public void cleanCache() {
        super.cleanCache();

        if (mCachedBitmapMap != null) {
            for (Map.Entry<String, Bitmap> entry : mCachedBitmapMap.entrySet()) {
                Bitmap bitmap = entry.getValue();
                if (bitmap != null) bitmap.recycle();
            }
            mCachedBitmapMap = null;
        }

        if (mHelperBitmapMap != null) {
            for (Map.Entry<String, Bitmap> entry : mHelperBitmapMap.entrySet()) {
                Bitmap bitmap = entry.getValue();
                if (bitmap != null) bitmap.recycle();
            }
            mHelperBitmapMap = null;
        }
    }

    @Override
    protected void updateCache(DzProperty property) {
        super.updateCache(property);

        // Changes to these two properties leave the bars and text unchanged, so the caches and the
        // minimum size are kept.
        if (property == pXorY || property == pDrawColor) return;

        cleanCache();

        // 需要处理最小尺寸。
        EncodeResult encodeResult = encode();
        float minW, minH;
        // Without a matrix (empty or unencodable content) the minimum size becomes 0 x 0.
        if (encodeResult != null && encodeResult.matrix != null) {
            EnvironmentManager environmentManager = getEnvironmentManager();
            minW = environmentManager.Printer2MM(encodeResult.minWidth * sMinBarDots);
            minH = environmentManager.Printer2MM(encodeResult.minHeight * sMinBarDots);
            if (minH < MinBarHeight) minH = MinBarHeight;
            // 条码的文字和位置要计入最小尺寸。
            if (getTextPosition() != TEXT_NONE) {
                Paint textPaint = getContentPaint(DrawResult.Print);
                // The height counts explicit line breaks only; for example, two logical lines with
                // a line height of 24 give 48.
                float textHeight = TextLayout.getLineHeight(textPaint) * TextLayout.toLogicalLines(getReadableText()).length; // 这里不考虑自动换行，使用文字有效高度。

                minH += environmentManager.Printer2MM(getBarTextMargin() + textHeight);
                // A helper exists only when text is shown and the type is UPC-A, UPC-E, EAN-13,
                // ISBN or EAN-8; the switch then widens only the first four.
                Bitmap helperBitmap = helperPreviewBitmap();
                if (helperBitmap != null) {
                    switch (getBarcodeType()) {
                        case UPCA:
                        case UPCE:
                        case EAN13: {
                            minW += environmentManager.Printer2MM(sMinBarDots * DockHorizMargin * 2); // 左右两侧的缩进
                            break;
                        }
                        // ISBN also reserves one more text band for the header line drawn above
                        // the bars.
                        case ISBN: {
                            minH += environmentManager.Printer2MM(BarIsbnMargin + textHeight);
                            minW += environmentManager.Printer2MM(sMinBarDots * DockHorizMargin * 2); // 左右两侧的缩进
                            break;
                        }
                    }
                }
            }
        } else {
            minW = minH = 0;
        }

        setMinDimen(minW, minH);
    }

    /**
     * When the environment flag is set, 1 is treated as millimetres and converted to printer
     * units; otherwise it is used directly as 1 printer unit.
     */
    protected float getBarTextMargin() {
        if (EnvironmentManager.shownBarcodeTextGap) {
            return getEnvironmentManager().MM2Printer(BarTextMargin);
        } else {
            return BarTextMargin;
        }
    }

    @Override
    protected void drawContent(DrawParams params) {
        super.drawContent(params);

        Bitmap bitmap = cachedPreviewBitmap();
        Bitmap helperBitmap = helperPreviewBitmap();
        int y = 0;
        // Print and share output always builds new bitmaps in print colors instead of reusing the
        // screen-colored preview cache; these are recycled at the end.
        if (bitmap == null || params.drawResult == DrawResult.Print || params.drawResult == DrawResult.Share) {
            EncodeResult encodeResult = encode();
            if (encodeResult != null && encodeResult.matrix != null) {
                bitmap = createMainBitmap(encodeResult, params.drawResult == DrawResult.Print || params.drawResult == DrawResult.Share);
                helperBitmap = createHelperBitmap(encodeResult, params.drawResult == DrawResult.Print || params.drawResult == DrawResult.Share);
            } else {
                bitmap = helperBitmap = null;
            }
        }

        int w = (int) Math.ceil(params.width);
        int textPosition = getTextPosition();
        int h;
        // A height of 0 makes the final bar drawing step skip when there is no bitmap.
        if (bitmap == null) {
            h = 0;
        } else {
            h = (int) Math.ceil(params.height);
        }
        float ratio;
        int x;
        if (bitmap != null) {
            // 放缩比例小于2时，不进行位图的拉伸。
            ratio = (float) w / bitmap.getWidth();
            if (ratio < 2) {
                ratio = Math.min(1, ratio);
                int diff = Math.max(w - bitmap.getWidth(), 0); // 左右可用的空隙
                w = (int) Math.min(bitmap.getWidth(), params.width);
                switch (getHorizontalAlignment()) {
                    case Left:
                        x = 0;
                        break;
                    case Right:
                        x = diff;
                        break;
                    default:
                        x = (diff + 1) / 2;
                        break;
                }
            } else {
                x = 0;
            }
        } else {
            // With no bars there is nothing to anchor the digits, so a freshly made helper is
            // recycled and the generic text path is used with ratio 0.
            if (helperBitmap != null) {
                if (helperBitmap != helperPreviewBitmap()) helperBitmap.recycle();
                helperBitmap = null;
            }
            x = 0;
            ratio = 0;
        }

        if (textPosition != TEXT_NONE) {
            String textContent = getReadableText();
            float lineHeight = TextLayout.getLineHeight(params.paint);
            float textHeight = TextLayout.toLogicalLines(textContent).length * lineHeight; // 这里不考虑自动换行，使用文字有效高度。
            BarcodeType barcodeType = getBarcodeType();
            // Re-lays out the bars so that DockHorizMargin fits on each side. For width 150 and 95
            // pixels, ratio = 150 / 109, clamped to 1, diff 55, rightGap 41; when centered, x = 21
            // and rightGap = 20, then adding the dock margin 7 gives x 28, rightMargin 27 and w
            // 95.
            if (bitmap != null && (barcodeType == BarcodeType.UPCA || barcodeType == BarcodeType.UPCE
                    || barcodeType == BarcodeType.EAN13 || barcodeType == BarcodeType.ISBN)) {
                // 条码左右两侧各留出 DockHorizMargin 点，用于绘制首尾字符。
                int fullWidth = (int) Math.ceil(params.width);
                ratio = (float) fullWidth / (bitmap.getWidth() + DockHorizMargin * 2);
                int rightMargin;
                if (ratio < 2) {
                    ratio = Math.min(1, ratio);
                    int diff = fullWidth - bitmap.getWidth();
                    int rightGap = diff - DockHorizMargin * 2; // 左右可用的空隙
                    switch (getHorizontalAlignment()) {
                        case Left:
                            break;
                        case Right:
                            x = rightGap;
                            rightGap = 0;
                            break;
                        default:
                            x = (diff - DockHorizMargin * 2 + 1) / 2;
                            rightGap /= 2;
                            break;
                    }
                    float dockMargin = ratio * DockHorizMargin;
                    rightMargin = (int) (rightGap + dockMargin);
                    x = (int) (x + dockMargin);
                } else {
                    // At 2x or more the margins scale too; width 300 and 95 pixels give ratio 300
                    // / 109 ≈ 2.75, margins of 19 and w = 262.
                    rightMargin = (int) (ratio * DockHorizMargin);
                    x = rightMargin;
                }
                w = fullWidth - (rightMargin + x);
                // The ISBN header takes one line height from the top, so the bars start lower and
                // lose that much height.
                if (getBarcodeType() == BarcodeType.ISBN) {
                    // 在ISBN码上方留出“ISBN”字样的位置。
                    y = (int) (BarIsbnMargin * ratio + lineHeight);
                    h -= y;
                }
            }

            float barTextMargin = getBarTextMargin();
            float charMargin = ratio * DockCharMargin;
            float textSpace = textHeight + barTextMargin;
            // The bar height shrinks by the text band in every case, so text above or below never
            // overlaps the bars.
            h = (int) (h - textSpace);
            // The split-digit layout needs a helper bitmap and room to draw. Otherwise the text
            // falls back to a single block in the else-if branches below.
            if (w > 0 && h > 0 && helperBitmap != null) {
                int top = y + h;
                float textTop = top + barTextMargin;
                float textBottom = textTop + lineHeight;
                float right = x + w;
                switch (getBarcodeType()) {
                    case UPCA:
                        // UPC-A layout reads characters 0 to 11, so the readable text must hold at
                        // least 12 characters. The middle groups are stretched between fixed
                        // module offsets scaled by ratio, and the outer digits sit in the side
                        // margins.
                        drawText(params, textContent.substring(1, 6), new RectF(x + 11 * ratio, textTop, x + 45 * ratio, textBottom), HorizontalAlignment.Stretch);
                        drawText(params, textContent.substring(6, 11), new RectF(x + 50 * ratio, textTop, x + 84 * ratio, textBottom), HorizontalAlignment.Stretch);
                        drawText(params, textContent.substring(0, 1), new RectF(x - DockHorizMargin * ratio, textTop, x - charMargin, textBottom), HorizontalAlignment.Right);
                        drawText(params, textContent.substring(11, 12), new RectF(right + charMargin, textTop, right + DockHorizMargin * ratio, textBottom), HorizontalAlignment.Left);
                        break;

                    case UPCE:
                        // UPC-E needs at least 8 characters: six stretched in the middle and one
                        // on each side.
                        drawText(params, textContent.substring(1, 7), new RectF(x + 4 * ratio, textTop, x + 45 * ratio, textBottom), HorizontalAlignment.Stretch);
                        drawText(params, textContent.substring(0, 1), new RectF(x - DockHorizMargin * ratio, textTop, x - charMargin, textBottom), HorizontalAlignment.Right);
                        drawText(params, textContent.substring(7, 8), new RectF(right + charMargin, textTop, right + DockHorizMargin * ratio, textBottom), HorizontalAlignment.Left);
                        break;

                    case ISBN:
                        // 在ISBN码上方绘制“ISBN”字样，下方文字与EAN-13相同。
                        drawText(params, "ISBN " + textContent.substring(0, 3) + "-" + textContent.substring(3, 4)
                                + "-" + textContent.substring(4, 7) + "-" + textContent.substring(7, 12) + "-"
                                + textContent.substring(12, 13), new RectF(x, 0, x + w, lineHeight), HorizontalAlignment.Center);
                        // fall through
                    case EAN13:
                        // EAN-13 needs 13 characters: the first sits left of the bars and the
                        // other twelve are split into two stretched groups of six.
                        drawText(params, textContent.substring(1, 7), new RectF(x + 4 * ratio, textTop, x + 45 * ratio, textBottom), HorizontalAlignment.Stretch);
                        drawText(params, textContent.substring(7, 13), new RectF(x + 50 * ratio, textTop, x + 91 * ratio, textBottom), HorizontalAlignment.Stretch);
                        drawText(params, textContent.substring(0, 1), new RectF(x - DockHorizMargin * ratio, textTop, x - charMargin, textBottom), HorizontalAlignment.Right);
                        break;

                    case EAN8:
                        // EAN-8 draws two stretched groups of four inside the bars and nothing in
                        // the side margins.
                        drawText(params, textContent.substring(0, 4), new RectF(x + 4 * ratio, textTop, x + 31 * ratio, textBottom), HorizontalAlignment.Stretch);
                        drawText(params, textContent.substring(4, 8), new RectF(x + 36 * ratio, textTop, x + 63 * ratio, textBottom), HorizontalAlignment.Stretch);
                        break;

                    default:
                        break;
                }
                // Draws the helper bitmap just below the bars, at the bar width and half a line
                // plus the gap tall.
                params.canvas.drawBitmap(helperBitmap, null, new Rect(x, top, x + w, top + (int) (lineHeight / 2 + barTextMargin + 1)), params.paint);
            } else if (textPosition == TEXT_UPPER) {
                // Text goes at the top and y moves down by the text band so the bars are drawn
                // beneath it.
                drawText(params, textContent, new RectF(x, 0, x + w, textHeight), getAutoReturn(), getTextAlignment());
                y = (int) textSpace;
            } else if (textPosition == TEXT_BELOW) {
                // Text starts one gap below the already reduced bar height.
                float textTop = h + barTextMargin;
                RectF textRect = new RectF(x, textTop, x + w, textHeight + textTop);
                drawText(params, textContent, textRect, getAutoReturn(), getTextAlignment());
            }
        }

        // Skipped when there is no bitmap (h is 0) or the text band took all of the height.
        if (w > 0 && h > 0) {
            Rect dstRect = new Rect(x, y, x + w, y + h);
            params.canvas.drawBitmap(bitmap, null, dstRect, params.paint);
        }

        // Only bitmaps built in this call are recycled; the cached preview instances stay alive
        // for reuse.
        if (bitmap != null && bitmap != cachedPreviewBitmap()) bitmap.recycle();
        if (helperBitmap != null && helperBitmap != helperPreviewBitmap()) helperBitmap.recycle();
    }

    protected EncodeResult encode() {
        // Empty shown content clears mRealContents so the readable text becomes empty.
        if (DzString.isEmpty(getShownContent())) {
            mRealContents = null;
            return null;
        }
        BarcodeType type = getBarcodeType();
        BarcodeFormat format = type.mFormat;
        if (format == null) format = BarcodeFormat.CODE_128;
        BarcodeEncoder encoder = new BarcodeEncoder(format);
        EncodeResult ret = encoder.encode(getShownContent());
        // When encoding fails, the readable text still comes from the shown content, wrapped in a
        // RealContents with no matrix source.
        if (ret == null) {
            mRealContents = new BaseEncoder.RealContents(null, getShownContent(), false, false, true);
        } else {
            mRealContents = ret.realContents;
        }
        return ret;
    }

    protected Bitmap createMainBitmap(EncodeResult encodeResult, boolean isPrintMode) {
        if (encodeResult == null || encodeResult.matrix == null) return null;
        // Draws at 1 pixel per module; drawContent scales the bitmap to the element size
        // afterwards.
        return BarcodeEncoder.createL1Bitmap(encodeResult.matrix, 1, getForegroundColor(isPrintMode)[0], getBackgroundColor(isPrintMode)[0]);
    }

    protected Bitmap createHelperBitmap(EncodeResult encodeResult, boolean isPrintMode) {
        if (encodeResult == null || encodeResult.matrix == null) return null;
        // Without shown text no digits are placed between the bars, so no helper is built, and
        // types outside the switch also get none.
        if (getTextPosition() == TEXT_NONE) return null;

        switch (getBarcodeType()) {
            case UPCA:
                return BarcodeEncoder.createL1Bitmap(encodeResult.matrix, 1, getForegroundColor(isPrintMode)[0], getBackgroundColor(isPrintMode)[0], sUPCARanges);
            case UPCE:
                return BarcodeEncoder.createL1Bitmap(encodeResult.matrix, 1, getForegroundColor(isPrintMode)[0], getBackgroundColor(isPrintMode)[0], sUPCERanges);
            case ISBN:
            case EAN13:
                return BarcodeEncoder.createL1Bitmap(encodeResult.matrix, 1, getForegroundColor(isPrintMode)[0], getBackgroundColor(isPrintMode)[0], sEAN13Ranges);
            case EAN8:
                return BarcodeEncoder.createL1Bitmap(encodeResult.matrix, 1, getForegroundColor(isPrintMode)[0], getBackgroundColor(isPrintMode)[0], sEAN8Ranges);
            default:
                break;
        }
        return null;
    }

}
