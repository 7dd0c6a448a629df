/*
 * Keeps undo and redo stacks of steps, where each step is a list of property or collection changes
 * received as an observer. A change is recorded only when no pause, ignore or apply is active.
 * Outside a trace each change becomes its own step; inside nested startTrace/endTrace keys,
 * changes join the shared mTracing list, which is committed when the last key ends or reverted by
 * cancelTrace. applyUndo and applyRedo move a step between the stacks and replay it with recording
 * suspended. Every received change, recorded or not, is passed on to this engine's own observers.
 */
package com.syrovia.editor.engine;

import com.syrovia.editor.DzObject;
import com.syrovia.editor.DzProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 撤销/重做引擎。注册为标签的订阅者后记录对象自身的、需保存的属性改变（见 DzProperty.isPersistent）和集合改变。
 * startTrace 与 endTrace 之间的改变合为一步；不在跟踪中的改变各成一步。pauseTrace 和 startIgnoreTrace
 * 期间的改变不记录（例如绘制时重建缓存）。所有收到的改变都会转发给本引擎的订阅者。
 */
public class DzUndoEngine extends DzChangeEngine {
    /** 一步中的一个改变：属性改变或集合改变 */
    protected static class Change {
        final DzProvider.DzPropertyChangedInfo property;
        final DzProvider.DzCollectionChangedInfo collection;
        /**
         * Latest value of this property within the step. Later changes to the same owner and root
         * property overwrite it, while the first oldValue is kept in the info.
         */
        Object newValue;

        Change(DzProvider.DzPropertyChangedInfo property) {
            this.property = property;
            this.collection = null;
            this.newValue = property.newValue;
        }

        Change(DzProvider.DzCollectionChangedInfo collection) {
            this.property = null;
            this.collection = collection;
        }
    }

    protected final List<List<Change>> mUndoSteps = new ArrayList<>();
    protected final List<List<Change>> mRedoSteps = new ArrayList<>();
    /** 当前跟踪中的改变 */
    protected List<Change> mTracing = null;
    /**
     * Open trace keys. Duplicates are allowed, and each endTrace or cancelTrace removes one
     * occurrence.
     */
    protected final List<Object> mTraceKeys = new ArrayList<>();
    protected int mPauseLevel = 0;
    protected int mIgnoreLevel = 0;
    /** 正在撤销或重做 */
    protected boolean mApplying = false;

    public DzUndoEngine() {
    }

    protected boolean isRecording() {
        // Changes made by apply are not recorded; otherwise an undo would push a new step and
        // clear the redo stack.
        return mPauseLevel == 0 && mIgnoreLevel == 0 && !mApplying;
    }

    @Override
    public void onPropertyChanged(DzProvider.DzPropertyChangedInfo info) {
        if (isRecording() && info.owner instanceof DzObject && info.property != null && info.property.isPersistent()
                && ((DzObject) info.owner).getProperties().contains(info.property)) {
            List<Change> step = mTracing != null ? mTracing : new ArrayList<Change>();
            Change merged = null;
            for (Change change : step) {
                // Changes match by owner identity and the property's Root, so they collapse within
                // a step. Setting a value from 1 to 2 and then to 3 in one trace leaves one change
                // with oldValue 1 and newValue 3.
                if (change.property != null && change.property.owner == info.owner && change.property.property.Root == info.property.Root) {
                    merged = change;
                }
            }
            if (merged != null) merged.newValue = info.newValue;
            else step.add(new Change(info));
            // Outside a trace, the change is committed at once as a one-change step.
            if (mTracing == null) commit(step);
        }
        firePropertyChanged(info);
    }

    @Override
    public void onCollectionChanged(DzProvider.DzCollectionChangedInfo info) {
        if (isRecording() && info.owner instanceof DzProvider.DzCollectionProvider) {
            List<Change> step = mTracing != null ? mTracing : new ArrayList<Change>();
            // Collection changes are never merged; each one is kept in order because it starts
            // from the state the previous one left.
            step.add(new Change(info));
            if (mTracing == null) commit(step);
        }
        fireCollectionChanged(info);
    }

    protected void commit(List<Change> step) {
        if (step.isEmpty()) return;
        mUndoSteps.add(step);
        // A new step drops the redo history, because the undone steps no longer follow from the
        // current state.
        mRedoSteps.clear();
        setDirty(true);
        updateUndoType();
    }

    protected void updateUndoType() {
        boolean undo = !mUndoSteps.isEmpty(), redo = !mRedoSteps.isEmpty();
        setUndoType(undo ? (redo ? UndoType.UndoRedo : UndoType.CanUndo) : (redo ? UndoType.CanRedo : UndoType.None));
    }

    protected void apply(List<Change> step, boolean isUndo) {
        mApplying = true;
        try {
            for (int i = 0; i < step.size(); i++) {
                // Undo walks the step backwards, so later changes are reversed before the earlier
                // changes they depended on.
                Change change = step.get(isUndo ? step.size() - 1 - i : i);
                if (change.property != null) {
                    ((DzObject) change.property.owner).setValue(change.property.property, isUndo ? change.property.oldValue : change.newValue);
                } else {
                    ((DzProvider.DzCollectionProvider) change.collection.owner).applyUndoRedo(change.collection, isUndo);
                }
            }
        } finally {
            // Reset in finally so that an exception from a setter or provider does not leave
            // recording switched off.
            mApplying = false;
        }
    }

    @Override
    public boolean applyUndo() {
        if (mUndoSteps.isEmpty()) return false;
        List<Change> step = mUndoSteps.remove(mUndoSteps.size() - 1);
        apply(step, true);
        mRedoSteps.add(step);
        setDirty(true);
        updateUndoType();
        return true;
    }

    @Override
    public boolean applyRedo() {
        if (mRedoSteps.isEmpty()) return false;
        List<Change> step = mRedoSteps.remove(mRedoSteps.size() - 1);
        apply(step, false);
        mUndoSteps.add(step);
        setDirty(true);
        updateUndoType();
        return true;
    }

    @Override
    public void startIgnoreTrace() {
        ++mIgnoreLevel;
    }

    @Override
    public void stopIgnoreTrace() {
        // Extra stop calls are clamped at zero instead of going negative, so one later start still
        // suspends recording.
        if (mIgnoreLevel > 0) --mIgnoreLevel;
    }

    @Override
    public void pauseTrace() {
        ++mPauseLevel;
    }

    @Override
    public void resumeTrace() {
        if (mPauseLevel > 0) --mPauseLevel;
    }

    @Override
    public void startTrace(Object key) {
        if (mTracing == null) mTracing = new ArrayList<>();
        mTraceKeys.add(key);
    }

    @Override
    public void endTrace(Object key) {
        // Unknown keys are ignored. A step is committed only by the call that removes the last
        // open key, so nested traces form one step.
        if (!mTraceKeys.remove(key)) return;
        if (mTraceKeys.isEmpty() && mTracing != null) {
            List<Change> step = mTracing;
            mTracing = null;
            commit(step);
        }
    }

    /**
     * 取消跟踪：跟踪中的改变被还原且不记录。
     */
    @Override
    public void cancelTrace(Object key) {
        if (!mTraceKeys.remove(key)) return;
        if (mTraceKeys.isEmpty() && mTracing != null) {
            List<Change> step = mTracing;
            mTracing = null;
            // Reverts the collected changes without touching either stack; nothing is committed
            // and the dirty flag is not set.
            apply(step, true);
        }
    }

    @Override
    public void replaceKeyObject(Object oldKey, Object newKey) {
        // Only the first occurrence of oldKey is replaced, so a later endTrace must use newKey.
        int index = mTraceKeys.indexOf(oldKey);
        if (index >= 0) mTraceKeys.set(index, newKey);
    }
}
