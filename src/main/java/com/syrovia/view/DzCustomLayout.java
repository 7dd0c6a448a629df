/*
 * A RelativeLayout that wraps its existing background in a DzCustomDrawable. After every layout
 * pass it builds a rounded rectangle over the view named by the customView attribute and hands
 * that path to the drawable.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.syrovia.common.DzDisplay;

public class DzCustomLayout extends RelativeLayout {

    private int customView;
    private DzCustomDrawable background;
    private Context mContext;

    public DzCustomLayout(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public DzCustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(context, attrs, 0);
    }

    public DzCustomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Every constructor ends here; the one-argument form passes null attributes. When customView
     * is not set, the stored id falls back to defStyleAttr.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;
        background = new DzCustomDrawable(getBackground());
        setBackground(background);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DzCustomLayout);
        customView = attributes.getResourceId(R.styleable.DzCustomLayout_customView, defStyleAttr);
        attributes.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs after super.onLayout so that child bounds are final when the path is built.
        super.onLayout(changed, l, t, r, b);
        resetBackgroundHoleArea();
    }

    private void resetBackgroundHoleArea() {
        Path pathToClear = null;
        // If no view has that id, no path is set and the drawable keeps its previous one. A view
        // that is not VISIBLE gives an empty path. Corners use a 10dp radius, and getLeft/getTop
        // are relative to the view's own parent.
        View customView = findViewById(this.customView);
        if (customView != null) {
            pathToClear = new Path();
            if (customView.getVisibility() == View.VISIBLE) {
                pathToClear.addRoundRect(
                        customView.getLeft(), customView.getTop(), customView.getRight(), customView.getBottom(),
                        DzDisplay.dip2px(mContext, 10.0F), DzDisplay.dip2px(mContext, 10.0F), Path.Direction.CW);
            }
        }
        if (pathToClear != null) {
            background.setSrcPath(pathToClear);
        }
    }
}
