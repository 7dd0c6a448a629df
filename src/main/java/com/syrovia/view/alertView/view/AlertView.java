package com.syrovia.view.alertView.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.view.DzResource;
import com.syrovia.view.R;
import com.syrovia.view.alertView.listener.OnDismissListener;
import com.syrovia.view.alertView.listener.OnItemClickListener;

/**
 * iOS 样式的提示框（Alert，居中）或操作表（ActionSheet，底部）。
 * 按钮依次为 destructive（红色）和 others，点击时位置为它在两者合并后的序号；取消按钮的位置为 -1。
 * 点击任一按钮都会先关闭提示框，再回调监听。
 */
public class AlertView {
    public enum Style {
        ActionSheet, Alert
    }

    public static final int CANCELPOSITION = -1;

    private final Dialog mDialog;
    private final LinearLayout mContent;
    private final Object mTag = this;
    private final OnItemClickListener mOnItemClickListener;
    private OnDismissListener mOnDismissListener;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others, Context context, Style style,
                     OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCanceledOnTouchOutside(true);

        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundColor(DzResource.getColor(R.color.iOS_item_back));
        int padding = dp(context, 16);

        if (title != null) {
            TextView titleView = newText(context, title, DzResource.getColor(R.color.DZ_DARK_GRAY_COLOR));
            titleView.setId(R.id.tv_title);
            titleView.setTextSize(17);
            mContent.addView(titleView);
        }
        if (msg != null) {
            TextView msgView = newText(context, msg, DzResource.getColor(R.color.DZ_GRAY_COLOR));
            msgView.setId(R.id.tv_message);
            mContent.addView(msgView);
        }
        int position = 0;
        if (destructive != null) {
            for (String item : destructive) {
                addButton(context, item, DzResource.getColor(R.color.iOS_image_red), position++);
            }
        }
        if (others != null) {
            for (String item : others) {
                addButton(context, item, DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR), position++);
            }
        }
        if (cancel != null) {
            addButton(context, cancel, DzResource.getColor(R.color.DZ_SYSTEM_ACTION_COLOR2), CANCELPOSITION);
        }
        mContent.setPadding(0, padding / 2, 0, padding / 2);
        mDialog.setContentView(mContent);

        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(style == Style.ActionSheet ? Gravity.BOTTOM : Gravity.CENTER);
            window.setLayout(style == Style.ActionSheet ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(mTag);
                }
            }
        });
    }

    private static int dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static TextView newText(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        int padding = dp(context, 12);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    private void addButton(Context context, String text, int color, final int position) {
        TextView button = newText(context, text, color);
        button.setTextSize(17);
        button.setMinHeight(dp(context, 48));
        button.setTag(position);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mTag, position);
                }
            }
        });
        mContent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 在消息下面、按钮上面加入一个视图（如输入框）。
     */
    public AlertView addExtView(View extView) {
        int index = 0;
        while (index < mContent.getChildCount() && !(mContent.getChildAt(index).getTag() instanceof Integer)) {
            ++index;
        }
        mContent.addView(extView, index);
        return this;
    }

    public AlertView setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
        return this;
    }

    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * 不带动画地立即关闭。
     */
    public void dismissImmediately() {
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(0);
        }
        dismiss();
    }
}
