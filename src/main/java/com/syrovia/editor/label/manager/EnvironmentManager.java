/*
 * The per-label environment: a DzObject whose printerDPI and zoomRate properties drive conversions
 * between millimetres, printer dots, screen pixels and dp. Millimetres to dots is mm × dpi / 25.4,
 * dots to screen is × zoom, and dp to screen is × density. One static global instance holds
 * application-wide defaults for new labels and controls, plus the ribbon-color flag saved in
 * SharedPreferences. Every other instance copies the global DPI and density when built and, while
 * registered, copies the DPI again whenever it changes on the global. It is also the serializer
 * environment and holds the root container, global and editor managers that its owner sets.
 */
package com.syrovia.editor.label.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzBitmap;
import com.syrovia.editor.DzObserver;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.control.BarcodeControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.editor.label.control.ImageControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.QRCodeControl;
import com.syrovia.editor.label.data.DrawLabelColor;
import com.syrovia.zxing.BarcodeFormat;

import java.util.List;

/**
 * 一个标签的运行环境：单位换算（毫米、打印机点、屏幕像素、dp）、缩放、颜色、各管理器。
 * {@link #sGlobalEnvironmentManager} 保存全局参数和新建控件的默认值；各标签的环境在绘制前复制全局参数。
 */
public class EnvironmentManager extends com.syrovia.editor.DzObject implements DzSerializer.DzEnvironment {
    /** 默认的字体名称 */
    public static String DefaultFontName = "";
    /** 打印机色带的颜色区域，未连接打印机时为 null */
    public static List<DrawLabelColor> drawLabelColorList = null;
    /** 打印机色带颜色区域所在的纸张大小（毫米） */
    public static double printerDrawnColorWidth = 0;
    public static double printerDrawnColorHeight = 0;
    /** 边框按单方向切割绘制 */
    public static boolean isSingleDirectionCuttingBorder = false;
    /** 条码文字与条码之间留有间隔 */
    public static boolean shownBarcodeTextGap = false;

    /** 与标签文件中的同名标签对应，用于读取标签的简单信息 */
    public static final DzProperty pLabelWidth = new DzProperty(EnvironmentManager.class, "labelWidth;width", 40.0, 1);
    public static final DzProperty pLabelHeight = new DzProperty(EnvironmentManager.class, "labelHeight;height", 30.0, 1);
    public static final DzProperty pOrientation = new DzProperty(EnvironmentManager.class, "printOrientation;orientation;direction", DzBitmap.Direction.values(), DzBitmap.Direction.Normal, 1);
    public static final DzProperty pGapType = new DzProperty(EnvironmentManager.class, "gapType", LabelControl.GapType.values(), LabelControl.GapType.Gap, 1);
    /** 打印机分辨率（点/英寸） */
    public static final DzProperty pPrinterDPI = new DzProperty(EnvironmentManager.class, "printerDPI", 203, 3);
    /** 显示的缩放比例：屏幕像素/打印机点 */
    public static final DzProperty pZoomRate = new DzProperty(EnvironmentManager.class, "zoomRate", 1.0f, 2);

    /**
     * The SharedPreferences file name. The static block and savePrinterRibbonParam must both use
     * it for the flag to survive a restart.
     */
    private static final String PrefsName = "EnvironmentManager";

    /**
     * While this constructor runs, sGlobalEnvironmentManager is still null. The global therefore
     * takes the density from the application context and skips cloning.
     */
    public static final EnvironmentManager sGlobalEnvironmentManager = new EnvironmentManager(false);

    static {
        // 读出上次保存的色带参数
        try {
            // Runs after the global is built, so this overwrites its field initializer. Only the
            // global gets the saved flag.
            SharedPreferences prefs = DzApplication.getContext().getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
            sGlobalEnvironmentManager.mSupportRibbonColor = prefs.getBoolean("supportRibbonColor", false);
        } catch (Throwable e) {
            // 没有应用环境时使用默认值
        }
    }

    public int AdditionalSteps = 0;
    public boolean EmbedContent = false;
    public int BackgroundColor = Color.WHITE;
    public int ForegroundColor = Color.BLACK;

    protected final SelectionManager mSelectionManager;
    protected RootContainer mRootContainer;
    protected GlobalManager mGlobalManager;
    protected EditorManager mEditorManager;
    protected float mDensity;

    /**
     * @param editable 编辑时为 true：单选模式；否则不能选择。
     */
    public EnvironmentManager(boolean editable) {
        // Editing environments allow single selection; all others allow none.
        mSelectionManager = new SelectionManager(editable ? SelectionManager.SelectionMode.Single : SelectionManager.SelectionMode.None);
        // Stays 1 when no application context is available.
        float density = 1;
        try {
            density = DzApplication.getContext().getResources().getDisplayMetrics().density;
        } catch (Throwable e) {
            // 没有应用环境时按 1 计算
        }
        // Non-global instances take the global's density. setDensity on the global therefore
        // reaches environments built afterwards.
        mDensity = sGlobalEnvironmentManager != null ? sGlobalEnvironmentManager.mDensity : density;
        if (sGlobalEnvironmentManager != null) cloneGlobalEnvironmentParams();
    }

    //region 管理器

    public SelectionManager getSelectionManager() {
        return mSelectionManager;
    }

    public RootContainer getRootContainer() {
        return mRootContainer;
    }

    public void setRootContainer(RootContainer rootContainer) {
        mRootContainer = rootContainer;
    }

    public GlobalManager getGlobalManager() {
        return mGlobalManager;
    }

    public void setGlobalManager(GlobalManager globalManager) {
        mGlobalManager = globalManager;
    }

    public EditorManager getEditorManager() {
        return mEditorManager;
    }

    public void setEditorManager(EditorManager editorManager) {
        mEditorManager = editorManager;
    }

    //endregion

    //region 全局参数

    /**
     * 复制全局环境的打印机分辨率和屏幕密度。
     */
    public void cloneGlobalEnvironmentParams() {
        // The global copying from itself would be a no-op.
        if (this == sGlobalEnvironmentManager) return;
        mDensity = sGlobalEnvironmentManager.mDensity;
        // Only DPI is copied through the property. Density is a plain field copied alongside it.
        setInteger(pPrinterDPI, sGlobalEnvironmentManager.getInteger(pPrinterDPI));
    }

    /**
     * Reacts only to pPrinterDPI. Zoom-rate changes on the global are not propagated, and
     * setDensity raises no notification at all.
     */
    private final DzObserver.DzPropertyObserver mGlobalObserver = new DzObserver.DzPropertyObserver() {
        @Override
        public void onPropertyChanged(DzProvider.DzPropertyChangedInfo info) {
            if (info.property == pPrinterDPI) cloneGlobalEnvironmentParams();
        }
    };

    /**
     * 全局参数改变时随之改变（视图显示期间）。
     */
    public void registerGlobalEnvironmentChanged() {
        // The global does not observe itself. Pair this call with
        // unregisterGlobalEnvironmentChanged, because the observer is an anonymous inner object
        // that references this environment.
        if (this != sGlobalEnvironmentManager) sGlobalEnvironmentManager.registerPropertyChanged(mGlobalObserver);
        // Copies at once so that changes made while unregistered are picked up.
        cloneGlobalEnvironmentParams();
    }

    public void unregisterGlobalEnvironmentChanged() {
        sGlobalEnvironmentManager.unregisterPropertyChanged(mGlobalObserver);
    }

    public float getPrinterDPI() {
        // Returned as float so the unit conversions below divide in floating point.
        return getInteger(pPrinterDPI);
    }

    public boolean setPrinterDPI(int dpi) {
        // Zero and negative values are rejected before setInteger runs, which keeps the divisor in
        // Printer2MM positive.
        return dpi > 0 && setInteger(pPrinterDPI, dpi);
    }

    public void setDensity(float density) {
        // Values of zero or less are ignored.
        if (density > 0) mDensity = density;
    }

    public float getDensity() {
        return mDensity;
    }

    //endregion

    //region 单位换算

    public float MM2Printer(float mm) {
        // 25.4 mm per inch. For example, 10 mm at 203 dpi gives 10 × 203 / 25.4 ≈ 79.92 dots.
        return mm * getPrinterDPI() / 25.4f;
    }

    public float MM2Printer(double mm) {
        return MM2Printer((float) mm);
    }

    public float MM2Printer(int mm) {
        return MM2Printer((float) mm);
    }

    public RectF MM2Printer(RectF rect) {
        // Each edge is converted separately into a new RectF.
        return new RectF(MM2Printer(rect.left), MM2Printer(rect.top), MM2Printer(rect.right), MM2Printer(rect.bottom));
    }

    public float Printer2MM(float dots) {
        // The inverse of MM2Printer. For example, 203 dots at 203 dpi gives 25.4 mm.
        return dots * 25.4f / getPrinterDPI();
    }

    public float Printer2MM(int dots) {
        return Printer2MM((float) dots);
    }

    public float MM2Display(float mm) {
        // For example, 10 mm at 203 dpi with zoom 2 gives ≈ 159.8 screen pixels.
        return MM2Printer(mm) * getZoomRate();
    }

    public float MM2Display(double mm) {
        return MM2Display((float) mm);
    }

    public PointF MM2Display(PointF mm) {
        return new PointF(MM2Display(mm.x), MM2Display(mm.y));
    }

    public float Display2MM(float px) {
        // getZoomRate never returns zero, so this division is defined.
        return Printer2MM(px / getZoomRate());
    }

    public PointF Display2MM(PointF px) {
        return new PointF(Display2MM(px.x), Display2MM(px.y));
    }

    public float Dp2Display(float dp) {
        // For example, 16 dp at density 2.75 gives 44 pixels.
        return dp * mDensity;
    }

    public float Dp2Display(int dp) {
        return Dp2Display((float) dp);
    }

    public float Dp2MM(float dp) {
        // dp to pixels to dots to millimetres. For example, 16 dp at density 2 is 32 px; at zoom 1
        // and 203 dpi that is 32 × 25.4 / 203 ≈ 4.0 mm.
        return Display2MM(Dp2Display(dp));
    }

    public float getZoomRate() {
        float zoomRate = getFloat(pZoomRate);
        // A stored zero or negative value is read as 1.
        return zoomRate > 0 ? zoomRate : 1;
    }

    public boolean setZoomRate(double zoomRate) {
        // Zero and negative values are rejected without storing.
        return zoomRate > 0 && setFloat(pZoomRate, zoomRate);
    }

    //endregion

    //region 新建标签和控件的默认值（用于全局环境）

    protected float mLabelWidth = 40, mLabelHeight = 30;
    /**
     * These defaults are plain fields, not properties. Changing them notifies no observer, and
     * cloneGlobalEnvironmentParams does not copy them.
     */
    protected LabelControl.GapType mGapType = LabelControl.GapType.Gap;
    protected DzBitmap.Direction mLabelOrientation = DzBitmap.Direction.Normal;
    protected float mGapLength = 1.0f;
    protected float mBorderScale = 0;
    /**
     * Loaded from preferences only for the global instance. Other instances start at false.
     */
    protected boolean mSupportRibbonColor = false;
    protected boolean mImageTile = false;
    protected ImageControl.ColorMode mColorMode = ImageControl.ColorMode.HalfTone;
    protected int mThreshold = 128;
    protected BarcodeControl.BarcodeType mBarcodeType = BarcodeControl.BarcodeType.CODE128;
    protected QRCodeControl.ZoneSize mZoneSize = QRCodeControl.ZoneSize.None;
    protected QRCodeControl.EccLevel mEccLevel = QRCodeControl.EccLevel.Low;
    protected boolean mAutoHeight = true;
    protected String mDateFormat = "yyyy-MM-dd";
    protected String mTimeFormat = "";
    protected FontControl.AutoReturnMode mAutoReturn = FontControl.AutoReturnMode.Char;
    protected boolean mAutoFontName = true;
    protected String mFontName = "";
    protected boolean mAutoFontHeight = true;
    protected float mFontHeight = 0;

    public float getLabelWidth() {
        return mLabelWidth;
    }

    public void setLabelWidth(float value) {
        mLabelWidth = value;
    }

    public float getLabelHeight() {
        return mLabelHeight;
    }

    public void setLabelHeight(float value) {
        mLabelHeight = value;
    }

    public LabelControl.GapType getGapType() {
        return mGapType;
    }

    public void setGapType(LabelControl.GapType value) {
        mGapType = value;
    }

    public DzBitmap.Direction getLabelOrientation() {
        return mLabelOrientation;
    }

    public void setLabelOrientation(DzBitmap.Direction value) {
        mLabelOrientation = value;
    }

    /**
     * 控件放大、缩小和移动时对齐的步长（毫米）。
     */
    public float getGapLength() {
        return mGapLength;
    }

    public void setGapLength(float value) {
        // A step of zero or less is ignored.
        if (value > 0) mGapLength = value;
    }

    public float getBorderScale() {
        return mBorderScale;
    }

    public void setBorderScale(float value) {
        mBorderScale = value;
    }

    public boolean getSupportRibbonColor() {
        return mSupportRibbonColor;
    }

    public void setSupportRibbonColor(boolean value) {
        // Changes only the in-memory value. Call savePrinterRibbonParam to keep it across
        // restarts.
        mSupportRibbonColor = value;
    }

    /**
     * 保存色带参数，下次启动时读出。
     */
    public void savePrinterRibbonParam() {
        try {
            // Writes this instance's flag. apply() saves asynchronously, and any failure is only
            // printed, never thrown.
            DzApplication.getContext().getSharedPreferences(PrefsName, Context.MODE_PRIVATE).edit()
                    .putBoolean("supportRibbonColor", mSupportRibbonColor).apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean getImageTile() {
        return mImageTile;
    }

    public void setImageTile(boolean value) {
        mImageTile = value;
    }

    public ImageControl.ColorMode getColorMode() {
        return mColorMode;
    }

    public void setColorMode(ImageControl.ColorMode value) {
        mColorMode = value;
    }

    public int getThreshold() {
        return mThreshold;
    }

    public void setThreshold(int value) {
        mThreshold = value;
    }

    public BarcodeControl.BarcodeType getBarcodeType() {
        return mBarcodeType;
    }

    public void setBarcodeType(BarcodeControl.BarcodeType value) {
        // Null is ignored and the previous type is kept.
        if (value != null) mBarcodeType = value;
    }

    public void setBarcodeType(BarcodeFormat format) {
        // The format is mapped through BarcodeType.valueOf. If that lookup yields null, the
        // current type stays.
        setBarcodeType(BarcodeControl.BarcodeType.valueOf(format));
    }

    public QRCodeControl.ZoneSize getZoneSize() {
        return mZoneSize;
    }

    public void setZoneSize(QRCodeControl.ZoneSize value) {
        mZoneSize = value;
    }

    public QRCodeControl.EccLevel getEccLevel() {
        return mEccLevel;
    }

    public void setEccLevel(QRCodeControl.EccLevel value) {
        mEccLevel = value;
    }

    public boolean getAutoHeight() {
        return mAutoHeight;
    }

    public void setAutoHeight(boolean value) {
        mAutoHeight = value;
    }

    /**
     * 新建日期控件的日期格式（SimpleDateFormat 模式，空为不显示日期）。
     */
    public String getDateFormat() {
        return mDateFormat;
    }

    public void setDateFormat(String value) {
        mDateFormat = value;
    }

    public String getTimeFormat() {
        return mTimeFormat;
    }

    public void setTimeFormat(String value) {
        mTimeFormat = value;
    }

    public FontControl.AutoReturnMode getAutoReturn() {
        return mAutoReturn;
    }

    public void setAutoReturn(FontControl.AutoReturnMode value) {
        mAutoReturn = value;
    }

    public boolean getAutoFontName() {
        return mAutoFontName;
    }

    public void setAutoFontName(boolean value) {
        mAutoFontName = value;
    }

    public String getFontName() {
        return mFontName;
    }

    public void setFontName(String value) {
        mFontName = value;
    }

    public boolean getAutoFontHeight() {
        return mAutoFontHeight;
    }

    public void setAutoFontHeight(boolean value) {
        mAutoFontHeight = value;
    }

    public float getFontHeight() {
        return mFontHeight;
    }

    public void setFontHeight(float value) {
        mFontHeight = value;
    }

    //endregion

    //region 显示选项

    protected boolean mShownNullImage = true;
    protected boolean mShownLockIcon = true;
    protected boolean mPictureAdsorption = false;
    protected boolean mSupportGrid = false;
    protected float mGridSize = 1.0f;
    protected boolean mDataColumnNameHighlight = false;
    protected boolean mPrintSeparateLine = false;

    public int getModifierBorderColor() {
        // The colors below are fixed ARGB constants. The grid and selected-cell colors use alpha
        // 0x40, about 25% opacity.
        return 0xFF1E88E5;
    }

    public boolean getShownLockIcon() {
        return mShownLockIcon;
    }

    public void setShownLockIcon(boolean value) {
        mShownLockIcon = value;
    }

    public boolean getShownNullImage() {
        return mShownNullImage;
    }

    public void setShownNullImage(boolean value) {
        mShownNullImage = value;
    }

    public boolean getPictureAdsorption() {
        return mPictureAdsorption;
    }

    public void setPictureAdsorption(boolean value) {
        mPictureAdsorption = value;
    }

    public boolean getSupportGrid() {
        return mSupportGrid;
    }

    public void setSupportGrid(boolean value) {
        mSupportGrid = value;
    }

    public float getGridSize() {
        return mGridSize;
    }

    public void setGridSize(float value) {
        // A size of zero or less is ignored.
        if (value > 0) mGridSize = value;
    }

    public int getGridColor() {
        return 0x40000000;
    }

    public int getTableCellSelectedColor() {
        return 0x401E88E5;
    }

    public boolean getDataColumnNameHighlight() {
        return mDataColumnNameHighlight;
    }

    public void setDataColumnNameHighlight(boolean value) {
        mDataColumnNameHighlight = value;
    }

    public int getDataColumnNameHighlightColor() {
        return 0xFF1565C0;
    }

    public boolean getPrintSeparateLine() {
        return mPrintSeparateLine;
    }

    public void setPrintSeparateLine(boolean value) {
        mPrintSeparateLine = value;
    }

    //endregion
}
