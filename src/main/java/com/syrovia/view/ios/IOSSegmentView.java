/*
 * Builds a segmented selector: a row or column of text segments, at most one of them selected,
 * drawn inside a rounded container. The segment texts live in segmentContents and the child views
 * mirror them one to one; updateSegmentViews restores that match and then rebuilds each child's
 * text, state backgrounds and margins. Selection is a single index that insert, remove, count
 * changes and disabling keep in step, and only a user click notifies the OnSelectionChanged
 * listener. When no custom background is set, the container draws its own rounded shape, which
 * shows through the separator gaps and the border padding.
 */
package com.syrovia.view.ios;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syrovia.common.DzInteger;
import com.syrovia.common.DzString;
import com.syrovia.view.DzResource;
import com.syrovia.view.OnOpeProgressListener;
import com.syrovia.view.R;

import java.util.ArrayList;

public class IOSSegmentView extends LinearLayout implements View.OnClickListener, IOSStyleView {

    /**
     * Segment texts in child order; the setters and insertSegment never add null, so lookups can
     * call equals on any entry.
     */
    protected final ArrayList<CharSequence> segmentContents = new ArrayList<CharSequence>();

    /**
     * Index of the selected segment, or -1 when nothing is selected.
     */
    protected int segmentSelectedIndex = -1;

    /**
     * True while the container shows the rounded shape from obtainSelfBackground, so
     * updateSegmentViews and setOrientation know to rebuild it.
     */
    protected boolean useDefaultBackground;
    protected int segmentSeperatorWidth;
    protected int segmentTextSize;
    protected int segmentForegroundNormal;
    protected int segmentBackgroundNormal;
    protected int segmentForegroundSelected;
    protected int segmentBackgroundSelected;
    protected int segmentBackgroundPressed;
    protected int segmentForegroundDisabled;
    protected IOSStyleView.OnSelectionChanged onSelectionChanged;
    protected OnOpeProgressListener opeProgressListener;

    public IOSSegmentView(Context context) {
        this(context, null);
    }

    public IOSSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public IOSSegmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Each attribute falls back to a library dimension or color resource, and every value is read
     * before setSegments builds any child view, because the views are created from these fields.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IOSSegmentView);
        final Resources res = getResources();
        int intResId = res.getDimensionPixelSize(R.dimen.iOS_segment_seperator_width);
        segmentSeperatorWidth = a.getDimensionPixelSize(R.styleable.IOSSegmentView_segmentSeperatorWidth, intResId);
        intResId = res.getDimensionPixelSize(R.dimen.iOS_segment_text_size);
        segmentTextSize = a.getDimensionPixelSize(R.styleable.IOSSegmentView_segmentTextSize, intResId);
        intResId = res.getColor(R.color.iOS_segmentForegroundNormal);
        segmentForegroundNormal = a.getColor(R.styleable.IOSSegmentView_segmentForegroundNormal, intResId);
        intResId = res.getColor(R.color.iOS_segmentBackgroundNormal);
        segmentBackgroundNormal = a.getColor(R.styleable.IOSSegmentView_segmentBackgroundNormal, intResId);
        intResId = res.getColor(R.color.iOS_segmentForegroundSelected);
        segmentForegroundSelected = a.getColor(R.styleable.IOSSegmentView_segmentForegroundSelected, intResId);
        intResId = res.getColor(R.color.iOS_segmentBackgroundSelected);
        segmentBackgroundSelected = a.getColor(R.styleable.IOSSegmentView_segmentBackgroundSelected, intResId);
        intResId = res.getColor(R.color.iOS_segmentBackgroundPressed);
        segmentBackgroundPressed = a.getColor(R.styleable.IOSSegmentView_segmentBackgroundPressed, intResId);
        intResId = res.getColor(R.color.iOS_segmentForegroundDisabled);
        segmentForegroundDisabled = a.getColor(R.styleable.IOSSegmentView_segmentForegroundDisabled, intResId);

        // Only the left padding is checked; when it is zero or less, all four sides get the border
        // width, which leaves the container background visible as a frame.
        if (getPaddingLeft() <= 0) {
            intResId = res.getDimensionPixelSize(R.dimen.iOS_segment_border_width);
            setPadding(intResId, intResId, intResId, intResId);
        }

        // Passing null goes through setBackgroundDrawable, which installs the rounded default and
        // sets useDefaultBackground.
        if (getBackground() == null) {
            setBackground(null);
        }

        // A missing attribute yields null here, which setSegments treats like an empty string, so
        // the view starts with no segments.
        setSegments(a.getString(R.styleable.IOSSegmentView_segmentContentList));

        a.recycle();
    }

    /**
     * 设置分段内容。内容为字符分隔的多个段。
     *
     * @param segments 分段内容。内容为字符分隔的多个段。
     */
    public void setSegments(String segments) {
        // Non-empty text is broken into segments by DzString.split; empty or null text clears all
        // segments.
        if (TextUtils.isEmpty(segments)) {
            setSegments(new String[0]);
        } else {
            setSegments(DzString.split(segments));
        }
    }

    /**
     * 设置分段内容。
     *
     * @param contents 分段内容。内容为字符数组。
     */
    public void setSegments(CharSequence[] contents) {
        // The current selected index is left alone, so it still points at the same position in the
        // new list if that position exists; updateSegmentViews clears it otherwise.
        segmentContents.clear();
        if (contents != null) {
            for (CharSequence content : contents) {
                if (content != null) {
                    segmentContents.add(content);
                }
            }
        }
        updateSegmentViews();
    }

    /**
     * 设置分段内容。
     *
     * @param contents 分段内容。内容为可枚举对象。
     */
    public void setSegments(Iterable<?> contents) {
        segmentContents.clear();
        if (contents != null) {
            for (Object content : contents) {
                if (content != null) {
                    // Each non-null item is stored as its toString() value, so later changes to
                    // the item are not seen.
                    segmentContents.add(content.toString());
                }
            }
        }
        updateSegmentViews();
    }

    /**
     * 设置分段内容。
     *
     * @param contents 分段内容。可为字符串、字符串资源、字符数组或可枚举对象。
     */
    public void setSegments(Object contents) {
        // Dispatches on the runtime type; Integer and DzInteger are read as string resource ids
        // and the loaded text is split like a plain string, and any other type, including null,
        // clears the segments.
        if (contents instanceof String) {
            // 分段内容
            setSegments((String) contents);

        } else if (contents instanceof Integer) {
            // 分段内容资源
            setSegments(DzResource.getString((Integer) contents));

        } else if (contents instanceof DzInteger) {
            // 分段内容资源
            setSegments(DzResource.getString(((DzInteger) contents).value));

        } else if (contents instanceof CharSequence[]) {
            // 分段内容
            setSegments((CharSequence[]) contents);

        } else if (contents instanceof Iterable) {
            // 分段内容
            setSegments((Iterable<?>) contents);

        } else {
            setSegments("");
        }
    }

    /**
     * 移除所有分段及视图。
     */
    public void clearSegments() {
        segmentContents.clear();
        updateSegmentViews();
    }

    /**
     * 向控件尾部添加段及视图。
     *
     * @param content 段内容。
     * @return 新增的视图。
     */
    public IOSTextView addSegment(CharSequence content) {
        return addSegment(content, null);
    }

    /**
     * 向控件尾部添加段及视图。
     *
     * @param content 段内容。
     * @param tag     新增的视图的tag。
     * @return 新增的视图。
     */
    public IOSTextView addSegment(CharSequence content, Object tag) {
        return insertSegment(getSegmentCount(), content, tag);
    }

    /**
     * 向控件指定位置插入段及视图。
     *
     * @param position 插入的位置。
     * @param content  段内容。
     * @return 新增的视图。
     */
    public IOSTextView insertSegment(int position, CharSequence content) {
        return insertSegment(position, content, null);
    }

    /**
     * 向控件指定位置插入段及视图。
     *
     * @param position 插入的位置。
     * @param content  段内容。
     * @param tag      新增的视图的tag。
     * @return 新增的视图。
     */
    public IOSTextView insertSegment(int position, CharSequence content, Object tag) {
        // Null content is rejected without any change, so callers get null back instead of a view.
        if (content == null) {
            return null;
        }

        // The list insert happens before the view is built, so position must be between 0 and the
        // current count or ArrayList throws before anything else changes.
        segmentContents.add(position, content);
        // The selected view moves with its child, so the index follows it: with segment 2
        // selected, inserting at 1 or at 2 makes the selection 3, while inserting at 3 leaves it
        // 2.
        if (segmentSelectedIndex >= position) {
            ++segmentSelectedIndex;
        }
        IOSTextView view = obtainSegmentView(position);
        view.setTag(tag);
        addView(view, position);
        // The counts already match here, so this only refreshes text, layout, corner shapes and
        // the selection range.
        updateSegmentViews();
        return view;
    }

    /**
     * 移除指定位置的段及视图。
     *
     * @param position 移除的段位置。
     */
    public void removeSegment(int position) {
        // Out-of-range positions are ignored rather than thrown.
        if (position < 0 || position >= getSegmentCount()) {
            return;
        }

        segmentContents.remove(position);
        // With segment 3 selected, removing 1 shifts the selection to 2; removing the selected
        // segment itself clears the selection, and its selected view is removed with it.
        if (position < segmentSelectedIndex) {
            --segmentSelectedIndex;
        } else if (position == segmentSelectedIndex) {
            segmentSelectedIndex = -1;
        }
        removeViewAt(position);
        updateSegmentViews();
    }

    /**
     * 获取分段的数目。
     *
     * @return 分段的数目。
     */
    public int getSegmentCount() {
        return segmentContents.size();
    }

    /**
     * 设置分段的数目。
     *
     * @param count 分段的数目。
     */
    public void setSegmentCount(int count) {
        // Zero or a negative count clears everything; otherwise segments are dropped from the end
        // or padded with empty strings, and updateSegmentViews then matches the views and clears a
        // selection that fell past the end.
        if (count <= 0) {
            // 无分段
            clearSegments();

        } else if (getSegmentCount() != count) {
            // 截断现有的分段
            while (getSegmentCount() > count) {
                segmentContents.remove(getSegmentCount() - 1);
            }

            // 添加新分段
            while (getSegmentCount() < count) {
                segmentContents.add("");
            }
            updateSegmentViews();
        }
    }

    /**
     * 获取指定分段的下标。
     *
     * @param content 分段的内容。
     * @return 分段的下标。
     */
    public int getSegmentIndex(CharSequence content) {
        // Returns the first match, so duplicate texts resolve to the lowest index; matching uses
        // the stored entry's equals, so a query of another CharSequence class than the stored one
        // may not match, and null always gives -1.
        for (int i = 0; i < getSegmentCount(); ++i) {
            if (segmentContents.get(i).equals(content)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取指定tag分段的下标。
     *
     * @param tag 分段的tag。
     * @return 分段的下标。
     */
    public int getSegmentIndexByTag(Object tag) {
        // findViewWithTag searches this view and its descendants and returns the first hit; if the
        // tag belongs to the container itself, indexOfChild gives -1.
        View v = findViewWithTag(tag);
        return v == null ? -1 : indexOfChild(v);
    }

    /**
     * 同 getSegmentIndexByTag。
     */
    public int findSegment(Object tag) {
        return getSegmentIndexByTag(tag);
    }

    /**
     * 选中指定的分段。
     *
     * @param segment 选中的分段下标。
     */
    public void selectSegment(int segment) {
        // Indexes past the end are ignored. Any negative value means clear the selection, and is a
        // no-op when nothing is selected; selecting the current index again is also a no-op.
        if (segment >= getSegmentCount()) {
            return;
        }

        if (segment < 0) {
            if (segmentSelectedIndex < 0) {
                return;
            }
            segment = -1;
        } else {
            if (segmentSelectedIndex == segment) {
                return;
            }
        }

        // The old segment is unmarked before the index changes, because setSegmentSelected works
        // by index. No listener is told, since only onClick fires OnSelectionChanged.
        if (segmentSelectedIndex >= 0) {
            setSegmentSelected(segmentSelectedIndex, false);
        }

        segmentSelectedIndex = segment;

        if (segmentSelectedIndex >= 0) {
            setSegmentSelected(segmentSelectedIndex, true);
        }
    }

    /**
     * 选中指定的分段。
     *
     * @param content 选中的分段内容。
     */
    public void selectSegment(CharSequence content) {
        selectSegment(getSegmentIndex(content));
    }

    /**
     * 选中指定的分段。
     *
     * @param tag 选中的分段tag。
     */
    public void selectSegmentByTag(Object tag) {
        selectSegment(getSegmentIndexByTag(tag));
    }

    /**
     * 获取被选择的分段的下标。
     *
     * @return 被选择分段的下标。
     */
    public int getSelectedIndex() {
        return segmentSelectedIndex;
    }

    /**
     * 获取被选择的分段的内容。
     *
     * @return 被选择分段的内容。
     */
    public CharSequence getSelectedContent() {
        // Returns null when nothing is selected, otherwise the stored text of the selected
        // segment.
        return segmentSelectedIndex < 0 ? null : segmentContents.get(segmentSelectedIndex);
    }

    /**
     * 获取指定分段的视图。
     *
     * @param segment 分段下标。下标有效范围为 0~getSegmentCount()-1
     * @return 对应下标的分段的视图。
     */
    public IOSTextView getSegmentView(int segment) {
        // Bounds are checked against the child count, so an index past the end gives null instead
        // of an exception.
        if (segment < 0 || segment >= getChildCount()) {
            return null;
        }
        return (IOSTextView) getChildAt(segment);
    }

    /**
     * 获取指定分段的使能状态。
     *
     * @param segment 分段下标。下标有效范围为 0~getSegmentCount()-1
     * @return 对应下标的分段的使能状态。
     */
    public boolean isSegmentEnabled(int segment) {
        IOSTextView view = getSegmentView(segment);
        return (view == null) ? false : view.isEnabled();
    }

    /**
     * 设置指定分段的使能状态。
     *
     * @param segment 分段下标。下标有效范围为 0~getSegmentCount()-1
     * @param enabled 要设置分段的使能状态。true：可点击选择；false：不可点击/选择
     */
    public void setSegmentEnabled(int segment, boolean enabled) {
        IOSTextView view = getSegmentView(segment);
        if (view != null) {
            view.setEnabled(enabled);
            // Disabling the selected segment clears the selection through selectSegment(-1), which
            // does not notify the listener.
            if (!enabled && (segment == getSelectedIndex())) {
                // 如果禁用当前选中的分段，则认为选中的为空
                selectSegment(-1);
            }
        }
    }

    /**
     * 设置分段选择变化的回调。
     *
     * @param onSelectionChanged 要设置的分段选择变化的回调。
     */
    public void setOnChangedListener(OnSelectionChanged onSelectionChanged) {
        this.onSelectionChanged = onSelectionChanged;
    }

    /**
     * 设置长操作进度的状态监听接口。
     *
     * @param opeProgressListener 长操作进度状态监听接口。
     */
    public void setOpeProgressListener(OnOpeProgressListener opeProgressListener) {
        this.opeProgressListener = opeProgressListener;
    }

    /**
     * 获取分段分隔线的宽度。
     *
     * @return 分段分隔线的宽度。
     */
    public int getSeperatorWidth() {
        return segmentSeperatorWidth;
    }

    /**
     * 设置分段分隔线的宽度。
     *
     * @param width 要设置的分段分隔线的宽度。
     */
    public void setSeperatorWidth(int width) {
        // Only margins change here; each child keeps its background, and the gap shows the
        // container background behind it.
        if (segmentSeperatorWidth != width) {
            segmentSeperatorWidth = width;

            final int childCount = getChildCount();
            // Starts at 1 because the first segment has no leading gap; the margin goes on top for
            // VERTICAL and on the left otherwise.
            for (int i = 1; i < childCount; ++i) {
                View v = getChildAt(i);
                LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
                // 设置分段之间的间隔为分隔线的宽度。
                if (getOrientation() == VERTICAL) {
                    layoutParams.topMargin = width;
                } else {
                    layoutParams.leftMargin = width;
                }
                v.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 设置单侧外边框的宽度。
     *
     * @param width 要设置的单侧外边框的宽度。
     */
    public void setBorderWidth(int width) {
        setPadding(width, width, width, width);
    }

    /**
     * 获取正常状态的前景颜色。
     *
     * @return 正常状态的前景颜色。
     */
    public int getForegroundNormal() {
        return segmentForegroundNormal;
    }

    /**
     * 设置正常状态的前景颜色。
     *
     * @param color 要设置的正常状态的前景颜色。
     */
    public void setForegroundNormal(int color) {
        // Foreground colors are pushed straight into the existing child views, while the
        // background setters rebuild every child drawable through updateSegmentViews, because
        // those colors are fixed inside the StateListDrawable when it is built.
        if (segmentForegroundNormal != color) {
            segmentForegroundNormal = color;

            final int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                IOSTextView v = (IOSTextView) getChildAt(i);
                v.setLightingColorNormal(segmentForegroundNormal);
            }
        }
    }

    /**
     * 获取正常状态的背景颜色。
     *
     * @return 正常状态的背景颜色。
     */
    public int getBackgroundNormal() {
        return segmentBackgroundNormal;
    }

    /**
     * 设置正常状态的背景颜色。
     *
     * @param color 要设置的正常状态的背景颜色。
     */
    public void setBackgroundNormal(int color) {
        // Also rebuilds the default container background while it is in use, since
        // updateSegmentViews ends by refreshing it.
        if (segmentBackgroundNormal != color) {
            segmentBackgroundNormal = color;
            updateSegmentViews();
        }
    }

    /**
     * 获取选择状态的前景颜色。
     *
     * @return 选择状态的前景颜色。
     */
    public int getForegroundSelected() {
        return segmentForegroundSelected;
    }

    /**
     * 设置选择状态的前景颜色。
     *
     * @param color 要设置的选择状态的前景颜色。
     */
    public void setForegroundSelected(int color) {
        if (segmentForegroundSelected != color) {
            segmentForegroundSelected = color;

            final int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                IOSTextView v = (IOSTextView) getChildAt(i);
                v.setLightingColorSelected(segmentForegroundSelected);
            }
        }
    }

    /**
     * 获取选择状态的背景颜色。
     *
     * @return 选择状态的背景颜色。
     */
    public int getBackgroundSelected() {
        return segmentBackgroundSelected;
    }

    /**
     * 设置选择状态的背景颜色。
     *
     * @param color 要设置的选择状态的背景颜色。
     */
    public void setBackgroundSelected(int color) {
        if (segmentBackgroundSelected != color) {
            segmentBackgroundSelected = color;
            updateSegmentViews();
        }
    }

    /**
     * 获取按压状态的背景颜色。
     *
     * @return 按压状态的背景颜色。
     */
    public int getBackgroundPressed() {
        return segmentBackgroundPressed;
    }

    /**
     * 设置按压状态的背景颜色。
     *
     * @param color 要设置的按压状态的背景颜色。
     */
    public void setBackgroundPressed(int color) {
        if (segmentBackgroundPressed != color) {
            segmentBackgroundPressed = color;
            updateSegmentViews();
        }
    }

    /**
     * 获取禁用状态的前景颜色。
     *
     * @return 禁用状态的前景颜色。
     */
    public int getForegroundDisabled() {
        return segmentForegroundDisabled;
    }

    /**
     * 设置禁用状态的前景颜色。
     *
     * @param color 要设置的禁用状态的前景颜色。
     */
    public void setForegroundDisabled(int color) {
        if (segmentForegroundDisabled != color) {
            segmentForegroundDisabled = color;

            final int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                IOSTextView v = (IOSTextView) getChildAt(i);
                v.setLightingColorDisabled(segmentForegroundDisabled);
            }
        }
    }

    /**
     * 设置显示方向。mOrientation的值必须是 HORIZONTAL（水平） 或 VERTICAL（垂直），默认是 HORIZONTAL。
     *
     * @param oriention 显示方向。mOrientation的值必须是 HORIZONTAL（水平） 或 VERTICAL（垂直），默认是 HORIZONTAL。
     */
    @Override
    public void setOrientation(int oriention) {
        super.setOrientation(oriention);
        // Corner radii depend on orientation, so all segment backgrounds are rebuilt. The list is
        // still null when the parent constructor calls this.
        if (segmentContents != null) {
            updateSegmentViews();
        }

        // The container shape itself does not depend on orientation, but rebuilding it keeps it in
        // line with the colors used by the rebuilt segments.
        if (useDefaultBackground) {
            setBackground(null);
        }

        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // An explicit color replaces the default shape, so later segment updates no longer
        // overwrite it.
        useDefaultBackground = false;
        super.setBackgroundColor(color);
    }

    @Override
    public void setBackground(Drawable background) {
        // Routed through setBackgroundDrawable so that both entry points treat null as a request
        // for the rounded default.
        setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Null never leaves the view without a background: it is replaced by obtainSelfBackground
        // and the flag records that the default is in use.
        if (background == null) {
            useDefaultBackground = true;
            background = obtainSelfBackground();
        } else {
            useDefaultBackground = false;
        }

        super.setBackgroundDrawable(background);
    }

    @Override
    public void onClick(View v) {
        // Clicks on the already selected segment, or on a view that is not a child, do nothing.
        int index = indexOfChild(v);
        if (index >= 0 && index != segmentSelectedIndex) {
            if (segmentSelectedIndex >= 0) {
                setSegmentSelected(segmentSelectedIndex, false);
            }

            // oldIndex is -1 when nothing was selected before, and the listener receives it
            // unchanged along with the new index and OnChangeType.UIClick.
            int oldIndex = segmentSelectedIndex;
            segmentSelectedIndex = index;
            setSegmentSelected(segmentSelectedIndex, true);

            if (onSelectionChanged != null) {
                onSelectionChanged.onChanged(this, oldIndex, segmentSelectedIndex, OnChangeType.UIClick);
            }
        }
    }

    /******************************************
     * Internal operations
     ******************************************/

    protected void setSegmentSelected(int segment, boolean selected) {
        // Indexes outside the segment list are skipped, so clearing a stale selection past the end
        // never touches a missing child.
        if (segment >= 0 && segment < getSegmentCount()) {
            getChildAt(segment).setSelected(selected);
        }
    }

    /**
     * Builds one segment view with equal weight 1 along the layout axis and zero size on that
     * axis, so all segments share the space evenly; the separator margin is added only when
     * position is above 0.
     */
    protected IOSTextView obtainSegmentView(int position) {
        IOSTextView view = new IOSTextView(getContext());

        if (getOrientation() == VERTICAL) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1);
            layoutParams.gravity = Gravity.CENTER;
            if (position > 0) {
                layoutParams.topMargin = segmentSeperatorWidth;
            }
            view.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1);
            layoutParams.gravity = Gravity.CENTER;
            if (position > 0) {
                layoutParams.leftMargin = segmentSeperatorWidth;
            }
            view.setLayoutParams(layoutParams);
        }

        // A text size of zero or less keeps the view's own default size.
        if (segmentTextSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, segmentTextSize);
        }
        // The text color is white, and the colors for the normal, pressed, selected and disabled
        // states are handed to the view separately, with the pressed state set to transparent.
        view.setTextColor(Color.WHITE);
        view.setLightingColorNormal(segmentForegroundNormal);
        view.setLightingColorPressed(Color.TRANSPARENT);
        view.setLightingColorSelected(segmentForegroundSelected);
        view.setLightingColorDisabled(segmentForegroundDisabled);
        view.setGravity(Gravity.CENTER);
        view.setSelected(false);
        // Every segment reports to this view's onClick, which is how user clicks change the
        // selection.
        view.setOnClickListener(this);
        view.setSingleLine(true);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Views are added or removed only at the end to match the list length; views already in place
     * are reused, so their selected and enabled states stay with their positions.
     */
    protected void updateSegmentViews() {
        int segmentCount = getSegmentCount();
        int viewCount = getChildCount();

        // 设置一致的分段数目
        if (segmentCount != viewCount) {
            // 添加新的分段
            while (viewCount < segmentCount) {
                addView(obtainSegmentView(viewCount));
                ++viewCount;
            }

            // 移除多余的分段
            while (viewCount > segmentCount) {
                removeView(getChildAt(viewCount - 1));
                --viewCount;
            }
        }

        // 更新背景及分段内容
        for (int i = 0; i < segmentCount; ++i) {
            IOSTextView v = (IOSTextView) getChildAt(i);
            v.setText(segmentContents.get(i));
            v.setBackgroundDrawable(obtainViewBackground(i));
            LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
            boolean vertical = getOrientation() == VERTICAL;
            layoutParams.width = vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
            layoutParams.height = vertical ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.topMargin = (vertical && i > 0) ? segmentSeperatorWidth : 0;
            layoutParams.leftMargin = (!vertical && i > 0) ? segmentSeperatorWidth : 0;
            v.setLayoutParams(layoutParams);
        }

        // 更新当前选中的分段
        if (segmentSelectedIndex >= getSegmentCount()) {
            selectSegment(-1);
        }

        // The default rounded background is rebuilt only while it is in use, so a custom
        // background set earlier is kept when the segments are updated.
        if (useDefaultBackground) {
            setBackground(null);
        }
    }

    /**
     * One rounded rectangle with all eight radii equal to the corner dimension, painted in the
     * selected background color; that color fills the border padding and the separator gaps
     * between segments.
     */
    protected Drawable obtainSelfBackground() {
        int cornerSize = getResources().getDimensionPixelSize(R.dimen.iOS_segment_corner_radius);
        float[] radius = new float[]{cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize};
        RoundRectShape isRRShape = new RoundRectShape(radius, null, null);
        ShapeDrawable background = new ShapeDrawable(isRRShape);
        background.getPaint().setColor(segmentBackgroundSelected);
        return background;
    }

    protected Drawable obtainViewBackground(int position) {
        // The position is sorted into three roles: 0 for the first, 2 for the last, 1 for the
        // middle. With 3 segments, positions 0, 1 and 2 map to 0, 1 and 2; with 2 segments,
        // position 1 maps to 2 because 1 + 1 >= 2.
        int postion0 = 0;
        if (position <= 0) {
            // 第一个
            postion0 = 0;
        } else if (position + 1 >= getSegmentCount()) {
            // 最后一个
            postion0 = 2;
        } else {
            // 中间
            postion0 = 1;
        }

        Drawable background0, background1, background2;
        if (postion0 == 1) {
            // 中间的使用无圆角的纯色背景
            background0 = new ColorDrawable(segmentBackgroundSelected);
            background1 = new ColorDrawable(segmentBackgroundPressed);
            background2 = new ColorDrawable(segmentBackgroundNormal);

        } else {
            // 选中、按下、正常状态
            final Resources res = getResources();
            int cornerSize = res.getDimensionPixelSize(R.dimen.iOS_segment_corner_radius);

            float[] radius = null;
            // A single segment is both first and last, so all four corners are rounded.
            if (postion0 == 0 && getSegmentCount() <= 1) {
                radius = new float[]{cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize};
            } else if (postion0 == 0) {
                if (getOrientation() == VERTICAL) {
                    // 左上、右上为圆角
                    radius = new float[]{cornerSize, cornerSize, cornerSize, cornerSize, 0, 0, 0, 0};
                } else {
                    // 左上、左下为圆角
                    radius = new float[]{cornerSize, cornerSize, 0, 0, 0, 0, cornerSize, cornerSize};
                }
            } else {
                if (getOrientation() == VERTICAL) {
                    // 左下、右下为圆角
                    radius = new float[]{0, 0, 0, 0, cornerSize, cornerSize, cornerSize, cornerSize};
                } else {
                    // 右上、右下为圆角
                    radius = new float[]{0, 0, cornerSize, cornerSize, cornerSize, cornerSize, 0, 0};
                }
            }

            // RoundRectShape takes radius pairs in the order top-left, top-right, bottom-right,
            // bottom-left. One shape is shared by the three state drawables, which differ only in
            // paint color.
            RoundRectShape isRRShape = new RoundRectShape(radius, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(isRRShape);
            shapeDrawable.getPaint().setColor(segmentBackgroundSelected);
            background0 = shapeDrawable;

            shapeDrawable = new ShapeDrawable(isRRShape);
            shapeDrawable.getPaint().setColor(segmentBackgroundPressed);
            background1 = shapeDrawable;

            shapeDrawable = new ShapeDrawable(isRRShape);
            shapeDrawable.getPaint().setColor(segmentBackgroundNormal);
            background2 = shapeDrawable;
        }

        // StateListDrawable uses the first entry that matches, so a segment that is both selected
        // and pressed shows the selected color, and the empty state set matches every other case.
        StateListDrawable background = new StateListDrawable();
        background.addState(SELECTED_STATE_SET, background0);
        background.addState(PRESSED_STATE_SET, background1);
        background.addState(EMPTY_STATE_SET, background2);
        return background;
    }
}
