/*
 * Shows a row or column of text items built from a list of strings, styled as an iOS segmented
 * control, with at most one item selected. separateContents holds the item texts.
 * updateSeparateViews adds or removes child IOSTextViews at the end until their count matches the
 * list, then gives every child fresh layout params, text and a rounded state-list background.
 * Insert and remove keep the list, the child views and separateSelectedIndex aligned by index. A
 * click is only reported to the OnSelectionChanged listener; the selection changes through
 * selectSeparate, which flips the selected state of the old child and the new child.
 */
package com.syrovia.view.ios;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;

import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.view.DzResource;
import com.syrovia.view.OnOpeProgressListener;
import com.syrovia.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * IOS样式分隔显示
 */
public class IOSSeparateView extends LinearLayout implements View.OnClickListener, IOSStyleView {
    /**
     * Item texts in display order; entry i belongs to child view i, and the setSeparates overloads
     * skip null entries.
     */
    protected final ArrayList<CharSequence> separateContents = new ArrayList<CharSequence>();
    /**
     * Indices whose items get no click listener and a flat separateNotSupportColor background; may
     * be null, which isCurrNotSupported treats as an empty list.
     */
    protected List<Integer> notSupportedIndexList = new ArrayList<>();

    /**
     * -1 means nothing is selected; otherwise it is an index into both separateContents and the
     * child views.
     */
    protected int separateSelectedIndex = -1;
    protected int separatorWidth; // 分栏之间的划线宽度
    protected int separateTextSize; // 分隔内容的字体大小

    protected int separateForegroundNormal; // 文本内容的颜色（普通状态）
    protected int separateBackgroundNormal; // 整体内容的背景色（普通状态）
    protected int separateForegroundSelected; // 文本内容的颜色（选中状态）
    protected int separateBackgroundSelected; // 整体内容的背景色（选中状态）

    protected int separateNotSupportColor; // 不支持状态的颜色
    /**
     * Fixed pixel height of each item view, read once in init; obtainSeparateView also derives the
     * item's vertical padding from it.
     */
    private int itemHeight; // 分频每一项的高度

    // 各种事件通知接口
    protected OnSelectionChanged onSelectionChanged;
    /**
     * Only stored here; IOSStepperView sends it progress values 1 and 0 from its repeat-click
     * buttons.
     */
    protected OnOpeProgressListener opeProgressListener;

    protected boolean useDefaultBackground; // 是否使用默认背景色

    public IOSSeparateView(Context context) {
        this(context, null);
    }

    public IOSSeparateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public IOSSeparateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Each attribute below is first read from the library resource default and then overridden
        // by the XML value when one is present, so an unset attribute keeps the resource value.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IOSSeparateView);

        Resources r = getResources();
        separatorWidth = r.getDimensionPixelSize(R.dimen.iOS_segment_seperator_width);
        separatorWidth = ta.getDimensionPixelSize(R.styleable.IOSSeparateView_separatorWidth, separatorWidth);

        separateTextSize = r.getDimensionPixelSize(R.dimen.iOS_segment_text_size);
        separateTextSize = ta.getDimensionPixelSize(R.styleable.IOSSeparateView_separateTextSize, separateTextSize);

        separateForegroundNormal = r.getColor(R.color.iOS_separateForegroundNormal);
        separateForegroundNormal = ta.getColor(R.styleable.IOSSeparateView_separateForegroundNormal, separateForegroundNormal);

        separateBackgroundNormal = r.getColor(R.color.iOS_separateBackgroundNormal);
        separateBackgroundNormal = ta.getColor(R.styleable.IOSSeparateView_separateBackgroundNormal, separateBackgroundNormal);

        separateForegroundSelected = r.getColor(R.color.iOS_separateForegroundSelected);
        separateForegroundSelected = ta.getColor(R.styleable.IOSSeparateView_separateForegroundSelected, separateForegroundSelected);

        separateBackgroundSelected = r.getColor(R.color.iOS_separateBackgroundSelected);
        separateBackgroundSelected = ta.getColor(R.styleable.IOSSeparateView_separateBackgroundSelected, separateBackgroundSelected);

        separateNotSupportColor = r.getColor(R.color.MY_HIG_BACKGROUND_COLOR);
        separateNotSupportColor = ta.getColor(R.styleable.IOSSeparateView_separateNotSupport, separateNotSupportColor);

        itemHeight = (int) DzResource.getDimension(com.syrovia.common.R.dimen.sw_dp_48); // 分频的高度
        // The border width becomes the padding on all sides only when no left padding was given.
        if (getPaddingLeft() <= 0) {
            int w = r.getDimensionPixelSize(R.dimen.iOS_segment_border_width);
            setPadding(w, w, w, w);
        }
        if (getBackground() == null) {
            setBackground(null);
        }
        // The content list is applied last, because building item views and backgrounds reads the
        // sizes and colours set above.
        setSeparates(ta.getString(R.styleable.IOSSeparateView_separateContentList));

        ta.recycle();
    }

    /**
     * 设置不支持的位置
     *
     * @param notSupportedIndexList
     */
    public void setNotSupportedIndexList(List<Integer> notSupportedIndexList) {
        // Stores the reference as given; existing item views keep their click listeners, while
        // their backgrounds pick up the new list on the next updateSeparateViews.
        this.notSupportedIndexList = notSupportedIndexList;
    }

    /**
     * 判断当前索引值是否在不支持的列表中
     *
     * @param currIndex
     * @return
     */
    private boolean isCurrNotSupported(int currIndex) {
        if (notSupportedIndexList != null && notSupportedIndexList.contains(currIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 设置分隔列表内容
     * 字符串由 DzString.split 拆分为多个分隔
     */
    public void setSeparates(String separates) {
        // Null or empty text gives an empty list, which removes every item view.
        if (TextUtils.isEmpty(separates)) {
            setSeparates(new String[0]);
        } else {
            setSeparates(DzString.split(separates));
        }
    }

    /**
     * 设置分隔列表内容
     */
    public void setSeparates(CharSequence[] separates) {
        // Clearing first makes this a replacement; updateSeparateViews then trims or appends views
        // at the end and relabels all of them.
        separateContents.clear();

        if (separates != null) {
            for (CharSequence seg : separates) {
                if (seg != null) {
                    separateContents.add(seg);
                }
            }
        }

        updateSeparateViews();
    }

    /**
     * 设置分隔列表内容
     */
    public void setSeparates(Iterable<?> separates) {
        separateContents.clear();

        if (separates != null) {
            for (Object seg : separates) {
                if (seg != null) {
                    // Each non-null element is stored as its toString() text.
                    separateContents.add(seg.toString());
                }
            }
        }

        updateSeparateViews();
    }

    /**
     * 设置分隔列表内容
     */
    public void setSeparates(Object separates) {
        // Dispatches on the runtime type: a String is split, an Integer or DzInteger is used as a
        // string resource id, arrays and iterables are copied element by element, and anything
        // else, null included, clears the list.
        if (separates instanceof String) {
            setSeparates((String) separates);
        } else if (separates instanceof Integer) {
            setSeparates(DzResource.getString((int) (Integer) separates));
        } else if (separates instanceof DzInteger) {
            setSeparates(DzResource.getString(((DzInteger) separates).value));
        } else if (separates instanceof CharSequence[]) {
            setSeparates((CharSequence[]) separates);
        } else if (separates instanceof Iterable) {
            setSeparates((Iterable<?>) separates);
        } else {
            setSeparates("");
        }
    }

    /**
     * 清空所有的分隔对象
     */
    public void clearSeparates() {
        separateContents.clear();
        updateSeparateViews();
    }

    /**
     * 在末尾增加一个分隔对象
     */
    public IOSTextView addSeparate(CharSequence separate) {
        return addSeparate(separate, null);
    }

    /**
     * 在末尾增加一个分隔对象
     */
    public IOSTextView addSeparate(CharSequence separate, Object tag) {
        return insertSeparate(getSeparateCount(), separate, tag);
    }

    /**
     * 在指定位置插入一个分隔对象
     */
    public IOSTextView insertSeparate(int index, CharSequence separate) {
        return insertSeparate(index, separate, null);
    }

    /**
     * 在指定位置插入一个分隔对象
     */
    public IOSTextView insertSeparate(int index, CharSequence separate, Object tag) {
        // A null text adds nothing and returns null, so callers must check the result.
        if (separate == null) {
            return null;
        }
        // The index must be 0..count, otherwise ArrayList throws. The entry is added before the
        // view, so updateSeparateViews sees equal counts and only refreshes layouts, text and
        // backgrounds.
        separateContents.add(index, separate);

        IOSTextView view = obtainSeparateView(index);
        view.setTag(tag);
        addView(view, index);
        // A selection at or after the insert point moves right by one; for example, with item 2
        // selected, inserting at 1 makes the selection 3.
        if (separateSelectedIndex >= index) {
            ++separateSelectedIndex;
        }
        updateSeparateViews();
        return view;
    }

    /**
     * 删除指定位置的分隔对象
     */
    public void removeSeparate(int index) {
        // Out-of-range indices are ignored.
        if (index < 0 || index >= getSeparateCount()) {
            return;
        }
        separateContents.remove(index);
        removeViewAt(index);
        // Removing the selected item clears the selection, and removing one before it shifts the
        // selection left; for example, with item 3 selected, removing item 1 leaves the selection
        // at 2.
        if (index == separateSelectedIndex) {
            separateSelectedIndex = -1;
        } else if (index < separateSelectedIndex) {
            --separateSelectedIndex;
        }

        updateSeparateViews();
    }

    /**
     * 获取分隔个数
     */
    public int getSeparateCount() {
        return separateContents.size();
    }

    /**
     * 设置分隔个数
     */
    public void setSeparateCount(int count) {
        // Zero or less clears everything. Otherwise the list is trimmed from the end or padded
        // with empty strings, and updateSeparateViews adjusts the views the same way and clears a
        // selection that now lies past the end.
        if (count <= 0) {
            clearSeparates();
        } else if (getSeparateCount() != count) {
            while (getSeparateCount() > count) {
                separateContents.remove(getSeparateCount() - 1);
            }

            while (getSeparateCount() < count) {
                separateContents.add("");
            }

            updateSeparateViews();
        }
    }

    /**
     * 查找指定内容的分隔索引，找不到则返回-1
     */
    public int getSeparateIndex(CharSequence seg) {
        for (int i = 0; i < getSeparateCount(); ++i) {
            // Uses equals on the stored value and returns the first match, so a String argument
            // matches an item only if the stored item equals it.
            if (separateContents.get(i).equals(seg)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 按 Tag 查找指定内容的分隔索引，找不到则返回-1
     */
    public int getSeparateIndexByTag(Object tag) {
        // A view found with that tag that is not a direct child gives -1 from indexOfChild.
        View v = findViewWithTag(tag);
        return v == null ? -1 : indexOfChild(v);
    }

    /**
     * 查找指定内容的分隔索引，找不到则返回-1
     */
    public int findSeparate(Object tag) {
        return getSeparateIndexByTag(tag);
    }

    /**
     * 选中指定分隔，如果指定索引失败，则选中失败。
     */
    public void selectSeparate(int index) {
        // Indices at or past the end are ignored. Any negative index clears the selection, and
        // does nothing if nothing is selected; reselecting the current index also does nothing.
        // Otherwise the old child is deselected before the new one is selected. No listener is
        // told.
        if (index >= getSeparateCount()) {
            return;
        }
        if (index < 0) {
            if (separateSelectedIndex < 0) {
                return;
            }
            index = -1;
        } else if (separateSelectedIndex == index) {
            return;
        }
        int oldIndex = separateSelectedIndex;
        if (oldIndex >= 0) {
            setSeparateSelected(oldIndex, false);
        }
        separateSelectedIndex = index;
        if (separateSelectedIndex >= 0) {
            setSeparateSelected(separateSelectedIndex, true);
        }
    }

    /**
     * 选中指定内容，如果未找到，则选中失败。
     */
    public void selectSeparate(CharSequence s) {
        selectSeparate(getSeparateIndex(s));
    }

    /**
     * 按 Tag 选中指定分隔，如果未找到，则选中失败。
     */
    public void selectSeparateByTag(Object tag) {
        selectSeparate(getSeparateIndexByTag(tag));
    }

    /**
     * 获取当前选择的分隔索引号，未选择则返回-1
     */
    public int getSelectedIndex() {
        return separateSelectedIndex;
    }

    /**
     * 获取当前选择的分隔内容，未选择则返回null
     */
    public CharSequence getSelectedContent() {
        // Returns the stored item, not the text shown in the view.
        return separateSelectedIndex < 0 ? null : separateContents.get(separateSelectedIndex);
    }

    /**
     * 获取指定索引的分隔控件，找不到则返回null
     */
    public IOSTextView getSeparateView(int index) {
        // Bounded by the child count rather than the content count; the two are equal after each
        // updateSeparateViews.
        if (index < 0 || index >= getChildCount()) {
            return null;
        }
        return (IOSTextView) getChildAt(index);
    }

    /**
     * 检查指定索引的分隔是否可用
     */
    public boolean isSeparateEnabled(int index) {
        IOSTextView view = getSeparateView(index);
        return view == null ? false : view.isEnabled();
    }

    /**
     * 使能指定索引的分隔
     */
    public void setSeparateEnabled(int index, boolean enable) {
        IOSTextView view = getSeparateView(index);
        if (view == null) {
            return;
        }
        view.setEnabled(enable);
        // Disabling the selected item also clears the selection.
        if (!enable && (index == getSelectedIndex())) {
            selectSeparate(-1);
        }
    }

    /**
     * 设置状态改变监听函数
     */
    public void setOnChangedListener(OnSelectionChanged listener) {
        onSelectionChanged = listener;
    }

    public void setOpeProgressListener(OnOpeProgressListener l) {
        opeProgressListener = l;
    }

    /**
     * 获取分隔竖条的宽度
     */
    public int getSeperatorWidth() {
        return separatorWidth;
    }

    /**
     * 设置分隔竖条的宽度
     */
    public void setSeperatorWidth(int width) {
        // Only items after the first get the separator as a top or left margin, the same rule
        // obtainSeparateLayoutParams uses.
        if (separatorWidth != width) {
            separatorWidth = width;

            boolean isVertical = getOrientation() == LinearLayout.VERTICAL;
            LayoutParams lp;
            View view;
            int count = getChildCount();
            for (int i = 1; i < count; ++i) {
                view = getChildAt(i);
                lp = (LayoutParams) view.getLayoutParams();
                if (isVertical) {
                    lp.topMargin = width;
                } else {
                    lp.leftMargin = width;
                }
                view.setLayoutParams(lp);
            }
        }
    }

    public void setBorderWidth(int width) {
        // The border is expressed as equal padding on all four sides, the same form init uses for
        // its default.
        setPadding(width, width, width, width);
    }

    /**
     * 获取整体文本内容颜色（普通状态）
     */
    public int getForegroundNormal() {
        return separateForegroundNormal;
    }

    /**
     * 设置整体文本内容颜色（普通状态）
     */
    public void setForegroundNormal(int normal) {
        // Recolours only the existing children; views created later read the field in
        // obtainSeparateView.
        if (separateForegroundNormal != normal) {
            separateForegroundNormal = normal;

            int count = getChildCount();
            IOSTextView view;
            for (int i = 0; i < count; ++i) {
                view = (IOSTextView) getChildAt(i);
                view.setLightingColorNormal(normal);
            }
        }
    }

    /**
     * 获取整体背景颜色（普通状态）
     */
    public int getBackgroundNormal() {
        return separateBackgroundNormal;
    }

    /**
     * 设置整体背景颜色（普通状态）
     */
    public void setBackgroundNormal(int normal) {
        if (separateBackgroundNormal != normal) {
            // Background colours are built into each child's drawable, so every drawable is
            // rebuilt.
            separateBackgroundNormal = normal;
            updateSeparateViews();
        }
    }

    /**
     * 获取整体文本内容颜色（选中状态）
     */
    public int getForegroundSelected() {
        return separateForegroundSelected;
    }

    /**
     * 设置整体文本内容颜色（选中状态）
     */
    public void setForegroundSelected(int selected) {
        if (separateForegroundSelected != selected) {
            separateForegroundSelected = selected;

            int count = getChildCount();
            IOSTextView view;
            for (int i = 0; i < count; ++i) {
                view = (IOSTextView) getChildAt(i);
                view.setLightingColorSelected(selected);
            }
        }
    }

    /**
     * 获取整体背景颜色（选中状态）
     */
    public int getBackgroundSelected() {
        return separateBackgroundSelected;
    }

    /**
     * 设置整体背景颜色（选中状态）
     */
    public void setBackgroundSelected(int selected) {
        if (separateBackgroundSelected != selected) {
            separateBackgroundSelected = selected;
            updateSeparateViews();
        }
    }

    /**
     * 获取分隔的字体大小
     */
    public int getSeparateTextSize() {
        return separateTextSize;
    }

    /**
     * 设置分隔的字体大小
     */
    public void setSeparateTextSize(int size) {
        if (separateTextSize != size) {
            // Reapplies the size to the existing children, then refreshes their layout, text and
            // backgrounds.
            separateTextSize = size;
            int count = getChildCount();
            for (int i = 0; i < count; ++i) {
                applySeparateTextSize((IOSTextView) getChildAt(i));
            }
            updateSeparateViews();
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        if (separateContents == null) {
            // Called from the parent constructor before the fields are initialized.
            return;
        }
        updateSeparateViews();
        if (useDefaultBackground) {
            setBackground(null);
        }
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // An explicit colour switches off the default-background handling in updateSeparateViews
        // and setOrientation.
        useDefaultBackground = false;
        super.setBackgroundColor(color);
    }

    @Override
    public void setBackground(Drawable background) {
        setBackgroundDrawable(background);
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        // The index is the clicked child's position. The listener gets the current selection as
        // the old index and the clicked one as the new index; the selection itself is not changed
        // here, and without a listener a click has no effect.
        int index = indexOfChild(v);
        CharSequence seg = separateContents.get(index);
        int oldIndex = separateSelectedIndex;
        if (onSelectionChanged != null) {
            onSelectionChanged.onChanged(this, oldIndex, index, OnChangeType.UIClick);
        }
    }

    protected void setSeparateSelected(int index, boolean select) {
        // Out-of-range indices are ignored; only the child's selected state changes, which
        // switches its state-list background.
        if (index < 0 || index >= getSeparateCount()) {
            return;
        }
        getChildAt(index).setSelected(select);
    }

    protected IOSTextView obtainSeparateView(int index) {
        IOSTextView view = new IOSTextView(getContext());
        view.setLayoutParams(obtainSeparateLayoutParams(index));
        view.setHeight(itemHeight);//设置每一项的高度
        // A quarter of the height left over after the text size, using integer division; for
        // example, height 96 px and text 32 px give (96 - 32) / 4 = 16 px of padding at the top
        // and bottom.
        int spacingSize = (itemHeight - separateTextSize) / 4;
        view.setPadding(1, spacingSize, 1, spacingSize);

        view.setTextColor(Color.WHITE);
        view.setLightingColorNormal(separateForegroundNormal);
        view.setLightingColorPressed(Color.TRANSPARENT);
        view.setLightingColorSelected(separateForegroundSelected);
        view.setGravity(Gravity.CENTER);
        view.setSelected(false);
        //不支持指定位置点击
        if (!isCurrNotSupported(index)) {
            view.setOnClickListener(this);
        }
        //允许文字换行显示
        view.setSingleLine(false);
        applySeparateTextSize(view);
        view.setVisibility(VISIBLE);
        return view;
    }

    /**
     * The item's layout for its position: an equal share along the orientation, with the separator
     * margin before every item but the first.
     */
    protected LayoutParams obtainSeparateLayoutParams(int index) {
        boolean isVertical = getOrientation() == LinearLayout.VERTICAL;
        if (isVertical) {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
            lp.gravity = Gravity.CENTER;
            if (index > 0) {
                lp.topMargin = separatorWidth;
            }
            return lp;
        } else {
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            lp.gravity = Gravity.CENTER;
            if (index > 0) {
                lp.leftMargin = separatorWidth;
            }
            return lp;
        }
    }

    /**
     * 设置文本大小，使文字适配容器大小
     */
    private void applySeparateTextSize(IOSTextView view) {
        // With a positive size on API 27 or newer, the text auto-sizes uniformly with
        // separateTextSize as the upper limit in unit 0, which is COMPLEX_UNIT_PX; older versions
        // and non-positive sizes set a fixed pixel size instead.
        if (separateTextSize > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM, separateTextSize, view.getAutoSizeStepGranularity(), 0);
            } else {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, separateTextSize);
            }
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, separateTextSize);
        }
    }

    protected void updateSeparateViews() {
        int segCount = getSeparateCount();
        int viewCount = getChildCount();
        // Views are appended or removed only at the end. Every view then takes the layout, and so
        // the separator margin, of its current position.
        if (segCount != viewCount) {
            for (int i = viewCount; i < segCount; ++i) {
                addView(obtainSeparateView(i));
            }
            for (int i = viewCount; i > segCount; --i) {
                removeView(getChildAt(i - 1));
            }
        }

        IOSTextView view;
        // Every item gets new layout params, text and background, so changes to colour, separator
        // or not-supported indices reach all items.
        for (int i = 0; i < segCount; ++i) {
            view = (IOSTextView) getChildAt(i);
            view.setLayoutParams(obtainSeparateLayoutParams(i));
            view.setText(separateContents.get(i).toString());
            view.setBackgroundDrawable(obtainViewBackground(i));
        }
        // Clears a selection left past the end after the list shrinks.
        if (separateSelectedIndex >= getSeparateCount()) {
            selectSeparate(-1);
        }
        if (useDefaultBackground) {
            setBackground(null);
        }
    }

    protected Drawable obtainViewBackground(int index) {
        Resources r = getResources();
        float radius = r.getDimensionPixelSize(R.dimen.iOS_segment_corner_radius);
        // The same radius for all eight values, which are x and y pairs for the four corners, so
        // every corner of every item is rounded equally.
        float[] radius2 = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape roundRectShape = new RoundRectShape(radius2, null, null);
        ShapeDrawable background;
        // 检查当前索引值是否在不支持的列表中，如果在其中，直接返回不支持的shape形状
        if (isCurrNotSupported(index)) {
            background = new ShapeDrawable(roundRectShape);
            background.getPaint().setColor(separateNotSupportColor);
            return background;
        }

        background = new ShapeDrawable(roundRectShape);
        background.getPaint().setColor(separateBackgroundSelected);

        ShapeDrawable background2 = new ShapeDrawable(roundRectShape);
        background2.getPaint().setColor(separateBackgroundNormal);

        // The selected entry must come first, because StateListDrawable uses the first matching
        // entry and EMPTY_STATE_SET matches any state.
        StateListDrawable ret = new StateListDrawable();
        ret.addState(SELECTED_STATE_SET, background);
        ret.addState(EMPTY_STATE_SET, background2);
        return ret;
    }
}
