/*
 * Builds a compound button from an inflated layout that puts an icon inside a FrameLayout above a
 * text label, with spacer views above the icon, between icon and text, and below the text. The
 * constructor inflates the layout, looks up the child views, records a height in globalHeight,
 * then applies each XML attribute that is actually set; vertical sizes are given as percentages of
 * that height. Public setters change the icon, padding, foreground, background, tint and text
 * after construction. Because globalHeight is static, all instances share it and each new
 * construction overwrites it.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.common.DzDisplay;
import com.syrovia.common.DzObjectsUtils;

public class ImageTextButton extends LinearLayout {

    /**
     * Result of inflate with attachToRoot true, which returns this view itself as the root.
     */
    View view;
    private FrameLayout imageLayout;//可设置前景和背景的父布局
    private ImageView imgView;//可设置图标的控件
    private TextView textView;//可设置文字的控件
    private View imageTop;//distance from the top edge of the control to the top edge of the icon
    private View imageBottom;//The distance from the bottom edge of the icon to the bottom of the text
    private View textBottom;//distance from the bottom of the text to the bottom of the control

	/**
	 * Read only inside the constructor's attribute loop, so a later construction that overwrites
	 * it does not resize buttons already built.
	 */
	static int globalHeight;

    public ImageTextButton(Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is attached to this LinearLayout, so initView can find its children; initView
        // must run before the attribute loop, which uses those fields.
        view = LayoutInflater.from(context).inflate(R.layout.image_text_button, this, true);
        initView();

        // Must be set before the loop, since the ratio attributes below multiply it.
        globalHeight = DzDisplay.getViewHeight(context, attrs);
        //Convert the received custom properties to a TypedArray
        //Get the values of various properties through the get method
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton, defStyle, 0);

        //Traverse TypedArray
        int count = typedArray.getIndexCount();
        // Only attributes that are set are visited, so unset ones leave the values from the
        // inflated layout untouched.
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.ImageTextButton_imageDrawable) {
                int imageDrawableId = typedArray.getResourceId(attr, 0);
                // A resource id of 0 means none, so the inflated icon is kept.
                if (imageDrawableId != 0) {
                    imgView.setImageResource(imageDrawableId);
                }

            } else if (attr == R.styleable.ImageTextButton_imageForegroundDrawable) {
                Drawable foregroundDrawable = typedArray.getDrawable(attr);
                if (foregroundDrawable != null) {
                    imageLayout.setForeground(foregroundDrawable);
                }

            } else if (attr == R.styleable.ImageTextButton_imageBackgroundDrawable) {
                Drawable backgroundDrawable = typedArray.getDrawable(attr);
                if (backgroundDrawable != null) {
                    imageLayout.setBackground(backgroundDrawable);
                }

                //padding
            } else if (attr == R.styleable.ImageTextButton_imagePadding) {
                // The integer is applied as raw pixels on all four sides, with no unit conversion.
                int imagePadding = typedArray.getInt(attr, 0);
                imgView.setPadding(imagePadding,imagePadding,imagePadding,imagePadding);

                //text
            } else if (attr == R.styleable.ImageTextButton_text) {
                textView.setText(typedArray.getString(attr));
            } else if (attr == R.styleable.ImageTextButton_textColor) {
                int textColor = typedArray.getColor(attr, Color.BLACK);
                textView.setTextColor(textColor);

                //imgTintColor
            } else if (attr == R.styleable.ImageTextButton_imageTintColor) {
                int imgTintColor = typedArray.getColor(attr, Color.BLACK);
                // Tints through a color filter, unlike setImgTintColor, which uses an image tint
                // list.
                imgView.setColorFilter(imgTintColor);

                //top
            } else if (attr == R.styleable.ImageTextButton_imageTop) {
                int imageHeightRatio = typedArray.getInt(attr, 0);
                // The cast requires the spacer's parent in the inflated layout to be a
                // LinearLayout; any other parent throws ClassCastException.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageTop.getLayoutParams();
                // The attribute is a percentage of globalHeight, truncated by the int cast: with
                // globalHeight 200 and a ratio of 25 the spacer becomes 50 px, while a ratio of 33
                // with a height of 150 gives 49.5 and so 49.
                double height = globalHeight * (imageHeightRatio / 100.0);
                layoutParams.height = (int) height;
                imageTop.setLayoutParams(layoutParams);
            } else if (attr == R.styleable.ImageTextButton_imageBottom) {
                int imageHeightRatio = typedArray.getInt(attr, 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageBottom.getLayoutParams();
                double height = globalHeight * (imageHeightRatio / 100.0);
                layoutParams.height = (int) height;
                imageBottom.setLayoutParams(layoutParams);
            } else if (attr == R.styleable.ImageTextButton_textBottom) {
                int textHeightRatio = typedArray.getInt(attr, 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textBottom.getLayoutParams();
                double height = globalHeight * (textHeightRatio / 100.0);
                layoutParams.height = (int) height;
                textBottom.setLayoutParams(layoutParams);
            } else if (attr == R.styleable.ImageTextButton_imageHeight) {
                int imageHeightRatio = typedArray.getInt(attr, 0);
                // This cast succeeds only if the icon's parent is a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgView.getLayoutParams();
                double height = globalHeight * (imageHeightRatio / 100.0);
                layoutParams.height = (int) height;
                layoutParams.width = (int) height; //let the width equal height
                imgView.setLayoutParams(layoutParams);
            } else if (attr == R.styleable.ImageTextButton_textHeight) {
                int textHeightRatio = typedArray.getInt(attr, 0);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                double height = globalHeight * (textHeightRatio / 100.0);
                layoutParams.height = (int) height;
                textView.setLayoutParams(layoutParams);
            }
        }

        /*
        Recycle TypedArray resources
        */
        typedArray.recycle();
    }

    public void setImgResource(Object content) {
        if (content instanceof Drawable) {
            // The drawable is not reapplied when DzObjectsUtils.sameObject reports it matches the
            // one already shown; any non-Drawable content goes to DzView.setViewContent instead.
            if (!DzObjectsUtils.sameObject(content, imgView.getDrawable())) {
                imgView.setImageDrawable((Drawable) content);
            }
        } else {
            DzView.setViewContent(imgView, content);
        }
    }

    public void setImagePadding(int imagePadding) {
        imgView.setPadding(imagePadding,imagePadding,imagePadding,imagePadding);
    }

    /**
     * Null is ignored, so this cannot clear a foreground already set; setImageBackground behaves
     * the same way.
     */
    public void setImageForeground(Drawable foreground) {
        if (foreground != null) {
            imageLayout.setForeground(foreground);
        }
    }

    public void setImageBackground(Drawable background) {
        if (background != null) {
            imageLayout.setBackground(background);
        }
    }

    public void setImgTintColor(int imgTintColor) {
        // -1 means leave the tint unchanged; any other value is passed to DzResource.getColor and
        // the result is wrapped in a single-color ColorStateList.
        if (imgTintColor != -1) {
            imgView.setImageTintList(ColorStateList.valueOf(DzResource.getColor(imgTintColor)));
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int textColor) {
        textView.setTextColor(textColor);
    }

    /**
     * @param textSize unit sp
     */
    public void setTextSize(float textSize) {
        //textSize sp
        textView.setTextSize(textSize);
    }

    /**
     * Each lookup searches the children attached by the inflate call, so these ids must exist in
     * the image_text_button layout.
     */
    private void initView() {
        imageLayout = findViewById(R.id.imageLayout);
        imgView = findViewById(R.id.imgView);
        textView = findViewById(R.id.textView);
        imageTop = findViewById(R.id.image_top);
        imageBottom = findViewById(R.id.image_bottom);
        textBottom = findViewById(R.id.text_bottom);
    }
}
