/*
 * Abstract DialogFragment that frames a content fragment supplied by a subclass with an optional
 * title, divider lines and up to two buttons. Subclasses tune it by overriding the protected
 * hooks, which onCreateView reads in turn: the style picks a centered or bottom layout, then views
 * are bound, the title, dividers and buttons applied, and the content fragment added to
 * R.id.container_content. onCreateDialog strips the title bar and clears the window background,
 * and onStart sizes and positions the window from the same hooks. The button and title fields live
 * from onCreateView until onDestroyView clears them.
 */
package com.syrovia.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.syrovia.common.DzString;
import com.syrovia.view.autoScaleTextView.AutoScaleTextView;

public abstract class DzDialogFragment extends DialogFragment {

    // 对话框样式
    public enum DialogStyle {
        // 居中显示
        Alert(0),
        // 底部显示
        ActionSheet(1);

        /**
         * Integer code returned by dialogStyle(); fromValue turns it back into a constant.
         */
        private final int value;

        DialogStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; an unknown code such as 5 falls back to Alert.
         */
        public static DialogStyle fromValue(int value) {
            for (DialogStyle style : values()) {
                if (style.getValue() == value) {
                    return style;
                }
            }
            return Alert;
        }
    }

    private AutoScaleTextView btnCancel;
    private AutoScaleTextView btnConfirm;
    private AutoScaleTextView tvTitle;

    /**
     * Returns a DialogStyle code rather than a constant. onCreateView reads it to pick the layout
     * and onStart reads it to pick the gravity.
     */
    protected int dialogStyle() {
        return DialogStyle.Alert.getValue();
    }

    /**
     * 是否显示顶部分隔线
     */
    protected boolean shownTopLine() {
        return false;
    }

    /**
     * 是否显示底部分隔线
     */
    protected boolean shownBottomLine() {
        return false;
    }

    protected float getWidthRatio() {
        return 0.8f;
    }

    /**
     * Zero means the height wraps its content. Any other value is a fraction of the screen height,
     * applied in onStart.
     */
    protected float getHeightRatio() {
        return 0f;
    }

    protected boolean isCancelableOnTouchOutside() {
        return true;
    }

    @Nullable
    protected String getTitle() {
        return null;
    }

    /**
     * Runtime counterpart of the private setTitle(View). It does nothing before onCreateView or
     * after onDestroyView, because tvTitle is null then; an empty title hides the view.
     */
    protected void setTitle(@Nullable String title) {
        if (tvTitle != null) {
            if (!DzString.isEmpty(title)) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 判断是否显示取消按钮
     */
    protected boolean isCancelButtonVisible() {
        return true;
    }

    /**
     * 判断是否显示确认按钮
     */
    protected boolean isConfirmButtonVisible() {
        return true;
    }

    /**
     * 获取确认按钮文字
     */
    protected String getConfirmButtonText() {
        // Null by default, so the confirm button and the gap view stay hidden unless a subclass
        // supplies text.
        return null;
    }

    /**
     * The default click handlers only close the dialog; an override that still wants the dialog
     * closed must call dismiss() itself.
     */
    protected void onConfirmClick() {
        dismiss();
    }

    protected void onCancelClick() {
        dismiss();
    }

    /**
     * Changes the confirm button after creation. Empty text hides it, but the gap view keeps the
     * visibility that setButtons chose.
     */
    protected void setConfirmButtonText(@Nullable String text) {
        setButton(btnConfirm, text, getConfirmButtonColor(), v -> onConfirmClick());
    }

    /**
     * 获取取消按钮文字
     */
    protected String getCancelButtonText() {
        // Uses Fragment.getString, so the fragment must be attached to a context.
        return getString(R.string.DzCommon_cancel);
    }

    protected void setCancelButtonText(@Nullable String text) {
        setButton(btnCancel, text, getCancelButtonColor(), v -> onCancelClick());
    }

    protected int getCancelButtonColor() {
        return DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR);
    }

    protected int getConfirmButtonColor() {
        return DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR2);
    }

    /**
     * 获取内容区域的Fragment
     */
    protected abstract Fragment getFragment();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        // 根据样式加载不同的布局
        if (DialogStyle.fromValue(dialogStyle()) == DialogStyle.Alert) {
            // 设置居中显示布局
            view = inflater.inflate(R.layout.dialog_base_with_center, container, false);
        } else {
            // 底部显示布局
            view = inflater.inflate(R.layout.dialog_base_with_bottom, container, false);
        }
        // Order matters: initViews binds the title and buttons before setTitle and setButtons use
        // them.
        initViews(view);
        setTitle(view);
        setDividerLines(view);
        setButtons(view);
        loadContentFragment();
        return view;
    }

    /**
     * 初始化视图引用
     */
    private void initViews(View view) {
        btnCancel = view.findViewById(R.id.tip_dialog_left_btn);
        btnConfirm = view.findViewById(R.id.tip_dialog_right_btn);
        tvTitle = view.findViewById(R.id.tv_title);
    }

    /**
     * 设置对话框标题
     */
    private void setTitle(View view) {
        // Looks up tvTitle again and gets the same view that initViews already found.
        tvTitle = view.findViewById(R.id.tv_title);
        String title = getTitle();
        if (tvTitle != null) {
            if (!DzString.isEmpty(title)) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置顶部和底部的分隔线显示
     */
    private void setDividerLines(View view) {
        View topLine = view.findViewById(R.id.line_top);
        if (topLine != null) {
            topLine.setVisibility(shownTopLine() ? View.VISIBLE : View.GONE);
        }
        View bottomLine = view.findViewById(R.id.line_bottom);
        if (bottomLine != null) {
            bottomLine.setVisibility(shownBottomLine() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置按钮的显示和文本
     */
    private void setButtons(View view) {
        // 配置确认按钮
        View gapView = view.findViewById(R.id.view_gap);
        // The confirm button shows only with non-empty text and isConfirmButtonVisible(). The gap
        // view follows it and is used without a null check, so both layouts need a view_gap.
        String confirmText = getConfirmButtonText();
        if (!DzString.isEmpty(confirmText) && isConfirmButtonVisible()) {
            setButton(btnConfirm, confirmText, getConfirmButtonColor(),
                    v -> onConfirmClick());
            gapView.setVisibility(View.VISIBLE);
        } else {
            if (btnConfirm != null) {
                btnConfirm.setVisibility(View.GONE);
            }
            gapView.setVisibility(View.GONE);
        }
        // 配置取消按钮
        String cancelText = getCancelButtonText();
        // Cancel follows the same rule but has no gap view to toggle.
        if (!DzString.isEmpty(cancelText) && isCancelButtonVisible()) {
            setButton(btnCancel, cancelText, getCancelButtonColor(),
                    v -> onCancelClick());
        } else if (btnCancel != null) {
            btnCancel.setVisibility(View.GONE);
        }
    }

    /**
     * 加载内容区域的Fragment
     */
    private void loadContentFragment() {
        // After recreation the child fragment manager restores the fragment already in the
        // container, and adding another would stack a duplicate.
        if (getChildFragmentManager().findFragmentById(R.id.container_content) != null) {
            return;
        }
        // A null content fragment leaves the container empty.
        Fragment contentFragment = getFragment();
        if (contentFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.container_content, contentFragment)
                    .commit();
        }
    }

    /**
     * 设置按钮属性
     */
    private void setButton(AutoScaleTextView button, String text, int color, View.OnClickListener listener) {
        // A missing button is skipped. Empty text hides the button instead of showing an empty
        // label.
        if (button != null) {
            if (!DzString.isEmpty(text)) {
                button.setVisibility(View.VISIBLE);
                button.setText(text);
                button.setTextColor(color);
                button.setOnClickListener(listener);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swaps the content and records the change on the child back stack, so popping that stack
     * brings back the previous content; a null fragment is ignored.
     */
    public void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature has to be requested before content is set, so this is done while
            // the dialog is being created.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(isCancelableOnTouchOutside());
            Window window = dialog.getWindow();
            if (window != null) {
                // Sizing runs in onStart, once the dialog window exists. On a 1080-pixel-wide
                // screen the default ratio of 0.8 gives 864 pixels, and a height ratio of zero
                // gives WRAP_CONTENT.
                int width = (int) (getResources().getDisplayMetrics().widthPixels * getWidthRatio());
                int height = getHeightRatio() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (getResources().getDisplayMetrics().heightPixels * getHeightRatio());
                window.setLayout(width, height);

                // 根据样式设置显示位置
                WindowManager.LayoutParams params = window.getAttributes();
                // Alert is centered and ActionSheet sits at the bottom, matching the layout chosen
                // in onCreateView.
                if (DialogStyle.fromValue(dialogStyle()) == DialogStyle.Alert) {
                    params.gravity = Gravity.CENTER;
                } else {
                    params.gravity = Gravity.BOTTOM;
                }
                window.setAttributes(params);
            }
        }
    }

    @Override
    public void dismiss() {
        // Once state is saved, a normal dismiss would throw IllegalStateException when it commits
        // its transaction, so the state-loss variant is used then.
        if (isStateSaved()) {
            dismissAllowingStateLoss();
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // 清理视图引用
        tvTitle = null;
        // Clearing the references makes setTitle and the button-text setters do nothing once the
        // view is gone.
        btnCancel = null;
        btnConfirm = null;
        super.onDestroyView();
    }
}
