/*
 * Content input for controls: free-text entry, or choosing from a list. Both report the result
 * through a listener. Helper applies one text entry to several controls at once through the editor
 * service of the first eligible control.
 */
package com.syrovia.editor.label.manager.global;

import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContentControl;
import com.syrovia.editor.label.manager.EditorManager;
import com.syrovia.editor.label.manager.GlobalManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 内容输入的提供者。
 */
public interface IContentManager {
    interface OnInputContentListener {
        void onOk(String text, Object extra);
    }

    /**
     * 输入控件的内容，prompt 为当前内容。
     */
    boolean inputContent(BaseControl control, String prompt, OnInputContentListener listener);

    /**
     * 从 data 中选择控件的内容。
     */
    boolean inputContent(BaseControl control, Object value, Iterable<?> data, int selected, GlobalManager.OnSelectionListener listener);

    class Helper {
        /**
         * 为一组控件输入内容：以第一个可输入内容的控件的当前内容开始，输入的文本设置给其中所有可输入内容的控件。
         */
        public static boolean inputContent(Iterable<?> items) {
            if (items == null) return false;
            final List<ContentControl> controls = new ArrayList<>();
            for (Object item : items) {
                // Skips anything that is not a ContentControl or whose canInputContent is false.
                if (item instanceof ContentControl && ((ContentControl) item).canInputContent()) controls.add((ContentControl) item);
            }
            // Returns false when items is null or nothing qualifies.
            if (controls.isEmpty()) return false;
            ContentControl first = controls.get(0);
            // The first control's editor service handles the whole group. Without one, nothing is
            // started.
            EditorManager editorManager = first.getEditorManager();
            if (editorManager == null) return false;
            // The return value only says whether input was started. The text is applied later, in
            // onOk.
            return editorManager.inputContent(first, first.getContent(), new OnInputContentListener() {
                @Override
                public void onOk(String text, Object extra) {
                    // The same text goes to every collected control, the first one included.
                    for (ContentControl control : controls) control.setContent(text);
                }
            });
        }
    }
}
