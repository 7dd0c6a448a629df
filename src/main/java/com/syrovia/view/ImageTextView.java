/*
 * Inflates a layout holding an ImageView and an AutoScaleTextView, then fills them from two
 * integer XML attributes used as an image resource id and a string id. The text color comes from a
 * fixed color resource. Setters replace the image or text afterwards, and setTextID also stores
 * the id in textID.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrovia.view.autoScaleTextView.AutoScaleTextView;

public class ImageTextView extends LinearLayout {

    private final ImageView mImageView;
    private final AutoScaleTextView mTextView;
    private int textID;
    private int srcID;

    public ImageTextView(Context context) {
        this(context, null);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // inner view
        LayoutInflater.from(getContext()).inflate(R.layout.layout_image_text, this);

        // get custom properties
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);
        // Read with getInteger and defaulting to 0 when absent; both values are then used as
        // resource ids.
        srcID = ta.getInteger(R.styleable.ImageTextView_itv_src, 0);
        textID = ta.getInteger(R.styleable.ImageTextView_itv_text, 0);

        // init views and it's properties
        mImageView = findViewById(R.id.view_image);
        // Must follow inflate, since findViewById only finds the children attached there.
        mImageView.setImageResource(srcID);

        mTextView = findViewById(R.id.view_text);
        mTextView.setText(DzResource.getString(textID));
        mTextView.setTextColor(DzResource.getColor(R.color.DZ_DARK_GRAY_COLOR));
        ta.recycle();
    }

    public void setImageResource(int rid) {
        mImageView.setImageResource(rid);
    }
    public void setImageDrawable(Drawable d){
        if(mImageView != null){
            mImageView.setImageDrawable(d);
        }
    }
    /**
     * TextView.setText(int) resolves the id as a string resource, so textId must name one.
     */
    public void setTextID(int textId) {
        this.textID = textId;
        mTextView.setText(textId);
    }
    public void setText(String text) {
        mTextView.setText(text);
    }
}
