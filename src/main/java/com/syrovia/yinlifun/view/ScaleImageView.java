/*
 * Lets the user zoom this layout with two fingers between 1x and 2x and pan it while zoomed by
 * moving its pivot. It also reports taps and holds to a listener. onInterceptTouchEvent takes over
 * the gesture once two pointers are down and records their positions. onTouchEvent then measures
 * each move against the last stored positions, so those fields carry state from event to event. On
 * release it calls either onSingleDown for an unmoved press or isScale with whether the zoom
 * differs from 1.
 */
package com.syrovia.yinlifun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ScaleImageView extends RelativeLayout {

    private float startDownX = 0, startDownY = 0;
    private double oldDist = 0;
    private double moveDist = 0;
    private float downX1 = 0, downX2 = 0, downY1 = 0, downY2 = 0;
    private float downX = 0, downY = 0;

    /**
     * Last pinch scale, which isScale compares to 1; restitution resets it.
     */
    private float mScale = 1.0f;

    public static final String TAG = "ScaleImageView";


    private static final float SCALE_MIN = 1.0f;
    public static final float SCALE_MAX = 2.0f;

    private boolean mSingleDown;

    private long startDownTime;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnOperationChangeListener {

        void onSingleDown();

        void isScale(boolean mScale);
    }

    public void setOnScaleListener(OnOperationChangeListener listener) {
        mListener = listener;
    }

    private OnOperationChangeListener mListener;

    /**
     * Resets both the stored and the applied scale, so isScale reports false afterwards; the pivot
     * is left as is.
     */
    public void restitution() {
        mScale = 1.0f;
        this.setScale(1.0f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int count = ev.getPointerCount();
        // Returning true steals the gesture from children so pinch moves reach onTouchEvent; with
        // one pointer only the position is recorded.
        if (count == 2) {

            downX1 = ev.getX(0);
            downY1 = ev.getY(0);

            downX2 = ev.getX(1);
            downY2 = ev.getY(1);

            oldDist = spacing(ev);

            return true;
        }else if(count == 1){
            downX = ev.getX();
            downY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean hasSingleDownCallback;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        final int action = event.getAction();
        float moveX, moveY;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A press counts as a tap until movement or a second finger rules it out.
                mSingleDown = true;
                hasSingleDownCallback = false;
                startDownTime = System.currentTimeMillis();
                startDownX = event.getX();
                startDownY = event.getY();
                if(pointerCount == 1){
                    downX = event.getX();
                    downY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointerCount == 2) {
                    downX1 = event.getX(0);
                    downY1 = event.getY(0);
                    downX2 = event.getX(1);
                    downY2 = event.getY(1);

                    oldDist = spacing(event);
                    mSingleDown = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 放大缩小图片
                if (pointerCount == 2) {
                    moveX = event.getX(0);
                    moveY = event.getY(0);
                    float moveX1 = event.getX(1);
                    float moveY1 = event.getY(1);
                    double disX = moveX - downX1;
                    double disXn = moveX1 - downX2;
                    double disY = moveY - downY1;
                    double disYn = moveY1 - downY2;

                    // When zoomed, the pivot moves against the fingers' average shift, so the
                    // content follows them: at scale 2, both fingers moving 10 px right shift the
                    // content 10 px right.
                    if (this.getScaleX() > 1) {
                        setSelfPivot((float) -(disX / 2 + disXn / 2),
                                (float) -(disY / 2 + disYn / 2));
                    }
                    moveDist = spacing(event);

                    final double change = (moveDist - oldDist);
                    // Scale grows by the spacing change over the width: on a 1000 px view at scale
                    // 1, spreading by 200 px gives 1.2, then clamped to SCALE_MIN..SCALE_MAX.
                    float dis = (float) (getScaleX() + change / getWidth());

                    mScale = Math.min(Math.max(dis, SCALE_MIN), SCALE_MAX);
                    setScale(mScale);
                    // Storing current positions makes the next move measure only its own
                    // increment.
                    oldDist = moveDist;
                    downX1 = moveX;
                    downY1 = moveY;
                    downX2 = moveX1;
                    downY2 = moveY1;
                } else if (pointerCount == 1) {
                    moveX = event.getX(0);
                    moveY = event.getY(0);
                    double disX = moveX - downX;
                    double disY = moveY - downY;
                    if (this.getScaleX() > 1) {
                        // One finger pans by half its movement, so at scale 2 a 10 px drag shifts
                        // the content 5 px.
                        setSelfPivot((float) -(disX/2), (float) -(disY/2));
                    }
                    downX = moveX;
                    downY = moveY;
                }
                float moveSub1 = Math.abs(event.getX() - startDownX);
                float moveSub2 = Math.abs(event.getY() - startDownY);
                // Any difference from the down point, even a fraction of a pixel, cancels the tap.
                if (moveSub1 > 0 || moveSub2 > 0) {
                    mSingleDown = false;
                }
                if(mSingleDown && !hasSingleDownCallback){
                    // Holding still for over 100 ms while moves arrive counts as a press;
                    // hasSingleDownCallback keeps it to one call per gesture.
                    if(System.currentTimeMillis() - startDownTime > 100){
                        if(mListener!=null){
                            mListener.onSingleDown();
                            hasSingleDownCallback = true;
                            mSingleDown = false;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pointerCount == 2) {
                    downX1 = 0;
                    downX2 = 0;
                    downY1 = 0;
                    downY2 = 0;
                }else if(pointerCount == 1){
                    downX = 0;
                    downY = 0;
                }
                startDownX = 0;
                startDownY = 0;
                // An unmoved press whose hold callback never fired reports onSingleDown now;
                // otherwise the listener learns whether the view is left zoomed.
                if(mSingleDown && !hasSingleDownCallback){
                    if(mListener!=null){
                        mListener.onSingleDown();
                    }
                }else{
                    if(mListener!=null){
                        mListener.isScale(isScale());
                    }
                }
                // Cleared so the next gesture starts fresh.
                hasSingleDownCallback = false;
                mSingleDown = false;
                break;
            default:
                break;
        }

        // Consuming every event keeps later moves and the release of the gesture coming here.
        return true;
    }

    private boolean isScale() {
        if(mScale != 1){
            return true;
        }
        return false;
    }


    /**
     * Adds the offset to the current pivot and clamps by branch: pivot (50, 300) plus (-80, -20)
     * gives (-30, 280), which the third branch turns into (0, 280).
     */
    private void setSelfPivot(float disX, float disY) {
        float finalX = getPivotX() + disX;
        float finalY = getPivotY() + disY;

        if (finalX < 0 && finalY < 0) {
            finalY = 0;
            finalX = 0;
        } else if (finalX > 0 && finalY < 0) {
            if (finalX > getWidth())
                finalX = getWidth();
            finalY = 0;
        } else if (finalX < 0 && finalY > 0) {
            if (finalY > getHeight())
                finalY = getHeight();
            finalX = 0;
        } else {
            if (finalX > getWidth())
                finalX = getWidth();
            if (finalY > getHeight())
                finalY = getHeight();
        }

        setPivot(finalX, finalY);
    }

    /**
     * Returns the distance between the two pointers, for example 5 for offsets of 3 and 4, and 0
     * for any other pointer count.
     */
    private double spacing(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    public void setPivot(float pivotX, float pivotY) {
        this.setPivotX(pivotX);
        this.setPivotY(pivotY);
    }

    public void setScale(float scale) {
        this.setScaleX(scale);
        this.setScaleY(scale);
    }

    /**
     * Integer division puts the pivot half a pixel left of centre when the width is odd.
     */
    public void setInitScale() {
        this.setScaleX(1);
        this.setScaleY(1);
        this.setPivot(getWidth() / 2, getHeight() / 2);
    }
}
