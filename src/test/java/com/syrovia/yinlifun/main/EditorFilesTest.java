/*
 * Builds labels with savedLabel, which writes a label holding one text Hello to a new file and
 * registers it with the local labels, then drives the editor with helpers shared from
 * LabelJobTest. One test reopens a saved label from the Saved screen and checks the editor's file,
 * name and text. Another runs Save as and checks that a second file exists under the typed name
 * while the first stays. The third checks that back leaves at once when nothing changed and
 * prompts when something did. contents joins the content of the top-level elements with commas, so
 * a file's elements compare as one string.
 */
package com.syrovia.yinlifun.main;

import static com.syrovia.yinlifun.main.LabelJobTest.enterContent;
import static com.syrovia.yinlifun.main.LabelJobTest.layout;
import static com.syrovia.yinlifun.main.LabelJobTest.idle;
import static com.syrovia.yinlifun.main.LabelJobTest.insert;
import static com.syrovia.yinlifun.main.LabelJobTest.next;
import static com.syrovia.yinlifun.main.LabelJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.editor.label.control.ContentControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.yinlifun.view.ItemLabelValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/**
 * Save as and the unsaved-changes prompt, and reopening a saved label from the
 * Saved screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorFilesTest {

    @Test
    public void savedLabelReopensWithItsElements() {
        MainActivity main = MainActivityTest.startMain();
        String path = savedLabel(main, "Jar");

        // The locale entry on the main screen opens LocaleTemplateActivity, the Saved screen.
        main.findViewById(R.id.ll_ylf_main_locale).performClick();
        LocaleTemplateActivity saved = next(main, LocaleTemplateActivity.class);
        ListView list = saved.findViewById(R.id.lv_locale);
        // The list fills later, so the test waits until the saved path has a visible row.
        waitFor(() -> rowOf(list, path) != null);
        rowOf(list, path).findViewById(R.id.layout_label).performClick();
        EditorActivity editor = next(saved, EditorActivity.class);
        // Opening a label from the Saved screen finishes that screen.
        assertTrue(saved.isFinishing());

        LabelView view = editor.findViewById(R.id.ylf_edit_labelview);
        assertEquals(path, view.getFileName());
        assertEquals("Jar", view.getLabelShownName());
        // One element holding Hello, as savedLabel wrote it.
        assertEquals("Hello", contents(view.getLabelControl()));
    }

    @Test
    public void saveAsWritesASecondLabelUnderTheTypedName() {
        MainActivity main = MainActivityTest.startMain();
        String first = savedLabel(main, "Jar");
        EditorActivity editor = openEditor(main, first);
        LabelView view = editor.findViewById(R.id.ylf_edit_labelview);

        editor.findViewById(R.id.ll_save_as).performClick();
        idle();
        // The input dialog's views are reached through its window's decor view.
        View input = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("InputDialog"))
                .getDialog().getWindow().getDecorView();
        EditText name = input.findViewById(R.id.view_edittext);
        // The suggested name is the current label name with _1 added.
        assertEquals("Jar_1", name.getText().toString());
        name.setText("Jar copy");
        input.findViewById(R.id.tip_dialog_right_btn).performClick();
        idle();

        // Save as moves the view to the new file, so getFileName now names the second path.
        String second = view.getFileName();
        assertNotEquals(first, second);
        assertTrue(new File(first).isFile());
        assertTrue(new File(second).isFile());
        assertEquals("Jar copy", view.getLabelShownName());
        // After Save as the view is no longer marked as changed.
        assertFalse(view.getDirty());
        // The local list updates later, and each file must keep its own shown name.
        waitFor(() -> "Jar".equals(listedName(first)) && "Jar copy".equals(listedName(second)));
    }

    @Test
    public void leavingAChangedLabelAsksToSave() {
        MainActivity main = MainActivityTest.startMain();
        String path = savedLabel(main, "Jar");

        // Unchanged: back leaves at once.
        EditorActivity editor = openEditor(main, path);
        // If back shows no dialog, the latest alert dialog stays the same object, which the check
        // after the click relies on.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        editor.findViewById(R.id.title_main_left).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        // Changed: Cancel stays, Not save leaves and the file keeps the old elements.
        editor = openEditor(main, path);
        // Inserting an element and giving it World marks the label as changed, so back prompts.
        insert(editor, 0);
        enterContent(editor, "World");
        AlertDialog prompt = back(editor);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(editor.isFinishing());
        back(editor).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // Reloading from disk shows that Not save left only the original Hello.
        assertEquals("Hello", contents(load(main, path)));

        // Changed: Save writes the label and leaves.
        editor = openEditor(main, path);
        insert(editor, 0);
        enterContent(editor, "World");
        back(editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // The saved file now holds the original element followed by the inserted one.
        assertEquals("Hello,World", contents(load(main, path)));
    }

    /**
     * Writes a label named name with one text "Hello" to the local folder and lists it, as the
     * editor's Save does.
     */
    static String savedLabel(MainActivity main, String name) {
        // This LabelView is used only to build and save the label; it is not added to any screen
        // here.
        LabelView maker = new LabelView(main);
        LabelControl label = maker.getLabelControl();
        label.setLabelName(name);
        label.setInternationalName(name);
        TextControl text = (TextControl) label.createControl("Text");
        text.setContent("Hello");
        label.addChild(text);
        // The path is returned so callers can find the Saved row and reopen the file.
        String path = LabelControl.newFileName();
        assertTrue(maker.saveAsFile(path));
        // Registering the label with sLocalLabels is what puts it in the Saved list and makes it
        // visible to listedName.
        LabelsManager.sLocalLabels.onLabelChanged(label);
        return path;
    }

    /**
     * Opens the label in the editor the way the main screen's preview does: as the last opened.
     */
    private static EditorActivity openEditor(MainActivity main, String path) {
        // The editor opens the last opened label, so the path is recorded first and idle lets that
        // take effect before editLabel.
        OpenedLabels.onLabelOpened(path);
        idle();
        EditorActivity.editLabel(main);
        return next(main, EditorActivity.class);
    }

    private static AlertDialog back(EditorActivity editor) {
        editor.findViewById(R.id.title_main_left).performClick();
        idle();
        // The prompt must be showing and the editor still open, so the caller can press one of its
        // buttons.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertFalse(editor.isFinishing());
        return prompt;
    }

    private static LabelControl load(MainActivity main, String path) {
        LabelView view = new LabelView(main);
        assertTrue(view.loadFile(path));
        return view.getLabelControl();
    }

    private static String contents(LabelControl label) {
        StringBuilder text = new StringBuilder();
        // Every child is cast to ContentControl; the labels here hold only text elements.
        for (Object child : label.getChildren().getItems()) {
            if (text.length() > 0) text.append(',');
            text.append(((ContentControl) child).getContent());
        }
        return text.toString();
    }

    private static View rowOf(ListView list, String path) {
        // layout(list) lays out the list so its child views exist; only visible rows are searched.
        layout(list);
        for (int i = 0; i < list.getChildCount(); ++i) {
            // Child i sits at adapter position getFirstVisiblePosition() plus i.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (path.equals(((ItemLabelValue) item).getLabelFile())) return list.getChildAt(i);
        }
        // null means the row is not visible yet, so waitFor keeps polling.
        return null;
    }

    private static String listedName(String path) {
        List<LabelsManager.LabelInfo> labels = LabelsManager.sLocalLabels.getLabels();
        // A null label list counts as empty, so the wait keeps polling instead of throwing.
        for (LabelsManager.LabelInfo info : labels == null ? List.<LabelsManager.LabelInfo>of() : labels) {
            if (path.equals(info.getFileName())) return info.getShownLabelName();
        }
        return null;
    }
}
