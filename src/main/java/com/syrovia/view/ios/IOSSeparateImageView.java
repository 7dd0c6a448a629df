/*
 * A row or column of equally sized image buttons, one ImageView child per image resource id, whose
 * background and optional tint depend on each index's state. An index in the not-supported list
 * takes the not-supported colors; otherwise an index in the selected list takes the selected
 * colors, and the rest take the normal colors. The setters only store values, so
 * updateSeparateViews must be called afterwards to add or remove children and repaint them all. A
 * click forwards the child's index to the OnSelectionChanged listener unless that index is not
 * supported; the click itself never changes the selected list.
 */
package com.syrovia.view.ios;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrovia.common.DzHelp;
import com.syrovia.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Separate imageView control for iOS style view.
 *
 */
public class IOSSeparateImageView extends LinearLayout implements View.OnClickListener {


    /**
     * Foreground colors are applied as image tints only when supportedTintColor is true.
     */
    protected int separateForegroundNormal;
    protected int separateForegroundSelected;

    protected int separateForegroundNotSupported;

    /**
     * Background colors fill the rounded shape drawn behind each child.
     */
    protected int separateBackgroundSelected;
    protected int separateBackgroundNormal;
    protected int separateBackgroundNotSupported;

    protected boolean supportedTintColor;
    protected int separatorImagePadding;
    /**
     * The size of this list sets how many children updateSeparateViews keeps, and entry i becomes
     * the image of child i.
     */
    private List<Integer> separateImagesIds = new ArrayList<Integer>();

    /**
     * Margins and padding are read only when a child is created, so later changes reach only newly
     * added children, not existing ones.
     */
    protected int separatorImageMarginLeft;
    protected int separatorImageMarginTop;
    protected int separatorImageMarginRight;
    protected int separatorImageMarginBottom;

    protected IOSStyleView.OnSelectionChanged onSelectionChanged;

    /**
     * Not-supported membership outranks selection: an index in both lists is drawn with the
     * not-supported colors and ignores clicks.
     */
    protected List<Integer> notSupportIndexList = new ArrayList<Integer>();
    protected List<Integer> selectedIndexList = new ArrayList<Integer>();

    protected int selectType = 0;


    public IOSSeparateImageView(Context context) {
        this(context, null);
    }

    public IOSSeparateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOSSeparateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Each color comes from its styled attribute and falls back to a resource color. The
     * not-supported foreground shares its default with the normal foreground. Padding defaults to
     * 4 dp, for example 8 px at density 2.0.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IOSSeparateImageView);

        Resources resources = getResources();
        final int foregroundNormal = resources.getColor(R.color.iOS_separateForegroundNormal);
        separateForegroundNormal = a.getColor(R.styleable.IOSSeparateImageView_siv_foregroundNormal, foregroundNormal);

        final int backgroundNormal = resources.getColor(R.color.iOS_separateBackgroundNormal);
        separateBackgroundNormal = a.getColor(R.styleable.IOSSeparateImageView_siv_backgroundNormal, backgroundNormal);

        final int foregroundSelected = resources.getColor(R.color.iOS_separateForegroundSelected);
        separateForegroundSelected = a.getColor(R.styleable.IOSSeparateImageView_siv_foregroundSelected, foregroundSelected);

        final int backgroundSelected = resources.getColor(R.color.iOS_separateBackgroundSelected);
        separateBackgroundSelected = a.getColor(R.styleable.IOSSeparateImageView_siv_backgroundSelected, backgroundSelected);

        final int backgroundNotSupport = resources.getColor(R.color.MY_HIG_BACKGROUND_COLOR);
        separateBackgroundNotSupported = a.getColor(R.styleable.IOSSeparateImageView_siv_backgroundNotSupport, backgroundNotSupport);

        final int foregroundNotSupported = resources.getColor(R.color.iOS_separateForegroundNormal);
        separateForegroundNotSupported = a.getColor(R.styleable.IOSSeparateImageView_siv_foregroundNotSupport, foregroundNotSupported);

        separatorImagePadding = (int) (4 * DzHelp.getDensity(context));
        a.recycle();
    }

    public void setSeparateBackgroundSelected(int separateBackgroundSelected) {
        this.separateBackgroundSelected = separateBackgroundSelected;
    }

    public void setSeparateBackgroundNormal(int separateBackgroundNormal) {
        this.separateBackgroundNormal = separateBackgroundNormal;
    }

    public void setSeparateBackgroundUnSupport(int separateBackgroundUnSupport) {
        this.separateBackgroundNotSupported = separateBackgroundUnSupport;
    }

    public void setSeparateForegroundSelected(int separateForegroundSelected) {
        this.separateForegroundSelected = separateForegroundSelected;
    }

    public void setSeparateForegroundNormal(int separateForegroundNormal) {
        this.separateForegroundNormal = separateForegroundNormal;
    }

    public void setSeparateBackgroundNotSupported(int separateBackgroundNotSupported) {
        this.separateBackgroundNotSupported = separateBackgroundNotSupported;
    }

    public void setSeparateForegroundNotSupported(int separateForegroundNotSupported) {
        this.separateForegroundNotSupported = separateForegroundNotSupported;
    }

    /**
     * A null or empty list is ignored and the previous ids stay. Otherwise the caller's list
     * itself is kept, so later changes to it show up on the next update.
     */
    public void setSeparateImageId(List<Integer> imageId) {
        if (imageId != null && imageId.size() > 0) {
            this.separateImagesIds = imageId;
        }
    }

    public void setSeparateImagePadding(int separatorImagePadding) {
        this.separatorImagePadding = separatorImagePadding;
    }

    public void setSeparateMargin(int left, int top, int right, int bottom) {
        this.separatorImageMarginLeft = left;
        this.separatorImageMarginTop = top;
        this.separatorImageMarginRight = right;
        this.separatorImageMarginBottom = bottom;
    }

    public void setSupportedTintColor(boolean tintColor) {
        this.supportedTintColor = tintColor;
    }

    public void setSelectedType(int selectedType) {
        this.selectType = selectedType;
    }

    /**
     * Null is ignored but an empty list is accepted, so this call can clear the selection.
     */
    public void setSelectedIndexList(List<Integer> indexList) {
        if (indexList != null) {
            this.selectedIndexList = indexList;
        }
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getSelectedIndexList() {
        return selectedIndexList;
    }

    /**
     * Unlike setSelectedIndexList, an empty list is ignored here, so this setter cannot clear a
     * previous not-supported list.
     */
    public void setNotSupportIndexList(List<Integer> notSupportIndexList) {
        if (notSupportIndexList != null && notSupportIndexList.size() > 0) {
            this.notSupportIndexList = notSupportIndexList;
        }
    }

    public void setOnChangedListener(IOSStyleView.OnSelectionChanged listener) {
        this.onSelectionChanged = listener;
    }

    @Override
    public void onClick(View v) {
        // The child's position equals its image index because children are only appended or
        // trimmed from the end.
        int selectId = indexOfChild(v);
        if (!isCurrViewSupported(selectId)) {
            return;
        }

        if (onSelectionChanged != null) {
            // Passes 0 and the clicked index. Any change to the selected list is left to the
            // listener, followed by a call to updateSeparateViews.
            onSelectionChanged.onChanged(this, 0, selectId, IOSStyleView.OnChangeType.UIClick);
        }
    }

    public void updateSeparateViews() {
        // Children are reconciled against the image count first, so the repaint loop below can
        // cast and index every child from 0 to count minus 1.
        final int separateView = getSepatateCount();
        final int childCount = getChildCount();
        if (separateView != childCount) {//NOSONAR
            if (childCount < separateView) {//NOSONAR
                // Add missing views.
                for (int i = childCount; i < separateView; ++i) {//NOSONAR
                    addView(obtainSepatateView());
                }
            } else if (childCount > separateView) {
                // Remove extra views.
                for (int i = childCount; i > separateView; --i) {
                    // Removes from the end, keeping earlier children in place; with 5 children and
                    // 3 ids, the children at 4 and then 3 are removed.
                    removeView(getChildAt(i - 1));
                }
            }
        }

        for (int i = 0; i < separateView; i++) {
            ImageView mSeparateView = (ImageView) getChildAt(i);

            // Images, backgrounds and tints are reapplied to every child on each call, so state
            // changes show only after this method runs.
            mSeparateView.setImageResource(separateImagesIds.get(i));
            mSeparateView.setBackground(obtainViewBackground(i));

            // When tinting is off, any tint set by an earlier update stays on the child.
            if (supportedTintColor) {
                mSeparateView.setImageTintList(obtainColorStateList(i));
            }

        }

        // Clears the layout's own background so only the children's rounded shapes are drawn.
        this.setBackground(null);
    }

    /**
     * Adds the index only when it is supported and not already selected, so the list never holds
     * duplicates from this path.
     */
    private void selectSeparate(int index) {
        if (!isCurrViewSupported(index)) {
            return;
        }


        if (!isCurrViewSelected(index)) {
            selectedIndexList.add(index);
        }
    }

    private Drawable obtainViewBackground(int index) {
        // One corner radius is used for all eight values, the x and y radii of the four corners,
        // so every child is fully rounded.
        float radius = getResources().getDimensionPixelSize(R.dimen.iOS_segment_corner_radius);
        float outRadii[] = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        RoundRectShape roundShape = new RoundRectShape(outRadii, null, null);
        // A new drawable is built on every call, so children never share a paint whose color
        // changes.
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundShape);

        if (isCurrViewSupported(index)) {
            if (isCurrViewSelected(index)) {
                shapeDrawable.getPaint().setColor(separateBackgroundSelected);
            } else {
                shapeDrawable.getPaint().setColor(separateBackgroundNormal);
            }
        } else {//NOSONAR
            shapeDrawable.getPaint().setColor(separateBackgroundNotSupported);
        }

        return shapeDrawable;
    }

    /**
     * Same precedence as the background: not supported, then selected, then normal.
     */
    private ColorStateList obtainColorStateList(int index) {
        if (isCurrViewSupported(index)) {//NOSONAR
            if (isCurrViewSelected(index)) {
                return ColorStateList.valueOf(separateForegroundSelected);
            } else {
                return ColorStateList.valueOf(separateForegroundNormal);
            }
        } else {
            return ColorStateList.valueOf(separateForegroundNotSupported);
        }
    }

    private ImageView obtainSepatateView() {
        ImageView mSeparateView = new ImageView(getContext());

        LayoutParams params;
        // Zero size along the orientation with weight 1 gives each child an equal share of the
        // space left after margins; for example, three children in a 300 px horizontal row with no
        // margins get 100 px each.
        if (getOrientation() == LinearLayout.VERTICAL) {
            // When vertical, share the height equally.
            params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        } else {
            // When horizontal, share the width equally.
            params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        }

        params.gravity = Gravity.CENTER;
        params.setMargins(separatorImageMarginLeft, separatorImageMarginTop, separatorImageMarginRight, separatorImageMarginBottom);

        mSeparateView.setLayoutParams(params);
        mSeparateView.setPadding(separatorImagePadding, separatorImagePadding, separatorImagePadding, separatorImagePadding);

        mSeparateView.setSelected(false);
        // Every child reports clicks to this layout's onClick, which resolves the index from the
        // child's position.
        mSeparateView.setOnClickListener(this);
        mSeparateView.setVisibility(View.VISIBLE);

        return mSeparateView;
    }


    /**
     * The int is boxed to Integer, so contains compares by value.
     */
    private boolean isCurrViewSelected(int index) {
        return selectedIndexList.contains(index);
    }


    private boolean isCurrViewSupported(int index) {
        return !notSupportIndexList.contains(index);
    }

    private int getSepatateCount() {
        return separateImagesIds.size();
    }

}
