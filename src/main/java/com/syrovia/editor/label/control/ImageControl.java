/*
 * Represents a label image element: it finds a picture from a stored file path, from an images
 * folder beside a bound data sheet, or from a data-row value, converts it to a color mode and
 * draws it scaled into the control's box. Preview drawing goes through drawnPreviewBitmap, which
 * caches converted bitmaps per color mode and foreground color; updateCache and cleanCache empty
 * that cache. Printing converts afresh at printer size without caching. Conversion goes from
 * getBitmap to transformBitmapByColorMode, which resizes and makes the image gray, and for
 * HalfTone runs one of five error-diffusion routines that spread each pixel's quantization error
 * onto later neighbours through resetPixelAtIndexForHalfTone. Stored content paths never end in
 * "_dtmp"; getBitmap adds that tail back when it reads the file.
 */
package com.syrovia.editor.label.control;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzDirectory;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.R;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.excel.DataInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * 图片对象。
 */
public class ImageControl extends ContentControl {

    /**
     * The mode picks the converter in transformBitmapByColorMode; Original takes no branch there,
     * so the bitmap comes back unchanged.
     */
    public enum ColorMode {
        /**
         * 原图。
         */
        Original,

        /**
         * 灰度256级。
         */
        Gray256,

        /**
         * 黑白二色。
         */
        BlackWhite,

        /**
         * 半色调黑白二色。
         */
        HalfTone;
    }
    /**
     * 图片默认转化颜色模式。
     */
    public static final ColorMode DEFAULT_COLORMODE = ColorMode.HalfTone;

    /**
     * 默认阈值。
     */
    public static final int DEFAULT_THRESHOLD = 128;

    /**
     * 控件宽度。
     */
    public static final DzProperty pWidth = new DzProperty(ImageControl.class, BaseControl.pWidth, 10.0);

    /**
     * 控件高度。
     */
    public static final DzProperty pHeight = new DzProperty(ImageControl.class, BaseControl.pHeight, 10.0);

    /**
     * 内容水平对齐方式。
     */
    public static final DzProperty pHorAlignment = new DzProperty(ImageControl.class, BaseControl.pHorAlignment,
            HorizontalAlignment.Center);

    /**
     * 内容垂直对齐方式。
     */
    public static final DzProperty pVerAlignment = new DzProperty(ImageControl.class, BaseControl.pVerAlignment,
            VerticalAlignment.Center);

    /**
     * 图片内容。
     */
    public static final DzProperty pContent = new DzProperty(ImageControl.class, "content", (Object) null, 4098);

    /**
     * 图片转化的颜色模式。
     */
    public static final DzProperty pColorMode = new DzProperty(ImageControl.class, "colorMode",
            ColorMode.values(), DEFAULT_COLORMODE, 4130);

    /**
     * 是否图片平铺。
     */
    public static final DzProperty pImageTile = new DzProperty(ImageControl.class, "tile;imageTile", false, 4098);

    /**
     * 图片转化为黑白二色时取值阈值。
     */
    public static final DzProperty pThreshold = new DzProperty(ImageControl.class, "threshold", DEFAULT_THRESHOLD, 4098);

    /**
     * 半色调打印的模式。1：Floyd，2：贝克尔，4：华尔顿，5：Jarvis，其他：西耶拉
     */
    public static final DzProperty pHalftoneMode = new DzProperty(ImageControl.class, "halftoneMode", 3, 34);

    /*
     * 对象类创建器。
     */
    protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(ImageControl.class, new DzSerializer.DzSerializeClass() {

        @Override
        public String getTagName() {
            return "Image;Photo";
        }

        @Override
        public Object createInstance(DzSerializer.DzEnvironment environment) {
            // The environment is cast to EnvironmentManager, so a serializer that passes any other
            // DzEnvironment gets a ClassCastException here.
            return new ImageControl((EnvironmentManager) environment);
        }
    });

    /**
     * 按颜色模式和前景色缓存的预览位图。
     */
    protected Map<String, Bitmap> mCachedBitmapMap;

    /*
     * 仅由上面的{@link #CREATOR}对象类创建器内部创建实例，外部请勿调用。
     */
    public ImageControl(EnvironmentManager environmentManager) {
        super(environmentManager);
    }

    @Override
    public double defaultWidth() {
        // A child whose position or size the parent arranges gets a fixed 10 mm, whatever the
        // label size.
        if (parentArrangePositionOrDimension()) // 组件或者表格中的子控件，由父控件自动布局，默认10mm大小。
            return 10.0;

        LabelControl rootControl = (LabelControl) getRootContainer().getRootControl();

        double width, height;
        // The default is a square based on the label. With a horizontal layout and a 30 mm label
        // height the side is 30 × 0.4 = 12. With neither layout on a 50 × 40 label it is min(50,
        // 40) × 0.3 = 12.
        if (rootControl.defaultHorizontalLayout()) {
            width = height = rootControl.getLabelHeight() * 0.4;
        } else if (rootControl.defaultVerticallayout()) {
            width = height = rootControl.getLabelWidth() * 0.4;
        } else {
            width = height = Math.min(rootControl.getLabelWidth(), rootControl.getLabelHeight()) * 0.3;
        }
        return width;
    }

    @Override
    public double defaultHeight() {
        // Height mirrors the width, so a new image control starts square.
        return defaultWidth();
    }

    @Override
    public String getEmptyContent() {
        return null;
    }

    @Override
    public String getContent() {
        return (String) getValue(pContent);
    }

    @Override
    public boolean setContent(String value) {
        // Any "_dtmp" tail is stripped before storing, so "logo.png_dtmp" is kept as "logo.png".
        // getBitmap appends the tail once when it reads the file.
        value = DzString.removeTailIf(value, "_dtmp");
        return setValue(pContent, value);
    }

    /**
     * 获取图片颜色模式。
     *
     * @return 返回当前图片颜色模式。
     * @see ColorMode
     */
    public ColorMode getColorMode() {
        // An unrecognized stored value is resolved by getEnum against the full ColorMode list.
        return getEnum(ColorMode.values(), pColorMode);
    }

    /**
     * 设置图片颜色模式。
     *
     * @param value ColorMode枚举类型中的某个颜色模式。
     * @see ColorMode
     */
    public boolean setColorMode(ColorMode value) {
        return setValue(pColorMode, value);
    }

    /**
     * 获取当前是否平铺。
     *
     * @return 返回控件是否平铺标志。
     */
    public boolean getIsTile() {
        return getBoolean(pImageTile);
    }

    /**
     * 设置是否平铺。
     *
     * @param value 是否平铺标志。
     */
    public boolean setIsTile(boolean value) {
        return setBoolean(pImageTile, value);
    }

    /**
     * 设置阈值。{@link #DEFAULT_THRESHOLD}
     *
     * @param value int值，范围0-255。
     */
    public boolean setThreshold(int value) {
        // toBlackWhite makes a pixel white when its gray is above this value, and the halftone
        // routines when it is equal or above. A value of 0 makes both converters output
        // transparent white.
        return setInteger(pThreshold, value);
    }

    /**
     * 获取阈值。
     *
     * @return 范围0-255。
     */
    public int getThreshold() {
        return getInteger(pThreshold);
    }

    /**
     * 设置半色调模式
     *
     * @param value 半色调模式的值。
     */
    public boolean setHalftoneMode(int value) {
        // In toHalfTone, 1, 2, 4 and 5 select a specific diffusion routine. Every other value,
        // including the default 3, falls to the Sierra routine.
        return setInteger(pHalftoneMode, value);
    }

    /**
     * 获取半色调模式。
     *
     * @return 半色调模式的值。
     */
    public int getHalftoneMode() {
        return getInteger(pHalftoneMode);
    }

    @Override
    public void initUndefinedProperty(List<DzProperty> properties) {
        // A null list means nothing is left undefined, so there is nothing to reset.
        if (properties == null) {
            return;
        }
        for (DzProperty property : properties) {
            if (property == pImageTile) {
                // Only the tile flag gets an explicit value. Any other property in the list keeps
                // whatever it already holds.
                setIsTile(false);
            }
        }
    }

    @Override
    protected void drawContent(DrawParams params) {
        // Base content drawing runs first, so the image is painted over it.
        super.drawContent(params);

        // The cached preview is fetched even when printing and is then replaced. The print bitmap
        // is converted at printer size with forPrint true, skips foreground recoloring and blur,
        // and is not cached.
        Bitmap bitmap = drawnPreviewBitmap();
        if (params.drawResult == DrawResult.Print) {
            bitmap = getBitmapWithColorModeForDrawResult(this, getColorMode(), true);
        }

        // A control bound to data-sheet content with no image draws nothing, not even the
        // null-image placeholder.
        if (bitmap == null && hasBondedData() //
                && getContentType() == ContentType.Excel) {
            return;
        }

        // The placeholder appears only outside printing and only when the environment enables it,
        // so prints never show it.
        if (bitmap == null && params.drawResult != DrawResult.Print //
                && getRootContainer().getEnvironmentManager().getShownNullImage()) {
            bitmap = DzBitmap.loadBitmap(R.drawable.label_null_image);
        }

        if (bitmap == null) {
            return;
        }

        // Tiling stretches the whole bitmap over the full box, ignoring its aspect ratio.
        if (getIsTile()) {
            params.canvas.drawBitmap(bitmap, null, new RectF(0, 0, params.width, params.height), params.paint);
        } else {
            int col = bitmap.getWidth();
            int row = bitmap.getHeight();
            int left = 0;
            int top = 0;
            int mWidth = (int) params.width;
            int mHeight = (int) params.height;
            // Aspect ratios are compared by cross-multiplying, with no division. When the check is
            // true the image is relatively wider than the box, so it fills the width and its
            // height shrinks, and vertical alignment places it.
            if (params.width * row < params.height * col) {
                // Example: a box of 100 × 100 and a bitmap of 200 × 100 gives 100·100 < 100·200,
                // so mHeight = 100·100/200 = 50. With Center, top = (100 − 50)/2 = 25.
                mHeight = (int) (params.width * row / col);
                switch (getVerticalAlignment()) {
                    case Top:
                        top = 0;
                        break;
                    case Bottom:
                        top = (int) (params.height - mHeight);
                        break;
                    default:
                        top = (int) ((params.height - mHeight) / 2.0F);
                        break;
                }
            } else {
                // Otherwise the image fills the height and horizontal alignment places it.
                // Example: a box of 100 × 50 and a bitmap of 200 × 200 gives mWidth = 50·200/200 =
                // 50 and a centered left of (100 − 50)/2 = 25, so it is drawn into (25, 0, 75,
                // 50).
                mWidth = (int) (params.height * col / row);
                switch (getHorizontalAlignment()) {
                    case Left:
                        left = 0;
                        break;
                    case Right:
                        left = (int) (params.width - mWidth);
                        break;
                    default:
                        left = (int) ((params.width - mWidth) / 2.0F);
                        break;
                }
            }
            // A null source rectangle draws the whole bitmap, scaled into the destination.
            params.canvas.drawBitmap(bitmap, null, new Rect(left, top, left + mWidth, top + mHeight), params.paint);
        }
    }

    @Override
    protected void updateCache(DzProperty property) {
        super.updateCache(property);

        // Changes to these three properties keep the cached bitmaps. Color mode and foreground
        // color are part of the cache key, so a change of either selects another entry. Every
        // other property change drops all entries.
        if (property != pXorY && property != pDrawColor && property != pColorMode) {
            cleanCache();
        }
    }

    @Override
    protected boolean needSerialize(DzProperty property) {
        // Alignment and the content id are left out of the serialized output; every other property
        // follows the base rule.
        return property != pHorAlignment && property != pVerAlignment && //
                property != pContentId && super.needSerialize(property);
    }

    /**
     * 绘制预览图
     */
    protected Bitmap drawnPreviewBitmap() {
        // The map is created lazily because cleanCache sets it to null.
        if (mCachedBitmapMap == null) {
            mCachedBitmapMap = new HashMap<String, Bitmap>();
        }

        int color = getForegroundColor(false)[0];
        // The key joins the mode name and the foreground color in hex, such as "HalfTone_" plus
        // the hex string. Each mode and color pair keeps its own converted bitmap.
        String key = getColorMode().toString() + "_" + DzInteger.toHexString(color);
        Bitmap bitmap = mCachedBitmapMap.get(key);

        // A null result is stored too, but get then returns null again, so a failed load is
        // retried on every draw.
        if (bitmap == null) {
            bitmap = getBitmapWithColorModeForDrawResult(this, getColorMode(), false);
            mCachedBitmapMap.put(key, bitmap);
        }

        return bitmap;
    }

    @Override
    public void cleanCache() {
        super.cleanCache();

        if (mCachedBitmapMap == null) {
            return;
        }

        // Each cached bitmap is recycled, so a bitmap obtained earlier from drawnPreviewBitmap
        // must not be drawn after this call.
        for (Map.Entry<String, Bitmap> entry : mCachedBitmapMap.entrySet()) {
            Bitmap bitmap = entry.getValue();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // Dropping the map makes the next drawnPreviewBitmap build a new one and convert again.
        mCachedBitmapMap = null;
    }

    /**
     * 通过数据表列值获取显示的图片。
     *
     * @return 返回显示的图片。
     */
    public Bitmap getShownImageFromDataValues() {
        // Images come from data values only for data-sheet content; every other content type
        // yields null.
        if (getContentType() != ContentType.Excel) {
            return null;
        }

        try {
            // The mapped data name resolves to the displayed column name, and that column together
            // with getDataColumn() resolves to the image value for the shown row.
            String mappedName = getDataName();
            // 获取这个图片控件显示的excel列名称。
            String column = getRootContainer().getShownDataColumnNameString(mappedName);
            // 获取这个图片控件显示的图片。
            Object shownImageObject = getRootContainer().getShownImage(getDataColumn(), column);
            // Three value shapes are accepted. A String is loaded as a file path, a Bitmap is
            // returned as is, and a Drawable is rendered into a new bitmap. Null or any other type
            // falls through to null.
            if (shownImageObject instanceof String) {
                return DzBitmap.loadFile((String) shownImageObject);
            } else if (shownImageObject instanceof Bitmap) {
                return (Bitmap) shownImageObject;
            } else if (shownImageObject instanceof Drawable) {
                return DzBitmap.drawableToNewBitmap((Drawable) shownImageObject);
            }
        } catch (Throwable e) {
            // Any failure during lookup or loading is printed and gives null, so drawing just
            // skips the image.
            e.printStackTrace();
        }
        return null;
    }

    public Bitmap getBitmap() {
        String path;
        // There are three sources. Without a data file, data-sheet content reads from the data
        // values. Any other content type reads a path relative to the label file. Data-sheet
        // content with a data file reads from the sheet's images folder.
        if (!getRootContainer().hasDataFile(true) || getContentType() != ContentType.Excel) {
            if (getContentType() == ContentType.Excel) {
                return getShownImageFromDataValues();
            }
            path = getRootContainer().getFilePath() + getContent();
            // Example: file path "/labels/" and content "a.png" give "/labels/a.png_dtmp". The
            // tail is removed first, so it is never doubled.
            path = DzString.removeTailIf(path, "_dtmp") + "_dtmp";
        } else {
            DataInfo dataSheet = getRootContainer().getDataSheet();
            if (dataSheet == null) {
                return null;
            }
            // The folder is the data path plus the sheet's file name without extension plus
            // ".images", passed through safePath, and the shown content is appended as the file
            // name.
            path = DzDirectory.safePath(FilePathManager.sDataPath + DzFile.fileNameWithoutExt(dataSheet.mFileName)
                    + ".images")
                    + getShownContent();
        }

        // A missing file gives null rather than an exception. The file is decoded at the control's
        // width and height converted from millimetres to display pixels.
        if (DzFile.exists(path)) {
            return DzBitmap.loadFile(path, (int) getEnvironmentManager().MM2Display(getWidth()),
                    (int) getEnvironmentManager().MM2Display(getHeight()), Color.BLACK);
        }
        return null;
    }

    /**
     * 转换为半色调。
     *
     * @param srcBitmap    要转换的图。
     * @param printWidth   打印宽度。
     * @param printHeight  打印高度。
     * @param threshold    黑白转换的阈值。
     * @param halftoneMode 半色调模式。
     * @param forPrint     是否用于打印，否则用于预览。
     * @return 返回转换后的半色调位图。
     */
    public static Bitmap toHalfTone(Bitmap srcBitmap, int printWidth, int printHeight, int threshold, int halftoneMode, boolean forPrint) {

        // 按打印尺寸调整图片大小。
        if (printWidth >= 0 && printHeight >= 0) {
            // Resizing happens only when both print dimensions are non-negative. A negative value
            // keeps the source size.
            srcBitmap = DzBitmap.adjustBitmap(srcBitmap, printWidth, printHeight, true);
        }

        // The null check comes after resizing, so a null result from adjustBitmap also returns
        // null here.
        if (srcBitmap == null) {
            return null;
        }

        try {
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            int size = width * height;
            int[] buff = new int[size];
            // The pixels are copied out, so the source bitmap is never changed; all work happens
            // on the int buffer.
            srcBitmap.getPixels(buff, 0, width, 0, 0, width, height);

            // 先转换为灰度，阈值不大于0时全部设为透明白色。
            for (int i = size - 1; i >= 0; i--) {
                // After this pass every pixel has equal red, green and blue, which
                // resetPixelAtIndexForHalfTone relies on when it reads red as the gray level. With
                // a threshold of 0 or less every pixel becomes transparent white, and dithering
                // then keeps it white.
                if (threshold > 0) {
                    // 转换为灰度。
                    int color = DzBitmap.toGray(Color.red(buff[i]), Color.green(buff[i]),
                            Color.blue(buff[i]));
                    buff[i] = Color.argb(Color.alpha(buff[i]), color, color, color);
                } else {
                    // 全部设置为白色。
                    buff[i] = Color.argb(0, 255, 255, 255);
                }
            }

            // 按半色调的算法去处理每一个像素。
            switch (halftoneMode) {
                // The mode picks the routine: 1 is Floyd, 2 Burkers, 4 Stucki, 5 Jarvis, and any
                // other value, including the default 3, is Sierra.
                case 2:
                    // 贝克尔半色调算法
                    toHalfTone_Burkers(buff, width, height, threshold);
                    break;
                case 4:
                    // 华尔顿半色调算法
                    toHalfTone_Stucki(buff, width, height, threshold);
                    break;
                case 5:
                    // Jarvis半色调算法
                    toHalfTone_Jarvis(buff, width, height, threshold);
                    break;
                case 1:
                    // Floyd半色调算法
                    toHalfTone_Floyd(buff, width, height, threshold);
                    break;
                default:
                    toHalfTone_Sierra(buff, width, height, threshold);
                    break;
            }

            // The dithered buffer becomes a new ARGB_8888 bitmap, and the original alpha of each
            // pixel survives the conversion.
            return Bitmap.createBitmap(buff, width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            // Out-of-memory on large buffers and other failures are printed and give null, so
            // callers must handle a null bitmap.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 转换为灰度256级。
     *
     * @param srcBitmap   要转换的图。
     * @param printWidth  打印宽度。
     * @param printHeight 打印高度。
     * @return 返回灰色256级位图。
     */
    public static Bitmap toGray256(Bitmap srcBitmap, int printWidth, int printHeight) {
        // 按打印尺寸调整图片大小。
        if (printWidth >= 0 && printHeight >= 0) {
            srcBitmap = DzBitmap.adjustBitmap(srcBitmap, printWidth, printHeight, true);
        }

        if (srcBitmap == null) {
            return null;
        }

        try {
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            int size = width * height;
            int[] buff = new int[size];
            srcBitmap.getPixels(buff, 0, width, 0, 0, width, height);

            // 转换为灰色256级。
            for (int i = size - 1; i >= 0; i--) {
                // Only color becomes gray. Alpha is kept per pixel, so transparent areas stay
                // transparent.
                int color = DzBitmap.toGray(Color.red(buff[i]), Color.green(buff[i]), Color.blue(buff[i]));
                buff[i] = Color.argb(Color.alpha(buff[i]), color, color, color);
            }

            return Bitmap.createBitmap(buff, width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 转换为黑白二色。
     *
     * @param srcBitmap   要转换的图。
     * @param printWidth  打印宽度。
     * @param printHeight 打印高度。
     * @param threshold   黑白转换的阈值。
     * @return 返回黑白二色位图。
     */
    public static Bitmap toBlackWhite(Bitmap srcBitmap, int printWidth, int printHeight, int threshold) {
        // 按打印尺寸调整图片大小。
        if (printWidth >= 0 && printHeight >= 0) {
            srcBitmap = DzBitmap.adjustBitmap(srcBitmap, printWidth, printHeight, true);
        }

        if (srcBitmap == null) {
            return null;
        }

        try {
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            int size = width * height;
            int[] buff = new int[size];
            srcBitmap.getPixels(buff, 0, width, 0, 0, width, height);

            // 转换为黑白二色。
            for (int i = size - 1; i >= 0; i--) {
                int color = DzBitmap.toGray(Color.red(buff[i]), Color.green(buff[i]), Color.blue(buff[i]));
                if (threshold > 0) {
                    // 根据阈值设为全黑或者全白。
                    color = color > threshold ? 0xFF : 0;
                    buff[i] = Color.argb(Color.alpha(buff[i]), color, color, color);
                } else if (threshold == 0) {
                    // 全部设置为白色。
                    buff[i] = Color.argb(0, 255, 255, 255);
                }
            }

            return Bitmap.createBitmap(buff, width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * 据弗洛伊德-斯坦伯格二维抖动数组算法修改像素，转换为半色调黑白二色图。
     */
    protected static void toHalfTone_Floyd(int[] pixels, int width, int height, int threshold) {
        // Pixels are visited in raster order, and error only flows right on the same row or into
        // later rows, so it always lands on pixels not yet quantized. The weights 7, 3, 5 and 1
        // over 16 spread the full error.
        double error;
        int gray;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int gray_value1 = DzBitmap.toGray(Color.red(pixels[col + row * width]),
                        Color.green(pixels[col + row * width]), Color.blue(pixels[col + row * width]));
                // Gray equal to or above the threshold becomes white (255); anything below becomes
                // black (0).
                int gray_value2 = gray_value1 >= threshold ? 0xFF : 0;
                // The error is positive when a pixel was forced to black. Example: gray 100 with
                // threshold 128 gives output 0 and error 100, so the neighbours receive +44, +19,
                // +31 and +6 after rounding.
                error = gray_value1 - gray_value2;
                // 将误差按权重扩散到相邻像素。
                if (col < width - 1) {
                    // The col and row guards stop the offset from wrapping into the next row's
                    // first pixel or running past the last row.
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + row * width, error * (7.0 / 16.0));
                }
                if (col >= 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 1 + (row + 1) * width, error * (3.0 / 16.0));
                }
                if (row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + (row + 1) * width, error * (5.0 / 16.0));
                }
                if (col < width - 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + (row + 1) * width, error * (1.0 / 16.0));
                }
                gray = gray_value2;
                // The quantized value is written after the error has been spread, keeping the
                // pixel's original alpha.
                pixels[col + row * width] = Color.argb(Color.alpha(pixels[col + row * width]), gray, gray, gray);
            }
        }
    }

    /*
     * 据贝克尔二维抖动数组算法修改像素，转换为半色调黑白二色图。
     */
    protected static void toHalfTone_Burkers(int[] pixels, int width, int height, int threshold) {
        // Burkers spreads the error over two rows: 8 and 4 to the right, then 2, 4, 8, 4 and 2
        // across the next row, each over 32. The weights total 32, so all the error is passed on.
        double error;
        int gray;

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int gray_value1 = DzBitmap.toGray(Color.red(pixels[col + row * width]),
                        Color.green(pixels[col + row * width]), Color.blue(pixels[col + row * width]));
                int gray_value2 = gray_value1 >= threshold ? 0xFF : 0;
                error = gray_value1 - gray_value2;
                // 将误差按权重扩散到相邻像素。
                if (col < width - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + row * width, error * (8.0 / 32.0));
                }
                if (col < width - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + row * width, error * (4.0 / 32.0));
                }
                if (col >= 2 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 2 + (row + 1) * width, error * (2.0 / 32.0));
                }
                if (col >= 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 1 + (row + 1) * width, error * (4.0 / 32.0));
                }
                if (row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + (row + 1) * width, error * (8.0 / 32.0));
                }
                if (col < width - 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + (row + 1) * width, error * (4.0 / 32.0));
                }
                if (col < width - 2 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + (row + 1) * width, error * (2.0 / 32.0));
                }
                gray = gray_value2;
                pixels[col + row * width] = Color.argb(Color.alpha(pixels[col + row * width]), gray, gray, gray);
            }
        }
    }

    /*
     * 据西耶拉二维抖动数组算法修改像素，转换为半色调黑白二色图。
     */
    protected static void toHalfTone_Sierra(int[] pixels, int width, int height, int threshold) {
        // Sierra spreads the error over three rows: 5 and 3 to the right, then 2, 4, 5, 4, 2 and
        // 2, 3, 2, each over 32. The weights total 32.
        double error;
        int gray;

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int gray_value1 = DzBitmap.toGray(Color.red(pixels[col + row * width]),
                        Color.green(pixels[col + row * width]), Color.blue(pixels[col + row * width]));
                int gray_value2 = gray_value1 >= threshold ? 0xFF : 0;
                error = gray_value1 - gray_value2;
                // 将误差按权重扩散到相邻像素。
                if (col < width - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + row * width, error * (5.0 / 32.0));
                }
                if (col < width - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + row * width, error * (3.0 / 32.0));
                }
                if (col >= 2 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 2 + (row + 1) * width, error * (2.0 / 32.0));
                }
                if (col >= 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 1 + (row + 1) * width, error * (4.0 / 32.0));
                }
                if (row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + (row + 1) * width, error * (5.0 / 32.0));
                }
                if (col < width - 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + (row + 1) * width, error * (4.0 / 32.0));
                }
                if (col < width - 2 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + (row + 1) * width, error * (2.0 / 32.0));
                }
                if (col >= 1 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col - 1 + (row + 2) * width, error * (2.0 / 32.0));
                }
                if (row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + (row + 2) * width, error * (3.0 / 32.0));
                }
                if (col < width - 1 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + (row + 2) * width, error * (2.0 / 32.0));
                }
                gray = gray_value2;
                pixels[col + row * width] = Color.argb(Color.alpha(pixels[col + row * width]), gray, gray, gray);
            }
        }
    }

    /*
     * 据华尔顿二维抖动数组算法修改像素，转换为半色调黑白二色图。
     */
    protected static void toHalfTone_Stucki(int[] pixels, int width, int height, int threshold) {
        // Stucki uses the 7, 5 / 3, 5, 7, 5, 3 / 1, 3, 5, 3, 1 pattern, each weight multiplied by
        // the fixed factor 0.0238095238095238 instead of a fraction.
        double error;
        int gray;

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int gray_value1 = DzBitmap.toGray(Color.red(pixels[col + row * width]),
                        Color.green(pixels[col + row * width]), Color.blue(pixels[col + row * width]));
                int gray_value2 = gray_value1 >= threshold ? 0xFF : 0;
                error = gray_value1 - gray_value2;
                // 将误差按权重扩散到相邻像素。
                if (col < width - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + row * width, error * 7.0 * 0.0238095238095238);
                }
                if (col < width - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + row * width, error * 5.0 * 0.0238095238095238);
                }
                if (col >= 2 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 2 + (row + 1) * width, error * 3.0 * 0.0238095238095238);
                }
                if (col >= 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 1 + (row + 1) * width, error * 5.0 * 0.0238095238095238);
                }
                if (row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + (row + 1) * width, error * 7.0 * 0.0238095238095238);
                }
                if (col < width - 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + (row + 1) * width, error * 5.0 * 0.0238095238095238);
                }
                if (col < width - 2 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + (row + 1) * width, error * 3.0 * 0.0238095238095238);
                }
                if (col >= 2 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col - 2 + (row + 2) * width, error * 1.0 * 0.0238095238095238);
                }
                if (col >= 1 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col - 1 + (row + 2) * width, error * 3.0 * 0.0238095238095238);
                }
                if (row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + (row + 2) * width, error * 5.0 * 0.0238095238095238);
                }
                if (col < width - 1 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + (row + 2) * width, error * 3.0 * 0.0238095238095238);
                }
                if (col < width - 2 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + (row + 2) * width, error * 1.0 * 0.0238095238095238);
                }
                gray = gray_value2;
                pixels[col + row * width] = Color.argb(Color.alpha(pixels[col + row * width]), gray, gray, gray);
            }
        }
    }

    /*
     * 据贾维斯二维抖动数组算法修改像素，转换为半色调黑白二色图。
     */
    protected static void toHalfTone_Jarvis(int[] pixels, int width, int height, int threshold) {
        // Jarvis uses the same twelve-weight pattern as the Stucki routine, each scaled by
        // 0.0208333333333333, which is 1/48. The weights total 48, so all the error is passed on.
        double error;
        int gray;

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int gray_value1 = DzBitmap.toGray(Color.red(pixels[col + row * width]),
                        Color.green(pixels[col + row * width]), Color.blue(pixels[col + row * width]));
                int gray_value2 = gray_value1 >= threshold ? 0xFF : 0;
                error = gray_value1 - gray_value2;
                // 将误差按权重扩散到相邻像素。
                if (col < width - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + row * width, error * 7.0 * 0.0208333333333333);
                }
                if (col < width - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + row * width, error * 5.0 * 0.0208333333333333);
                }
                if (col >= 2 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 2 + (row + 1) * width, error * 3.0 * 0.0208333333333333);
                }
                if (col >= 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col - 1 + (row + 1) * width, error * 5.0 * 0.0208333333333333);
                }
                if (row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + (row + 1) * width, error * 7.0 * 0.0208333333333333);
                }
                if (col < width - 1 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + (row + 1) * width, error * 5.0 * 0.0208333333333333);
                }
                if (col < width - 2 && row < height - 1) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + (row + 1) * width, error * 3.0 * 0.0208333333333333);
                }
                if (col >= 2 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col - 2 + (row + 2) * width, error * 1.0 * 0.0208333333333333);
                }
                if (col >= 1 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col - 1 + (row + 2) * width, error * 3.0 * 0.0208333333333333);
                }
                if (row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + (row + 2) * width, error * 5.0 * 0.0208333333333333);
                }
                if (col < width - 1 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 1 + (row + 2) * width, error * 3.0 * 0.0208333333333333);
                }
                if (col < width - 2 && row < height - 2) {
                    resetPixelAtIndexForHalfTone(pixels, col + 2 + (row + 2) * width, error * 1.0 * 0.0208333333333333);
                }
                gray = gray_value2;
                pixels[col + row * width] = Color.argb(Color.alpha(pixels[col + row * width]), gray, gray, gray);
            }
        }
    }

    /*
     * 按误差修改像素灰度，但是如果过白或者过黑则不修改。
     */
    public static boolean resetPixelAtIndexForHalfTone(int pixels[], int index, double value) {
        // Only the upper bound is checked. The callers' col and row guards keep every index
        // non-negative. A null array or an index past the end returns false.
        if (pixels != null && pixels.length > index) {
            int gray = Color.red(pixels[index]);
            // A neighbour that is already nearly pure black (below 5) or white (above 250) absorbs
            // no error and stays as it is.
            if (gray < 5 || gray > 250) {
                return false;
            }
            // The error is rounded and the result clamped to 0–255. Example: gray 200 plus 43.75
            // gives 244, while gray 240 plus 31 gives 271, clamped to 255.
            int color = gray + (int) Math.round(value);
            gray = Math.max(0, Math.min(255, color));
            pixels[index] = Color.argb(Color.alpha(pixels[index]), gray, gray, gray);
            return true;
        }
        return false;
    }

    /**
     * 按颜色模式。
     *
     * @return 返回转换后的位图。
     * @see ColorMode
     */
    public static Bitmap transformBitmapByColorMode(Bitmap imageBitmap, ColorMode colorMode, int printWidth,
                                                   int printHeight, int threshold, int halftoneMode, boolean forPrint) {
        // A null bitmap gives null. A null mode, or Original, returns the input unconverted and
        // without resizing.
        if (imageBitmap == null) {
            return null;
        }

        if (colorMode == null) {
            return imageBitmap;
        }

        switch (colorMode) {
            case BlackWhite:
                imageBitmap = ImageControl.toBlackWhite(imageBitmap, printWidth, printHeight, threshold);
                break;
            case Gray256:
                imageBitmap = ImageControl.toGray256(imageBitmap, printWidth, printHeight);
                break;
            case HalfTone:
                imageBitmap = ImageControl.toHalfTone(imageBitmap, printWidth, printHeight, threshold,
                        halftoneMode, forPrint);
                break;
            default:
                break;
        }

        return imageBitmap;
    }

    /*
     * 按图片打印或者绘图的不同结果使用颜色模式。
     */
    public Bitmap getBitmapWithColorModeForDrawResult(ImageControl thisImageControl, ColorMode colorMode, boolean isActualPrintWidthHeight) {
        // A null mode falls back to DEFAULT_COLORMODE, so an unset control renders as halftone.
        if (colorMode == null) {
            colorMode = DEFAULT_COLORMODE;
        }

        // The source is reloaded through getBitmap on every call, and caching is left to
        // drawnPreviewBitmap.
        Bitmap imageBitmap = getBitmap();
        int threshold = thisImageControl.getThreshold();

        // Resizing always uses the printer width and height, for preview as well as print. Only
        // the forPrint flag tells the two apart.
        imageBitmap = transformBitmapByColorMode(imageBitmap, colorMode, (int) thisImageControl.getWidthPrinter(),
                (int) thisImageControl.getHeightPrinter(), threshold, getHalftoneMode(), isActualPrintWidthHeight);

        if (isActualPrintWidthHeight) {
            // 打印时直接返回转换结果。
            return imageBitmap;
        }

        // Only the two-tone modes are recolored for preview. Gray256 and Original are returned as
        // converted.
        if (colorMode == ColorMode.BlackWhite || colorMode == ColorMode.HalfTone) {
            // 把黑色转换为前景色。
            int[] colors = getForegroundColor(false);

            if (imageBitmap == null) {
                return null;
            }

            int width = imageBitmap.getWidth();
            int height = imageBitmap.getHeight();
            int size = width * height;
            int[] buff = new int[size];
            imageBitmap.getPixels(buff, 0, width, 0, 0, width, height);

            // 把非透明的纯黑色转换为前景色。
            for (int i = 0; i < size; i++) {
                int color = buff[i];
                // Transparent pixels, including the transparent white from a threshold of 0, are
                // left untouched.
                if (Color.alpha(color) == 0) {
                    // 透明像素保持不变。
                } else if (Color.red(color) == 0 && Color.green(color) == 0 && Color.blue(color) == 0) {
                    // Only exact opaque black takes the foreground color. White and partly colored
                    // pixels keep their values.
                    buff[i] = colors[0];
                }
            }
            // The recolored buffer becomes a new bitmap, which is then softened with a Gaussian
            // blur of 0.1f using the application context before it is returned.
            imageBitmap = Bitmap.createBitmap(buff, width, height, Bitmap.Config.ARGB_8888);

            // 进行模糊处理。
            imageBitmap = DzBitmap.gaussianBlur(DzApplication.getContext(), imageBitmap, 0.1f);
        }
        return imageBitmap;
    }

    @Override
    protected void collectTempFiles(Map<String, String> tempFiles) {
        super.collectTempFiles(tempFiles);

        Object value = getValue(pContent);
        // Only a non-empty String content is recorded, keyed by DzString.toKey of the path. Null
        // or other values add nothing.
        if (value instanceof String) {
            String filePath = (String) value;
            if (!TextUtils.isEmpty(filePath)) {
                tempFiles.put(DzString.toKey(filePath), filePath);
            }
        }
    }

    @Override
    protected boolean endLoad() {
        // The embedded image is resolved before super.endLoad runs, and both always run. The
        // result is true if either step reports that an update is needed.
        boolean needUpdate = resolveEmbeddedImage(pContent);
        return super.endLoad() ? true : needUpdate;
    }

    @Override
    public void serializeProperty(XmlSerializer xmlSerializer, DzProperty property, String propertyName) throws IOException {
        if (property == pContent) {
            String image = getShownContent();
            // When content is embedded, the file at the label's path plus the shown name is read
            // and written inline. Its extension comes from the name with "_dtmp" removed, so
            // "a.png_dtmp" yields the png extension.
            if (getEnvironmentManager().EmbedContent) {
                String filePath = getRootContainer().getFilePath() + image;
                String ext = DzFile.getExtName(DzString.removeTailIf(image, "_dtmp"), false, false);
                image = getEmbeddedContent(filePath, ext);
                DzSerializer.serializeText(xmlSerializer, property.Name, image, propertyName);
            } else {
                // When not embedding, only the file name is written, with the "_dtmp" tail
                // stripped, in the form setContent stores it.
                image = DzString.removeTailIf(image, "_dtmp");
                DzSerializer.serializeText(xmlSerializer, property.Name, image, propertyName);
            }
        } else {
            super.serializeProperty(xmlSerializer, property, propertyName);
        }
    }

    @Override
    public DzFactory.ClassCreator getCreator() {
        // Every instance returns the one shared static creator, which builds controls for the
        // "Image" and "Photo" tags.
        return CREATOR;
    }
}
