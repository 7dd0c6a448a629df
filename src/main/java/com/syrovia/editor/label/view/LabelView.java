/*
 * Shows a label document on screen and lets the user edit it. It loads or creates a LabelControl,
 * wires that label to this view and to an undo engine, lays it out with an offset and a zoom,
 * draws it, and turns touches into selection, drag and trigger actions. loadFile swaps labels by
 * removing every observer from the old label and adding it to the new one, then refits the view
 * and announces the label to the event listener again. onSizeChanged sets mLabelPosX, mLabelPosY
 * and, when fitting, the zoom, and drawLabel and the touch conversions all read those values.
 * Label notifications schedule relayout and date-time provider updates through short posted
 * runnables guarded by mRunnableFlags, and the editing machinery exists only in Full and Simple
 * modes.
 */
package com.syrovia.editor.label.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.common.DzBitmap;
import com.syrovia.editor.DzCollection;
import com.syrovia.editor.DzObject;
import com.syrovia.editor.DzObserver;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.engine.DzChangeEngine;
import com.syrovia.editor.engine.DzUndoEngine;
import com.syrovia.editor.gesture.DzGestureDetector;
import com.syrovia.editor.label.R;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContainerControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.EditorManager;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.GlobalManager;
import com.syrovia.editor.label.manager.SelectionManager;
import com.syrovia.editor.label.manager.global.IContentManager;
import com.syrovia.editor.label.utils.DateTimeChanged;
import com.syrovia.editor.label.utils.PictureAdsorptionHelper;

import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("unused")
public class LabelView extends View implements DzObserver.DzPropertyCollectionObserver {
    //-------------------------------------------------------------------
    // 常量定义
    //-------------------------------------------------------------------

    // 对齐模式
    //
    public enum AlignmentMode {
        Top,
        /**
         * Center takes the final branch of onSizeChanged, which centres the label vertically when
         * it fits and otherwise keeps the anchor point in place.
         */
        Center,
        Bottom,
    }

    // 编辑模式
    // 用于控制绘制标签和控件的哪些内容
    //
    public enum LabelEditMode {
        /**
         * The constructor picks a constant by the position of the editMode attribute value in this
         * list, so this order is the order of the XML integers, and the default 0 gives None.
         */
        None(BaseControl.DrawResult.Preview),
        Trigger(BaseControl.DrawResult.Trigger),
        Full(BaseControl.DrawResult.Editor),
        Simple(BaseControl.DrawResult.Simple),
        Share(BaseControl.DrawResult.Share),

        ;

        // 绘制内容
        public final BaseControl.DrawResult drawResult;

        private LabelEditMode(BaseControl.DrawResult drawResult) {
            this.drawResult = drawResult;
        }
    }


    // 最小宽度
    protected static final float sMinWidthDp = 20;

    // 最小高度
    protected static final float sMinHeightDp = 20;

    // 最小缩放比例
    protected static final float sMinZoomRate = 0.1f;

    // 最大缩放比例
    protected static final float sMaxZoomRate = 10;

    // 操作模式
    public enum OperationMode {
        Freedom,  // 自由模式
        CellAlignment,  // 点阵对齐模式
    }

    /**
     * Grid alignment applies only in Full edit mode with grid support on in this label's
     * environment. drawLabel passes the result to the label on every draw.
     */
    public OperationMode getOperationMode() {
        if (EditMode == LabelEditMode.Full && getEnvironmentManager().getSupportGrid()) {
            return OperationMode.CellAlignment;
        }else {
            return OperationMode.Freedom;
        }
    }

    //-------------------------------------------------------------------
    // 控件事件监听器
    //-------------------------------------------------------------------

    // 选择事件监听器
    public interface SelectListener {
        // 选择了无对象
        void onSelectNone();
    }

    // 标签事件监听器
    public interface OnEventListener {
        // 创建新标签时调用
        void onNewLabel(LabelView labelView, LabelControl oldLabel, LabelControl newLabel);

        // 控件被触发
        void onTrigger(LabelView labelView, BaseControl.HitTestResult hitTestResult);
    }

    /**
     * Told about label swaps through setEventListener and, in Trigger mode, about released taps
     * through onTouchEvent.
     */
    protected OnEventListener mEventListener;
    /**
     * Called from the gesture detector when a press hits no child control, before the selection is
     * cleared.
     */
    private SelectListener mSelectListener;

    //-------------------------------------------------------------------
    // 标签参数
    //-------------------------------------------------------------------

    private AlignmentMode mAlignmentMode = AlignmentMode.Center;
    /**
     * Holds drag distance in label units that grid mode has not yet applied. onScroll moves by
     * whole grid cells and keeps the remainder, and onScrollEnd zeroes both fields.
     */
    private float mScrollDistanceX = 0; // 累计X方向需要滚动的宽度
    private float mScrollDistanceY = 0; // 累计Y方向需要滚动的高度
    /**
     * Set in onTouchEvent. moveY is the absolute vertical travel between the last press and
     * release, and Trigger mode uses it to tell a tap from a swipe.
     */
    private float downY = 0;
    private float moveY = 0;

    public void setAlignmentMode(AlignmentMode alignmentMode) {
        mAlignmentMode = alignmentMode;
    }

    public AlignmentMode getAlignmentMode() {
        return mAlignmentMode;
    }

    // 编辑模式（该值在初始化之后将不允许更改）
    public final LabelEditMode EditMode;

    // 是否转动预览?
    public final boolean RotatePreview;

    // 选择事件监听器
    public void setSelectListener(SelectListener selectListener) {
        mSelectListener = selectListener;
    }

    // 事件监听器
    public void setEventListener(OnEventListener eventListener) {
        // The outgoing listener is told the current label leaves, with null as the new label,
        // before the replacement listener is stored.
        if (mEventListener != null) {
            mEventListener.onNewLabel(this, getLabelControl(), null);
        }

        mEventListener = eventListener;

        // The incoming listener is told the current label arrives, with null as the old label.
        if (mEventListener != null) {
            mEventListener.onNewLabel(this, null, getLabelControl());
        }
    }

    // 加载文件
    public boolean newFile(DzObject json) {
        // A null json is passed on as null data, which loadFile sends to LabelControl.newLabel.
        return loadFile(json, null);
    }

    // 加载文件
    public boolean newFile(DzObject json, EnvironmentManager environmentManager) {
        return loadFile(json, environmentManager);
    }

    // 加载文件
    public boolean loadFile(String fileName) {
        return loadFile(fileName, null);
    }

    // 加载文件
    public boolean loadFile(String fileName, EnvironmentManager environmentManager) {
        // The Object cast selects the protected overload, which accepts either a file name or
        // DzObject data.
        return loadFile((Object) fileName, environmentManager);
    }

    // 加载文件
    protected boolean loadFile(Object fileNameOrData, EnvironmentManager environmentManager) {
        // Without a supplied environment, one is created whose constructor flag is true for Full
        // and Simple and false for the other modes.
        if (environmentManager == null) {
            if(EditMode == LabelEditMode.Full || EditMode == LabelEditMode.Simple){
                environmentManager = new EnvironmentManager(true);
            }else {
                environmentManager = new EnvironmentManager(false);
            }
        }
        // The view's own global and editor managers are pushed into the environment before it is
        // handed to the label factory. These fields stay null until their setters are called.
        environmentManager.setGlobalManager(mGlobalManager);
        environmentManager.setEditorManager(mEditorManager);

        // 加载标签
        LabelControl labelControl;
        // Both null and DzObject go to newLabel. Any other value is cast to String and loaded as a
        // file name, so a non-String object here throws ClassCastException.
        if (fileNameOrData == null || fileNameOrData instanceof DzObject) {
            labelControl = LabelControl.newLabel((DzObject) fileNameOrData, environmentManager);
        } else {
            labelControl = LabelControl.load((String) fileNameOrData, environmentManager);
        }

        // When creating or loading fails, the current label and all of its registrations stay as
        // they were.
        if (labelControl == null) {
            return false;
        }

        LabelControl oldLabelControl = mLabelControl;
        mLabelControl = labelControl;

        // 清除监听
        if (oldLabelControl != null) {
            oldLabelControl.unregisterPropertyChanged(this);
            oldLabelControl.getEnvironmentManager().unregisterPropertyChanged(this);
            oldLabelControl.getEnvironmentManager().unregisterGlobalEnvironmentChanged();
            oldLabelControl.getSelectionManager().unregisterCollectionChanged(mSelectionChanged);
            oldLabelControl.unregisterPropertyChanged(mChangeEngine);
        }

        labelControl.registerPropertyChanged(this);
        labelControl.getEnvironmentManager().registerPropertyChanged(this);
        // mSelectionChanged exists only in Full and Simple modes, which is why it is checked for
        // null.
        if (mSelectionChanged != null) {
            labelControl.getSelectionManager().registerCollectionChanged(mSelectionChanged);
        }

        // Global environment monitoring is registered here only while the view is attached.
        // Otherwise onAttachedToWindow registers it, and onDetachedFromWindow removes it.
        if (getWindowToken() != null) {
            labelControl.getEnvironmentManager().registerGlobalEnvironmentChanged();
        }

        labelControl.registerPropertyChanged(mChangeEngine);
        if (mChangeEngine != null) {
            mChangeEngine.setUndoType(DzChangeEngine.UndoType.None);
        }

        // 自动调整到合适
        fitToView();

        // 安装日期时间改变提供者
        prepareDateTimeProvider(false);

        // 重置事件监听器
        setEventListener(mEventListener);

        // By this point the label is fitted to the view, its date-time provider has been set up at
        // once rather than delayed, and the same listener has received both onNewLabel calls for
        // the label now installed.
        return true;
    }

    // 保存标签
    public boolean saveFile() {
        return getLabelControl().save(false);
    }

    // 保存标签
    public boolean saveAsFile(String fileName) {
        return getLabelControl().save(fileName, false);
    }

    // 获取标签的保存文件名
    public final String getFileName() {
        return getLabelControl().getFileName();
    }

    // 获取标签的名称
    public final String getLabelName() {
        return getLabelControl().getLabelName();
    }

    // 获取标签的显示名称
    public final String getLabelShownName() {
        return getLabelControl().getInternationalShownName();
    }

    // 获取已选中的控件
    public final DzCollection getSelectedItems() {
        return getSelectionManager().getSelectedItems();
    }

    // 标签根控件
    protected LabelControl mLabelControl;

    // 获取标签根控件
    public final LabelControl getLabelControl() {
        return mLabelControl;
    }

    // 获取环境管理对象
    public final EnvironmentManager getEnvironmentManager() {
        // Each getter in this chain reads through the current label, so after loadFile swaps
        // labels they return the new label's managers.
        return getLabelControl().getEnvironmentManager();
    }

    // 获取选择对象管理器
    public final SelectionManager getSelectionManager() {
        return getEnvironmentManager().getSelectionManager();
    }

    // 全局的环境参数
    protected GlobalManager mGlobalManager;

    // 获取全局的环境参数
    public final GlobalManager getGlobalManager() {
        return mGlobalManager;
    }

    // 设置全局的环境参数
    public final void setGlobalManager(GlobalManager globalManager) {
        // Stored for later loadFile calls, and also pushed into the current label's environment
        // when a label exists.
        mGlobalManager = globalManager;
        if (mLabelControl != null) {
            getEnvironmentManager().setGlobalManager(globalManager);
        }
    }

    // 当前设备的环境信息
    protected EditorManager mEditorManager;

    // 获取当前设备的环境信息
    public final EditorManager getEditorManager() {
        return mEditorManager;
    }

    // 设置当前设备的环境信息
    public final void setEditorManager(EditorManager editorManager) {
        mEditorManager = editorManager;
        if (mLabelControl != null) {
            getEnvironmentManager().setEditorManager(editorManager);
        }
    }

    //-------------------------------------------------------------------
    // 构建函数和初始化工作
    //-------------------------------------------------------------------

    // 编辑引擎：用于记录和撤销操作
    protected final DzChangeEngine mChangeEngine;

    // 手势监测器
    protected DzGestureDetector mGestureDetector;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public LabelView(Context context) {
        this(context, null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #LabelView(Context, AttributeSet, int)
     */
    public LabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute.
     *
     * @param context      The Context the view is running in, through which it can
     *                     access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 解析参数
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelView);
        // The attribute integer indexes LabelEditMode.values(), so any value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        EditMode = LabelEditMode.values()[a.getInteger(R.styleable.LabelView_editMode, 0)];
        RotatePreview = a.getBoolean(R.styleable.LabelView_rotatePreview, false);
        a.recycle();

        // 使用软件绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Only the editing modes get an undo engine, a gesture detector and a selection observer.
        // Other modes leave mChangeEngine null, and every engine proxy below then returns false or
        // does nothing.
        if (EditMode == LabelEditMode.Full || EditMode == LabelEditMode.Simple) {
            // 创建编辑步骤管理引擎
            mChangeEngine = new DzUndoEngine();

            // 创建手势识别引擎
            mGestureDetector = new DzGestureDetector(context, false) {
                // Holds state for one gesture: the hit found on press, whether the hit control was
                // already the first selected item, and the finger position in label units, which
                // drags update.
                private BaseControl.HitTestResult mHitTestResult = null;
                private boolean mDownOnFirst = false;
                private boolean mHintShown = false;
                private PointF mPtMM = null;

                @Override
                public void onDown(MotionEvent ev) {
                    if (mChangeEngine != null) {
                        // Each gesture opens a trace keyed by the detector itself, and onFinished
                        // closes it with the same key, so the edits made between press and release
                        // are recorded under one trace.
                        mChangeEngine.startTrace(this);
                    }
                    super.onDown(ev);

                    mDownOnFirst = false;
                    mHintShown = false;
                    // The touch point goes from view pixels to label-relative pixels by removing
                    // mLabelPosX and mLabelPosY, then through Display2MM into the units that
                    // hittest uses.
                    mPtMM = physical2Logical(ev.getX(), ev.getY());
                    mPtMM = getEnvironmentManager().Display2MM(mPtMM);
                    mHitTestResult = getLabelControl().hittest(mPtMM);
                    // A hit on the label root itself is treated as empty space, the same as no
                    // hit.
                    if (mHitTestResult != null && mHitTestResult.Control != null && mHitTestResult.Control != getLabelControl()) {
                        // Read before selectItem changes the selected type, so it tells whether
                        // the control was already first before this press.
                        mDownOnFirst = (mHitTestResult.Control.getSelectedType() == SelectionManager.SelectedType.First);
                        getSelectionManager().selectItem(mHitTestResult.Control);
                        playSoundEffect(SoundEffectConstants.CLICK);
                    } else {
                        if (mSelectListener != null) {
                            mSelectListener.onSelectNone();
                        }
                        // mHitTestResult is cleared so the later tap and scroll handlers treat
                        // this gesture as having no target.
                        getSelectionManager().unselectAll();
                        mHitTestResult = null;
                    }
                }

                @Override
                public void onFinished(MotionEvent ev) {
                    super.onFinished(ev);
                    mHitTestResult = null;
                    if (mChangeEngine != null) {
                        mChangeEngine.endTrace(this);
                    }
                }

                @Override
                public void onSingleTap(MotionEvent ev, boolean confirmed) {
                    super.onSingleTap(ev, confirmed);

                    // In Multiple selection mode, a tap on a control that was already first
                    // selected toggles it off. onDown had selected it again on the press.
                    if (mHitTestResult != null && mDownOnFirst) {
                        if (getSelectionManager().getSelectionMode() == SelectionManager.SelectionMode.Multiple) {
                            getSelectionManager().unselectItem(mHitTestResult.Control);
                        }
                    }
                }

                @Override
                public void onDoubleTap(MotionEvent ev) {
                    super.onDoubleTap(ev);

                    // With more than one control selected, a double tap deselects the control
                    // under the finger. With one or none selected, or outside Multiple mode, it
                    // opens content input for the selection.
                    if (getSelectionManager().getSelectionMode() == SelectionManager.SelectionMode.Multiple) {
                        if (getSelectionManager().getSelectedItems().getItems().size() > 1) {
                            // 多选时双击，取消该控件选中
                            if (mHitTestResult != null) {
                                getSelectionManager().unselectItem(mHitTestResult.Control);
                            }
                        } else {
                            // 只选中一个控件时双击，输入选中控件的内容
                            IContentManager.Helper.inputContent(getSelectedItems());
                        }
                    } else {
                        // 非多选模式，输入选中控件的内容
                        IContentManager.Helper.inputContent(getSelectedItems());
                    }
                }

                @Override
                public void onScroll(MotionEvent ev, float distanceX, float distanceY) {
                    super.onScroll(ev, distanceX, distanceY);

                    // Only Full mode drags. Simple mode still selects and taps but never moves
                    // controls.
                    if (EditMode != LabelEditMode.Full) {
                        return;
                    }

                    // 移动选中对象
                    if (mHitTestResult != null) {
                        // A movement lock on the label root stops all dragging.
                        if (!getLabelControl().getLockMovement()) {
                            // mPtMM follows the finger in label units by subtracting each scroll
                            // distance. The drag is refused while that point lies in a flag
                            // label's tail area.
                            mPtMM.x -= getEnvironmentManager().Display2MM(distanceX);
                            mPtMM.y -= getEnvironmentManager().Display2MM(distanceY);
                            if (pointInTailArea(mPtMM)) {
                                return;
                            }

                            // The movement deltas are the negated converted distances. A mirrored
                            // hit reverses both axes.
                            float dx = -getEnvironmentManager().Display2MM(distanceX);
                            float dy = -getEnvironmentManager().Display2MM(distanceY);

                            if (mHitTestResult.MirrorMode) {
                                dx = -dx;
                                dy = -dy;
                            }

                            // One map is passed to every dragMove call of this scroll event, so
                            // those calls share it.
                            HashMap<BaseControl, Boolean> map = new HashMap<>();
                            float gridSize = EnvironmentManager.sGlobalEnvironmentManager.getGridSize();

                            // The delta is always added to the accumulators, but only the grid
                            // branch consumes them. In free mode they keep growing until
                            // onScrollEnd resets them.
                            mScrollDistanceX += dx;
                            mScrollDistanceY += dy;
                            boolean lockMovement = false;
                            // The grid decision reads the static global environment manager, not
                            // the label's own environment that getOperationMode uses.
                            if (EnvironmentManager.sGlobalEnvironmentManager.getSupportGrid()) {
                                // 恢复点阵对齐
                                for (Object obj : getSelectedItems()) {
                                    if (obj instanceof BaseControl) {
                                        BaseControl control = (BaseControl) obj;
                                        // Each selected control is first snapped to the nearest
                                        // grid point, e.g. x 3.4 with grid 1 becomes 3.0.
                                        control.setX((float) Math.round(control.getX() / gridSize) * gridSize);
                                        control.setY((float) Math.round(control.getY() / gridSize) * gridSize);
                                    }
                                }
                                float addDistanceX = 0;
                                float addDistanceY = 0;
                                // At most one whole cell per axis moves per event, in the sign of
                                // the accumulated distance. E.g. with grid 1, accumulating 0.4 and
                                // then 0.7 gives 1.1, so the move is +1 and 0.1 is kept.
                                if (Math.abs(mScrollDistanceX) >= gridSize) {
                                    addDistanceX = mScrollDistanceX >= 0 ? gridSize : -gridSize;
                                }
                                if (Math.abs(mScrollDistanceY) >= gridSize) {
                                    addDistanceY = mScrollDistanceY >= 0 ? gridSize : -gridSize;
                                }
                                if (Math.abs(mScrollDistanceX) >= gridSize || Math.abs(mScrollDistanceY) >= gridSize) {
                                    for (Object obj : getSelectedItems()) {
                                        if (obj instanceof BaseControl) {
                                            BaseControl control = (BaseControl) obj;
                                            control = control.dragMove(mHitTestResult.Position, addDistanceX, addDistanceY, map);
                                            if (control != null && control.getLockMovement()) {
                                                lockMovement = true;
                                            }
                                        }
                                    }
                                    // Subtracting one cell toward zero keeps the remainder, so any
                                    // excess beyond one cell carries into the following events.
                                    if (Math.abs(mScrollDistanceX) >= gridSize) {
                                        if (mScrollDistanceX >= 0) {
                                            mScrollDistanceX -= gridSize;
                                        } else {
                                            mScrollDistanceX += gridSize;
                                        }
                                    }
                                    if (Math.abs(mScrollDistanceY) >= gridSize) {
                                        if (mScrollDistanceY >= 0) {
                                            mScrollDistanceY -= gridSize;
                                        } else {
                                            mScrollDistanceY += gridSize;
                                        }
                                    }
                                }
                            } else {
                                for (Object obj : getSelectedItems()) {
                                    if (obj instanceof BaseControl) {
                                        BaseControl control = (BaseControl) obj;
                                        control = control.dragMove(mHitTestResult.Position, dx, dy, map);
                                        if (control != null && control.getLockMovement()) {
                                            lockMovement = true;
                                        }
                                    }
                                }
                            }

                            if (lockMovement && !mHintShown) {
                                mHintShown = true;
                            }
                        } else if (!mHintShown) {
                            mHintShown = true;
                        }
                    }
                }

                @Override
                public void onScrollEnd(MotionEvent ev, float distanceX, float distanceY) {
                    super.onScrollEnd(ev, distanceX, distanceY);
                    mScrollDistanceX = 0;
                    mScrollDistanceY = 0;

                    if (EditMode != LabelEditMode.Full) {
                        return;
                    }

                    // 开启图片吸附时执行吸附
                    if (getEnvironmentManager().getPictureAdsorption()) {
                        // Picture adsorption runs once per finished drag in Full mode, when the
                        // environment enables it, on a helper built for the whole label.
                        PictureAdsorptionHelper pictureAdsorptionHelper = new PictureAdsorptionHelper(getLabelControl());
                        pictureAdsorptionHelper.adsorption();
                    }
                }

                @Override
                public void onZoom(MotionEvent event, float FarDistance, float NearDistance) {
                    super.onZoom(event, FarDistance, NearDistance);
                }

                @Override
                public void onZoomEnd(MotionEvent event, float FarDistance, float NearDistance) {
                    super.onZoomEnd(event, FarDistance, NearDistance);
                }
            };

            // 选择对象集合改变时重绘
            mSelectionChanged = new DzObserver.DzCollectionObserver() {
                @Override
                public void onCollectionChanged(DzProvider.DzCollectionChangedInfo collectionChangedInfo) {
                    // Any change in the selection set triggers a redraw.
                    invalidate();
                }
            };
        } else {
            // Assigned in both branches because the field is final.
            mChangeEngine = null;
        }

        // 加载空白标签
        loadFile(null);
    }

    //-------------------------------------------------------------------
    // Label相关操作
    //-------------------------------------------------------------------
    private boolean pointInTailArea(PointF ptMM) {
        // Only flag labels have a tail. For any other label, a null point or a missing tail bound,
        // the drag is never blocked.
        LabelControl labelControl = this.getLabelControl();
        if (labelControl == null) {
            return false;
        }
        if (!labelControl.getIsFlagLabel()) {
            return false;
        }
        if (ptMM == null) {
            return false;
        }

        float x = ptMM.x;
        float y = ptMM.y;

        RectF tailBound = labelControl.getTailBoundAlign();
        if (tailBound != null) {
            LabelControl.TailDirection tailDirection = labelControl.getTailDirection();

            // Each direction tests the point against the tail bound's inner edge. E.g. with the
            // tail on the Left and tailBound.right 5, an x of 4 returns true.
            if (tailDirection == LabelControl.TailDirection.Left) {
                if (x < tailBound.right) {
                    return true;
                }
            } else if (tailDirection == LabelControl.TailDirection.Up) {
                if (y < tailBound.bottom) {
                    return true;
                }
            } else if (tailDirection == LabelControl.TailDirection.Right) {
                if (x > tailBound.left) {
                    return true;
                }
            } else if (tailDirection == LabelControl.TailDirection.Down) {
                if (y > tailBound.top) {
                    return true;
                }
            }
        }
        return false;
    }


    //-------------------------------------------------------------------
    // 缩放
    //-------------------------------------------------------------------
    // 标签在视图中的居中方式
    // bit0 1: 水平方向可容纳，水平居中
    // bit1 2: 垂直方向可容纳，垂直居中
    protected int mActFitToView = 3;

    // 标签在视图中的位置
    protected int mLabelPosX = 0;
    /**
     * Offset in view pixels of the label's origin. onSizeChanged sets it, and drawLabel and the
     * coordinate conversions apply it.
     */
    protected int mLabelPosY = 0;

    // 放大
    public boolean zoomIn() {
        if (!canZoomIn()) {
            return false;
        }

        // Steps grow with the zoom, and the result is truncated to that band's step: 0.1 below 1,
        // 0.2 below 2, 0.5 below 5, then 1. E.g. 1.0 gives 1.205, truncated to 1.2, and 2.0 gives
        // 2.505, truncated to 2.5. The extra 0.005 keeps truncation from losing a step when the
        // rate sits just below a multiple.
        double value = getZoomRate();
        if (value < 1) {
            value = getFixedZoomRate(value + 0.105, 1);
        } else if (value < 2) {
            value = getFixedZoomRate(value + 0.205, 2);
        } else if (value < 5) {
            value = getFixedZoomRate(value + 0.505, 5);
        } else {
            value = getFixedZoomRate(value + 1.005, 10);
        }

        if (value > sMaxZoomRate) {
            value = sMaxZoomRate;
        }

        return setZoomRate(value);
    }

    // 还能放大吗？
    public boolean canZoomIn() {
        return getEnvironmentManager().getZoomRate() + 1e-3 <= sMaxZoomRate;
    }

    // 缩小
    public boolean zoomOut() {
        if (!canZoomOut()) {
            return false;
        }
        // Subtracting 0.005 and truncating drops to the next lower multiple of the step chosen by
        // the current rate. E.g. 2.0 gives 1.5, 1.0 gives 0.995 truncated to a 0.2 step, which is
        // 0.8, and 0.5 gives 0.4.
        double value = getZoomRate();
        if (value >= 5) {
            value = getFixedZoomRate(value - 0.005, 10);
        } else if (value >= 2) {
            value = getFixedZoomRate(value - 0.005, 5);
        } else if (value >= 1) {
            value = getFixedZoomRate(value - 0.005, 2);
        } else {
            value = getFixedZoomRate(value - 0.005, 1);
        }

        if (value < sMinZoomRate) {
            value = sMinZoomRate;
        }

        return setZoomRate(value);
    }

    // 还能缩小吗？
    public boolean canZoomOut() {
        return getEnvironmentManager().getZoomRate() >= sMinZoomRate + 1e-3;
    }

    // 获取当前缩放因子
    public float getZoomRate() {
        return getEnvironmentManager().getZoomRate();
    }

    // 设置当前缩放因子
    public boolean setZoomRate(float zoomRate) {
        return setZoomRate((double) zoomRate);
    }

    // 设置当前缩放因子
    public boolean setZoomRate(double zoomRate) {
        // A rate the environment rejects leaves everything unchanged. An accepted rate turns off
        // fit-to-view, so onSizeChanged keeps this zoom and only repositions the label.
        if (!getEnvironmentManager().setZoomRate(zoomRate)) {
            return false;
        }

        mReqFitToView = false;

        onSizeChanged();
        return true;
    }

    // 是否适应视图?
    protected boolean mReqFitToView = true;

    // 自动居中显示
    public void fitToView() {
        // Layout then computes a zoom that fits the label to the view, and it keeps fitting on
        // later relayouts until setZoomRate is called.
        mReqFitToView = true;
        onSizeChanged();
    }

    // 获取新缩放因子
    protected static double getFixedZoomRate(double newZoomRate, int maxZoomOnPower) {
        // 10 / maxZoomOnPower is integer division, so 1, 2, 5 and 10 give 10, 5, 2 and 1. The
        // result is newZoomRate truncated toward zero to a multiple of 0.1, 0.2, 0.5 or 1, e.g.
        // (1.205, 2) gives 6.025, then 6, then 1.2.
        double maxZoomOnVal = 10 / maxZoomOnPower;
        return (((long) (newZoomRate * maxZoomOnVal)) / maxZoomOnVal);
    }

    //-------------------------------------------------------------------
    // 绘制相关
    //-------------------------------------------------------------------

    /**
     * 绘制标签
     *
     * @param canvas           画布
     * @param additionalStep   额外的步数
     */
    public void drawLabel(Canvas canvas, int additionalStep) {
        EnvironmentManager environment = getEnvironmentManager();
        LabelControl labelControl = getLabelControl();

        // The canvas is restored to the saved count in finally, so the translation and scale never
        // leak into the caller's canvas, even when drawing throws.
        int saveCount = canvas.save();
        try {
            // A non-zero additional step applies to the environment only for this draw. finally
            // resets AdditionalSteps to 0 and notifies the label again, so later draws use the
            // normal state.
            if (additionalStep != 0) {
                environment.AdditionalSteps = additionalStep;
                labelControl.onEnvironmentChanged();
            }

            // The canvas is translated before it is scaled, so mLabelPosX and mLabelPosY stay in
            // screen pixels and the zoom acts around the label's own origin, matching
            // physical2Logical.
            canvas.translate(mLabelPosX, mLabelPosY);

            canvas.scale(environment.getZoomRate(), environment.getZoomRate());

            // Rotation preview is set only outside Full mode. Full mode leaves the label's setting
            // untouched.
            if (EditMode != LabelEditMode.Full) {
                labelControl.setRotatePreview(RotatePreview);
            }
            labelControl.setOperationMode(getOperationMode());
            labelControl.drawContent(canvas, EditMode.drawResult);
            // Modifiers are drawn on top of the content, and only in the editing modes.
            if (EditMode == LabelEditMode.Full || EditMode == LabelEditMode.Simple) {
                labelControl.drawModifier(canvas, EditMode.drawResult);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            environment.AdditionalSteps = 0;
            if (additionalStep != 0) {
                labelControl.onEnvironmentChanged();
            }

            canvas.restoreToCount(saveCount);
        }
    }

    // 获取标签位图
    public Bitmap getBitmap(BaseControl.DrawResult drawResult, int additionalStep) {
        // An existing date-time provider gets a delayed refresh. A missing provider is not created
        // here.
        if (mDateTimeProvider != null) {
            prepareDateTimeProvider(true);
        }

        EnvironmentManager environment = getEnvironmentManager();
        LabelControl labelControl = getLabelControl();

        // 复制一份环境参数
        environment.cloneGlobalEnvironmentParams();
        // Both the environment copy and the cache step happen before the label size is read.
        labelControl.applyCacheIf();

        // Printer dimensions are rounded to whole pixels, e.g. 383.6 by 240.2 gives 384 by 240. No
        // view offset or zoom is applied to this canvas.
        int labelS = (int) (labelControl.getWidthPrinter() + 0.5);
        int labelZ = (int) (labelControl.getHeightPrinter() + 0.5);
        Bitmap bitmap;
        try {
            // createBitmap throws IllegalArgumentException for a width or height of zero or less,
            // and this method then returns null.
            bitmap = Bitmap.createBitmap(labelS, labelZ, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            Canvas canvas = new Canvas(bitmap);

            // 绘制标签
            if (additionalStep != 0) {
                environment.AdditionalSteps = additionalStep;
                labelControl.onEnvironmentChanged();
            }

            labelControl.drawContent(canvas, drawResult);
        } catch (Exception e) {
            // A failed draw recycles the partial bitmap and returns null.
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        } finally {
            environment.AdditionalSteps = 0;
            if (additionalStep != 0) {
                labelControl.onEnvironmentChanged();
            }
        }

        return bitmap;
    }

    /**
     * With resize true, the layout is recomputed first. The label then gets an environment change
     * notice, and the view redraws.
     */
    public void refresh(boolean resize) {
        if (resize) {
            onSizeChanged();
        }
        getLabelControl().onEnvironmentChanged();
        invalidate();
    }

    //-------------------------------------------------------------------
    // 代理编辑引擎功能
    //-------------------------------------------------------------------

    // 标签是否已被修改？
    public boolean getDirty() {
        // Each proxy in this group falls back to false or does nothing when there is no engine, as
        // in None, Trigger and Share modes.
        return mChangeEngine != null && mChangeEngine.getDirty();
    }

    // 设置标签是否已被修改
    public boolean setDirty(boolean dirty) {
        return mChangeEngine != null && mChangeEngine.setDirty(dirty);
    }

    // 能够撤销吗？
    public boolean canUndo() {
        return mChangeEngine != null && mChangeEngine.canUndo();
    }

    // 能够重做吗？
    public boolean canRedo() {
        return mChangeEngine != null && mChangeEngine.canRedo();
    }

    // 设置撤销类型
    public boolean setUndoType(DzChangeEngine.UndoType undoType) {
        return mChangeEngine != null && mChangeEngine.setUndoType(undoType);
    }

    public boolean applyUndo() {
        return mChangeEngine != null && mChangeEngine.applyUndo();
    }

    public boolean applyRedo() {
        return mChangeEngine != null && mChangeEngine.applyRedo();
    }

    public void startIgnoreTrace() {
        if (mChangeEngine != null) {
            mChangeEngine.startIgnoreTrace();
        }
    }

    public void stopIgnoreTrace() {
        if (mChangeEngine != null) {
            mChangeEngine.stopIgnoreTrace();
        }
    }

    public void startTrace(Object keyObject) {
        if (mChangeEngine != null) {
            mChangeEngine.startTrace(keyObject);
        }
    }

    public void endTrace(Object keyObject) {
        if (mChangeEngine != null) {
            mChangeEngine.endTrace(keyObject);
        }
    }

    public void cancelTrace(Object keyObject) {
        if (mChangeEngine != null) {
            mChangeEngine.cancelTrace(keyObject);
        }
    }

    public void replaceKeyObject(Object oldKeyObject, Object newKeyObject) {
        if (mChangeEngine != null) {
            mChangeEngine.replaceKeyObject(oldKeyObject, newKeyObject);
        }
    }

    public void registerChangeEnginePropertyChanged(DzObserver.DzPropertyObserver obj) {
        if (mChangeEngine != null) {
            mChangeEngine.registerPropertyChanged(obj);
        }
    }

    //-------------------------------------------------------------------
    // View事件消息响应
    //-------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        DzChangeEngine changeEngine = mChangeEngine;
        if (changeEngine != null) {
            // Tracing is paused during drawing, so the changes drawLabel makes on the label, such
            // as the operation mode and rotate preview, are not traced as edits.
            changeEngine.pauseTrace();
        }

        // 绘制标签
        drawLabel(canvas, 0);

        if (changeEngine != null) {
            changeEngine.resumeTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // 记录按下与抬起之间的垂直移动距离
        float touchY = ev.getY();
        // getAction is compared unmasked, so only the first press and the final release update
        // downY and moveY. Secondary pointers report other action codes.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = touchY;
                break;
            case MotionEvent.ACTION_UP:
                moveY = Math.abs(touchY - downY);
                break;
            default:
                break;
        }

        // 根据编辑模式选择，可以进行触摸手势检测
        switch (EditMode) {
            case Full:
            case Simple:
                // 触摸手势监测
                if (mGestureDetector.onTouchEvent(ev)) {
                    return true;
                }
                break;
            case Trigger:
                if (mEventListener != null) {
                    // Trigger acts only on release and converts the point the same way a gesture
                    // press does. Every release plays the click, but the listener is called only
                    // when vertical travel since the press was under 5 px, and it receives
                    // whatever hittest returns.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // 播放点击音效
                        playSoundEffect(SoundEffectConstants.CLICK);
                        PointF pt = new PointF(ev.getX(), ev.getY());
                        pt = physical2Logical(pt);
                        pt = getEnvironmentManager().Display2MM(pt);
                        if (moveY < 5) {
                            mEventListener.onTrigger(this, getLabelControl().hittest(pt));
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Events not consumed above, including every event in Trigger, None and Share modes, go to
        // View's default handling.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        // On attach a window token exists, so the delayed date-time setup can create the provider.
        // Global environment monitoring starts, and the layout is redone.
        super.onAttachedToWindow();

        // 安装日期时间改变提供者
        prepareDateTimeProvider(true);

        // 监控环境改变
        getEnvironmentManager().registerGlobalEnvironmentChanged();

        // 重布局
        onSizeChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching schedules the same delayed setup. If the view is still detached when it runs,
        // it finds no window token and drops the provider.
        super.onDetachedFromWindow();

        // 去除环境改变监测
        getEnvironmentManager().unregisterGlobalEnvironmentChanged();

        // 删除日期时间改变提供者
        prepareDateTimeProvider(true);

        // 清除缓存
        getLabelControl().cleanCache();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Size changes from the system go through the margin-aware layout with the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        // 重布局
        onSizeChanged(w, h);
    }

    protected PointF physical2Logical(PointF pt) {
        // Only the label offset is removed and the zoom is left in, so callers convert afterwards
        // with Display2MM.
        return new PointF(pt.x - mLabelPosX, pt.y - mLabelPosY);
    }

    protected PointF physical2Logical(float x, float y) {
        return physical2Logical(new PointF(x, y));
    }

    protected PointF physical2Logical(double x, double y) {
        return physical2Logical(new PointF((float) x, (float) y));
    }

    protected PointF logical2Physical(PointF pt) {
        // Inverse of physical2Logical: it adds the label offset back to get view pixels.
        return new PointF(pt.x + mLabelPosX, pt.y + mLabelPosY);
    }

    protected PointF logical2Physical(float x, float y) {
        return logical2Physical(new PointF(x, y));
    }

    protected PointF logical2Physical(double x, double y) {
        return logical2Physical(new PointF((float) x, (float) y));
    }

    protected void onSizeChanged() {
        onSizeChanged(getWidth(), getHeight());
    }

    protected void onSizeChanged(int newWidth, int newHeight) {
        int leftMargin = 0;
        int topMargin = 0;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            leftMargin = marginLayoutParams.leftMargin;
            topMargin = marginLayoutParams.topMargin;
            // Width and height become the space inside the layout margins, e.g. 1080 px with 16 px
            // on each side gives 1048.
            newWidth -= marginLayoutParams.rightMargin + leftMargin;
            newHeight -= marginLayoutParams.bottomMargin + topMargin;
        }

        int mMinWidthPx = (int) (dm.density * sMinWidthDp);
        int mMinHeightPx = (int) (dm.density * sMinHeightDp);

        // 如果标签偏小，则放到视图中心
        float LabelSize = getLabelControl().getWidthPrinter();
        float LabelSizeY = getLabelControl().getHeightPrinter();
        PointF centerVM;
        PointF centerHV;
        SelectionManager selMgr = getSelectionManager();
        // The anchor is the selection centre when something is selected, otherwise the view
        // centre. centerVM is its label position and centerHV its screen position, both taken from
        // the current offset and zoom, and the anchor is held in place on any axis where the label
        // does not fit.
        if (selMgr.getSelectedCount() > 0) {
            centerVM = selMgr.getSelectedCenter();
            centerHV = logical2Physical(getEnvironmentManager().MM2Display(centerVM));
        } else {
            centerHV = new PointF(getWidth() / 2.0f, getHeight() / 2.0f);
            centerVM = getEnvironmentManager().Display2MM(physical2Logical(centerHV));
        }

        // 是否旋转预览
        boolean isRotatePreview = RotatePreview && (getLabelControl().getLabelOrientation() == DzBitmap.Direction.Right90
                || getLabelControl().getLabelOrientation() == DzBitmap.Direction.Left90);
        // When isRotatePreview is true, every size and position calculation below swaps the
        // label's width and height.
        float newWidth2;
        float newHeight2;
        if (mReqFitToView) {
            newWidth2 = newWidth;
            newHeight2 = newHeight;

            // Fit mode starts by assuming both axes fit. An axis below its minimum is raised to it
            // and loses its centring bit.
            mActFitToView = 3;
            if (newWidth2 < mMinWidthPx) {
                newWidth2 = mMinWidthPx;
                mActFitToView &= ~1;
            }
            if (newHeight2 < mMinHeightPx) {
                newHeight2 = mMinHeightPx;
                mActFitToView &= ~2;
            }

            // Same fit with the label's sides swapped, so the zoom comes from fitting LabelSizeY
            // across the available width.
            if (isRotatePreview) {
                if (newWidth2 / newHeight2 <= LabelSizeY / LabelSize) {
                    newHeight2 = LabelSize * newWidth2 / LabelSizeY;
                } else {
                    newWidth2 = LabelSizeY * newHeight2 / LabelSize;
                }
                getEnvironmentManager().setZoomRate(newWidth2 / LabelSizeY);
            } else {
                // The zoom fills the limiting axis. E.g. for a 1000 by 500 px area and a 400 by
                // 100 label, 2 <= 4, so width limits, the height becomes 250 and the zoom 2.5.
                if (newWidth2 / newHeight2 <= LabelSize / LabelSizeY) {
                    newHeight2 = LabelSizeY * newWidth2 / LabelSize;
                } else {
                    newWidth2 = LabelSize * newHeight2 / LabelSizeY;
                }
                getEnvironmentManager().setZoomRate(newWidth2 / LabelSize);
            }

        } else {
            if (isRotatePreview) {
                newWidth2 = LabelSizeY * getZoomRate();
                newHeight2 = LabelSize * getZoomRate();
            } else {
                newWidth2 = LabelSize * getZoomRate();
                newHeight2 = LabelSizeY * getZoomRate();
            }

            // Without fit mode the zoom is kept, and each axis is centred only if the scaled label
            // fits within the available space on that axis.
            mActFitToView = 0;
            if (newWidth2 <= newWidth) {
                mActFitToView |= 1;
            }
            if (newHeight2 <= newHeight) {
                mActFitToView |= 2;
            }
        }

        // A fitting axis is centred using the scaled size. Otherwise the offset is shifted by the
        // gap between the anchor's earlier screen position and where it maps now, which keeps the
        // anchor in place.
        if ((mActFitToView & 1) != 0) {
            if (isRotatePreview) {
                mLabelPosX = leftMargin + (int) ((newWidth - newHeight2) / 2.0);
            } else {
                mLabelPosX = leftMargin + (int) ((newWidth - newWidth2) / 2.0);
            }
        } else {
            mLabelPosX += centerHV.x - logical2Physical(getEnvironmentManager().MM2Display(centerVM)).x;
        }

        // Top pins the offset at 0. Bottom puts the label's bottom at the bottom of the area when
        // it fits, e.g. 250 for a 500 px area and a 250 px label, while Center splits that gap,
        // giving 125.
        if (getAlignmentMode() == AlignmentMode.Top) {
            mLabelPosY = 0;
        } else if (getAlignmentMode() == AlignmentMode.Bottom) {
            if ((mActFitToView & 2) != 0) {
                if (isRotatePreview) {
                    mLabelPosY = topMargin + (int) (newHeight - newWidth2);
                } else {
                    mLabelPosY = topMargin + (int) (newHeight - newHeight2);
                }
            } else {
                mLabelPosY += centerHV.y - logical2Physical(getEnvironmentManager().MM2Display(centerVM)).y;
            }
        } else {
            if ((mActFitToView & 2) != 0) {
                if (isRotatePreview) {
                    mLabelPosY = topMargin + (int) ((newHeight - newWidth2) / 2.0f);
                } else {
                    mLabelPosY = topMargin + (int) ((newHeight - newHeight2) / 2.0f);
                }
            } else {
                mLabelPosY += centerHV.y - logical2Physical(getEnvironmentManager().MM2Display(centerVM)).y;
            }
        }

        invalidate();
    }

    //-------------------------------------------------------------------
    // 内部类成员
    //-------------------------------------------------------------------

    // 运行标记
    // b0 1: 正在准备日期时间改变提供者
    // b1 2: 正在自动调整到合适
    protected int mRunnableFlags = 0;

    // 属性改变处理器
    @Override
    public void onPropertyChanged(DzProvider.DzPropertyChangedInfo propertyChangedInfo) {
        // 布局改变？
        if ((mRunnableFlags & 2) == 0 && (propertyChangedInfo.owner == getLabelControl() || (propertyChangedInfo.isAffectEnv()))) {
            // A change owned by the label root, or one that affects the environment, schedules one
            // relayout 10 ms later. Bit 2 stays set until the relayout runs, so a burst of changes
            // yields a single onSizeChanged.
            mRunnableFlags |= 2;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRunnableFlags &= ~2;
                    onSizeChanged();
                }
            }, 10);
        }

        // DateTime属性改变？
        if (propertyChangedInfo.hasFlag(128) && propertyChangedInfo.owner instanceof DateTimeChanged.IDateTimeChangedObserver) {
            // A change carrying flag 128 from a date-time observer refreshes the provider through
            // the delayed path.
            prepareDateTimeProvider(true);
        }
        if (propertyChangedInfo.isAffectEnv()) {
            getLabelControl().onEnvironmentChanged();
        }
        if (propertyChangedInfo.isAffectView()) {
            invalidate();
        }
    }

    /**
     * Created only in the editing modes. loadFile moves it from the old label's selection manager
     * to the new one.
     */
    protected DzObserver.DzCollectionObserver mSelectionChanged;   // 选择对象集合改变观察者

    // 集合改变通知
    @Override
    public void onCollectionChanged(DzProvider.DzCollectionChangedInfo collectionChangedInfo) {
        // 日期时间控件集合改变？
        if ((mRunnableFlags & 1) == 0 && collectionChangedInfo.owner instanceof ContainerControl.DzChildren && getWindowToken() != null && getLabelControl().hasDateTime(false)) {
            // Reached only for children changes while the view is attached, no delayed setup is
            // pending and the label holds date-time content. The delayed setup then creates or
            // refreshes the provider.
            prepareDateTimeProvider(true);
        }
        if (collectionChangedInfo.isAffectEnv()) {
            getLabelControl().onEnvironmentChanged();
        }
        if (collectionChangedInfo.isAffectView()) {
            invalidate();
        }
    }

    //-------------------------------------------------------------------
    // 时间日期格式
    //-------------------------------------------------------------------

    // 日期、时间提供者
    protected DateTimeChanged mDateTimeProvider;

    // 配置日期、时间提供者
    protected void prepareDateTimeProvider(boolean delayed) {
        // When delayed is true, one run is posted for 10 ms later, and bit 1 stops further
        // requests from posting duplicates until it runs. When delayed is false, the method acts
        // immediately.
        if (delayed) {
            if ((mRunnableFlags & 1) == 0) {
                mRunnableFlags |= 1;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRunnableFlags &= ~1;
                        prepareDateTimeProvider(false);
                    }
                }, 10);
            }
        } else if (getWindowToken() == null || !getLabelControl().hasDateTime(false)) {
            // The provider is dropped while the view is detached or when the label has no
            // date-time content.
            mDateTimeProvider = null;
        } else if (mDateTimeProvider == null) {
            // A new provider forwards each date-time change to the label's updateDateTime.
            mDateTimeProvider = new DateTimeChanged() {
                @Override
                public void onDateTimeChanged(Date date, boolean refreshView, boolean fromUser) {
                    getLabelControl().updateDateTime(date, refreshView, fromUser);
                }
            };
        } else {
            // An existing provider is asked to update rather than being replaced.
            mDateTimeProvider.updateDateTime(true);
        }
    }
}
