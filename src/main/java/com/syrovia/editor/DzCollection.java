/*
 * Holds an ordered list of arbitrary objects and reports each insert, delete and clear to its
 * collection observers as a DzCollectionChangedInfo with this collection as owner, its flags, the
 * index and the affected items. Items that are property providers have the shared mItemObserver
 * registered while they are in the list, and it re-fires what they send to this collection's own
 * observers. applyUndoRedo replays a recorded change through the same insert, remove and clear
 * methods, so undo and redo notify observers too.
 */
package com.syrovia.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 可订阅的列表。增删项时通知集合订阅者；项本身（DzPropertyProvider）的属性改变转发给属性订阅者，
 * 项发出的集合改变（例如容器控件的子控件）转发给集合订阅者。flags 随集合改变的通知发出。
 */
public class DzCollection implements Iterable<Object>, DzProvider.DzCollectionProvider, DzProvider.DzPropertyProvider {
    protected final List<Object> mItems = new ArrayList<>();
    protected final int mFlags;
    private final List<DzObserver.DzCollectionObserver> mCollectionObservers = new ArrayList<>();
    private final List<DzObserver.DzPropertyObserver> mPropertyObservers = new ArrayList<>();

    /** 订阅各项的改变，转发给本集合的订阅者 */
    private final DzObserver.DzPropertyCollectionObserver mItemObserver = new DzObserver.DzPropertyCollectionObserver() {
        @Override
        public void onPropertyChanged(DzProvider.DzPropertyChangedInfo info) {
            firePropertyChanged(info);
        }

        @Override
        public void onCollectionChanged(DzProvider.DzCollectionChangedInfo info) {
            fireCollectionChanged(info);
        }
    };

    public DzCollection(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * The live list; changes made through it skip attach, detach and notifications.
     */
    public List<Object> getItems() {
        return mItems;
    }

    public int size() {
        return mItems.size();
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    public Object get(int index) {
        return mItems.get(index);
    }

    /**
     * Identity, not equals, so the same object can be listed more than once and each lookup finds
     * its first position.
     */
    public int indexOf(Object item) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) == item) return i;
        }
        return -1;
    }

    @Override
    public Iterator<Object> iterator() {
        // Iterates a snapshot, so the collection may change during iteration.
        return new ArrayList<>(mItems).iterator();
    }

    public void addHead(Object item) {
        insert(0, item);
    }

    public void addTail(Object item) {
        insert(mItems.size(), item);
    }

    public void insert(int index, Object item) {
        mItems.add(index, item);
        attachItem(item);
        // An out-of-range index throws from ArrayList before any observer is attached or notified.
        fireCollectionChanged(new DzProvider.DzCollectionChangedInfo(this, mFlags, DzProvider.ChangedType.Insert, index, Collections.singletonList(item)));
    }

    public boolean remove(Object item) {
        int index = indexOf(item);
        if (index < 0) return false;
        remove(index);
        return true;
    }

    public Object remove(int index) {
        Object item = mItems.remove(index);
        detachItem(item);
        fireCollectionChanged(new DzProvider.DzCollectionChangedInfo(this, mFlags, DzProvider.ChangedType.Delete, index, Collections.singletonList(item)));
        return item;
    }

    public void clear() {
        if (mItems.isEmpty()) return;
        List<Object> items = new ArrayList<>(mItems);
        mItems.clear();
        for (Object item : items) detachItem(item);
        // Clear is reported at index 0 with all former items in order, which undo reinserts from
        // index 0.
        fireCollectionChanged(new DzProvider.DzCollectionChangedInfo(this, mFlags, DzProvider.ChangedType.Clear, 0, items));
    }

    /**
     * 删除 size 之后的项。
     */
    public void setSize(int size) {
        // Removes from the end, one Delete each: size 5 with setSize(2) fires deletes at 4, 3 and
        // 2; a negative size acts as 0.
        while (mItems.size() > Math.max(size, 0)) {
            remove(mItems.size() - 1);
        }
    }

    /**
     * 项加入集合时调用。
     */
    protected void attachItem(Object item) {
        if (item instanceof DzProvider.DzPropertyProvider) {
            ((DzProvider.DzPropertyProvider) item).registerPropertyChanged(mItemObserver);
        }
    }

    /**
     * 项离开集合时调用。
     */
    protected void detachItem(Object item) {
        // The observer stays while another copy of the item remains, which works because callers
        // take the item out of the list before detaching.
        if (item instanceof DzProvider.DzPropertyProvider && indexOf(item) < 0) {
            ((DzProvider.DzPropertyProvider) item).unregisterPropertyChanged(mItemObserver);
        }
    }

    //region 通知

    @Override
    public void registerCollectionChanged(DzObserver.DzCollectionObserver observer) {
        // Duplicates are dropped via contains; the same check is used for property observers.
        if (observer != null && !mCollectionObservers.contains(observer)) mCollectionObservers.add(observer);
    }

    @Override
    public void unregisterCollectionChanged(DzObserver.DzCollectionObserver observer) {
        mCollectionObservers.remove(observer);
    }

    @Override
    public void unregisterAllCollectionChanged() {
        mCollectionObservers.clear();
    }

    @Override
    public boolean hasCollectionChangedObserver() {
        return !mCollectionObservers.isEmpty();
    }

    @Override
    public void registerPropertyChanged(DzObserver.DzPropertyObserver observer) {
        if (observer != null && !mPropertyObservers.contains(observer)) mPropertyObservers.add(observer);
    }

    @Override
    public void unregisterPropertyChanged(DzObserver.DzPropertyObserver observer) {
        mPropertyObservers.remove(observer);
    }

    protected void firePropertyChanged(DzProvider.DzPropertyChangedInfo info) {
        // Fires on a copy so an observer may unregister itself during the callback.
        for (DzObserver.DzPropertyObserver observer : new ArrayList<>(mPropertyObservers)) {
            observer.onPropertyChanged(info);
        }
    }

    protected void fireCollectionChanged(DzProvider.DzCollectionChangedInfo info) {
        for (DzObserver.DzCollectionObserver observer : new ArrayList<>(mCollectionObservers)) {
            observer.onCollectionChanged(info);
        }
    }

    /**
     * 撤销或重做一次集合改变。
     */
    @Override
    public void applyUndoRedo(DzProvider.DzCollectionChangedInfo info, boolean isUndo) {
        // Only changes whose owner is this collection are replayed.
        if (info == null || info.owner != this) return;
        switch (info.type) {
            case Insert:
                if (isUndo) {
                    // Undoing an insert removes each item by identity at its first position, which
                    // may differ from info.index when it occurs twice.
                    for (Object item : info.items) remove(item);
                } else {
                    // Indices are clamped to the current size, e.g. index 5 with 3 items appends
                    // at 3; each step fires a normal Insert notification.
                    for (int i = 0; i < info.items.size(); i++) insert(Math.min(info.index + i, mItems.size()), info.items.get(i));
                }
                break;
            case Delete:
            case Clear:
                if (isUndo) {
                    for (int i = 0; i < info.items.size(); i++) insert(Math.min(info.index + i, mItems.size()), info.items.get(i));
                } else if (info.type == DzProvider.ChangedType.Clear) {
                    // Redo of a clear empties whatever the list holds now, firing one Clear.
                    clear();
                } else {
                    for (Object item : info.items) remove(item);
                }
                break;
            // Other change types are not replayed.
            default:
                break;
        }
    }

    //endregion
}
