/*
 * Null-safe helpers for finding and removing views and for filling text views, image views and
 * text-view icons from loosely typed content. The image setters share toDrawable, which turns a
 * Drawable, Bitmap, drawable resource ID or file path into a Drawable, or null for anything else.
 * Each setter returns whether something visible was set.
 */
package com.syrovia.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 视图的查找与内容设置。内容可以是字符串资源 ID、图片资源 ID、CharSequence、Drawable、Bitmap 或文件路径。
 */
public class DzView {

    /**
     * 只消费点击、不做任何事的监听。
     */
    public static final View.OnClickListener sEmptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public static View findViewById(Activity activity, int id) {
        return activity == null ? null : activity.findViewById(id);
    }

    public static View findViewById(View view, int id) {
        return view == null ? null : view.findViewById(id);
    }

    /**
     * Activity 的内容视图容器（android.R.id.content）。
     */
    public static ViewGroup getContentView(Activity activity) {
        View content = findViewById(activity, android.R.id.content);
        return content instanceof ViewGroup ? (ViewGroup) content : null;
    }

    /**
     * setContentView 设置的根视图。
     */
    public static View getActRootView(Activity activity) {
        ViewGroup content = getContentView(activity);
        // The first child of android.R.id.content is the view that setContentView added. Null when
        // there is no content view or it has no children.
        return (content == null || content.getChildCount() == 0) ? null : content.getChildAt(0);
    }

    public static void removeView(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // A view without a ViewGroup parent, for example one that is not attached, is left as it
        // is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * 设置文本内容：Integer 为字符串资源 ID，其他对象取 toString()。
     *
     * @return 是否有非空的内容被设置
     */
    public static boolean setViewContent(TextView view, Object content) {
        if (view == null) {
            return false;
        }
        CharSequence text = null;
        if (content instanceof Integer) {
            int resId = (Integer) content;
            // Resource ID 0 and a missing resource both leave the text null, so the view is
            // cleared and false is returned.
            if (resId != 0) {
                try {
                    text = view.getResources().getText(resId);
                } catch (Resources.NotFoundException ignored) {
                }
            }
        } else if (content instanceof CharSequence) {
            text = (CharSequence) content;
        } else if (content != null) {
            text = content.toString();
        }
        // Null content still clears the old text rather than leaving it unchanged.
        view.setText(text == null ? "" : text);
        return text != null && text.length() > 0;
    }

    /**
     * 设置图片内容：Integer 为图片资源 ID，也可以是 Drawable、Bitmap 或图片文件路径。
     *
     * @return 是否有图片被设置
     */
    public static boolean setViewContent(ImageView view, Object content) {
        if (view == null) {
            return false;
        }
        Drawable drawable = toDrawable(view.getResources(), content);
        // A null drawable clears any previous image.
        view.setImageDrawable(drawable);
        return drawable != null;
    }

    /**
     * 设置文本视图的起始图标。
     *
     * @return 是否有图标被设置
     */
    public static boolean setTextViewIcon(TextView view, Object icon) {
        if (view == null) {
            return false;
        }
        Drawable drawable = toDrawable(view.getResources(), icon);
        // Only the start slot gets an icon; the top, end and bottom icons are cleared in the same
        // call.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        return drawable != null;
    }

    private static Drawable toDrawable(Resources res, Object content) {
        // Checks run in the order Drawable, Bitmap, Integer, String. A Drawable is returned as
        // given, not copied.
        if (content instanceof Drawable) {
            return (Drawable) content;
        }
        if (content instanceof Bitmap) {
            return new BitmapDrawable(res, (Bitmap) content);
        }
        if (content instanceof Integer) {
            int resId = (Integer) content;
            if (resId == 0) {
                return null;
            }
            try {
                return res.getDrawable(resId, null);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        // A non-empty String is treated as a file path. decodeFile returns null for a missing or
        // undecodable file, and this method then returns null.
        if (content instanceof String && !((String) content).isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile((String) content);
            return bitmap == null ? null : new BitmapDrawable(res, bitmap);
        }
        return null;
    }
}
