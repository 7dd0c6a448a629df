/*
 * Hosts one LabelControl in an Android view, draws it zoomed and offset, and handles touches in
 * the mode chosen by the LabelView styleable attribute. loadLabel builds a label, swaps it in and
 * moves this view's listeners and the drawing listener to it. handleLayoutChanged turns the view
 * size and zoom into a fit zoom and the offsetX/offsetY used by draw and the point conversions.
 * scheduleRedraw keeps a DateTicker while an attached label shows time content, and layoutFlags
 * debounces ticker and layout work posted 10 ms ahead.
 */
package com.syrovia.yinlifun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.editor.DzProvider;
import com.syrovia.editor.gesture.DzGestureDetector;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.SelectionManager;
import com.syrovia.yinlifun.utils.ItemTouchCallback;

import java.util.Date;

public class EditorView extends View implements com.syrovia.editor.event.ProviderListener
{
	public interface EventListener
	{
		void onItemTouched(EditorView editor, LabelControl oldLabel, LabelControl newLabel);

		void onItemTouched(EditorView editor, BaseControl.HitResult item);
	}

	protected LabelControl labelControl;
	protected com.syrovia.editor.event.ChangeListener drawListener;
	protected EventListener eventListener;
	protected DzGestureDetector gestureDetector;
	protected com.syrovia.editor.label.manager.GlobalManager globalManager;
	protected com.syrovia.editor.label.manager.EditorManager editorManager;
	protected com.syrovia.editor.label.utils.DateTicker ticker;

	private ItemTouchCallback touchCallback;
	private SelectListener selectListener;
	private boolean canScroll = true;
	private boolean fullEdit = true;
	private boolean border = false;

	public static enum LabelEditMode
	{
		/**
		 * Trigger and Full draw in editor style and None in preview style. Only Full gets gesture
		 * selection; Trigger just reports the hit under a touch-down.
		 */
		None(BaseControl.DrawResult.Preview), Trigger(BaseControl.DrawResult.Editor), Full(BaseControl.DrawResult.Editor);

		public final BaseControl.DrawResult drawResult;

		private LabelEditMode(BaseControl.DrawResult drawResult) {
			this.drawResult = drawResult;
		}
	}

	public final LabelEditMode editMode;

	public EditorView(Context context) {
		this(context, null);
	}

	public EditorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EditorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray ta = context.obtainStyledAttributes(attrs, com.syrovia.editor.label.R.styleable.LabelView);
		// Attribute 0 indexes LabelEditMode.values(): 0 (the default) is None, 1 Trigger, 2 Full.
		editMode = LabelEditMode.values()[ta.getInteger(0, 0)];
		ta.recycle();

		// 禁用硬件加速
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// The gesture detector and drawListener are created only in Full mode. No other mode uses
		// the detector, and loadLabel skips adding a null drawListener.
		if (editMode == LabelEditMode.Full) {
			gestureDetector = new DzGestureDetector(context, false)
			{
				BaseControl.HitResult currentControl = null;
				boolean isSelected = false;
				boolean needClearSelection = false;

				@Override
				public void onDown(MotionEvent e) {
					super.onDown(e);

					isSelected = false;
					needClearSelection = false;


					// Touch coordinates first lose the view offsets, then the environment turns
					// them into label units for the hit test.
					PointF point = toLabelPoint(e.getX(), e.getY());
					point = getEnvironmentManager().viewToLabel(point);

					currentControl = getLabelControl().hitTest(point);
					// Hitting nothing, or only the label itself, tells selectListener and then
					// clears the selection.
					if (currentControl == null || currentControl.control == null || currentControl.control == getLabelControl()) {
                        if(selectListener != null) {
                            selectListener.onClear();
                        }
						getSelectionManager().clearSelection();
						currentControl = null;
					} else {
						// 记录点击前该组件是否已是首个选中项
						isSelected = currentControl.control.getSelectedType() == SelectionManager.SelectedType.First;
						getSelectionManager( ).select( currentControl.control );
						playSoundEffect(SoundEffectConstants.CLICK);

					}
				}

				@Override
				public void onCancel(MotionEvent e) {
					super.onCancel(e);
					currentControl = null;
				}

				// These overrides are empty and call no super, so scrolling, flinging and dragging
				// have no effect in this view.
				@Override
				public void onScroll(MotionEvent e, float ex, float ey) {
				}

				@Override
				public void onFling(MotionEvent e, float ex, float ey) {
				}

				@Override
				public void onDrag(MotionEvent e, float ex, float ey) {
				}

				@Override
				public void onDragEnd(MotionEvent e, float ex, float ey) {
				}

				@Override
				public void onUp(MotionEvent e, boolean cancel) {
					super.onUp(e, cancel);

					// In Multiple mode, a tap on the control that was already first selected
					// toggles it off: onDown selected it again, and it is deselected here on
					// release.
					if (currentControl != null && isSelected &&
							getSelectionManager().getSelectionMode() == SelectionManager.SelectionMode.Multiple) {
						getSelectionManager().deselect(currentControl.control);
					}
				}

				@Override
				public void onClick(MotionEvent e) {
					super.onClick(e);

					// After a click, the counter view gets the current selection and then
					// touchCallback is told.
					com.syrovia.editor.label.manager.counter.view.LabelCreatorCountView.updateSelection(getSelectedItems());
					if (touchCallback != null) {
						touchCallback.onTouched();
					}
				}

			};

			drawListener = new com.syrovia.editor.event.ChangeListener()
			{
				@Override
				public void onChanged(DzProvider.ChangeEvent change) {
					// Any change from the label's change provider redraws the view.
					invalidate();
				}
			};
		}

		// Null data takes the LabelData path of loadLabel, so a label built from no data is wired
		// in if the load succeeds.
		loadLabelFromFile((String) null);
	}

    public void setBorder(boolean border) {
        this.border = border;
    }

    public boolean getBorder() {
        return border;
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface SelectListener {
        void onClear();
    }

    public void setOnItemnTouchCallback(ItemTouchCallback callback) {
		this.touchCallback = callback;
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	public boolean getCanScroll() {
		return canScroll;
	}

	public void setFullEdit(boolean type) {
		fullEdit = type;
	}
	public void setEventListener(EventListener listener) {
		// 先通知原监听器解除标签，再通知新监听器绑定标签
		if (eventListener != null) {
			// Listeners see an unbind followed by a bind. loadLabel clears the listener before the
			// swap and sets it again after, so it learns of the old label and then the new one.
			eventListener.onItemTouched(this, getLabelControl(), null);
		}

		eventListener = listener;

		if (eventListener != null) {
			eventListener.onItemTouched(this, null, getLabelControl());
		}
	}

	public boolean loadLabelFromData(com.syrovia.editor.LabelData labelData) {
		return loadLabel(labelData, null);
	}

	public boolean loadLabelFromFile(String labelFile) {
		return loadLabel(labelFile, null);
	}

	/**
	 * The new label is built first. If load returns null, the method returns false and the current
	 * label, its listeners and the event listener stay as they were.
	 */
	protected boolean loadLabel(Object labelData, com.syrovia.editor.label.manager.EnvironmentManager environmentManager) {
		if (environmentManager == null) {
			if (editMode == LabelEditMode.Full) {
				environmentManager = new com.syrovia.editor.label.manager.EnvironmentManager(true);
			} else {
				environmentManager = new com.syrovia.editor.label.manager.EnvironmentManager(false);
			}
		}

		// The stored global and editor managers go to every new environment, so setGlobalManager
		// or setEditorManager called before a load still reach it.
		environmentManager.setGlobalManager(globalManager);
		environmentManager.setEditorManager(editorManager);

		LabelControl label = null;

		// Anything that is neither null nor LabelData is cast to a file-name String, so other
		// types fail with ClassCastException.
		if (labelData == null || labelData instanceof com.syrovia.editor.LabelData) {
			label = LabelControl.load((com.syrovia.editor.LabelData) labelData, environmentManager);
		} else {
			label = LabelControl.load((String) labelData, environmentManager);
		}

		if (label == null) {
			return false;
		}

		LabelControl oldLabel = labelControl;
		EventListener listener = eventListener;
		setEventListener(null);
		labelControl = label;

		// Detaching the old environment and removing this view's listeners stops the old label
		// from notifying or redrawing this view.
		if (oldLabel != null) {
			oldLabel.removeListener(this);
			oldLabel.getEnvironmentManager().removeListener(this);
			oldLabel.getEnvironmentManager().onDetached();
			oldLabel.getChangeProvider().removeListener(drawListener);
		}

		label.addListener(this);
		label.getEnvironmentManager().addListener(this);
		if (drawListener != null) {
			label.getChangeProvider().addListener(drawListener);
		}

		// If the view is already attached, onAttachedToWindow ran for the old label, so the new
		// environment is attached here.
		if (getWindowToken() != null) {
			label.getEnvironmentManager().onAttached();
		}

		// refresh fits the new label to the view, and scheduleRedraw(false) starts or drops the
		// ticker for its time content.
		refresh();
		scheduleRedraw(false);

		setEventListener(listener);

		return true;
	}

    public boolean isDirty() {
        return getLabelControl().isModified(false);
    }

    public final String getFileName() {
        return getLabelControl().getFileName();
    }

    public final String getLabelName() {
        return getLabelControl().getLabelName();
    }
    public final LabelControl getLabelControl() {
        return labelControl;
    }
    public final com.syrovia.editor.ItemList getSelectedItems() {
        return getSelectionManager().getSelectedItems();
    }

	public final com.syrovia.editor.label.manager.EnvironmentManager getEnvironmentManager() {
		return getLabelControl().getEnvironmentManager();
	}

	public final SelectionManager getSelectionManager() {
		return getEnvironmentManager().getSelectionManager();
	}

	public final com.syrovia.editor.label.manager.GlobalManager getGlobalManager() {
		return globalManager;
	}

	public final void setGlobalManager(com.syrovia.editor.label.manager.GlobalManager globalManager) {
		this.globalManager = globalManager;
		if (labelControl != null) {
			com.syrovia.editor.label.manager.EnvironmentManager environmentManager = getEnvironmentManager();
			environmentManager.setGlobalManager(globalManager);
		}
	}

	public final com.syrovia.editor.label.manager.EditorManager getEditorManager() {
		return editorManager;
	}

	public final void setEditorManager(com.syrovia.editor.label.manager.EditorManager editorManager) {
		this.editorManager = editorManager;
		if (labelControl != null) {
			com.syrovia.editor.label.manager.EnvironmentManager environmentManager = getEnvironmentManager();
			environmentManager.setEditorManager(editorManager);
		}
	}

	public float getZoomRate() {
		return getEnvironmentManager().getZoomRate();
	}
	public boolean setZoom(float zoom) {
		return setZoom((double) zoom);
	}

	/**
	 * Only an accepted zoom leaves fit mode, so later size changes keep the user's zoom instead of
	 * refitting. A rejected rate returns false and leaves fit mode as it was.
	 */
	public boolean setZoom(double rate) {
		if (getEnvironmentManager().setZoomRate(rate)) {
			fitToView = false;
			handleLayoutChanged();
			return true;
		}
		return false;
	}

	/**
	 * Returns to fit mode and recomputes the fit zoom and offsets from the current size.
	 */
	public void refresh() {
		fitToView = true;
		handleLayoutChanged();
	}

	/**
	 * fitMode keeps FIT_H and FIT_V bits for the axes on which the zoomed label fits. offsetX and
	 * offsetY are the pixel shift that draw applies before zooming and that toLabelPoint removes.
	 */
	protected boolean fitToView = true;
	protected int fitMode = FIT_BOTH;
	protected int offsetX = 0;
	protected int offsetY = 0;
	/**
	 * A non-zero displayMode holds for this one draw only: it is set and the label refreshed
	 * before drawing, then reset to 0 and refreshed again in finally. save and restoreToCount keep
	 * the translate and scale off the caller's canvas, and exceptions are printed, not thrown.
	 */
	public void draw (Canvas canvas, int displayMode){
		com.syrovia.editor.label.manager.EnvironmentManager envManager = getEnvironmentManager();
		LabelControl label = getLabelControl();

		int layerCount = canvas.save();
		try {
			if (displayMode != 0) {
				envManager.displayMode = displayMode;
				label.refreshDisplay();
			}

			canvas.translate(offsetX, offsetY);
			canvas.scale(envManager.getZoomRate(), envManager.getZoomRate());

			label.setShowBorder(getBorder());

			label.draw(canvas, editMode.drawResult);

			if (editMode == LabelEditMode.Full) {
				// fullEditMode is a static field on LabelControl, so the last Full-mode view drawn
				// sets one shared value.
				LabelControl.fullEditMode = fullEdit;
				label.drawSelection(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			envManager.displayMode = 0;
			if (displayMode != 0) {
				label.refreshDisplay();
			}

			canvas.restoreToCount(layerCount);
		}
	}
	/**
	 * Renders the label at its own size into a new ARGB_8888 bitmap, with no view offset and no
	 * canvas scaling. The size rounds to nearest, so 99.6 by 40.2 gives 100 by 40. Returns null if
	 * the bitmap cannot be made, or if drawing throws, in which case the partial bitmap is
	 * recycled first.
	 */
	public Bitmap toBitmap(BaseControl.DrawResult drawResult, int displayMode) {
		if (ticker != null)
		{
			scheduleRedraw(true);
		}

		com.syrovia.editor.label.manager.EnvironmentManager envManager = getEnvironmentManager();
		LabelControl label = getLabelControl();

		envManager.prepareDraw();
		label.updateLayout();

		int width = (int) (label.getWidth() + 0.5);
		int height = (int) (label.getHeight() + 0.5);

		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			Canvas canvas = new Canvas(result);

			if (displayMode != 0) {
				envManager.displayMode = displayMode;
				label.refreshDisplay();
			}
			label.draw(canvas, drawResult);
		} catch (Exception e) {
			e.printStackTrace();
			if (result != null) {
				result.recycle();
				result = null;
			}
		} finally {
			envManager.displayMode = 0;
			if (displayMode != 0) {
				label.refreshDisplay();
			}
		}

		return result;
	}
	static final int FIT_H = 0x1;
	static final int FIT_V = 0x2;
	static final int FIT_BOTH = (FIT_H | FIT_V);
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		draw(canvas, 0);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// None passes touches straight to View, and in Full the detector may consume them. Trigger
		// reports the hit under a touch-down, which may be null, to eventListener and still falls
		// through to View.
		switch ( editMode )
		{
			case None:
				break;
			case Full:
				if( gestureDetector.onTouchEvent( event ) )
					return true;
				break;
			default:
				if( eventListener != null && event.getActionMasked( ) == MotionEvent.ACTION_DOWN )
				{
					playSoundEffect( SoundEffectConstants.CLICK );

					PointF point = toLabelPoint( event.getX( ), event.getY( ) );
					point = getEnvironmentManager( ).viewToLabel( point );
					eventListener.onItemTouched( this, getLabelControl( ).hitTest( point ) );
				}
				break;
		}
		return super.onTouchEvent( event );
	}
	/**
	 * With isDelayed, bit 1 of layoutFlags keeps at most one runnable pending, and that runnable
	 * reruns the immediate path 10 ms later. The immediate path keeps a ticker only while the view
	 * is attached and the label has time content. It creates the ticker on first need, restarts it
	 * on later calls and otherwise drops it.
	 */
	protected void scheduleRedraw(boolean isDelayed){
		if (isDelayed) {
			if ((layoutFlags & 1) == 0) {
				// 需要定时更新日期
				layoutFlags |= 1;
				postDelayed(new Runnable()
				{
					public void run() {
						layoutFlags &= ~1;
						scheduleRedraw(false);
					}
				}, 10);
			}

		} else {
			if (getWindowToken() != null && getLabelControl().hasTimeContent(false)) {
				if (ticker == null) {
					ticker = new com.syrovia.editor.label.utils.DateTicker()
					{
						@Override
						public void onTick(Date updateTime, boolean oldNeedUpdate, boolean newNeedUpdate) {
							getLabelControl().updateTime(updateTime, oldNeedUpdate, newNeedUpdate);
						}
					};
				} else {
					ticker.restart(true);
				}

			} else {
				ticker = null;
			}
		}
	}
	/**
	 * Bit 1 marks a pending deferred scheduleRedraw, and bit 2 a pending deferred
	 * handleLayoutChanged.
	 */
	protected int layoutFlags = 0;
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();

		scheduleRedraw(true);
		getEnvironmentManager().onAttached();

		handleLayoutChanged();
	}
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		getEnvironmentManager().onDetached();

		// The deferred check runs once the view has no window token, so it drops the ticker.
		scheduleRedraw(true);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		handleLayoutChanged(w, h);
	}

	/**
	 * Removes the view offsets: with offsetX 30 and offsetY 0, view point (50, 10) becomes (20,
	 * 10), and toViewPoint adds them back. Zoom is handled separately by the environment's
	 * viewToLabel and labelToView.
	 */
	protected PointF toLabelPoint(PointF point)
	{
		return new PointF(point.x - offsetX, point.y - offsetY);
	}

	protected PointF toLabelPoint(float x, float y)
	{
		return toLabelPoint(new PointF(x, y));
	}

	protected PointF toViewPoint(PointF point)
	{
		return new PointF(point.x + offsetX, point.y + offsetY);
	}

	protected void handleLayoutChanged()
	{
		handleLayoutChanged(getWidth(), getHeight());
	}

	/**
	 * Margins are taken out of w and h, and each side has a floor of 20 dp, which is 40 px at
	 * density 2. The anchor is the selection centre if anything is selected, otherwise the view
	 * centre. It is kept both as a view point and as a label point, so the horizontal offset can
	 * hold it in place when the label does not fit.
	 */
	protected void handleLayoutChanged(int w, int h)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// 计算控件的实际大小（去掉margin部分）
		ViewGroup.LayoutParams lp = getLayoutParams();
		int leftMargin = 0;
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			leftMargin = mlp.leftMargin;
			w -= mlp.leftMargin + mlp.rightMargin;
			h -= mlp.topMargin + mlp.bottomMargin;
		}

		int minWidth = (int) (20 * dm.density);
		int minHeight = (int) (20 * dm.density);

		float width = getLabelControl().getWidth();
		float height = getLabelControl().getHeight();

		PointF point;
		PointF labelPoint;
		if (getSelectionManager().getSelectedCount() > 0) {
			// 以选择点作为缩放的原点
			labelPoint = getSelectionManager().getSelectionCenter();
			point = toViewPoint(getEnvironmentManager().labelToView(labelPoint));
		} else {
			float viewWidth = getWidth();
			float viewHeight = getHeight();
			// 以中点作为缩放的原点
			point = new PointF(viewWidth / 2, viewHeight / 2);
			labelPoint = getEnvironmentManager().viewToLabel(toLabelPoint(point));
		}


		float newWidth;
		if (fitToView) {
			newWidth = w;
			float newHeight = h;

			// 标签直接适应控件的大小
			fitMode = FIT_BOTH;

			if (newWidth < minWidth) {
				// 适应宽度时宽度过小
				fitMode &= ~FIT_H;
				// 设置最新的宽度
				newWidth = minWidth;
			}

			if (newHeight < minHeight) {
				// 适应高度时高度过小
				fitMode &= ~FIT_V;
				// 设置最新的高度
				newHeight = minHeight;
			}

			// 按照宽度适应到边界
			boolean fitWidth = true;
			// Comparing aspect ratios picks the limiting side. A 400 by 200 area and a 100 by 100
			// label give 2 > 1, so height limits: newWidth becomes 200 * 100 / 100 = 200 and the
			// fit zoom 200 / 100 = 2.
			if (!(newWidth / newHeight <= width / height)) {
				// 按照高度适应到边界
				fitWidth = false;
			}

			if (fitWidth) {
				newHeight = newWidth * height / width;
			} else {
				newWidth = newHeight * width / height;
			}

			getEnvironmentManager().setFitZoomRate(newWidth / width);
		} else {
			// Outside fit mode the current zoom sets the size, and an axis counts as fitting when
			// the zoomed label is no larger than the space.
			newWidth = width * getZoomRate();
			float newHeight = height * getZoomRate();

			fitMode = 0;
			if (newWidth <= w) {
				fitMode |= FIT_H;
			}

			if (newHeight <= h) {
				fitMode |= FIT_V;
			}
		}

		// A fitting width is centred after the left margin; in the example, offsetX = leftMargin +
		// (400 - 200) / 2 = leftMargin + 100. Otherwise offsetX shifts by how far the anchor's
		// view x has moved since it was taken, so the anchor keeps its place on screen.
		if ((fitMode & FIT_H) != 0) {
			offsetX = leftMargin + (int) ((w - newWidth) / 2);
		} else {
			offsetX += point.x - toViewPoint(getEnvironmentManager().labelToView(labelPoint)).x;
		}

		if ((fitMode & FIT_V) != 0) {
			offsetY = 0;
		} else {
			offsetY = 0;
		}

		invalidate();
	}

	@Override
	public void onPropertyChanged(DzProvider.PropertyChangeEvent change){

		// Bit 2 merges relayouts. A change from the label itself, or one needing a refresh, posts
		// one handleLayoutChanged 10 ms later, and further changes before it runs add nothing.
		if ((layoutFlags & 2) == 0) {
			if (change.source == getLabelControl() || change.needRefresh()) {
				// 标签发送改变，延时重新布局及刷新UI
				layoutFlags |= 2;
				postDelayed(new Runnable()
				{
					@Override
					public void run() {
						layoutFlags &= ~2;
						handleLayoutChanged();
					}
				}, 10);
			}
		}

		// Flag 128 from a DateTicker.Timer reschedules the ticker through the deferred path.
		if (change.hasFlag(128) && change.source instanceof com.syrovia.editor.label.utils.DateTicker.Timer) {
			scheduleRedraw(true);
		}

		if (change.needRefresh()) {
			getLabelControl().refreshDisplay();
		}

		if (change.needInvalidate()) {
			invalidate();
		}
	}
	@Override
	public void onChanged(DzProvider.ChangeEvent change)
	{
		// A TimeControl change while the view is attached and the label has time content
		// reschedules the ticker, unless a deferred reschedule is already pending.
		if ((layoutFlags & 1) == 0) {
			if (change.source instanceof com.syrovia.editor.label.control.items.TimeControl && getWindowToken() != null && getLabelControl().hasTimeContent(false)) {
				// 控件已开始显示，重新通过定时器来更新UI
				scheduleRedraw(true);
			}
		}

		if (change.needRefresh()) {
			getLabelControl().refreshDisplay();
		}
		if (change.needInvalidate()) {
			invalidate();
		}
	}
}
