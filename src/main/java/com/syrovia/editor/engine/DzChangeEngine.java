/*
 * Abstract base for an editing change engine that keeps two observable properties, a dirty flag
 * and the undo/redo availability, each mirrored in a field so that unchanged writes are skipped.
 * Undo, redo and the trace hooks default to doing nothing, and subclasses override them.
 */
package com.syrovia.editor.engine;

import com.syrovia.editor.DzObject;
import com.syrovia.editor.DzObserver;
import com.syrovia.editor.DzProperty;

// 修改操作引擎的基类
public abstract class DzChangeEngine extends DzObject implements DzObserver.DzPropertyCollectionObserver {
    // 当前修改状态是否为脏
    public static final DzProperty pDirty = new DzProperty(DzChangeEngine.class, "dirty", false, 1);

    // 当前可撤销/重做的状态
    public static final DzProperty pUndoType = new DzProperty(DzChangeEngine.class, "undoType", UndoType.values(), UndoType.None, 1);

    /**
     * Mirrors pDirty only for the no-change check in setDirty; getDirty reads the property instead
     * of this field.
     */
    protected boolean mDirty = false;

    protected UndoType mUndoType = UndoType.None;

    public boolean getDirty() {
        return getBoolean(pDirty);
    }

    public boolean setDirty(boolean dirty) {
        // An unchanged value returns false without writing the property; otherwise the result of
        // setBoolean is returned.
        if (mDirty == dirty) return false;

        mDirty = dirty;
        return setBoolean(pDirty, dirty);
    }

    public UndoType getUndoType() {
        return getEnum(UndoType.values(), pUndoType);
    }

    public boolean canUndo() {
        // UndoRedo allows both directions, so it counts for canUndo and canRedo alike.
        switch (getUndoType()) {
            case CanUndo:
            case UndoRedo:
                return true;
            default:
                return false;
        }
    }

    public boolean canRedo() {
        switch (getUndoType()) {
            case CanRedo:
            case UndoRedo:
                return true;
            default:
                return false;
        }
    }

    public boolean setUndoType(UndoType undoType) {
        // Only a changed value reaches setValue, whose result is returned.
        if (mUndoType == undoType) return false;

        mUndoType = undoType;
        return setValue(pUndoType, undoType);
    }

    /**
     * The default has nothing to undo and reports false.
     */
    public boolean applyUndo() {
        return false;
    }

    public boolean applyRedo() {
        return false;
    }

    public void startIgnoreTrace() {
    }

    public void stopIgnoreTrace() {
    }

    public void startTrace(Object key) {
    }

    public void pauseTrace() {
    }

    public void resumeTrace() {
    }

    public void replaceKeyObject(Object oldKey, Object newKey) {
    }

    public void endTrace(Object key) {
    }

    public void cancelTrace(Object key) {
    }

    public enum UndoType {
        None,
        CanUndo,
        CanRedo,
        UndoRedo,
    }
}
