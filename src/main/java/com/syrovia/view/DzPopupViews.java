/*
 * Shows overlay popups inside an Activity by adding a root view to its content, and keeps the open
 * ones in a list used as a stack, newest last. A PopupView is pushed either alone or through a
 * DzPopupViews bound to one Activity; with a manager it joins the list just before its root is
 * attached, and it leaves the list when its root is detached, either at once or when the close
 * animation ends. Manager methods act from the end of the list: back presses go to the top popup,
 * and the pop-until and pop-all methods close from the top down. Subclasses hook the open and
 * close steps through onOpenEnter, onOpenExit, onCloseEnter and onCloseExit.
 */
package com.syrovia.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class DzPopupViews extends ArrayList<DzPopupViews.PopupView>
{
    // One overlay: mRoot is what gets added to the Activity, mBack is the background layer whose
    // taps can cancel, and mView is the surface; mActivity and mManager are set while it is shown
    // and reset to null once it has closed.
    public static class PopupView
    {
        /** 关联的窗体 */
        protected Activity mActivity;
        /** 管理器 */
        protected DzPopupViews mManager;
        /** 根视图 */
        public final View mRoot;
        /** 底层视图 */
        public final View mBack;
        /** 表面视图 */
        public final View mView;
        /** 进入是否需要动画 */
        public final boolean mEnterAnimation;
        /** 退出是否需要动画 */
        public final boolean mExitAnimation;

        /**
         * 构造
         *
         * @param root            根视图
         */
        public PopupView(View root)
        {
            this(root, true, true);
        }

        /**
         * 构造
         *
         * @param root            根视图，底层视图和表面视图从中按ID查找
         */
        public PopupView(View root, boolean enterAnimation, boolean exitAnimation)
        {
            // root must not be null, since findViewById is called on it; a missing popup_view_back
            // or popup_view_view id yields null, which turns off that layer's animation and, for
            // the back layer, its tap-to-cancel listener.
            this(root, root.findViewById(R.id.popup_view_back), root.findViewById(R.id.popup_view_view), enterAnimation, exitAnimation);
        }

        /**
         * 构造
         *
         * @param root            根视图
         * @param back            底层视图
         * @param view            表面视图
         */
        public PopupView(View root, View back, View view)
        {
            this(root, back, view, true, true);
        }

        /**
         * 构造
         *
         * @param root            根视图
         * @param back            底层视图
         * @param view            表面视图
         * @param enterAnimation  进入是否需要动画
         * @param exitAnimation   退出是否需要动画
         */
        public PopupView(View root, View back, View view, boolean enterAnimation, boolean exitAnimation)
        {
            mRoot = root;
            mBack = back;
            mView = view;
            mEnterAnimation = enterAnimation;
            mExitAnimation = exitAnimation;
        }

        /**
         * 设置背景色
         *
         * @param color           背景色
         */
        public void setBackColor(int color)
        {
            if (mBack != null)
                mBack.setBackgroundColor(color);
        }

        /**
         * 设置背景透明度
         *
         * @param alpha           背景透明度（0-255，0完全透明）
         */
        public boolean setBackAlpha(int alpha)
        {
            if (mBack == null)
                return false;

            // With no background drawable, a colour with only the alpha byte set is applied, for
            // example alpha 128 gives 128 << 24 = 0x80000000, half-transparent black; otherwise
            // only the existing drawable's alpha changes and its colour is kept.
            Drawable background = mBack.getBackground();
            if (background == null)
                setBackColor(alpha << 24);
            else
                background.setAlpha(alpha);

            return true;
        }

        /**
         * 设置背景透明
         */
        public void setBackTransparent()
        {
            setBackColor(0x00000000);
        }

        /**
         * 获取打开动画
         *
         * @param back
         *            底层动画还是表面动画
         * @return 对应的动画
         */
        protected Animation getOpenAnimation(boolean back)
        {
            // Loads a new Animation on every call with mActivity as context, so it is only usable
            // after push has set mActivity; it returns null when the layer is absent or enter
            // animation is off.
            if (back)
                return mBack == null || !mEnterAnimation ? null : AnimationUtils.loadAnimation(mActivity, R.anim.popup_view_open_back);
            else
                return mView == null || !mEnterAnimation ? null : AnimationUtils.loadAnimation(mActivity, R.anim.popup_view_open_view);
        }

        /**
         * 是否已显示
         *
         * @return true
         *         表示已显示，false表示未显示
         */
        public boolean isPushed()
        {
            // Follows mActivity, which push sets and the close path clears; isAdded instead checks
            // whether mRoot currently has a parent.
            return mActivity != null;
        }

        /**
         * 显示对话框
         *
         * @param activity
         *            对话框所在界面
         * @return true
         *         表示成功，false表示失败
         */
        public boolean push(Activity activity)
        {
            if (activity == null)
                return false;
            // A popup whose root is already attached is refused, so the same root is never added
            // twice.
            if (mRoot == null || isAdded())
                return false;

            // A DzActivity receives the popup through its own pushPopupView instead of it being
            // added here; for any other activity the popup is shown with no manager and can only
            // be closed through its own pop methods.
            if (activity instanceof DzActivity)
                return ((DzActivity) activity).pushPopupView(this);

            mActivity = activity;
            mManager = null;
            return push();
        }

        protected boolean push(DzPopupViews manager)
        {
            if (manager == null || manager.mActivity == null)
                return false;
            if (mRoot == null || isAdded())
                return false;

            mActivity = manager.mActivity;
            mManager = manager;

            return push();
        }

        protected boolean push()
        {
            // Setting a click listener makes mRoot clickable, so touches landing on the overlay
            // are consumed and not passed to the views beneath it.
            mRoot.setOnClickListener(DzView.sEmptyClickListener);

            // Either animation can be null, when its layer is missing or enter animation is off.
            Animation openAnimBack = getOpenAnimation(true);
            Animation openAnimView = getOpenAnimation(false);

            if (mBack != null)
                mBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the back layer cancels only if isCanceledOnBack allows it; the
                        // default cancel path ends in pop.
                        if (isCanceledOnBack())
                            onCancelPressed();
                    }
                });

            ViewGroup.LayoutParams params = mRoot.getLayoutParams();
            if (params == null)
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The popup joins the manager's list before its root is attached, so the list already
            // holds it while isAdded is still false.
            if (mManager != null)
                mManager.add(this);
            mActivity.addContentView(mRoot, params);

            // Copies the padding of the view DzView.getActRootView returns, so the overlay content
            // is inset the same way as the activity's own content.
            View actRootView = DzView.getActRootView(mActivity);
            // 设置视图界面的padding
            if (actRootView != null)
                mRoot.setPadding(actRootView.getPaddingLeft(), actRootView.getPaddingTop(), actRootView.getPaddingRight(),
                        actRootView.getPaddingBottom());

            // A popup layout containing a title_main view has it passed to DzStatus.initStatus
            // along with the activity.
            View titleMain = mRoot.findViewById(R.id.title_main);
            if (titleMain != null)
                DzStatus.initStatus(titleMain, mActivity);

            // Without animations both open hooks run at once; otherwise they are bound to the
            // surface animation, or to the back one when the surface has none, so each hook fires
            // once rather than once per animation.
            if (openAnimBack == null && openAnimView == null)
            {
                onOpenEnter();
                onOpenExit();
            }
            else
            {
                (openAnimView == null ? openAnimBack : openAnimView).setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        onOpenEnter();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        onOpenExit();
                    }
                });
            }
            if (openAnimBack != null)
                mBack.startAnimation(openAnimBack);
            if (openAnimView != null)
                mView.startAnimation(openAnimView);

            // Reports whether addContentView actually gave the root a parent.
            return isAdded();
        }

        /**
         * The back key and cancel both end in pop, which animates out when exit animation is on;
         * isCanceledOnBack is not checked on this path.
         */
        public void onBackPressed()
        {
            onCancelPressed();
        }

        public void onCancelPressed()
        {
            pop();
        }

        /**
         * 获取关闭动画
         *
         * @param back
         *            底层动画还是表面动画
         * @return 对应的动画
         */
        protected Animation getCloseAnimation(boolean back)
        {
            // Same rules as getOpenAnimation, but controlled by mExitAnimation and using the close
            // animation resources.
            if (back)
                return mBack == null || !mExitAnimation ? null : AnimationUtils.loadAnimation(mActivity, R.anim.popup_view_close_back);
            else
                return mView == null || !mExitAnimation ? null : AnimationUtils.loadAnimation(mActivity, R.anim.popup_view_close_view);
        }

        /**
         * 关闭对话框
         *
         * @return true
         *         表示成功，false表示失败
         */
        public boolean pop()
        {
            return pop(null);
        }

        /**
         * 关闭对话框
         *
         * @param immediate 是否立即关闭，
         * @return true
         *         表示成功，false表示失败
         */
        public boolean pop(boolean immediate)
        {
            // With immediate set or exit animation off, the close runs synchronously: onCloseEnter
            // while still attached, then detach and unlisting, then onCloseExit before mActivity
            // is cleared, so hooks can still use getActivity; otherwise the call falls through to
            // the animated pop(null).
            if (!isAdded())
                return false;

            if (immediate || !mExitAnimation)
            {
                onCloseEnter();
                DzView.removeView(mRoot);
                if (mManager != null)
                    mManager.remove(this);
                onCloseExit();
                mActivity = null;
                mManager = null;
                return true;
            }

            return pop(null);
        }

        /**
         * 关闭对话框
         *
         * @param afterPop 动画结束后运行
         * @return true
         *         表示成功，false表示失败
         */
        public boolean pop(final Runnable afterPop)
        {
            // Returns true as soon as the close has started; when animating, the root stays
            // attached and listed until onAnimationEnd.
            if (!isAdded())
                return false;

            Animation closeAnimBack = getCloseAnimation(true);
            Animation closeAnimView = getCloseAnimation(false);

            // With no close animations this delegates to pop(true) and runs afterPop only if that
            // close succeeded.
            if (closeAnimBack == null && closeAnimView == null)
            {
                if (!pop(true))
                    return false;

                DzHandler.callRunnable(afterPop);
            }
            else
            {
                (closeAnimView == null ? closeAnimBack : closeAnimView).setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        onCloseEnter();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        DzView.removeView(mRoot);
                        if (mManager != null)
                            mManager.remove(PopupView.this);
                        onCloseExit();
                        DzHandler.callRunnable(afterPop);
                        // mActivity and mManager are cleared last, so onCloseExit and afterPop
                        // still see them.
                        mActivity = null;
                        mManager = null;
                    }
                });
                if (closeAnimBack != null)
                    mBack.startAnimation(closeAnimBack);
                if (closeAnimView != null)
                    mView.startAnimation(closeAnimView);
            }

            return true;
        }

        /**
         * 弹出框是否已添加
         *
         * @return true
         *         表示已添加，false表示已关闭
         */
        public boolean isAdded()
        {
            // Dereferences mRoot, which is why push tests mRoot for null before calling this.
            return mRoot.getParent() != null;
        }

        /**
         * 获取关联的场景
         *
         * @return 弹出框对应的场景
         */
        public Activity getActivity()
        {
            return mActivity;
        }

        /**
         * 点击返回时是否关闭
         *
         * @return true
         *         是，false表示否
         */
        public boolean isCanceledOnBack()
        {
            // Default true; overriding it keeps the popup open when the back layer is tapped, but
            // onBackPressed does not consult it.
            return true;
        }

        /**
         * 对话框正式显示时触发
         */
        protected void onOpenEnter()
        {
        }

        /**
         * 对话框打开动画结束时触发
         */
        protected void onOpenExit()
        {
        }

        /**
         * 对话框关闭时触发
         */
        protected void onCloseEnter()
        {
        }

        /**
         * 对话框退出时触发
         */
        protected void onCloseExit()
        {
        }
    }

    // Activity handed to every popup pushed through this manager; PopupView.push(DzPopupViews)
    // fails while it is null.
    public final Activity mActivity;

    public DzPopupViews(Activity activity)
    {
        mActivity = activity;
    }

    public boolean hasPopupView()
    {
        return !isEmpty();
    }

    public PopupView getPopupView(View root)
    {
        // Searches from the top so the newest popup using that root is the one returned.
        for (int i = size() - 1; i >= 0; i--)
            if (get(i).mRoot == root)
                return get(i);

        return null;
    }

    public boolean pushPopupView(PopupView view)
    {
        // A popup already listed is refused; indexOf uses equals, which PopupView inherits from
        // Object and so compares identity.
        if (view == null || indexOf(view) >= 0)
            return false;

        return view.push(this);
    }

    public boolean onBackPressed()
    {
        // Returns true whenever any popup is listed, whatever the top popup's onBackPressed then
        // does.
        if (!hasPopupView())
            return false;

        get(size() - 1).onBackPressed();
        return true;
    }

    public boolean popPopupView()
    {
        return popPopupView((Runnable) null);
    }

    public boolean popPopupView(boolean immediate)
    {
        if (!hasPopupView())
            return false;

        return get(size() - 1).pop(immediate);
    }

    public boolean popPopupView(Runnable afterPop)
    {
        if (!hasPopupView())
            return false;

        return get(size() - 1).pop(afterPop);
    }

    public boolean popUntilView(View root)
    {
        return popUntilView(getPopupView(root));
    }

    public boolean popUntilView(PopupView view)
    {
        return popUntilView(view, (Runnable) null);
    }

    public boolean popUntilView(View root, boolean immediate)
    {
        return popUntilView(getPopupView(root), immediate);
    }

    public boolean popUntilView(PopupView view, boolean immediate)
    {
        // Example with [A, B, C, D] and view B at index 1: the loop pops D then C and leaves A and
        // B; if B is already on top nothing is popped and the result is true, and an unlisted
        // view, including null from getPopupView, gives false.
        int index = indexOf(view);
        if (index < 0)
            return false;
        if (index + 1 >= size())
            return true;
        // Immediate pops remove entries from the list during the loop, and walking from the end
        // down keeps the remaining indices valid; animated pops leave entries listed until their
        // animations end.
        for (int i = size() - 1; i > index; i--)
            if (!get(i).pop(immediate))
                return false;

        return true;
    }

    public boolean popUntilView(View root, Runnable afterPop)
    {
        return popUntilView(getPopupView(root), afterPop);
    }

    public boolean popUntilView(PopupView view, Runnable afterPop)
    {
        int index = indexOf(view);
        if (index < 0)
            return false;
        if (index + 1 >= size())
            return true;
        // i == index + 1 is the popup right above view, the last one popped. Only that pop
        // receives afterPop, so it runs once.
        for (int i = size() - 1; i > index; i--)
            if (!get(i).pop(i == index + 1 ? afterPop : null))
                return false;

        return true;
    }

    public boolean popAllViews()
    {
        return popAllViews((Runnable) null);
    }

    public boolean popAllViews(boolean immediate)
    {
        if (!hasPopupView())
            return false;
        // Pops from the top down to index 0.
        for (int i = size() - 1; i >= 0; i--)
            if (!get(i).pop(immediate))
                break;

        // The loop stops at the first pop that returns false. clear then empties whatever is still
        // listed.
        clear();
        // Since clear runs right away, popups still animating out are already unlisted, and their
        // later remove from the list finds nothing.
        return true;
    }

    public boolean popAllViews(Runnable afterPop)
    {
        if (!hasPopupView())
            return false;
        // afterPop goes only to the bottom popup at index 0; if an earlier pop returns false the
        // loop stops before reaching it and afterPop never runs.
        for (int i = size() - 1; i >= 0; i--)
            if (!get(i).pop(i == 0 ? afterPop : null))
                break;

        clear();
        return true;
    }
}
