/*
 * Gives a control an ordered list of child objects and runs most control operations through it.
 * DzChildren sets each added control's parent to this container and clears it on removal. An
 * observer registered in the constructor passes every property and collection change of the
 * children on to this container's own observers. Loading, caching, page queries, environment
 * changes and drawing run the base behaviour first and then visit the children, while hit testing
 * tries children from the top before the container itself. Serialization writes and reads the
 * children inside one element named by childTag.
 */
package com.syrovia.editor.label.control;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.syrovia.data.DzTagObject;
import com.syrovia.editor.DzCollection;
import com.syrovia.editor.DzObject;
import com.syrovia.editor.DzObserver;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.data.PageInfo;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.SelectionManager;
import com.syrovia.editor.label.utils.DateTimeChanged;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 含有子控件的控件。子控件保存在 childTag 指定的元素中；子控件的改变经由此控件通知给它的订阅者。
 */
public abstract class ContainerControl extends BaseControl {
    /**
     * 子控件集合；加入的控件以所属容器为父控件。
     */
    public static class DzChildren extends DzCollection {
        /**
         * The container that is assigned as mParent of each BaseControl added to this collection.
         */
        protected final ContainerControl mOwner;

        public DzChildren(ContainerControl owner, int flags) {
            super(flags);
            mOwner = owner;
        }

        public ContainerControl getOwner() {
            return mOwner;
        }

        @Override
        protected void attachItem(Object item) {
            super.attachItem(item);
            // Items that are not controls stay in the list but get no parent.
            if (item instanceof BaseControl) ((BaseControl) item).mParent = mOwner;
        }

        @Override
        protected void detachItem(Object item) {
            super.detachItem(item);
            // The parent is cleared only if it still points at this container and indexOf no
            // longer finds the item; a control whose parent was already set elsewhere keeps that
            // parent.
            if (item instanceof BaseControl && ((BaseControl) item).mParent == mOwner && indexOf(item) < 0) {
                ((BaseControl) item).mParent = null;
            }
        }
    }

    /** 子控件集合改变的标志：影响环境、显示、结构 */
    public static final int ChildrenFlags = 4131;

    protected final String mChildTag;
    protected DzChildren mChildren;

    /** 把子控件的改变转发给本控件的订阅者 */
    private final DzObserver.DzPropertyCollectionObserver mChildrenObserver = new DzObserver.DzPropertyCollectionObserver() {
        @Override
        public void onPropertyChanged(DzProvider.DzPropertyChangedInfo info) {
            firePropertyChanged(info);
        }

        @Override
        public void onCollectionChanged(DzProvider.DzCollectionChangedInfo info) {
            fireCollectionChanged(info);
        }
    };

    public ContainerControl(EnvironmentManager env, String childTag) {
        super(env);
        mChildTag = childTag;
        mChildren = new DzChildren(this, ChildrenFlags);
        // Registered on both channels, so property edits and list edits inside the children reach
        // this container's observers.
        mChildren.registerPropertyChanged(mChildrenObserver);
        mChildren.registerCollectionChanged(mChildrenObserver);
    }

    //region 子控件

    public DzChildren getChildren() {
        return mChildren;
    }

    public Object getChild(int index) {
        // An out-of-range index gives null instead of throwing.
        return index >= 0 && index < mChildren.size() ? mChildren.get(index) : null;
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public BaseControl getLastChild() {
        // Scans from the end and skips non-control entries, so it finds the last control even when
        // the final entry is something else.
        for (int i = mChildren.size() - 1; i >= 0; --i) {
            if (mChildren.get(i) instanceof BaseControl) return (BaseControl) mChildren.get(i);
        }
        return null;
    }

    public int indexOfChild(Object child) {
        return mChildren.indexOf(child);
    }

    public boolean addChild(Object child) {
        // Rejects null and objects already present, so each child appears at most once through
        // these methods.
        if (child == null || mChildren.indexOf(child) >= 0) return false;
        mChildren.addTail(child);
        return true;
    }

    public boolean insertChild(int index, Object child) {
        if (child == null || mChildren.indexOf(child) >= 0) return false;
        // Clamps the index into 0..size: -3 inserts at the front, and 10 appends in a list of 4.
        mChildren.insert(Math.max(0, Math.min(index, mChildren.size())), child);
        return true;
    }

    /**
     * 删除子控件；被删除的控件（及其子控件）不再被选中。
     */
    public boolean removeChild(Object child) {
        int index = mChildren.indexOf(child);
        if (index < 0) return false;
        return removeChild(index);
    }

    public boolean removeChild(int index) {
        if (index < 0 || index >= mChildren.size()) return false;
        Object child = mChildren.get(index);
        // The child and all of its nested children are unselected before the child leaves the
        // list.
        unselect(child);
        mChildren.remove(index);
        return true;
    }

    public void removeChildren() {
        // Every child is unselected first, then the whole list is emptied in one clear call.
        for (Object child : mChildren) unselect(child);
        mChildren.clear();
    }

    protected void unselect(Object child) {
        // Without an environment manager there is no selection to update, so the method returns
        // early.
        SelectionManager selectionManager = getEnvironmentManager() == null ? null : getSelectionManager();
        if (selectionManager == null || !(child instanceof BaseControl)) return;
        if (child instanceof ContainerControl) {
            // Recurses into nested containers so that no descendant of a removed child stays
            // selected.
            for (Object item : ((ContainerControl) child).mChildren) unselect(item);
        }
        selectionManager.unselectItem((BaseControl) child);
    }

    /**
     * 由此容器安排的子控件属性（DzProperty 标志位：4 位置，8 尺寸，256 方向，512 背景）。
     */
    public int manageChildrenProperties() {
        // Bit mask of child properties this container arranges itself; 0 means it arranges none of
        // them.
        return 0;
    }

    /**
     * 多选时是否区分第一个选中项与其他选中项。
     */
    public boolean differentiateSelectionOrder() {
        return true;
    }

    public void setLockMovementChildren(boolean locked) {
        for (Object child : mChildren) {
            if (child instanceof BaseControl) ((BaseControl) child).setLockMovement(locked);
        }
    }

    //endregion

    //region 日期时间

    public boolean hasDateTime(boolean check) {
        for (Object child : mChildren) {
            if (child instanceof DateTimeChanged.IDateTimeChangedObserver) {
                // With check true only a visible date-time child counts; with check false any
                // date-time child answers true. A child that is both a date-time observer and a
                // container counts only as an observer.
                if (!check || ((BaseControl) child).getVisibility() == Visibility.Visible) return true;
            } else if (child instanceof ContainerControl && ((ContainerControl) child).hasDateTime(check)) {
                return true;
            }
        }
        return false;
    }

    public void updateDateTime(Date date, boolean refreshView, boolean fromUser) {
        for (Object child : mChildren) {
            // Observers are told directly, and other containers pass the date down, so the whole
            // subtree is reached.
            if (child instanceof DateTimeChanged.IDateTimeChangedObserver) {
                ((DateTimeChanged.IDateTimeChangedObserver) child).onDateTimeChanged(date, refreshView, fromUser);
            } else if (child instanceof ContainerControl) {
                ((ContainerControl) child).updateDateTime(date, refreshView, fromUser);
            }
        }
    }

    //endregion

    //region 遍历子控件

    @Override
    protected boolean endLoad() {
        // Every child's endLoad runs even after one returns true. The result is true if the
        // container or any child reports true.
        boolean result = super.endLoad();
        for (Object child : mChildren) {
            if (child instanceof BaseControl && ((BaseControl) child).endLoad()) result = true;
        }
        return result;
    }

    @Override
    protected void collectTempFiles(Map<String, String> collector) {
        super.collectTempFiles(collector);
        for (Object child : mChildren) {
            if (child instanceof BaseControl) ((BaseControl) child).collectTempFiles(collector);
        }
    }

    @Override
    protected void collectDataNames(Map<String, UsedDataNameInfo> collector) {
        super.collectDataNames(collector);
        for (Object child : mChildren) {
            if (child instanceof BaseControl) ((BaseControl) child).collectDataNames(collector);
        }
    }

    /**
     * 第一个有页信息的子控件的页信息。
     */
    @Override
    public PageInfo getPageInfo() {
        // Children are asked in list order. The base control's page info is used only when no
        // child has one.
        for (Object child : mChildren) {
            if (child instanceof BaseControl) {
                PageInfo info = ((BaseControl) child).getPageInfo();
                if (info != null) return info;
            }
        }
        return super.getPageInfo();
    }

    @Override
    public boolean diffCurrPageNo(int pageNo) {
        // Follows the same rule as endLoad: all children are visited, and any true makes the
        // result true.
        boolean result = super.diffCurrPageNo(pageNo);
        for (Object child : mChildren) {
            if (child instanceof BaseControl && ((BaseControl) child).diffCurrPageNo(pageNo)) result = true;
        }
        return result;
    }

    @Override
    public boolean applyCacheIf() {
        // Every child gets the chance to apply its cache, and any true makes the result true.
        boolean result = super.applyCacheIf();
        for (Object child : mChildren) {
            if (child instanceof BaseControl && ((BaseControl) child).applyCacheIf()) result = true;
        }
        return result;
    }

    @Override
    public void cleanCache() {
        super.cleanCache();
        for (Object child : mChildren) {
            if (child instanceof BaseControl) ((BaseControl) child).cleanCache();
        }
    }

    @Override
    protected void onEnvironmentChanged(DzProperty property) {
        super.onEnvironmentChanged(property);
        for (Object child : mChildren) {
            if (child instanceof BaseControl) ((BaseControl) child).onEnvironmentChanged(property);
        }
    }

    //endregion

    //region 命中测试、拖动

    /**
     * 子控件优先（后绘制的在上面），都未命中时测试自身。
     */
    @Override
    public HitTestResult hittest(PointF p) {
        // Walks from the end because later children are drawn on top, so the topmost hit wins.
        // Hidden children and children that cannot be selected are skipped.
        for (int i = mChildren.size() - 1; i >= 0; --i) {
            Object child = mChildren.get(i);
            if (!(child instanceof BaseControl)) continue;
            BaseControl control = (BaseControl) child;
            if (control.getVisibility() != Visibility.Visible || !control.getSupportSelect()) continue;
            // Goes through hittestChild so that a subclass can change how a single child is
            // tested.
            HitTestResult result = hittestChild(control, p);
            if (result != null) return result;
        }
        return super.hittest(p);
    }

    protected HitTestResult hittestChild(BaseControl control, PointF point) {
        return control.hittest(point);
    }

    /**
     * 子控件被拖动时先询问容器；返回 null 表示由子控件自己移动。
     */
    protected BaseControl dragMoveChild(BaseControl control, HitTestPosition position, float dx, float dy, Map<BaseControl, Boolean> ctlsResized) {
        return null;
    }

    //endregion

    //region 绘制

    @Override
    protected void drawContent(DrawParams params) {
        super.drawContent(params);
        drawChildrenContent(params);
    }

    /**
     * 绘制可见的子控件；打印时跳过不打印的子控件。镜像绘制时子控件标记为镜像，并带有镜像组中的索引。
     */
    protected void drawChildrenContent(DrawParams params) {
        for (Object child : mChildren) {
            if (!(child instanceof BaseControl)) continue;
            BaseControl control = (BaseControl) child;
            if (control.getVisibility() != Visibility.Visible) continue;
            // When printing, children whose printing flag is off are left out; on-screen drawing
            // keeps them.
            if (params.drawResult == DrawResult.Print && !control.getPrinting()) continue;
            if (params.isMirror) {
                // The mirror state is set only for this draw and reset in finally, so an exception
                // while drawing does not leave the child marked as mirrored.
                control.setIsMirror(true);
                control.setIndexOfMirror(params.indexOfMirror);
                try {
                    drawChildContent(control, params.canvas, params.drawResult);
                } finally {
                    control.setIsMirror(false);
                    control.setIndexOfMirror(0);
                }
            } else {
                drawChildContent(control, params.canvas, params.drawResult);
            }
        }
    }

    protected void drawChildContent(BaseControl child, Canvas canvas, DrawResult drawResult) {
        child.drawContent(canvas, drawResult);
    }

    @Override
    protected void drawModifier(DrawParams params) {
        super.drawModifier(params);
        drawChildrenModifier(params);
    }

    protected void drawChildrenModifier(DrawParams params) {
        for (Object child : mChildren) {
            if (child instanceof BaseControl && ((BaseControl) child).getVisibility() == Visibility.Visible) {
                ((BaseControl) child).drawModifier(params.canvas, params.drawResult);
            }
        }
    }

    /**
     * 子控件的选中边框也要绘制，即使容器自身未选中。
     */
    @Override
    public void drawModifier(Canvas canvas, DrawResult drawResult) {
        // Caches are refreshed before drawing. Without modifier flags of its own, the container
        // skips its own modifier and draws only the children's, so a selected child inside an
        // unselected container still shows its frame.
        applyCacheIf();
        if (hasModifierFlags()) {
            drawModifier(new DrawParams(canvas, drawResult));
        } else {
            drawChildrenModifier(new DrawParams(canvas, drawResult));
        }
    }

    //endregion

    //region 序列化

    @Override
    public void serializeBody(XmlSerializer serializer, String namespace, Iterable<DzProperty> properties) throws IOException {
        super.serializeBody(serializer, namespace, properties);
        // Children are written after the container's own properties, inside one element named by
        // mChildTag that is written even when there are no children. Children whose needSerialize
        // is false are left out.
        DzSerializer.startContainer(serializer, mChildTag, namespace);
        for (Object child : mChildren) {
            if (child instanceof DzObject && ((DzObject) child).needSerialize()) {
                ((DzObject) child).serialize(serializer, namespace);
            }
        }
        DzSerializer.endContainer(serializer, mChildTag, namespace);
    }

    /**
     * childTag 元素中的每个元素按标签名创建为子控件。
     */
    @Override
    protected boolean serializeContainer(DzTagObject tag) throws XmlPullParserException {
        // Matches the tag name without regard to case; any other tag returns false so the base
        // class can handle it.
        if (!tag.TagName.equalsIgnoreCase(mChildTag)) return false;
        for (DzTagObject childTag : tag.safeChildren()) {
            // Attribute entries are skipped. Each element is built through DzSerializer.valueOf,
            // and results that are null or already in the list are dropped.
            if (childTag.isAttribute()) continue;
            Object child = DzSerializer.valueOf(childTag, getEnvironmentManager());
            if (child != null && mChildren.indexOf(child) < 0) mChildren.addTail(child);
        }
        return true;
    }

    //endregion
}
