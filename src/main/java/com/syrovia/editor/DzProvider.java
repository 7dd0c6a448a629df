/*
 * Defines how change notifications travel between objects. Property providers and collection
 * providers accept observers, and each change is described by a read-only info object that carries
 * its owner, the kind of change and the data before and after. A collection provider also gets an
 * info object back through applyUndoRedo, so the same record that described a change can be handed
 * back to reverse or replay it. Both info classes answer flag queries the same way: bit 1 means
 * the change affects the environment, and bit 2 means it affects the view.
 */
package com.syrovia.editor;

import java.util.Collections;
import java.util.List;

/**
 * 改变通知的提供者接口，以及通知所带的信息。
 */
public interface DzProvider {
    /**
     * 改变的类型。
     */
    enum ChangedType {
        Set,        // 设置属性值
        Remove,     // 移除属性值（恢复默认值）
        Insert,     // 插入集合项
        Delete,     // 删除集合项
        Clear,      // 清空集合
    }

    interface DzPropertyProvider {
        void registerPropertyChanged(DzObserver.DzPropertyObserver observer);

        void unregisterPropertyChanged(DzObserver.DzPropertyObserver observer);
    }

    interface DzCollectionProvider {
        void registerCollectionChanged(DzObserver.DzCollectionObserver observer);

        void unregisterCollectionChanged(DzObserver.DzCollectionObserver observer);

        void unregisterAllCollectionChanged();

        boolean hasCollectionChangedObserver();

        /**
         * Receives a recorded change info. isUndo true asks the provider to reverse that change,
         * and false asks it to perform the change again.
         */
        void applyUndoRedo(DzCollectionChangedInfo info, boolean isUndo);
    }

    /**
     * 属性改变的信息。flags 取自属性的 Flags：1 影响环境，2 影响显示。
     */
    class DzPropertyChangedInfo {
        public final Object owner;
        public final DzProperty property;
        public final Object oldValue;
        public final Object newValue;
        public final ChangedType type;

        public DzPropertyChangedInfo(Object owner, DzProperty property, Object oldValue, Object newValue, ChangedType type) {
            this.owner = owner;
            this.property = property;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.type = type;
        }

        /**
         * Flags are read from the property rather than stored in the info, so an info with a null
         * property reports no flag at all.
         */
        public boolean hasFlag(int mask) {
            return property != null && property.hasFlag(mask);
        }

        public boolean isAffectEnv() {
            return hasFlag(1);
        }

        public boolean isAffectView() {
            return hasFlag(2);
        }
    }

    /**
     * 集合改变的信息：owner 为集合本身，index 为改变开始的位置，items 为插入或删除的项。
     */
    class DzCollectionChangedInfo {
        public final Object owner;
        public final int flags;
        public final ChangedType type;
        public final int index;
        public final List<Object> items;

        public DzCollectionChangedInfo(Object owner, int flags, ChangedType type, int index, List<Object> items) {
            this.owner = owner;
            this.flags = flags;
            this.type = type;
            this.index = index;
            // A null item list becomes an empty immutable list, so readers can iterate items
            // without a null check but cannot add to it.
            this.items = items == null ? Collections.emptyList() : items;
        }

        /**
         * Any overlap counts: with mask 3 the result is true when either bit 1 or bit 2 is set.
         */
        public boolean hasFlag(int mask) {
            return (flags & mask) != 0;
        }

        public boolean isAffectEnv() {
            return hasFlag(1);
        }

        public boolean isAffectView() {
            return hasFlag(2);
        }
    }
}
