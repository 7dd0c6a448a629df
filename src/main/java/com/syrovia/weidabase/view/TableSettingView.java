/*
 * Draws a grid of square cells, up to maxRow by maxColumn, and lets the user pick a table size by
 * touching or dragging over it. The gesture detector keeps a touch point in x and y. refreshView
 * converts that point into currRow and currColumn clamped to the grid. onDraw highlights the
 * top-left block of that size and then reports the size to the listener. Mapping depends on
 * cellWidth, which is only set in onMeasure.
 */
package com.syrovia.weidabase.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syrovia.common.DzHelp;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;

public class TableSettingView extends View{
    /**
     * The starting selection of 2 rows by 3 columns, shown until the first touch.
     */
    private int currRow = 2;
    private int currColumn = 3;
    private int maxRow;
    private int maxColumn;
    private final Paint mBorderPaint;
    private final Paint mCellPaint;
    private final RectF mBorderRect;
    private final RectF mCellRect;
    private int borderColorNormal;
    private int borderColorHighlight;
    private int cellColorNormal;
    private int cellColorHighlight;
    private int paddingHorizontal;
    private int paddingVertical;
    private float cellMargin = 8;
    private int cellWidth;
    private final Context context;
    protected GestureDetector gestureDetector;
    /**
     * The touch point in view coordinates, set on press and moved by scroll deltas.
     */
    private float x;
    private float y;



    public TableSettingView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.TableSettingView);
        //获取自定义属性和默认值
        //表格的最大行数
        maxRow = array.getInteger(R.styleable.TableSettingView_tsv_maxRow, 10);
        //表格的最大列数
        maxColumn = array.getInteger(R.styleable.TableSettingView_tsv_maxColumn, 10);
        //边框和单元格边框的默认颜色
        borderColorNormal = array.getColor(R.styleable.TableSettingView_tsv_border_color_normal, DzResource.getColor(R.color.DZ_DARK_COLOR));
        //边框和单元格边框的高亮颜色
        borderColorHighlight = array.getColor(R.styleable.TableSettingView_tsv_border_color_highlight, DzResource.getColor(R.color.DZ_HIGH_COLOR));
        //单元格的默认颜色
        cellColorNormal = array.getColor(R.styleable.TableSettingView_tsv_cell_color_normal, DzResource.getColor(R.color.DZ_WHITE_COLOR));
        //单元格的高亮颜色
        cellColorHighlight = array.getColor(R.styleable.TableSettingView_tsv_cell_color_highlight, DzResource.getColor(R.color.DZ_BASE_COLOR));
        //单元格之间的间距
        cellMargin = array.getFloat(R.styleable.TableSettingView_tsv_cell_margin, 8);
        //现阶段画的表格左边与屏幕的间距
        paddingHorizontal = array.getInteger(R.styleable.TableSettingView_tsv_paddingHorizontal, (int)(DzHelp.getDensity(context)*16));
        //现阶段画的表格上面与布局的间距
        paddingVertical = array.getInteger(R.styleable.TableSettingView_tsv_paddingVertical, (int)(DzHelp.getDensity(context)*16));
        array.recycle();

        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                x = e.getX();
                y = e.getY();
                refreshView();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                refreshView();
            }

            // Taps, long presses and flings only redraw from the point already stored;
            // onSingleTapUp and onFling return false.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                refreshView();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The deltas are the previous position minus the current one, so subtracting them
                // moves the stored point along with the finger.
                x -= distanceX;
                y -= distanceY;
                refreshView();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                refreshView();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                refreshView();
                return false;
            }
        });



        mBorderPaint = new Paint();
        mCellPaint = new Paint();
        mBorderRect = new RectF();
        mCellRect = new RectF();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            performClick();
        }
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
    private OnRowORColumnChangedListener listener;
    public void setRowOrColumnChangedListener(OnRowORColumnChangedListener listener) {
        this.listener = listener;
    }

    public void refreshView() {
        float stepWidth = cellWidth + cellMargin;
        // Before the first measure cellWidth is 0, so the step is just cellMargin. A step of zero
        // or less would divide by zero, so the selection is left unchanged.
        if (stepWidth <= 0) return;

        // Example with paddingHorizontal 48, cellWidth 60 and cellMargin 8: the step is 68, and x
        // = 200 gives (200 - 48) / 68 ≈ 2.24, rounded up to 3 columns. Points left of or above the
        // grid clamp to 1, and points beyond it clamp to the maximum.
        currColumn = (int) Math.ceil((x - paddingHorizontal) / stepWidth);
        if (currColumn < 1) {
            currColumn = 1;
        }
        if (currColumn > maxColumn) {
            currColumn = maxColumn;
        }

        // Rows use the same step as columns because cells are square.
        currRow = (int) Math.ceil((y - paddingVertical) / stepWidth);
        if (currRow < 1) {
            currRow = 1;
        }
        if (currRow > maxRow) {
            currRow = maxRow;
        }

        invalidate();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The incoming measure specs are ignored; the view sizes itself to 80% of the width
        // DzHelp.getWidth returns.
        int totalWidth = (int) (DzHelp.getWidth(context)*0.8);
        float contentWidth = totalWidth - paddingHorizontal * 2;
        // Example: totalWidth 800 with padding 48 leaves 704. With 10 columns and margin 8 the
        // cell is (704 - 72) / 10 = 63.2, truncated to 63.
        cellWidth = (int) ((contentWidth - (maxColumn - 1) * cellMargin) / maxColumn);
        // The height fits every row of square cells plus the gaps and both vertical paddings, e.g.
        // 10 * 63 + 8 * 9 + 96 = 798.
        int totalHeight = (int) (maxRow * cellWidth + cellMargin * (maxRow - 1) + paddingVertical * 2);
        setMeasuredDimension(totalWidth, totalHeight);

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mCellPaint.setStyle(Paint.Style.FILL);

        if (maxColumn <= 0 || maxRow <= 0) return;

        for (int i = 0; i < maxColumn; i++) {
            for (int j = 0; j < maxRow; j++) {
                float borderWidth;
                // A cell is highlighted when its column index is below currColumn and its row
                // index is below currRow, which selects the top-left block.
                if (i < currColumn && j < currRow) {
                    mBorderPaint.setColor(borderColorHighlight);
                    mBorderPaint.setStrokeWidth(4);
                    mCellPaint.setColor(cellColorHighlight);
                    borderWidth = 4;
                } else {
                    mBorderPaint.setColor(borderColorNormal);
                    mBorderPaint.setStrokeWidth(2);
                    mCellPaint.setColor(cellColorNormal);
                    borderWidth = 2;
                }

                float left = paddingHorizontal + i * (cellWidth + cellMargin);
                float top = paddingVertical + j * (cellWidth + cellMargin);
                float right = left + cellWidth;
                float bottom = top + cellWidth;
                mBorderRect.left = left;
                mBorderRect.top = top;
                mBorderRect.right = right;
                mBorderRect.bottom = bottom;

                // The fill is inset by half the stroke width because the stroke is centered on the
                // border rectangle's edges, so the fill stays inside the visible border.
                mCellRect.left = left + borderWidth / 2;
                mCellRect.top = top + borderWidth / 2;
                mCellRect.right = right - borderWidth / 2;
                mCellRect.bottom = bottom - borderWidth / 2;

                canvas.drawRect(mBorderRect, mBorderPaint);
                canvas.drawRect(mCellRect, mCellPaint);
            }
        }
        if(listener != null){
            // This fires on every draw, not only when the size changes, so the listener may
            // receive the same values repeatedly.
            listener.changed(currRow,currColumn);
        }
    }
    // --- 内部接口 ---
    public interface OnRowORColumnChangedListener {
        void changed(int rows, int columns);
    }

}
