/*
 * Holds the abstract base of the label editor controls, built on DzObject's property store.
 * Position, size, orientation, visibility, selection and mirror settings are DzProperty values
 * with typed getters and setters. Property changes drop CachedParam and may record a dirty marker.
 * Hit testing, drawing and serialization call applyCacheIf first, which rebuilds the cache through
 * the overridable updateCache. Sizes are stored as outer (parent-space) width and height;
 * getWidth/getHeight swap them for quarter turns, and getBoundRoot folds every ancestor's rotation
 * and offset into the root coordinates used for hit testing and drawing selection handles. The
 * remaining methods set up drawing in printer units and turn embedded Base64 text or picked images
 * into temp files named after the root file.
 */
package com.syrovia.editor.label.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzConfig;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzMD5;
import com.syrovia.common.DzString;
import com.syrovia.editor.DzCollection;
import com.syrovia.editor.DzObject;
import com.syrovia.editor.DzParser;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.label.R;
import com.syrovia.editor.label.data.ImageInfo;
import com.syrovia.editor.label.data.PageInfo;
import com.syrovia.editor.label.manager.EditorManager;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.GlobalManager;
import com.syrovia.editor.label.manager.RootContainer;
import com.syrovia.editor.label.manager.SelectionManager;
import com.syrovia.editor.label.utils.EditorLength;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Subclasses draw their content by overriding drawContent(DrawParams), and can override
 * updateCache, the modifier flags and the content lookup hooks. cloneControl relies on
 * getCreator() building an instance from the same EnvironmentManager.
 */
public abstract class BaseControl extends DzObject {
    /**
     * Visible is the default and is never stored, because setVisibility removes the property for
     * it. Gone also keeps the control out of serialization through needSerialize().
     */
    public enum Visibility {
        Visible,
        Invisible,
        Gone;
    }

    public enum HorizontalAlignment {
        Left,
        Center,
        Right,
        Stretch,
        LaShen;
    }

    public enum VerticalAlignment {
        Top,
        Center,
        Bottom,
        Stretch,
        LaShen;
    }

    /**
     * hittest and hittestBound return null on a miss rather than Outside. dragMove handles the two
     * Resize values specially and treats any other value as a move.
     */
    public enum HitTestPosition {
        Outside,
        Inside,
        ResizeHorizontal,
        ResizeVertical;
    }

    /**
     * 绘制结果值，指示期望如何绘制结果。
     */
    public enum DrawResult {
        /**
         * 为编辑器绘制，在编辑器中对此控件进行绘制。
         */
        Editor,
        /**
         * 为触发绘制。
         */
        Trigger,
        /**
         * 为预览绘制，用于进行标签的预览。
         */
        Preview,
        /**
         * 为打印绘制，用于进行标签的打印。
         */
        Print,
        /**
         * 为简单绘制。
         */
        Simple,
        /**
         * 为分享绘制，用于进行标签的分享。
         */
        Share;
    }

    /**
     * Immutable result of a hit test. The two-argument constructor sets MirrorMode to false.
     */
    public static class HitTestResult {
        public final HitTestPosition Position;
        public final BaseControl Control;
        public final boolean MirrorMode;

        public HitTestResult(HitTestPosition position, BaseControl control) {
            this(position, control, false);
        }

        public HitTestResult(HitTestPosition position, BaseControl control, boolean mirrorMode) {
            Position = position;
            Control = control;
            MirrorMode = mirrorMode;
        }
    }

    /**
     * The sizes are in dp and are converted with Dp2MM where they are used. hittest and
     * drawModifier(DrawParams, ModifierType) read the same 28 dp constants, so each drawn resize
     * handle covers exactly its clickable zone.
     */
    protected static final float BorderLengthDp = 1, ResizeHorWidthDp = 28, ResizeHorHeightDp = 28, ResizeVerWidthDp = 28, ResizeVerHeightDp = 28;

    protected static final float MinHitTestLengthDp = 16;  /** 命中测试的最少宽度和高度（dp） */

    /**
     *  嵌入文本中查找连接符号时检查的最大长度。
     */
    public static final int EmbeddedContentCheckLength = 300;

    public static final String EmbeddedContentSeperator = "*****";  /** 嵌入文本的各段之间的连接符号 */

    /**
     * Each flag is a separate bit so the flags can be combined with |: Border 1, Horizontal 2,
     * Vertical 4, Error 16, Warning 32, Control1 4096, Control2 8192. For example, an unlocked
     * selected control gets 1|2|4 = 7.
     */
    public static final int ModifierBorder = 1;        /** 绘制标签定界线     */
    public static final int ModifierError = 16;        /** 绘制错误指示     */
    public static final int ModifierWarning = 32;        /** 绘制警告指示     */
    public static final int ModifierHorizontal = 2;        /** 绘制水平调整框     */
    public static final int ModifierVertical = 4;        /** 绘制垂直调整框     */
    public static final int ModifierControl1 = 1 << 12;   /** 绘制特定控件的绘制控件1	*/
    public static final int ModifierControl2 = 2 << 12;   /** 绘制特定控件的绘制控件2	*/
    /**
     * Assigned once in the static block below, from the configured colors, when the class is first
     * loaded.
     */
    public static final int BorderColorLabel, BorderColorSingle, BorderColorFirst, BorderColorOthers;

    static {
        // The values are static final, so they keep the colors read at class load for as long as
        // the class is loaded.
        BorderColorLabel = DzConfig.getColor(R.color.editor_border_label);
        BorderColorSingle = DzConfig.getColor(R.color.editor_border_single);
        BorderColorFirst = DzConfig.getColor(R.color.editor_border_first);
        BorderColorOthers = DzConfig.getColor(R.color.editor_border_others);
    }

    /**
     * Empty owner class for the marker properties below. Keeping the markers on this class puts
     * them apart from the real properties registered on BaseControl; the markers serve as
     * dirtyProperty values and as the pChildInfo notice.
     */
    public static class __DummyClass extends DzObject {
    }

    /**
     * Each DzProperty takes an owner class, a serialized key, a default value and a flag word. The
     * flag word is read back through DzProperty's isAffectPosition, isAffectView,
     * isAffectDimension and hasFlag, and through a parent's manageChildrenProperties mask.
     */
    public static final DzProperty pVisibility = new DzProperty(BaseControl.class, "Visibility", Visibility.values(), Visibility.Visible, 1);
    public static final DzProperty pX = new DzProperty(BaseControl.class, "x", 0.0, 4102);
    public static final DzProperty pY = new DzProperty(BaseControl.class, "y", 0.0, 4102);
    public static final DzProperty pWidth = new DzProperty(BaseControl.class, "width", 20.0, 4106);
    public static final DzProperty pHeight = new DzProperty(BaseControl.class, "height", 10.0, 4106);
    public static final DzProperty pDrawColor = new DzProperty(BaseControl.class, "drawColorHex", null, 3, DzParser.sColorParser);
    public static final DzProperty pOrientation = new DzProperty(BaseControl.class, "orientation;direction", DzBitmap.Direction.values(), DzBitmap.Direction.Normal, 4354);
    public static final DzProperty pHorAlignment = new DzProperty(BaseControl.class, "horAlignment", HorizontalAlignment.values(), HorizontalAlignment.Left, 4098);
    public static final DzProperty pVerAlignment = new DzProperty(BaseControl.class, "verAlignment", VerticalAlignment.values(), VerticalAlignment.Top, 4098);

    public static final DzProperty pLockMovement = new DzProperty(BaseControl.class, "lockMovement", false, 4366);
    public static final DzProperty pPrinting = new DzProperty(BaseControl.class, "printing", true, 4098);
    public static final DzProperty pAntiColor = new DzProperty(BaseControl.class, "antiColor", false, 4098);

    /**
     * None is the default; setSelectedType removes the property instead of storing None.
     */
    public static final DzProperty pSelectedType = new DzProperty(BaseControl.class, "selectedType", SelectionManager.SelectedType.values(), SelectionManager.SelectedType.None, 32);

    /**
     * 镜像控件的索引，默认值为0。
     */
    public static final DzProperty pMirrorIndex = new DzProperty(BaseControl.class, "mirrorIndex", 0, 4099);

    /**
     * 是否在控件上镜像使用。
     */
    public static final DzProperty pMirroring = new DzProperty(BaseControl.class, "mirroring", false, 0);
    /**
     * 是否为镜像控件。
     */
    public static final DzProperty pIsMirror = new DzProperty(BaseControl.class, "isMirror", false, 0);
    /**
     * 表示在镜像组中的索引。
     */
    public static final DzProperty pIndexOfMirror = new DzProperty(BaseControl.class, "indexOfMirror", 0, 0);

    /**
     * 表示在此控件是否能被选中。
     */
    public static final DzProperty pSupportSelect = new DzProperty(BaseControl.class, "supportSelect", true, 0);

    // 标记位置（X或Y坐标）已被更改。
    public static final DzProperty pXorY = new DzProperty(BaseControl.__DummyClass.class, "__XorY", "", 0);
    // 标记有多个不同的属性已被更改。
    public static final DzProperty pMultiple = new DzProperty(BaseControl.__DummyClass.class, "__Multiple", "", 0);
    // 标记内部属性已被更改。
    public static final DzProperty pInternal = new DzProperty(BaseControl.__DummyClass.class, "__Internal", "", 0);
    // 标记子控件的信息已被更改。
    public static final DzProperty pChildInfo = new DzProperty(BaseControl.__DummyClass.class, "__ChildInfo", "", 0);
    // 标记此控件刚被创建。
    public static final DzProperty pCreate = new DzProperty(BaseControl.__DummyClass.class, "__Create", "", 0);
    // 标记此控件刚被加载。
    public static final DzProperty pLoaded = new DzProperty(BaseControl.__DummyClass.class, "__Loaded", "", 0);
    // 标记执行环境已被更改。
    public static final DzProperty pEnvironment = new DzProperty(BaseControl.__DummyClass.class, "__Environment", "", 0);

    public static final DzProperty pResetCache = new DzProperty(BaseControl.__DummyClass.class, "__ResetCache", "", 0);

    /**
     * Null for a control with no container. Every parentArrange* check and the pChildInfo notice
     * in onPropertyChanged treat a null parent as "nothing to consult".
     */
    protected ContainerControl mParent;

    /**
     * Shared with all controls of the same label. It provides the unit conversions (MM2Printer,
     * Dp2MM, Dp2Display), the colors and the selection, root, global and editor managers.
     */
    protected final EnvironmentManager mEnvironmentManager;

    public BaseControl(EnvironmentManager environment) {
        mEnvironmentManager = environment;
    }

    /**
     * Builds a fresh instance through the creator with the same environment and copies this
     * control's properties into it; the shown code does not set mParent on the copy. Any Throwable
     * is printed and turns into a null return, so callers must check the result.
     */
    public BaseControl cloneControl() {
        try {
            BaseControl ret = (BaseControl) getCreator().createInstance(mEnvironmentManager);
            ret.copyProperties(this);
            return ret;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public ContainerControl getParent() {
        return mParent;
    }

    /**
     * While a CachedParam exists this returns the snapshot value; onPropertyChanged drops the
     * snapshot, so a change to pVisibility is visible here immediately.
     */
    public Visibility getVisibility() {
        return cachedParam != null ? cachedParam.visibility : getEnum(Visibility.values(), pVisibility);
    }

    /**
     * A null or Visible argument removes the stored value so the default (Visible) applies. Hiding
     * a selected control first removes it from the selection, so the selection never holds an
     * invisible or gone control set through this path.
     */
    public boolean setVisibility(Visibility visibility) {
        if (visibility == null || visibility == Visibility.Visible) return removeProperty(pVisibility);
        SelectionManager s = getSelectionManager();
        if (s != null && isSelected()) {
            s.unselectItem(this);
        }
        return setValue(pVisibility, visibility);
    }

    /**
     * Left edge of the outer bound in the parent's coordinates, taken from the cache when one is
     * held and otherwise read from pX.
     */
    public float getX() {
        return cachedParam != null ? cachedParam.x : getFloat(pX);
    }

    /**
     * Converts the stored position into printer units through the environment; getContentCanvas
     * and DrawParams use these printer values.
     */
    public float getXPrinter() {
        return getEnvironmentManager().MM2Printer(getX());
    }

    public boolean setX(float x) {
        return setFloat(pX, x);
    }

    public boolean setX(double x) {
        return setFloat(pX, x);
    }

    public float getY() {
        return cachedParam != null ? cachedParam.y : getFloat(pY);
    }

    public float getYPrinter() {
        return getEnvironmentManager().MM2Printer(getY());
    }

    public boolean setY(float y) {
        return setFloat(pY, y);
    }

    public boolean setY(double y) {
        return setFloat(pY, y);
    }

    /**
     * Logical width, as seen after the control's own rotation. For an outer size of 20 x 10 with
     * Left90 or Right90 this returns 10 and getHeight returns 20; for Normal or Rotate180 the
     * outer values pass through unchanged.
     */
    public float getWidth() {
        return isHorizontal() ? getWidthOuter() : getHeightOuter();
    }

    public int[] getDrawColor() {
        return getColor(pDrawColor);
    }

    public boolean setDrawColor(int color) {
        return setColor(pDrawColor, color);
    }

    public boolean setDrawColor(int[] color) {
        return setColor(pDrawColor, color);
    }

    public float getWidthPrinter() {
        return getEnvironmentManager().MM2Printer(getWidth());
    }

    /**
     * Writes whichever outer dimension is the logical width under the current orientation, so
     * setWidth(w) followed by getWidth() yields w unless the minimum size is larger.
     */
    public boolean setWidth(float width) {
        return isHorizontal() ? setWidthOuter(width) : setHeightOuter(width);
    }

    public boolean setWidth(double width) {
        return setWidth((float) width);
    }

    public float getHeight() {
        return isHorizontal() ? getHeightOuter() : getWidthOuter();
    }

    public float getHeightPrinter() {
        return getEnvironmentManager().MM2Printer(getHeight());
    }

    public boolean setHeight(float height) {
        return isHorizontal() ? setHeightOuter(height) : setWidthOuter(height);
    }

    public boolean setHeight(double height) {
        return setHeight((float) height);
    }

    /**
     * Clamped from below by mMinWidth when no cache is held. For example, a stored width of 3 with
     * a minimum of 5 reads as 5, while pWidth itself stays 3.
     */
    public float getWidthOuter() {
        return cachedParam != null ? cachedParam.widthOuter : Math.max(mMinWidth, getFloat(pWidth));
    }

    public boolean setWidthOuter(float widthOuter) {
        return setFloat(pWidth, widthOuter);
    }

    public boolean setWidthOuter(double widthOuter) {
        return setWidthOuter((float) widthOuter);
    }

    public float getHeightOuter() {
        return cachedParam != null ? cachedParam.heightOuter : Math.max(mMinHeight, getFloat(pHeight));
    }

    public boolean setHeightOuter(float heightOuter) {
        return setFloat(pHeight, heightOuter);
    }

    public boolean setHeightOuter(double heightOuter) {
        return setHeightOuter((float) heightOuter);
    }

    /**
     * minDimen1 and minDimen2 are the logical width and height minimums; they are stored swapped
     * for quarter-turn orientations so mMinWidth and mMinHeight always apply to outer dimensions.
     * For example, with Left90, setMinDimen(5, 2) stores mMinWidth = 2 and mMinHeight = 5. The
     * method returns false, changing nothing, when the parent arranges dimensions or when both
     * values already match within EditorLength.equals.
     */
    protected boolean setMinDimen(float minDimen1, float minDimen2) {
        if (parentArrangeDimension()) return false;
        if (isHorizontal()) {
            if (!EditorLength.equals(mMinWidth, minDimen1) || !EditorLength.equals(mMinHeight, minDimen2)) {
                mMinWidth = minDimen1;
                mMinHeight = minDimen2;
            } else {
                return false;
            }
        } else {
            if (!EditorLength.equals(mMinWidth, minDimen2) || !EditorLength.equals(mMinHeight, minDimen1)) {
                mMinWidth = minDimen2;
                mMinHeight = minDimen1;
            } else {
                return false;
            }
        }
        // The minimums feed getWidthOuter/getHeightOuter and so the cached sizes; marking an
        // internal change drops the cache so the next read applies the new minimum.
        onInternalPropertyChanged();
        return true;
    }

    /**
     * Outer-space minimum width, changed only through setMinDimen.
     */
    protected float mMinWidth = 0;

    public float getMinWidth() {
        return mMinWidth;
    }

    protected float mMinHeight = 0;

    public float getMinHeight() {
        return mMinHeight;
    }

    public float scale = 0;

    /**
     * Center of the outer bound in the parent's coordinates; it ignores this control's own
     * rotation, which keeps the outer box in place.
     */
    public PointF getCenterParent() {
        return new PointF(getX() + getWidthOuter() / 2, getY() + getHeightOuter() / 2);
    }

    /**
     * Outer bound in the parent's coordinates, without applying any ancestor transform; use
     * getBoundRoot for root coordinates.
     */
    public RectF getBoundParent() {
        float x = getX();
        float y = getY();
        return new RectF(x, y, x + getWidthOuter(), y + getHeightOuter());
    }

    /**
     * 获取自身对齐用的矩形，必须从(0, 0)开始
     */
    public RectF getBoundAlign() {
        // Built from the logical width and height, so the rectangle matches the frame that
        // getContentCanvas sets up for drawing the content.
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * Maps the outer bound into root coordinates. Each ancestor's rotation is applied within that
     * ancestor's outer box, then the ancestor's offset is added, walking up until a control with
     * no parent. The result is used for hit testing and for drawing borders and handles.
     */
    public RectF getBoundRoot() {
        float x = getX();
        float y = getY();
        float widthOuter = getWidthOuter();
        float heightOuter = getHeightOuter();

        for (BaseControl control = mParent; control != null; control = control.mParent) {
            // Rotations are applied inside the ancestor's own outer box. Normal (and any other
            // value) only adds the offset.
            switch (control.getOrientation()) {
                case Rotate180:
                    // Rotate180 example: a 10 x 4 child at (5, 2) in a 50 x 30 parent moves to (50
                    // - 10 - 5, 30 - 4 - 2) = (35, 24).
                    x = control.getWidthOuter() - widthOuter - x;
                    y = control.getHeightOuter() - heightOuter - y;
                    break;
                case Left90: {
                    // Left90 example: a 10 x 4 child at (5, 2) in a parent whose outer height is
                    // 40 gets y = 40 - 10 - 5 = 25 and x = 2, and its size becomes 4 x 10.
                    float newY = control.getHeightOuter() - widthOuter - x;
                    x = y;
                    y = newY;
                    float temp = heightOuter;
                    heightOuter = widthOuter;
                    widthOuter = temp;
                    break;
                }
                case Right90: {
                    // Right90 mirrors the Left90 case: x is computed from the parent's outer width
                    // and the child's height, and the old x becomes y. The width and height swap
                    // afterwards so the next ancestor sees the rotated size.
                    float newX = control.getWidthOuter() - heightOuter - y;
                    y = x;
                    x = newX;
                    float temp = heightOuter;
                    heightOuter = widthOuter;
                    widthOuter = temp;
                    break;
                }
                default:
                    break;
            }
            // The offset is added after rotating because the rotation works in the ancestor's
            // local frame, and adding its position moves the point into the frame of the
            // ancestor's parent.
            x += control.getX();
            y += control.getY();
        }

        return new RectF(x, y, x + widthOuter, y + heightOuter);
    }

    public float getArea() {
        return getWidthOuter() * getHeightOuter();
    }

    /**
     * Turns a point in this control's parent coordinates into the local frame that this control's
     * children use, undoing its orientation. It reads pX/pY directly, not the cache. Example for
     * Left90: a relative point (x, y) becomes (heightOuter - y, x).
     */
    public PointF toChildrenCoordinate(PointF p) {
        float x = p.x - getFloat(pX);
        float y = p.y - getFloat(pY);

        switch (getOrientation()) {
            case Left90:
                return new PointF(getHeightOuter() - y, x);
            case Right90:
                return new PointF(y, getWidthOuter() - x);
            case Rotate180:
                return new PointF(getWidthOuter() - x, getHeightOuter() - y);
        }
        return new PointF(x, y);
    }

    public DzBitmap.Direction getOrientation() {
        return getEnum(DzBitmap.Direction.values(), pOrientation);
    }

    public int getOrientationDegree() {
        return getOrientation().value();
    }

    /**
     * Returns false when setValue reports no change. When the old and new orientations differ by a
     * quarter turn, meaning the degree difference does not map to Normal or Rotate180,
     * rotatePosition swaps the outer size around the same center. A half turn keeps the box as it
     * is.
     */
    public boolean setOrientation(DzBitmap.Direction direction) {
        DzBitmap.Direction oldOrientation = getOrientation();
        if (!setValue(pOrientation, direction)) return false;
        if (!isHorizontal(getOrientation().value() - oldOrientation.value())) rotatePosition();
        return true;
    }

    /**
     * Swaps the stored width and height while keeping the center fixed. Example: x = 0, y = 0, w =
     * 20, h = 10 becomes x = 5, y = -5, w = 10, h = 20, and the center stays at (10, 5). It reads
     * the stored values, not the minimum-clamped ones.
     */
    protected void rotatePosition() {
        float x = getFloat(pX), y = getFloat(pY), w = getFloat(pWidth), h = getFloat(pHeight);
        setFloat(pX, x + w / 2 - h / 2);
        setFloat(pY, y + h / 2 - w / 2);
        setFloat(pWidth, h);
        setFloat(pHeight, w);
    }

    public boolean setOrientation(int orientation) {
        return setOrientation(DzBitmap.Direction.valueOf(orientation));
    }

    public boolean isHorizontal() {
        return isHorizontal(getOrientation());
    }

    /**
     * Converts degrees through DzBitmap.Direction.valueOf. setOrientation passes the difference
     * between two orientation degrees here.
     */
    public static boolean isHorizontal(int orientation) {
        return isHorizontal(DzBitmap.Direction.valueOf(orientation));
    }

    /**
     * Only Normal and Rotate180 keep the outer width as the logical width; every other direction
     * counts as a quarter turn.
     */
    public static boolean isHorizontal(DzBitmap.Direction orientation) {
        switch (orientation) {
            case Normal:
            case Rotate180:
                return true;
            default:
                return false;
        }
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return getEnum(HorizontalAlignment.values(), pHorAlignment);
    }

    public boolean setHorizontalAlignment(HorizontalAlignment alignment) {
        return setValue(pHorAlignment, alignment);
    }

    public VerticalAlignment getVerticalAlignment() {
        return getEnum(VerticalAlignment.values(), pVerAlignment);
    }

    public boolean setVerticalAlignment(VerticalAlignment alignment) {
        return setValue(pVerAlignment, alignment);
    }

    public boolean getLockMovement() {
        return getBoolean(pLockMovement);
    }

    public boolean setLockMovement(boolean locked) {
        return setBoolean(pLockMovement, locked);
    }

    public boolean getPrinting() {
        return getBoolean(pPrinting);
    }

    public boolean setPrinting(boolean printing) {
        return setBoolean(pPrinting, printing);
    }

    public boolean getAntiColor() {
        return getBoolean(pAntiColor);
    }

    public boolean setAntiColor(boolean antiColor) {
        return setBoolean(pAntiColor, antiColor);
    }

    public EnvironmentManager getEnvironmentManager() {
        return mEnvironmentManager;
    }

    public SelectionManager getSelectionManager() {
        return mEnvironmentManager.getSelectionManager();
    }

    public SelectionManager.SelectionMode getSelectionMode() {
        return getSelectionManager().getSelectionMode();
    }

    public RootContainer getRootContainer() {
        return mEnvironmentManager.getRootContainer();
    }

    public GlobalManager getGlobalManager() {
        return mEnvironmentManager.getGlobalManager();
    }

    public EditorManager getEditorManager() {
        return mEnvironmentManager.getEditorManager();
    }

    /**
     * Read from the cache when one is held, so a selection change is seen only after
     * onPropertyChanged has dropped the snapshot, which happens on every property change.
     */
    public SelectionManager.SelectedType getSelectedType() {
        return cachedParam != null ? cachedParam.selectedType : getEnum(SelectionManager.SelectedType.values(), pSelectedType);
    }

    /**
     * None and null both remove the stored value, so isSelected() turns false through the default.
     */
    public boolean setSelectedType(SelectionManager.SelectedType selectedType) {
        if (selectedType == null || selectedType == SelectionManager.SelectedType.None) return removeProperty(pSelectedType);
        return setValue(pSelectedType, selectedType);
    }

    public boolean getMirroring() {
        return getBoolean(pMirroring);
    }

    public boolean setMirroring(boolean mirroring) {
        return setBoolean(pMirroring, mirroring);
    }

    /**
     * 是否为镜像控件。
     */
    public boolean getIsMirror() {
        return getBoolean(pIsMirror);
    }

    public boolean setIsMirror(boolean isMirror) {
        return setBoolean(pIsMirror, isMirror);
    }

    public int getIndexOfMirror() {
        return getInteger(pIndexOfMirror);
    }

    public boolean setIndexOfMirror(int indexOfMirror) {
        return setInteger(pIndexOfMirror, indexOfMirror);
    }

    public boolean getSupportSelect() {
        return getBoolean(pSupportSelect);
    }

    public boolean setSupportSelect(boolean supportSelect) {
        return setBoolean(pSupportSelect, supportSelect);
    }

    public int getMirrorIndex() {
        return getInteger(pMirrorIndex);
    }

    public boolean setMirrorIndex(int mirrorIndex) {
        return setInteger(pMirrorIndex, mirrorIndex);
    }

    /**
     * True for First, Others or any other non-None type.
     */
    public boolean isSelected() {
        return getSelectedType() != SelectionManager.SelectedType.None;
    }

    public DzCollection getSelectedItems() {
        return getSelectionManager().getSelectedItems();
    }

    public int getSelectedCount() {
        return getSelectionManager().getSelectedCount();
    }

    /**
     * Folds each change into dirtyProperty so updateCache learns what changed. The first change is
     * recorded as is; a different second change turns the marker into pMultiple. Position changes
     * always collapse to pXorY, so moving in both x and y still counts as one kind of change. The
     * cache is dropped on every change.
     */
    @Override
    protected void onPropertyChanged(DzProperty property, Object oldValue, Object newValue, DzProvider.ChangedType changedType) {
        super.onPropertyChanged(property, oldValue, newValue, changedType);
        if (property.isAffectPosition()) {  // 修改位置相关属性
            if (dirtyProperty == null) dirtyProperty = pXorY;
            else if (dirtyProperty != pXorY) dirtyProperty = pMultiple;
        } else if (property.isAffectView()) {  // 修改影响显示属性
            if (dirtyProperty == null) dirtyProperty = property;
            else if (dirtyProperty != property) dirtyProperty = pMultiple;
        }
        // The parent lists which property flags it tracks through manageChildrenProperties; a
        // matching child change is sent to it as pChildInfo so it can rearrange or refresh.
        if (mParent != null && property.hasFlag(mParent.manageChildrenProperties()))
            mParent.onPropertyChanged(pChildInfo, null, null, changedType);
        cachedParam = null;
    }

    /**
     * Uses the same merge rule as onPropertyChanged, with pEnvironment as the marker, and drops
     * the cache so values derived from the environment are rebuilt.
     */
    protected void onEnvironmentChanged(DzProperty property) {
        if (dirtyProperty == null) dirtyProperty = pEnvironment;
        else if (dirtyProperty != pEnvironment) dirtyProperty = pMultiple;
        cachedParam = null;
    }

    /**
     * Marks changes to non-property state such as the minimum size; repeated internal changes stay
     * pInternal, and a mix with other changes becomes pMultiple.
     */
    protected void onInternalPropertyChanged() {
        if (dirtyProperty == null) dirtyProperty = pInternal;
        else if (dirtyProperty != pInternal) dirtyProperty = pMultiple;
        cachedParam = null;
    }

    /**
     * 当前的控件缓存属性。
     */
    protected DzProperty dirtyProperty = pCreate;
    /**
     * 当前的控件缓存参数。
     */
    protected CachedParam cachedParam = null;

    /**
     * After initialization the marker is reset to pLoaded or pCreate, so the next applyCacheIf
     * gives updateCache a reason that tells a document load apart from a fresh creation.
     */
    @Override
    public void endInit(boolean loaded) {
        super.endInit(loaded);
        dirtyProperty = loaded ? pLoaded : pCreate;
    }

    /**
     * Builds the cache right after loading and returns whether anything was dirty.
     */
    protected boolean endLoad() {
        return applyCacheIf();
    }

    /**
     * A Gone control is left out of the document entirely, in addition to the checks DzObject
     * makes.
     */
    @Override
    public boolean needSerialize() {
        if (getVisibility() == Visibility.Gone) return false;    // 隐藏的图层控件，返回false
        return super.needSerialize();
    }

    /**
     * Position properties are skipped while the parent arranges positions, and dimension
     * properties while it arranges dimensions, since the parent recomputes them.
     */
    @Override
    protected boolean needSerialize(DzProperty property) {
        return !(property.isAffectPosition() && parentArrangePosition()) && !(property.isAffectDimension() && parentArrangeDimension()) && super.needSerialize(property);
    }

    /**
     * Hook for subclasses to rebuild derived state. The argument is the merged dirty marker, such
     * as pXorY, pMultiple or pCreate. The base version ignores it and takes a new snapshot.
     */
    protected void updateCache(DzProperty property) {
        dirtyProperty = null;
        cachedParam = new CachedParam();
    }

    /**
     * Flags the control as dirty without dropping the current snapshot, so the getters keep
     * returning cached values until the next applyCacheIf rebuilds them.
     */
    public void cleanCache() {
        dirtyProperty = pInternal;
    }

    /**
     * Snapshot of the values read most often, taken through the normal getters; the getters return
     * these fields for as long as cachedParam is non-null.
     */
    protected class CachedParam {
        protected final Visibility visibility;
        protected final float x, y;
        protected final float widthOuter, heightOuter;
        protected final SelectionManager.SelectedType selectedType;

        protected CachedParam() {
            visibility = getVisibility();

            x = getX();
            y = getY();
            widthOuter = getWidthOuter();
            heightOuter = getHeightOuter();

            selectedType = getSelectedType();
        }
    }

    /**
     * Returns false only when nothing is dirty. With an environment present it runs updateCache,
     * clears the marker and makes sure a snapshot exists even if an override left cachedParam
     * null. Without an environment the marker stays set, yet it still returns true.
     */
    public boolean applyCacheIf() {
        if (dirtyProperty == null) return false;
        if (getEnvironmentManager() != null) {
            updateCache(dirtyProperty);
            dirtyProperty = null;
            if (cachedParam == null) cachedParam = new CachedParam();
        }
        return true;
    }

    /**
     * Tests bit 4 of the parent's manageChildrenProperties mask; the sibling methods below test
     * bits 8, 512 and 256 in the same way.
     */
    public boolean parentArrangePosition() {
        return getParent() != null && (getParent().manageChildrenProperties() & 4) != 0;
    }

    public boolean parentArrangeDimension() {
        return getParent() != null && (getParent().manageChildrenProperties() & 8) != 0;
    }

    public boolean parentArrangeDrawBackground() {
        return getParent() != null && (getParent().manageChildrenProperties() & 512) != 0;
    }

    public boolean parentArrangePositionOrDimension() {
        // 12 is 4 | 8, so this is true when the parent arranges either position or dimension.
        return getParent() != null && (getParent().manageChildrenProperties() & 12) != 0;
    }

    public boolean parentArrangeOrientation() {
        return getParent() != null && (getParent().manageChildrenProperties() & 256) != 0;
    }

    /**
     * Tests handles before the body, so a point on a resize handle returns ResizeHorizontal or
     * ResizeVertical even though it is also inside. The bound is in root coordinates, in the same
     * units as Dp2MM.
     */
    public HitTestResult hittest(PointF p) {
        applyCacheIf();

        RectF bound = getBoundRoot();
        int modifier = getModifierFlags();
        // The horizontal handle zone is a 28 dp square centered on the midpoint of the right edge,
        // so half of it lies outside the control.
        if ((modifier & ModifierHorizontal) != 0) {
            RectF rc = new RectF(bound.right - mEnvironmentManager.Dp2MM(ResizeHorWidthDp) / 2, bound.top + bound.height() / 2 - mEnvironmentManager.Dp2MM(ResizeHorHeightDp) / 2,
                    bound.right + mEnvironmentManager.Dp2MM(ResizeHorWidthDp) / 2, bound.top + bound.height() / 2 + mEnvironmentManager.Dp2MM(ResizeHorHeightDp) / 2);
            if (rc.contains(p.x, p.y)) {
                return new HitTestResult(HitTestPosition.ResizeHorizontal, this);
            }
        }

        // The vertical handle zone is the same square centered on the midpoint of the bottom edge.
        if ((modifier & ModifierVertical) != 0) {
            RectF rc = new RectF(bound.left + bound.width() / 2 - mEnvironmentManager.Dp2MM(ResizeVerWidthDp) / 2, bound.bottom - mEnvironmentManager.Dp2MM(ResizeVerHeightDp) / 2,
                    bound.left + bound.width() / 2 + mEnvironmentManager.Dp2MM(ResizeVerWidthDp) / 2, bound.bottom + mEnvironmentManager.Dp2MM(ResizeVerHeightDp) / 2);
            if (rc.contains(p.x, p.y)) {
                return new HitTestResult(HitTestPosition.ResizeVertical, this);
            }
        }

        // Very thin controls are widened symmetrically so they stay clickable. For example, if
        // minLength is 4 and the width is 2, off = 1 and the box grows by 1 on each side to 4.
        float minLength = mEnvironmentManager.Dp2MM(MinHitTestLengthDp);
        if (bound.width() < minLength) {
            float off = (minLength - bound.width()) / 2;
            bound.left -= off;
            bound.right += off;
        }

        if (bound.height() < minLength) {
            float off = (minLength - bound.height()) / 2;
            bound.top -= off;
            bound.bottom += off;
        }

        if (bound.contains(p.x, p.y)) {
            return new HitTestResult(HitTestPosition.Inside, this);
        }
        return null;
    }

    /**
     * Shrinks the root bound by delta on every side before testing; a negative delta grows it. If
     * delta exceeds half a side, the rectangle becomes empty and RectF.contains rejects every
     * point.
     */
    public HitTestResult hittestBound(PointF p, float delta) {
        applyCacheIf();

        RectF bound = getBoundRoot();
        bound.left += delta;
        bound.top += delta;
        bound.right -= delta;
        bound.bottom -= delta;

        if (bound.contains(p.x, p.y)) {
            return new HitTestResult(HitTestPosition.Inside, this);
        }
        return null;
    }

    /**
     * For a plain move, the parent gets the first chance to handle the drag through dragMoveChild;
     * a non-null result ends the call. ctlsResized records which controls have already been
     * adjusted in this drag step, so a control reached twice moves only once.
     */
    public BaseControl dragMove(HitTestPosition position, float dx, float dy, Map<BaseControl, Boolean> ctlsResized) {
        if (position == HitTestPosition.Inside && getParent() != null) {
            BaseControl p = getParent().dragMoveChild(this, position, dx, dy, ctlsResized);
            if (p != null) return p;
        }

        // A control already handled in this step is returned unchanged.
        if (ctlsResized != null && ctlsResized.containsKey(this)) return this;

        // Locked controls are not changed but are still recorded in ctlsResized below. Example:
        // ResizeHorizontal with width 20 and dx = 3 sets the outer width to 23, and dy is ignored.
        if (!getLockMovement()) {
            switch (position) {
                case ResizeHorizontal:
                    setWidthOuter(getWidthOuter() + dx);
                    break;
                case ResizeVertical:
                    setHeightOuter(getHeightOuter() + dy);
                    break;
                default:
                    setX(getX() + dx);
                    setY(getY() + dy);
                    break;
            }
        }


        if (ctlsResized != null) ctlsResized.put(this, true);

        return this;
    }

    /**
     * Everything a drawing pass needs, in printer units. width and height are the logical sizes
     * from getWidthPrinter/getHeightPrinter, matching the frame set up by getContentCanvas.
     */
    protected class DrawParams {
        public final Canvas canvas;
        public final Paint paint;
        public final DrawResult drawResult;
        public final DzBitmap.Direction orientation;

        public final float width;
        public final float height;

        public final boolean isMirror;
        public final int indexOfMirror;

        /**
         * Convenience form for normal drawing: builds the content paint for drawResult, uses the
         * current orientation and printer sizes, and marks it as no mirror at index 0.
         */
        public DrawParams(Canvas canvas, DrawResult drawResult) {
            this(canvas, getContentPaint(drawResult), drawResult, getOrientation(), getWidthPrinter(), getHeightPrinter(), false, 0);
        }

        public DrawParams(Canvas canvas, Paint paint, DrawResult drawResult, DzBitmap.Direction orientation, float w, float h, boolean isMirror, int indexOfMirror) {
            this.canvas = canvas;
            this.paint = paint;
            this.drawResult = drawResult;
            this.orientation = orientation;

            this.width = w;
            this.height = h;

            this.isMirror = isMirror;
            this.indexOfMirror = indexOfMirror;
        }
    }

    /**
     * Moves the canvas so that (0, 0) is the content's top-left and the axes follow the control's
     * orientation. Rotation is about the center of the outer box, then the logical box of width x
     * height is placed so its center matches that of the outer box. The caller must save and
     * restore the canvas.
     */
    protected Canvas getContentCanvas(Canvas canvas) {
        DzBitmap.Direction ori = getOrientation();
        float left = getXPrinter();
        float top = getYPrinter();
        float width = getWidthPrinter();
        float height = getHeightPrinter();
        switch (ori) {
            case Rotate180:
                // The center of the outer box is (left + width / 2, top + height / 2) because
                // width and height are not swapped for a half turn.
                canvas.rotate(180, left + width / 2, top + height / 2);
                canvas.translate(left, top);
                break;
            case Left90:
                // For quarter turns width and height are the logical sizes, so the outer center is
                // (left + height / 2, top + width / 2). Example: outer 10 x 4 at (0, 0) gives
                // logical 4 x 10 and center (5, 2). Shifting left by 3 and top by -3 puts the
                // logical box at (3, -3)-(7, 7), centered on the same point.
                canvas.rotate(270, left + height / 2, top + width / 2);
                left += (height - width) / 2;
                top += (width - height) / 2;
                canvas.translate(left, top);
                break;
            case Right90:
                // Same centering as Left90; only the rotation angle differs.
                canvas.rotate(90, left + height / 2, top + width / 2);
                left += (height - width) / 2;
                top += (width - height) / 2;
                canvas.translate(left, top);
                break;
            default:
                canvas.translate(left, top);
                break;
        }
        return canvas;
    }

    protected Paint getContentPaint(DrawResult drawResult) {
        return getContentPaint(new Paint(), drawResult);
    }

    /**
     * Priority order: anti-color draws in the environment background color; otherwise this
     * control's own draw colors; otherwise the root label's drawColor() when it is non-zero;
     * otherwise the environment foreground color. The cast assumes the root container is a
     * LabelControl.
     */
    protected int[] getForegroundColor(boolean printingColor) {
        if (getAntiColor()) return new int[]{getEnvironmentManager().BackgroundColor};
        int[] colors = getDrawColor();
        if (colors != null && colors.length > 0) {
            return colors;
        }
        int drawColor = ((LabelControl) getRootContainer()).drawColor();
        if (drawColor != 0) return new int[]{drawColor};
        return new int[]{getEnvironmentManager().ForegroundColor};
    }

    /**
     * When printing, the background is black for anti-color and white otherwise. On screen,
     * anti-color uses the same color chain as the normal foreground, so anti-color content appears
     * inverted, and the normal background is the environment background color.
     */
    protected int[] getBackgroundColor(boolean printingColor) {
        if (printingColor) {
            if (getAntiColor()) return new int[]{0xFF000000};
            return new int[]{0xFFFFFFFF};
        } else if (getAntiColor()) {
            int[] colors = getDrawColor();
            if (colors != null && colors.length > 0) return colors;
            int drawColor = ((LabelControl) getRootContainer()).drawColor();
            if (drawColor != 0) return new int[]{drawColor};
            return new int[]{getEnvironmentManager().ForegroundColor};
        }
        return new int[]{getEnvironmentManager().BackgroundColor};
    }

    /**
     * Only the first of possibly several foreground colors sets the paint color. Print and Share
     * pass true for printingColor.
     */
    protected Paint getContentPaint(Paint paint, DrawResult drawResult) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(false);
        paint.setSubpixelText(true);
        // 设置图像和渐变为抖动模式。
        paint.setDither(true);
        paint.setColor(getForegroundColor(drawResult == DrawResult.Print || drawResult == DrawResult.Share)[0]);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * The canvas state is saved before transforming and restored in finally, so an exception in a
     * subclass's drawing is printed and the caller's canvas is left unchanged.
     */
    public void drawContent(Canvas canvas, DrawResult drawResult) {
        applyCacheIf();
        int state = canvas.save();
        try {
            canvas = getContentCanvas(canvas);
            drawContent(new DrawParams(canvas, drawResult));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            canvas.restoreToCount(state);
        }
    }

    /**
     * The base version only refreshes the cache; subclasses draw in the local frame set up by
     * getContentCanvas.
     */
    protected void drawContent(DrawParams params) {
        applyCacheIf();
    }

    protected boolean hasModifierFlags() {
        return getModifierFlags() != 0;
    }

    /**
     * Returns null for any id here; subclasses holding identified content can override it.
     */
    public String getContentById(String id) {
        return null;
    }


    public boolean hasBindBaseControlById(String id) {
        return false;
    }

    public boolean hasContentId(String id) {
        return false;
    }

    protected int getModifierFlags() {
        return getModifierFlags(getSelectedType());
    }

    /**
     * None gives 0, so no border or handles are drawn. Any other type gives a border, and unlocked
     * controls also get both resize handles (flags 7 in total).
     */
    protected int getModifierFlags(SelectionManager.SelectedType type) {
        switch (type) {
            case None:
                return 0;
            case First:
            case Others:
            default:
                if (getLockMovement()) {
                    return ModifierBorder;
                } else {
                    return ModifierBorder | ModifierHorizontal | ModifierVertical;
                }
        }
    }

    public boolean diffCurrPageNo(int pageNo) {
        return false;
    }

    /**
     * Picks the border color from the selection state: the first item of a multiple selection gets
     * BorderColorFirst, a single selection or an unselected control gets BorderColorSingle, and
     * other items get BorderColorOthers. The border branch of drawModifier replaces this color
     * with the environment's modifier border color.
     */
    protected Paint getModifierPaint(int modifierFlags) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(false);
        paint.setSubpixelText(true);
        // 设置图像和渐变为抖动模式。
        paint.setDither(true);
        switch (getSelectedType()) {
            case None:
                paint.setColor(BorderColorSingle);
                break;
            case First:
                if (getSelectionManager().getSelectionMode() == SelectionManager.SelectionMode.Multiple)
                    paint.setColor(BorderColorFirst);
                else
                    paint.setColor(BorderColorSingle);
                break;
            case Others:
                paint.setColor(BorderColorOthers);
                break;
        }
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Unlike drawContent it does not transform or save the canvas, so the bounds below are
     * computed in root coordinates.
     */
    public void drawModifier(Canvas canvas, DrawResult drawResult) {
        applyCacheIf();

        if (!hasModifierFlags()) return;
        drawModifier(new DrawParams(canvas, drawResult));
    }

    protected void drawModifier(DrawParams params) {
        int flags = getModifierFlags();
        if (flags == 0) {
            return;
        }

        Paint paint = getModifierPaint(flags);
        RootContainer r = getRootContainer();
        // s is a fortieth of the root label's larger side in printer units; it sets the dash and
        // gap lengths and half the lock icon's size. Example: a root of 400 x 200 printer units
        // gives s = 10, so the dashes are 10 on and 10 off and the icon is 20 x 20.
        float s = Math.max(getEnvironmentManager().MM2Printer(r.getRootControl().getWidth()), getEnvironmentManager().MM2Printer(r.getRootControl().getHeight())) / 40;    // 锁定图标的尺寸、虚线边框的线段间隔尺寸
        // Four separate lines are drawn rather than a rectangle, using the dashed stroke set just
        // above.
        if ((flags & ModifierBorder) != 0) {
            paint.setStrokeWidth(mEnvironmentManager.Dp2Display(2));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getEnvironmentManager().getModifierBorderColor());
            paint.setPathEffect(new DashPathEffect(new float[]{s, s}, 0));
            RectF bound = getEnvironmentManager().MM2Printer(getBoundRoot());
            params.canvas.drawLine(bound.left, bound.top, bound.left, bound.bottom, paint);
            params.canvas.drawLine(bound.left, bound.top, bound.right, bound.top, paint);
            params.canvas.drawLine(bound.right, bound.top, bound.right, bound.bottom, paint);
            params.canvas.drawLine(bound.left, bound.bottom, bound.right, bound.bottom, paint);
        }

        // The lock icon is centered on the bound's top-left corner and shown only in editor
        // drawing when the global environment enables it.
        if (EnvironmentManager.sGlobalEnvironmentManager.getShownLockIcon() && params.drawResult == DrawResult.Editor && getLockMovement()) {
            Bitmap bitmap = DzBitmap.loadBitmap(R.drawable.label_editor_child_lock);
            if (bitmap != null) {
                RectF bound = getEnvironmentManager().MM2Printer(getBoundRoot());
                params.canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) (bound.left - s), (int) (bound.top - s),
                        (int) (bound.left + s), (int) (bound.top + s)), paint);
            }
        }

        // Resize handles are drawn only for Editor; preview, print and share output omit them.
        if (params.drawResult == DrawResult.Editor) {  // 绘制到截图时，不绘制
            if ((flags & ModifierHorizontal) != 0) {
                drawModifier(params, ModifierType.Horizontal);
            }

            if ((flags & ModifierVertical) != 0) {
                drawModifier(params, ModifierType.Vertical);
            }
        }
    }

    /**
     * Draws a handle bitmap in the same 28 dp square that hittest tests. It returns early if the
     * bitmap could not be loaded.
     */
    protected void drawModifier(DrawParams params, ModifierType type) {
        Bitmap bitmap = getModifierBitmap(type);
        if (bitmap == null) {
            return;
        }

        EnvironmentManager environment = getEnvironmentManager();
        RectF bound = getBoundRoot();
        switch (type) {
            case Horizontal:
                // Each coordinate is set in an order that reads only values not yet changed: right
                // and left first, then top from centerY, which depends only on top and bottom, and
                // bottom from the new top instead of the now-shifted centerY.
                bound.left = bound.right - environment.Dp2MM(ResizeHorWidthDp) / 2;
                bound.right = bound.left + environment.Dp2MM(ResizeHorWidthDp);
                bound.top = bound.centerY() - environment.Dp2MM(ResizeHorHeightDp) / 2;
                bound.bottom = bound.top + environment.Dp2MM(ResizeHorHeightDp);
                break;
            case Vertical:
                bound.top = bound.bottom - environment.Dp2MM(ResizeVerHeightDp) / 2;
                bound.bottom = bound.top + environment.Dp2MM(ResizeVerHeightDp);
                bound.left = bound.centerX() - environment.Dp2MM(ResizeVerWidthDp) / 2;
                bound.right = bound.left + environment.Dp2MM(ResizeVerWidthDp);
                break;
            default:
                return;
        }

        // The square is computed in root units and converted to printer units only at the end, so
        // the dp sizes convert through Dp2MM consistently with hittest.
        bound = environment.MM2Printer(bound);
        params.canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom),
                params.paint);
    }

    /**
     * The ordinals index sModifierBitmaps, so the array size follows the number of values.
     */
    protected enum ModifierType {
        Horizontal, Vertical,
    }

    /**
     * 修饰特殊绘制用的内置的图片
     */
    protected static final Bitmap[] sModifierBitmaps = new Bitmap[ModifierType.values().length];

    /**
     * Loads each handle bitmap lazily and shares it among all controls; the array lock guards
     * against two threads filling the same slot at once. A failed load leaves the slot null, so
     * the next call tries again.
     */
    protected static Bitmap getModifierBitmap(ModifierType type) {
        int index = type.ordinal();
        synchronized (sModifierBitmaps) {
            if (sModifierBitmaps[index] == null) {
                switch (type) {
                    case Horizontal:
                        sModifierBitmaps[index] = DzBitmap.loadBitmap(R.drawable.modifier_horizontal);
                        break;
                    case Vertical:
                        sModifierBitmaps[index] = DzBitmap.loadBitmap(R.drawable.modifier_vertical);
                        break;
                }
            }
            return sModifierBitmaps[index];
        }
    }

    /**
     * Returns null here; controls without page information keep this.
     */
    public PageInfo getPageInfo()
    {
    	return null;
    }
    
    /**
     * 收集临时文件的信息，保存至collector中。
     */
    protected void collectTempFiles(Map<String, String> collector) {
    }

    protected void collectDataNames(Map<String, UsedDataNameInfo> collector) {
    }

    /**
     * Refreshes the cache first so that getters reading the snapshot reflect the latest properties
     * while the head is written.
     */
    @Override
    public void serializeHead(XmlSerializer serializer, String name, Iterable<DzProperty> properties) throws IOException {
        applyCacheIf();
        super.serializeHead(serializer, name, properties);
    }

    /**
     * Shows the stored pWidth/pHeight values, not the minimum-clamped outer sizes.
     */
    @Override
    public String toString() {
        return String.format("%s (%s, %s)-(%s, %s), %s", getClass().getSimpleName(), EditorLength.toShown(getX()), EditorLength.toShown(getY()),
                EditorLength.toShown(getFloat(pWidth)), EditorLength.toShown(getFloat(pHeight)), getOrientation());
    }

    /**
     * The root file's name without its extension; temp image names start with it, which is what
     * the name cutting in loadImage and loadImageFromAlbum relies on.
     */
    protected String getTempFileToken() {
        return DzFile.fileNameWithoutExt(getRootContainer().getFileName());
    }

    /**
     * A null or empty name is returned unchanged instead of becoming just the token. Otherwise the
     * token is prefixed, so a root file named label.xml with save name _a.png yields label_a.png.
     */
    protected String getTempFileName(String tempFileName) {
        if (TextUtils.isEmpty(tempFileName)) return tempFileName;
        return getTempFileToken() + tempFileName;
    }

    public String getTempFileName(ImageInfo imageInfo) {
        return getTempFileName(imageInfo == null ? null : imageInfo.mSaveName);
    }

    /**
     * Prefers the explicit shown name; otherwise it uses the temp file name with one trailing
     * _dtmp removed.
     */
    public String getTempShownName(ImageInfo imageInfo) {
        if (imageInfo == null) return null;
        if (!TextUtils.isEmpty(imageInfo.mShownName)) return imageInfo.mShownName;
        return DzString.removeTailIf(getTempFileName(imageInfo), "_dtmp");
    }

    protected boolean resolveEmbeddedImage(DzProperty property) {
        return resolveEmbeddedImage(property, 0, 0, Color.BLACK);
    }

    /**
     * First unpacks any embedded Base64 text into a temp image, then loads the file named by the
     * property from the root file's folder. The property becomes the token plus the save name, or
     * an empty string if loading failed. Only the file name is kept, so the loaded bitmap is
     * recycled. Returns true whenever the value is a String.
     */
    protected boolean resolveEmbeddedImage(DzProperty property, int width, int height, int transparentColor) {
        resolveEmbeddedContent(property, true);
        Object value = getValue(property);
        if (!(value instanceof String)) return false;

        ImageInfo imageInfo = loadImage(getRootContainer().getFilePath() + (String) value, null, width, height, transparentColor);
        setValue(property, imageInfo == null ? "" : DzFile.fileNameWithoutExt(getRootContainer().getFileName()) + imageInfo.mSaveName);
        if (imageInfo != null) DzBitmap.recycle(imageInfo.mBitmap);
        return true;
    }

    protected boolean resolveEmbeddedContent(DzProperty property, boolean saveAsTempImage) {
        Object value = getValue(property);
        if (!(value instanceof String)) return false;
        String embedded = (String) value;
        // The value has the form name + separator + Base64 text, for example logo.png followed by
        // the separator and the data. Only the first 300 characters are searched, so a plain value
        // that contains the separator further along is not treated as embedded.
        String prefix = DzString.substring(embedded, 0, EmbeddedContentCheckLength);

        int index = prefix.indexOf(EmbeddedContentSeperator);
        if (index < 0) return false;

        // Only the last path segment of the embedded name is used, so the file is always created
        // through the root's temp file lookup rather than at a path taken from the document.
        String fileName = embeddedFileName(prefix.substring(0, index).trim());
        String content = embedded.substring(index + EmbeddedContentSeperator.length());
        try {
            byte[] bytes = Base64.decode(content, Base64.DEFAULT);

            // With saveAsTempImage the temp name ends in _dtmp, which loadImage looks for first;
            // the property keeps the name without that tail.
            String filePath = getRootContainer().getTempFile(fileName + (saveAsTempImage ? "_dtmp" : ""));
            if (DzFile.saveFile(filePath, bytes, true)) {
                setValue(property, DzString.removeTailIf(DzFile.getFileName(filePath), "_dtmp"));
                return true;
            } else {
                // Decoding or writing failures clear the property, so a half-resolved embedded
                // value never stays in it.
                setValue(property, null);
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            setValue(property, null);
            return false;
        }
    }

    /**
     * Extracts embedded Base64 content into saveFolder and reuses an existing file with identical
     * content. The property ends up as the final file name, or null on failure.
     */
    protected boolean resolveEmbeddedContent(DzProperty property, String saveFolder) {
        Object value = getValue(property);
        if (!(value instanceof String)) return false;

        String embedded = (String) value;
        String prefix = DzString.substring(embedded, 0, EmbeddedContentCheckLength);

        int index = prefix.indexOf(EmbeddedContentSeperator);
        if (index < 0) return false;

        String fileName = embeddedFileName(prefix.substring(0, index).trim());
        String content = embedded.substring(index + EmbeddedContentSeperator.length());
        // Compared against the Base64 re-encoding of existing files, so a match requires the
        // embedded text to use the same Base64.DEFAULT layout that getEmbeddedContent produces.
        String md5 = DzMD5.getMD5(content);

        try {
            boolean saveNeeded = false;

            String ext = DzFile.getExtName(fileName);
            String name = DzFile.fileNameWithoutExt(fileName);
            int number = 0;
            // Tries the plain name, then name(1)ext, name(2)ext and so on. A missing path is
            // written, a path with the same MD5 is reused without writing, and a path with
            // different content moves on. Example: if logo.png exists with other bytes and
            // logo(1).png does not, the data goes to logo(1).png.
            while (fileName != null) {
                String filePath = DzFile.getSafePath(saveFolder) + fileName;
                if (!DzFile.exists(filePath)) {
                    saveNeeded = true;
                    break;
                }
                if (DzString.equals(md5, DzMD5.getMD5(Base64.encodeToString(DzFile.loadContent(filePath), Base64.DEFAULT)))) {
                    break;
                }
                fileName = name + "(" + (++number) + ")" + ext;
                saveNeeded = true;
            }

            if (saveNeeded) {
                byte[] bytes = Base64.decode(content, Base64.DEFAULT);
                if (DzFile.saveFile(DzFile.getSafePath(saveFolder) + fileName, bytes, true)) {
                    setValue(property, fileName);
                    return true;
                } else {
                    setValue(property, null);
                    return false;
                }
            } else {
                // Identical content already exists under fileName, so only the property is
                // updated.
                setValue(property, fileName);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            setValue(property, null);
            return false;
        }
    }

    /**
     * Reduces a name to its last path segment and maps . and .. to an empty string. For example,
     * a/b/c.png becomes c.png.
     */
    private static String embeddedFileName(String fileName) {
        String name = new File(fileName).getName();
        return ".".equals(name) || "..".equals(name) ? "" : name;
    }

    /**
     * Builds the form read by resolveEmbeddedContent: the file name, the separator, then the
     * file's bytes encoded with Base64.DEFAULT. Returns null if the file cannot be read or
     * encoding throws.
     */
    public static String getEmbeddedContent(String filePath, String fileName) {
        byte[] content = DzFile.loadContent(filePath);
        if (content == null) return null;

        try {
            String data = Base64.encodeToString(content, Base64.DEFAULT);
            if (data == null) return null;
            return DzString.noNull(fileName) + EmbeddedContentSeperator + data;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves the Uri to a file path and loads it with compressImage false;
     * loadImageFromAlbum(Uri) differs only in passing true.
     */
    public ImageInfo loadBackgroundFromAlbum(Uri uri) {
        return loadImageFromAlbum(DzFile.getUriFilePath(null, uri, true), null, false);
    }

    public ImageInfo loadImageFromAlbum(Uri uri) {
        return loadImageFromAlbum(DzFile.getUriFilePath(null, uri, true), null, true);
    }

    public ImageInfo loadBackgroundFromAlbum(String filePath) {
        return loadImageFromAlbum(filePath, null, false);
    }

    public ImageInfo loadImageFromAlbum(String filePath) {
        return loadImageFromAlbum(filePath, null, true);
    }

    /**
     * Copies a picked image into a new temp file with a _dtmp suffix and returns its bitmap and
     * short save name. Files up to 61440 bytes (60 KiB) are re-saved from the decoded bitmap.
     * Larger ones are scaled down, JPEGs are compressed, and the original bytes are copied instead
     * if the result is not smaller. Returns null on any failed step.
     */
    public ImageInfo loadImageFromAlbum(String filePath, String shownName, boolean compressImage) {
        if (TextUtils.isEmpty(filePath)) return null;
        RootContainer root = getRootContainer();
        if (root == null) return null;
        long oldSize = DzFile.size(filePath);
        if (oldSize <= 0) return null;
        Bitmap bitmap = DzBitmap.loadFile(filePath);
        if (bitmap == null) return null;

        String newFilePath;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // A small file is re-encoded from the decoded bitmap as is, with no scaling and no size
        // comparison.
        if (oldSize <= 61440) {
            newFilePath = root.getTempFile(DzString.removeTailIf(DzFile.getExtName(filePath), "_dtmp") + "_dtmp");
            if (TextUtils.isEmpty(newFilePath)) return null;
            if (!DzBitmap.saveFile(bitmap, newFilePath)) return null;
        } else {
            String extName = DzFile.getExtName(filePath);

            newFilePath = root.getTempFile(extName + "_dtmp");
            int total = width * height;
            // Scales both sides by the square root of the pixel ratio to reach about 1,440,000
            // pixels. Example: 2400 x 1800 = 4,320,000 gives a ratio of 3 and s ≈ 1.732, so the
            // result is 1385 x 1039 ≈ 1,439,015 pixels.
            if (total > 1440000) {
                double s = total / (double) 1440000;
                s = Math.sqrt(s);
                bitmap = DzBitmap.adjustBitmap(bitmap, (int) (width / s), (int) (height / s), Bitmap.Config.ARGB_8888);
            }

            if (DzString.equalsIgnoreCase(extName, ".jpg") || DzString.equalsIgnoreCase(extName, ".jpeg"))
                bitmap = DzBitmap.compressImage(bitmap, 61440);
            if (TextUtils.isEmpty(newFilePath)) return null;

            if (bitmap == null) {
                return null;
            } else if (!DzBitmap.saveFile(bitmap, newFilePath) || DzFile.size(newFilePath) >= oldSize) {
                bitmap.recycle();
                if (!DzFile.copy(filePath, newFilePath)) return null;  // 粗略判断，只使用长度
                bitmap = DzBitmap.loadFile(newFilePath);
                if (bitmap == null) return null;
            }
        }

        // Drops as many leading characters as the root token has, leaving the short save name that
        // getTempFileName prefixes again. If no name results, the bitmap is recycled because no
        // ImageInfo takes it over.
        String onlyFileName = DzFile.getFileName(newFilePath);
        if (!TextUtils.isEmpty(onlyFileName)) {
            onlyFileName = DzString.substring(onlyFileName, getTempFileToken().length());
            return new ImageInfo(shownName, onlyFileName, bitmap);
        }
        bitmap.recycle();
        return null;
    }

    public ImageInfo loadImage(String fileNameOrPath) {
        return loadImage(fileNameOrPath, null);
    }

    public ImageInfo loadImage(String fileNameOrPath, String shownName) {
        return loadImage(fileNameOrPath, shownName, 0, 0, Color.BLACK);
    }

    /**
     * Resolves an image in one of three ways. A bare name or a path inside the root file's folder
     * is loaded from that folder, with a _dtmp copy taking precedence over the plain file. Any
     * other path is imported into a new temp file. width, height and transparentColor are passed
     * on to DzBitmap.loadFile.
     */
    public ImageInfo loadImage(String fileNameOrPath, String shownName, int width, int height, int transparentColor) {
        if (TextUtils.isEmpty(fileNameOrPath)) return null;
        RootContainer root = getRootContainer();
        if (root == null) return null;
        String filePath = DzFile.getFilePath(root.getFileName());

        Bitmap bitmap;
        String onlyFileName = null;
        // No folder part means a bare name relative to the root file. The _dtmp variant is tried
        // first, and the returned name says which file was used.
        if (TextUtils.isEmpty(DzFile.getFilePath(fileNameOrPath))) {
            bitmap = DzBitmap.loadFile(filePath + fileNameOrPath + "_dtmp", width, height, transparentColor);
            if (bitmap == null) {
                bitmap = DzBitmap.loadFile(filePath + fileNameOrPath, width, height, transparentColor);
                onlyFileName = fileNameOrPath;
            } else {
                onlyFileName = fileNameOrPath + "_dtmp";
            }
        } else if (filePath.equalsIgnoreCase(DzFile.getFilePath(fileNameOrPath))) {
            // The path already points into the root folder, so it is treated like a bare name,
            // again preferring the _dtmp variant.
            bitmap = DzBitmap.loadFile(fileNameOrPath + "_dtmp", width, height, transparentColor);
            if (bitmap == null) {
                bitmap = DzBitmap.loadFile(fileNameOrPath, width, height, transparentColor);
                onlyFileName = DzFile.getFileName(fileNameOrPath);
            } else {
                onlyFileName = DzFile.getFileName(fileNameOrPath) + "_dtmp";
            }
        } else {
            // Outside files are copied into the temp area so the label does not depend on the
            // source location.
            long oldSize = DzFile.size(fileNameOrPath);
            if (oldSize <= 0) return null;
            bitmap = DzBitmap.loadFile(fileNameOrPath, width, height, transparentColor);
            if (bitmap == null) return null;
            String newFilePath;

            // Files up to 30720 bytes (30 KiB) are copied byte for byte, keeping their original
            // extension before the _dtmp tail.
            if (oldSize <= 30720) {
                newFilePath = root.getTempFile(DzString.removeTailIf(DzFile.getExtName(fileNameOrPath), "_dtmp") + "_dtmp");
                if (TextUtils.isEmpty(newFilePath) || !DzFile.copy(fileNameOrPath, newFilePath)) {
                    bitmap.recycle();
                    return null;
                }
            } else {
                // Larger imports are always written as PNG, whatever the source format.
                newFilePath = root.getTempFile(".png_dtmp");
                if (TextUtils.isEmpty(newFilePath)) {
                    bitmap.recycle();
                    return null;
                }
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                int total = width * height;
                // 待保存的图片，以及缩小后新建的图片（若有）
                Bitmap bitmapSave = bitmap, bitmapScaled = null;
                // Same square-root scaling as loadImageFromAlbum, with a limit of 640,000 pixels.
                // Example: 1000 x 1000 gives a ratio of 1.5625 and s = 1.25, so the result is 800
                // x 800.
                if (total > 640000) {
                    double s = total / (double) 640000;
                    s = Math.sqrt(s);
                    Bitmap adjusted = DzBitmap.adjustBitmap(bitmap, (int) (width / s), (int) (height / s), Bitmap.Config.ARGB_8888);
                    // A separate scaled bitmap is tracked so exactly one of the two is recycled
                    // whichever file is finally kept.
                    if (adjusted != null && adjusted != bitmap) {
                        bitmapSave = adjusted;
                        bitmapScaled = adjusted;
                    }
                }

                // The PNG is kept only if it is smaller than the source. The scaled bitmap then
                // replaces the original, which is recycled.
                if (DzBitmap.saveFile(bitmapSave, newFilePath) && DzFile.size(newFilePath) < oldSize) {
                    if (bitmapScaled != null) {
                        bitmap.recycle();
                        bitmap = bitmapScaled;
                    }
                } else {
                    // Otherwise the scaled bitmap is discarded and the source bytes are copied,
                    // while the full-size bitmap stays as the one returned.
                    if (bitmapScaled != null) {
                        bitmapScaled.recycle();
                    }
                    if (!DzFile.copy(fileNameOrPath, newFilePath)) { // 粗略判断，只使用长度
                        bitmap.recycle();
                        return null;
                    }
                }
            }

            onlyFileName = DzFile.getFileName(newFilePath);
        }

        // Cuts the token length off the name, as in loadImageFromAlbum, so the stored save name is
        // relative to the token.
        if (!TextUtils.isEmpty(onlyFileName)) {
            onlyFileName = DzString.substring(onlyFileName, getTempFileToken().length());
            return new ImageInfo(shownName, onlyFileName, bitmap);
        }

        if (bitmap != null) bitmap.recycle();
        return null;
    }

    /**
     * Gathers, for one data name, every control that uses it. The constructor records the first
     * user, and each addUsedControl call adds one more entry, duplicates included, so getUsedCount
     * counts calls rather than distinct controls.
     */
    public static class UsedDataNameInfo {
        public final String dataName;
        public final List<BaseControl> controls = new ArrayList<>();

        public UsedDataNameInfo(String dataName, BaseControl usedControl) {
            this.dataName = dataName;
            this.controls.add(usedControl);
        }

        public void addUsedControl(BaseControl usedControl) {
            this.controls.add(usedControl);
        }

        public int getUsedCount() {
            return this.controls.size();
        }
    }

    /**
     * Matches the default of pHeight, 10.
     */
    public double defaultHeight() {
        return 10;
    }


    /**
     * Matches the default of pWidth, 20.
     */
    public double defaultWidth() {
        return 20;
    }
}
