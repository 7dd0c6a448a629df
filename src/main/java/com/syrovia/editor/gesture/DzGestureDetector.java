/*
 * Wraps the platform GestureDetector and handles one gesture at a time, tracked by mMotionStage: a
 * one-finger down starts Single, a first scroll turns it into Scroll, two fingers switch to Zoom
 * (or Other when they are too close), and more fingers switch to Other. One-finger events in
 * Single or Scroll go to the platform detector, whose callbacks in MyListener raise the
 * overridable hooks and call finish when a tap, long press or fling completes the gesture. Stages
 * still open on ACTION_UP end through cancel, and a per-gesture cancel event plus an application
 * callback let a hidden app or an activity change abort a gesture. finish resets the stage to
 * None, unregisters the callback, reports onFinished and releases the cancel event.
 */
package com.syrovia.editor.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.syrovia.common.DzApplication;
import com.syrovia.common.DzLog;
import com.syrovia.view.DzHandler;

// 手势检测类，对 {@link android.view.GestureDetector} 进行了增强，提供了缩放、取消操作等功能
//
// 使用方法：
//   1. 需要创建一个实例，并保存在整个 activity/view 的生命周期
//   2. 需要在窗体的onTouchEvent中，调用手势检测的 {@link #onTouchEvent} 方法
//
// 需要重载的方法：
//   1. {@link #onZoomBegin} 缩放起始状态
//                            e 构成缩放手势的事件
//   2. {@link #onZoom} 缩放移动状态
//                            e 构成缩放手势的事件
//                            distance1 第一次识别缩放时的两点间距离
//                            zoomRate 当前两点之间距离与distance1的比例，即缩放率，可以用来缩放图像
//   3. {@link #onZoomEnd} 缩放终止状态
//                            e 构成缩放手势的事件，有可能是触发缩放动作的事件，也有可能是系统自动取消时的事件
//   4. {@link #onDown} 按下
//   5. {@link #onFinished} 手势识别结束状态
//                            e 有可能是构成各种手势的最后一个事件，也有可能是手势识别过程中系统自动取消时的事件
//   6. {@link #onSingleTap} 单击
//   7. {@link #onDoubleTap} 双击
//   8. {@link #onShowPress} 短按
//   9. {@link #onLongPress} 长按
//   10. {@link #onScroll} 滚动
//   11. {@link #onScrollBegin} 滚动起始状态
//                            e 触发滚动的第一个事件
//   12. {@link #onScrollEnd} 滚动终止状态
//                            e 触发滚动的最后一个事件，有可能是当前滚动的最后一个事件，也有可能是系统自动取消时的事件
//                            distanceX 最后一次滚动时X方向的距离
//                            distanceY 最后一次滚动时Y方向的距离
//   13. {@link #onFling} 飞移
public class DzGestureDetector {
    public static final DzLog Log = DzLog.getLog("DzGestureDetector");
    /**
     * Receives only the events this class lets through: the opening ACTION_DOWN, one-finger events
     * while in Single or Scroll, and synthetic cancel events.
     */
    protected final GestureDetector mGestureDetector;

    /**
     * None between gestures; onTouchEvent and the MyListener callbacks move it forward, and finish
     * puts it back to None.
     */
    protected MotionStage mMotionStage = MotionStage.None;
    protected int mSingleStage = 0; // 0:onDown, 1:onShowPress, 2:onLongPress
    /**
     * Copy of the first event seen after the last finish, with its action set to ACTION_CANCEL; it
     * is held until finish recycles it, and while it is held finish still reports onFinished.
     */
    protected MotionEvent mCancelEvent;
    protected Handler mActActivityChangedHandler = null;

    /**
     * Deltas from the most recent onScroll, passed on to onScrollEnd when the scroll stops.
     */
    protected float mDistanceX = 0;
    protected float mDistanceY = 0;
    /**
     * Finger spacing when the zoom began; mZoomRate is the current spacing divided by it, reset to
     * 1 at each zoom start.
     */
    protected float mDistance1 = 0;
    protected float mZoomRate = 1;

    public DzGestureDetector(Context context, boolean isLongpressEnabled) {
        mGestureDetector = new GestureDetector(context, new MyListener());
        setIsLongpressEnabled(isLongpressEnabled);
    }

    /**
     * Forwarded to the platform detector; when disabled its long-press callback does not fire, so
     * MyListener.onLongPress never runs.
     */
    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
        mGestureDetector.setIsLongpressEnabled(isLongpressEnabled);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Built lazily so each gesture gets a cancel event from its first event; because finish
        // recycles it, the next event after a finished gesture creates a fresh one.
        if (mCancelEvent == null) {
            mCancelEvent = MotionEvent.obtainNoHistory(motionEvent);
            mCancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        }
        int nowPointers = motionEvent.getPointerCount();
        // The pointer count picks the path: one finger for taps and scrolls, two for zoom, three
        // or more for Other.
        switch (nowPointers) {
            case 1:
                // In Zoom or Other a single remaining finger is ignored until ACTION_UP ends the
                // gesture; in None only ACTION_DOWN starts one, so moves after a finished long
                // press or double tap are dropped.
                switch (mMotionStage) {
                    case Single:
                    case Scroll:
                        mGestureDetector.onTouchEvent(motionEvent);
                        break;
                    case None:
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            // Feeding a cancel before the new down makes the platform detector
                            // start this gesture from a reset state.
                            mGestureDetector.onTouchEvent(mCancelEvent);
                            mMotionStage = MotionStage.Single;
                            mSingleStage = 0;
                            mGestureDetector.onTouchEvent(motionEvent);
                            onDown(motionEvent);
                            // The listener is registered at most once per gesture, and finish
                            // unregisters it. WhatGI_VisibilityChanged cancels only when the app is
                            // no longer visible, and WhatGI_ActActivityChanged always cancels.
                            if (mActActivityChangedHandler == null) {
                                DzApplication.registerVisibilityChangedAndActivityLifecycleCallbacks(mActActivityChangedHandler = DzHandler.createHandler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (mCancelEvent != null) {
                                            switch (msg.what) {
                                                // Falls through to WhatGI_ActActivityChanged
                                                // when the app is not visible.
                                                case DzApplication.WhatGI_VisibilityChanged:
                                                    // 应用仍可见时不取消
                                                    if (DzApplication.getVisibility() == DzApplication.Visibility.Visible) {
                                                        break;
                                                    }
                                                case DzApplication.WhatGI_ActActivityChanged:
                                                    cancel(mCancelEvent);
                                                    break;
                                            }
                                        }
                                        return true;
                                    }
                                }));
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (mMotionStage) {
                    case Zoom:
                        float xx = motionEvent.getX(0) - motionEvent.getX(1);
                        float yy = motionEvent.getY(0) - motionEvent.getY(1);
                        double distance = Math.sqrt(xx * xx + yy * yy);
                        // Fingers closer than 4.0 end the zoom and park the gesture in Other, so
                        // it does not zoom again until ACTION_UP finishes it.
                        if (distance < 4.0) {
                            exitMotionStage(motionEvent);
                            mMotionStage = MotionStage.Other;
                        } else {
                            // Example: fingers 200 apart at zoom start and 300 apart now give a
                            // rate of 1.5; 100 apart gives 0.5.
                            mZoomRate = (float) (distance / mDistance1);
                            onZoom(motionEvent, mDistance1, mZoomRate);
                        }
                        break;
                    case Other:
                        break;
                    default:
                        // Leaving Single or Scroll for two fingers: a scroll reports onScrollEnd
                        // and finishes, a Single press gets no hook, and later platform callbacks
                        // are ignored because they check for Single or Scroll.
                        exitMotionStage(motionEvent);
                        xx = motionEvent.getX(0) - motionEvent.getX(1);
                        yy = motionEvent.getY(0) - motionEvent.getY(1);
                        mDistance1 = (float) Math.sqrt(xx * xx + yy * yy);
                        mZoomRate = 1;
                        // A spacing under 4.0 goes straight to Other without onZoomBegin, which
                        // also keeps mDistance1 at 4.0 or more whenever Zoom divides by it.
                        if (mDistance1 < 4.0F) {
                            mMotionStage = MotionStage.Other;
                        } else {
                            mMotionStage = MotionStage.Zoom;
                            onZoomBegin(motionEvent);
                        }
                        break;
                }
                break;
            default:
                // Three or more fingers end any open scroll or zoom once, then the gesture stays
                // in Other.
                if (mMotionStage != MotionStage.Other) {
                    exitMotionStage(motionEvent);
                    mMotionStage = MotionStage.Other;
                }
                break;
        }

        // Runs after the event was forwarded above, so a fling raised by the platform detector on
        // this up has already finished the scroll; in None or Single cancel returns early, leaving
        // a tap for the platform detector to confirm later.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            cancel(motionEvent);
        }

        return true;
    }

    /**
     * Aborts the current gesture through the stored cancel event; does nothing when no event has
     * been seen since the last finish.
     */
    public void cancel() {
        cancel(mCancelEvent);
    }

    protected void cancel(MotionEvent motionEvent) {
        if (motionEvent == null) return;

        // A real event ends only Scroll, Zoom and Other; for None and Single only an ACTION_CANCEL
        // falls through, so a tap awaiting confirmation survives its own ACTION_UP.
        switch (mMotionStage) {
            case None:
            case Single:
                if (motionEvent.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                    return;
                }
            case Scroll:
            case Zoom:
            case Other:
                exitMotionStage(motionEvent);
                finish(motionEvent);
                break;
        }
    }

    protected void finish(MotionEvent motionEvent) {
        // Reset first so that onFinished below already sees no active stage.
        mMotionStage = MotionStage.None;
        if (mActActivityChangedHandler != null) {
            DzApplication.GlobalIntent.unregisterReceiver(mActActivityChangedHandler);
            mActActivityChangedHandler = null;
        }
        // onFinished is reported only while the cancel event is held, so a second finish before
        // the next touch event, as when cancel follows an exitMotionStage that already finished a
        // zoom, reports nothing.
        if (mCancelEvent != null) {
            onFinished(motionEvent);

            mCancelEvent.recycle();
            mCancelEvent = null;
        }
    }

    /**
     * Hook for the first finger down of a gesture; like the other hooks here, the default only
     * writes a verbose log and subclasses override it.
     */
    public void onDown(MotionEvent e) {
        if (Log.vEnabled()) {
            Log.v("onDown: " + e);
        }
    }

    public void onFinished(MotionEvent e) {
        if (Log.vEnabled()) {
            Log.v("onFinished: " + e);
        }
    }

    /**
     * showPressed is true when onShowPress already fired during this touch.
     */
    public void onSingleTap(MotionEvent e, boolean showPressed) {
        if (Log.vEnabled()) {
            Log.v("onSingleTap: " + e + ", showPressed: " + showPressed);
        }
    }

    public void onDoubleTap(MotionEvent e) {
        if (Log.vEnabled()) {
            Log.v("onDoubleTap: " + e);
        }
    }

    public void onShowPress(MotionEvent e) {
        if (Log.vEnabled()) {
            Log.v("onShowPress: " + e);
        }
    }

    public void onLongPress(MotionEvent e) {
        if (Log.vEnabled()) {
            Log.v("onLongPress: " + e);
        }
    }

    public void onScrollBegin(MotionEvent e) {
        if (Log.vEnabled()) {
            Log.v("onScrollBegin: " + e);
        }
    }

    public void onScroll(MotionEvent e, float distanceX, float distanceY) {
        if (Log.vEnabled()) {
            Log.v("onScroll e: " + e + ", distanceX: " + distanceX + ", distanceY: " + distanceY);
        }
    }

    public void onScrollEnd(MotionEvent e, float distanceX, float distanceY) {
        if (Log.vEnabled()) {
            Log.v("onScrollEnd e: " + e + ", distanceX: " + distanceX + ", distanceY: " + distanceY);
        }
    }

    public void onFling(MotionEvent e, float velocityX, float velocityY) {
        if (Log.vEnabled()) {
            Log.v("onFling e: " + e + ", velocityX: " + velocityX + ", velocityY: " + velocityY);
        }
    }

    public void onZoomBegin(MotionEvent e) {
        if (Log.vEnabled()) {
            Log.v("onZoomBegin: " + e);
        }
    }

    public void onZoom(MotionEvent e, float distance1, float zoomRate) {
        if (Log.vEnabled()) {
            Log.v("onZoom e: " + e + ", distance1: " + distance1 + ", zoomRate: " + zoomRate);
        }
    }

    public void onZoomEnd(MotionEvent e, float distance1, float zoomRate) {
        if (Log.vEnabled()) {
            Log.v("onZoomEnd e: " + e + ", distance1: " + distance1 + ", zoomRate: " + zoomRate);
        }
    }

    /**
     * After onScrollEnd, Scroll also forwards a cancel event to the platform detector before
     * finish.
     */
    protected void exitMotionStage(MotionEvent motionEvent) {
        // Zoom reports its final rate and finishes here; Single only forwards a cancel event and
        // leaves finishing to the caller; None and Other do nothing.
        switch (mMotionStage) {
            case Zoom:
                onZoomEnd(motionEvent, mDistance1, mZoomRate);
                finish(motionEvent);
                break;
            case Scroll:
                onScrollEnd(motionEvent, mDistanceX, mDistanceY);
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mGestureDetector.onTouchEvent(motionEvent);
                }
                finish(motionEvent);
                break;
            case Single:
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mGestureDetector.onTouchEvent(motionEvent);
                }
                break;
        }
    }

    protected enum MotionStage {
        None,
        Single,
        Scroll,
        Zoom,
        Other,
    }

    /**
     * The callbacks that act check mMotionStage first, so callbacks arriving after the gesture
     * moved on or finished are ignored; onTouchEvent discards their boolean results.
     */
    protected class MyListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (mMotionStage == MotionStage.Single) {
                // Recorded so that a later confirmed tap reports showPressed as true.
                mSingleStage = 1;
                DzGestureDetector.this.onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mMotionStage == MotionStage.Single) {
                mSingleStage = 2;
                DzGestureDetector.this.onLongPress(e);
                // Finishing here puts the stage at None, so the rest of this touch, including its
                // ACTION_UP, is ignored.
                finish(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean isFirst = false;
            // The first scroll of a Single touch turns it into Scroll and raises onScrollBegin
            // before the first onScroll.
            if (mMotionStage == MotionStage.Single) {
                isFirst = true;
                mMotionStage = MotionStage.Scroll;
            }
            if (mMotionStage == MotionStage.Scroll) {
                mDistanceX = distanceX;
                mDistanceY = distanceY;
                if (isFirst) {
                    DzGestureDetector.this.onScrollBegin(e2);
                }
                DzGestureDetector.this.onScroll(e2, distanceX, distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling only counts after a scroll: it closes the scroll with the last deltas, then
            // reports the velocity and finishes; a fling arriving in any other stage is ignored.
            if (mMotionStage == MotionStage.Scroll) {
                DzGestureDetector.this.onScrollEnd(e2, mDistanceX, mDistanceY);
                DzGestureDetector.this.onFling(e2, velocityX, velocityY);
                finish(e2);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Arrives after the platform's double-tap timeout; the stage is still Single because
            // cancel left it alone on ACTION_UP.
            if (mMotionStage == MotionStage.Single) {
                DzGestureDetector.this.onSingleTap(e, mSingleStage >= 1);
                finish(e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The second tap's ACTION_DOWN reaches the platform detector because the stage is
            // still Single, so onDown is not raised again for it.
            if (mMotionStage == MotionStage.Single) {
                DzGestureDetector.this.onDoubleTap(e);
                finish(e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }
}
