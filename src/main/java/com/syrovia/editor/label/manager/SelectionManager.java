/*
 * Keeps the ordered list of selected label controls and applies the selection mode to it. None
 * refuses selections, Single replaces the selection with one control, and Multiple adds controls,
 * with selectItem dropping any whose parent differs from the new item's parent. Index 0 of
 * mSelectedItems is the head and is marked SelectedType.First; the rest are marked Others when
 * their parent differentiates selection order, otherwise First. Selection changes go through
 * selectItem, unselectItem, replaceItem, unselectAll or setSelectedItems, which keep each
 * control's selected type in step with the list. Batch actions (bounds, removal, font and size
 * zoom) run over the selection, and observers and undo/redo are forwarded to the collection.
 */
package com.syrovia.editor.label.manager;

import android.graphics.PointF;
import android.graphics.RectF;

import com.syrovia.editor.DzCollection;
import com.syrovia.editor.DzObject;
import com.syrovia.editor.DzObserver;
import com.syrovia.editor.DzProperty;
import com.syrovia.editor.DzProvider;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContainerControl;
import com.syrovia.editor.label.control.FontControl;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectionManager extends DzObject implements DzProvider.DzCollectionProvider, DzProvider.DzPropertyProvider, Iterable<Object>, Manager {
    public enum SelectionMode {None, Single, Multiple}

    /**
     * Role of a selected control: First for the head of the selection, Others for the rest when
     * order is differentiated; a control leaving the selection gets null instead.
     */
    public enum SelectedType {None, First, Others}

    public static final DzProperty pSelectionMode = new DzProperty(SelectionManager.class, "SelectionMode", SelectionMode.values(), SelectionMode.None, 0);

    protected final DzCollection mSelectedItems = new DzCollection(33);

    /**
     * Mirrors pSelectionMode; setSelectionMode writes both, and the switch statements below read
     * only this field.
     */
    protected SelectionMode mSelectionMode = pSelectionMode.getEnum(SelectionMode.class, SelectionMode.None);

    public SelectionManager() {
    }

    public SelectionManager(SelectionMode selctionMode) {
        // Goes through setSelectionMode so the property value is stored as well as the field.
        setSelectionMode(selctionMode);
    }

    /**
     * 获得当前的多选模式
     *
     * @return 多选模式
     */
    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    /**
     * 设置当前的多选模式
     *
     * @param selctionMode 新的多选模式
     * @return 是否改变了多选模式
     */
    public boolean setSelectionMode(SelectionMode selctionMode) {
        // A null mode is refused and nothing changes.
        if (selctionMode == null) return false;

        // The field is assigned before setValue, so it holds the new mode even when setValue
        // reports false and the method returns early without clearing the selection.
        mSelectionMode = selctionMode;
        if (!setValue(pSelectionMode, selctionMode)) return false;

        // Setting None or Single clears the selection; Multiple keeps the current items.
        switch (selctionMode) {
        case None:
        case Single:
            unselectAll();
            break;
        }
        return true;
    }

    /**
     * 当前是否多选
     *
     * @return 是否多选
     */
    public boolean isMultipleSelected() {
        // Counts items, not the mode: Multiple mode with one selected control still gives false.
        return mSelectedItems.size() > 1;
    }

    // 选择一个控件对象
    public boolean selectItem(BaseControl item) {
        if (item == null) return false;

        switch (mSelectionMode) {
        case None:
            return false;
        case Multiple:
            // Controls under a different parent are collected first and unselected in a second
            // loop, so mSelectedItems is not changed while it is being iterated.
            ArrayList<BaseControl> removedItems = new ArrayList<>();
            for (BaseControl child : (Iterable<BaseControl>) (Iterable) mSelectedItems) {
                if (child.getParent() != item.getParent()) removedItems.add(child);
            }
            for (BaseControl child : removedItems) {
                unselectItem(child);
            }

            // Selecting the current head again changes nothing and still reports success.
            if (!mSelectedItems.isEmpty() && item == mSelectedItems.get(0)) return true;

            // The old head drops to Others only when its parent differentiates order; otherwise it
            // keeps First.
            if (!mSelectedItems.isEmpty()) {
                BaseControl first = (BaseControl) mSelectedItems.get(0);
                if (differentiateSelectionOrder(first)) {
                    first.setSelectedType(SelectedType.Others);
                }
            }
            // Removing before addHead moves an already selected item to the front without a
            // duplicate: [A, B] with B selected again gives [B, A], with A marked Others when its
            // parent differentiates order.
            mSelectedItems.remove(item);
            mSelectedItems.addHead(item);
            break;
        case Single:
            if (!mSelectedItems.isEmpty() && item == mSelectedItems.get(0)) return true;

            unselectAll();
            mSelectedItems.addHead(item);
            break;
        default:
            return false;
        }

        // Reached only from the Multiple and Single branches; the new head is always marked First.
        item.setSelectedType(SelectedType.First);
        return true;
    }

    // 取消选择一个控件对象
    public boolean unselectItem(BaseControl item) {
        if (item == null) return false;

        // Items not in the selection return false and keep their selected type.
        if (!mSelectedItems.remove(item)) return false;

        // When the removed item was the head, the next item is promoted: unselecting A from
        // [A(First), B(Others)] leaves B marked First.
        if (item.getSelectedType() == SelectedType.First && mSelectedItems.size() > 0) {
            BaseControl head = (BaseControl) mSelectedItems.get(0);
            head.setSelectedType(SelectedType.First);
        }

        return item.setSelectedType(null);
    }

    // 取消其他选中，只选中指定控件
    public boolean unselectOutItems(BaseControl item) {
        // In None mode this clears the selection and then returns false, since selectItem refuses.
        if (item == null) return false;
        unselectAll();
        return selectItem(item);
    }

    public boolean replaceItem(BaseControl oldItem, BaseControl newItem) {
        if (oldItem == null || newItem == null) return false;

        // Replacing an item with itself counts as success and changes nothing.
        if (oldItem == newItem) return true;

        int oldIndex = mSelectedItems.indexOf(oldItem);
        if (oldIndex < 0) return false;
        int newIndex = mSelectedItems.indexOf(newItem);
        // A newItem that is already selected is refused so it never appears twice.
        if (newIndex >= 0) return false;

        // Removing by index and inserting at the same index keeps the replaced item's position;
        // newItem inherits its selected type.
        mSelectedItems.remove(oldIndex);
        mSelectedItems.insert(oldIndex, newItem);
        newItem.setSelectedType(oldItem.getSelectedType());
        oldItem.setSelectedType(null);
        return true;
    }

    /**
     * 取消选择所有控件
     */
    public void unselectAll() {
        if (!mSelectedItems.isEmpty()) {
            // Each control's type is reset before the list is emptied, so none stays marked as
            // selected.
            for (BaseControl child : (Iterable<BaseControl>) (Iterable) mSelectedItems) {
                child.setSelectedType(null);
            }
            mSelectedItems.clear();
        }
    }

    /**
     * 设置多选控件数组
     *
     * @param items 多选控件数组
     */
    public void setSelectedItems(Iterable<BaseControl> items) {
        // A null argument or None mode leaves the current selection untouched.
        if (items == null || mSelectionMode == SelectionMode.None) return;

        unselectAll();
        boolean isFirst = true;
        for (BaseControl child : items) {
            // Items are appended in input order, so the first one given becomes the head.
            mSelectedItems.addTail(child);

            if (isFirst) {
                child.setSelectedType(SelectedType.First);
                // Single mode stops after the first item; the remaining items are neither added
                // nor retyped.
                if (mSelectionMode == SelectionMode.Single) {
                    break;
                }
                isFirst = false;
            } else if (differentiateSelectionOrder(child)) {
                child.setSelectedType(SelectedType.Others);
            } else {
                child.setSelectedType(SelectedType.First);
            }
        }
    }

    /**
     * A null or parentless item counts as differentiated, so it is marked Others; otherwise the
     * parent decides.
     */
    public boolean differentiateSelectionOrder(BaseControl item) {
        if(item == null || item.getParent() == null) {
            return true;
        }
        return item.getParent().differentiateSelectionOrder();
    }

    @Override
    public Iterator<Object> iterator() {
        return mSelectedItems.iterator();
    }

    /**
     * 获取当前的选中控件组
     *
     * @return 当前的选中控件组
     */
    public DzCollection getSelectedItems() {
        // Returns the live collection; changing it directly bypasses the selected-type updates
        // above.
        return mSelectedItems;
    }

    /**
     * 获取当前的选中控件组的第一个控件对象
     *
     * @return 当前的选中控件组的第一个控件
     */
    public BaseControl getFirstItem() {
        if (isSelectedEmpty()) return null;
        return (BaseControl) mSelectedItems.get(0);
    }

    /**
     * 判断是否无选中任何控件
     *
     * @return 是否无选中任何控件
     */
    public boolean isSelectedEmpty() {
        return mSelectedItems.isEmpty();
    }

    /**
     * 获取选中的控件数目
     *
     * @return 选中的控件数目
     */
    public int getSelectedCount() {
        return mSelectedItems.size();
    }

    /**
     * 获取选中控件所在的矩形范围
     *
     * @return 取选中控件所在的矩形范围
     */
    public RectF getSelectedRect() {
        // Starts empty; Android's RectF.union copies the first non-empty bound, so the result is
        // the union of root bounds, and an empty selection gives (0,0,0,0).
        RectF rect = new RectF();
        for (Object object : mSelectedItems) {
            if (object instanceof BaseControl) {
                BaseControl item = (BaseControl) object;
                RectF bound = item.getBoundRoot();
                rect.union(bound);
            }
        }
        return rect;
    }

    /**
     * 获取选中控件所在的矩形范围的中心顶点
     *
     * @return 选中控件所在的矩形范围的中心顶点
     */
    public PointF getSelectedCenter() {
        RectF rect = getSelectedRect();
        // With nothing selected this is (0,0), the centre of the empty rect.
        return new PointF(rect.centerX(), rect.centerY());
    }

    public void removeSelected() {
        // Works on a copy of the items; controls without a parent are skipped, and this method
        // does not edit mSelectedItems itself.
        ArrayList children = new ArrayList<>();
        children.addAll(getSelectedItems().getItems());
        for (BaseControl child : (ArrayList<BaseControl>) children) {
            ContainerControl container = child.getParent();
            if (container != null) {
                container.removeChild(child);
            }
        }
    }

    public boolean canFontZoomIn() {
        // An empty selection cannot zoom.
        if (mSelectedItems.isEmpty()) return false;

        boolean canfontZoomOut = true;
        for (Object object : mSelectedItems) {
            // True only if every selected item is a FontControl that allows zooming; one control
            // of another type makes it false.
            if (object instanceof FontControl) {
                if (!((FontControl) object).canFontZoomIn()) {
                    canfontZoomOut = false;
                    break;
                }
            } else {
                canfontZoomOut = false;
                break;
            }
        }
        return canfontZoomOut;
    }

    public void fontZoomIn() {
        // All or nothing: no item is zoomed unless every item can be.
        if (canFontZoomIn()) {
            for (Object object : mSelectedItems) {
                if (object instanceof FontControl) {
                    FontControl fontControl = (FontControl) object;
                    fontControl.fontZoomIn();
                }
            }
        }
    }

    /**
     * Same rule as canFontZoomIn, checking canFontZoomOut on each item.
     */
    public boolean canFontZoomOut() {
        if (mSelectedItems.isEmpty()) return false;

        boolean canfontZoomOut = true;
        for (Object object : mSelectedItems) {
            if (object instanceof FontControl) {
                if (!((FontControl) object).canFontZoomOut()) {
                    canfontZoomOut = false;
                    break;
                }
            } else {
                canfontZoomOut = false;
                break;
            }
        }
        return canfontZoomOut;
    }

    public void fontZoomOut() {
        if (canFontZoomOut()) {
            for (Object object : mSelectedItems) {
                if (object instanceof FontControl) {
                    FontControl fontControl = (FontControl) object;
                    fontControl.fontZoomOut();
                }
            }
        }
    }

    /**
     * 选中控件放大
     *
     */
    public void zoomIn() {
        // Unlike fontZoomIn this does not check canFontZoomIn; font controls zoom directly, and
        // every other item is cast to BaseControl and resized.
        for (Object child : this.getSelectedItems().getItems()) {
            if (child instanceof FontControl) {
                FontControl fontControl = (FontControl) child;
                fontControl.fontZoomIn();
            } else {
                float gap = EnvironmentManager.sGlobalEnvironmentManager.getGapLength();
                BaseControl control = (BaseControl) child;
                // 这里首先防止float相加时，失去精度
                float newWidth = (int) Math.floor((control.getWidth() + gap) / (double) gap) * gap;
                float newHeight = (int) Math.floor((control.getHeight() + gap) / (double) gap) * gap;
                control.setWidth(newWidth);
                control.setHeight(newHeight);
            }
        }
    }

    /**
     * 选中控件缩小
     *
     */
    public void zoomOut() {
        for (Object child : this.getSelectedItems().getItems()) {
            if (child instanceof FontControl) {
                FontControl fontControl = (FontControl) child;
                fontControl.fontZoomOut();
            } else {
                float gap = EnvironmentManager.sGlobalEnvironmentManager.getGapLength();
                BaseControl control = (BaseControl) child;
                // 这里首先防止float相减时，失去精度
                float newWidth = (int) Math.floor((control.getWidth() - gap) / (double) gap) * gap;
                float newHeight = (int) Math.floor((control.getHeight() - gap) / (double) gap) * gap;
                control.setHeight(newHeight);
                control.setWidth(newWidth);
            }
        }
    }

    //region DzCollectionProvider

    /**
     * 当集合组中的内容项或者集合组中属性的内容发生改变时订阅改变通知
     *
     * @param observer 改变通知订阅者
     */
    @Override
    public void registerCollectionChanged(DzObserver.DzCollectionObserver observer) {
        // Property observers are routed to property-change registration on the collection, all
        // others to collection-change registration.
        if (observer instanceof DzObserver.DzPropertyObserver) {
            mSelectedItems.registerPropertyChanged((DzObserver.DzPropertyObserver) observer);
        } else {
            mSelectedItems.registerCollectionChanged(observer);
        }
    }

    /**
     * 取消某个对象对于集合组中的内容项或者集合组中属性的内容发生的改变的通知订阅
     *
     * @param observer 需要取消的改变通知订阅者
     */
    @Override
    public void unregisterCollectionChanged(DzObserver.DzCollectionObserver observer) {
        // Uses the same routing as registration, so an observer is removed from the list it was
        // added to.
        if (observer instanceof DzObserver.DzPropertyObserver) {
            mSelectedItems.unregisterPropertyChanged((DzObserver.DzPropertyObserver) observer);
        } else {
            mSelectedItems.unregisterCollectionChanged(observer);
        }
    }

    /**
     * 取消集合组中的内容项或者集合组中属性的内容发生的所有对象改变的通知订阅
     */
    @Override
    public void unregisterAllCollectionChanged() {
        mSelectedItems.unregisterAllCollectionChanged();
    }

    /**
     * 是否有集合组中的内容项或者集合组中属性的内容发生改变的通知订阅者
     *
     * @return 是否有订阅者
     */
    @Override
    public boolean hasCollectionChangedObserver() {
        return mSelectedItems.hasCollectionChangedObserver();
    }

    @Override
    public void applyUndoRedo(DzProvider.DzCollectionChangedInfo undoRedo, boolean isUndo) {
        // Undo and redo act on the selection collection itself.
        mSelectedItems.applyUndoRedo(undoRedo, isUndo);
    }

    //endregion

}
