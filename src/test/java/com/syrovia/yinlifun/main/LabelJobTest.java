/*
 * Walks one label from creation to deletion through the real screens, and holds the Robolectric
 * helpers the other editor tests import statically. The test moves from screen to screen with
 * next, which checks each requested activity and builds it. idle advances the main looper, and
 * layout gives views a fixed 1080 by 1920 size so list and grid children exist. waitFor polls
 * background work; insert and enterContent add an element and set its content.
 */
package com.syrovia.yinlifun.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.editor.label.control.BarcodeControl;
import com.syrovia.editor.label.control.ContentControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.weidabase.view.ItemIosValueIcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A new user's first label: New -> blank label -> editor, add a text and a
 * barcode, undo and redo, save; the label is then listed under Saved and can be deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelJobTest {

    @Test
    public void newLabelIsEditedSavedListedAndDeleted() {
        MainActivity main = MainActivityTest.startMain();

        // New -> "Blank label" -> the form -> Create.
        main.findViewById(R.id.tv_ylf_main_new).performClick();
        idle();
        // The chooser is a DialogFragment tagged NewLabelFragment; child 0 of its item row is the
        // blank label choice.
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NewLabelFragment");
        ViewGroup choices = chooser.requireView().findViewById(R.id.linear_item_border);
        choices.getChildAt(0).performClick();
        idle();
        CreateNewLabelActivity form = next(main, CreateNewLabelActivity.class);
        form.findViewById(R.id.btn_search).performClick();
        EditorActivity editor = next(form, EditorActivity.class);

        LabelView labelView = editor.findViewById(R.id.ylf_edit_labelview);
        LabelControl label = labelView.getLabelControl();
        // Landscape, 12 mm tape, 30 mm long: the defaults of the form.
        assertEquals(30f, label.getLabelWidth(), 0.01f);
        assertEquals(12f, label.getLabelHeight(), 0.01f);

        insert(editor, 0);
        enterContent(editor, "Hello");
        // Insert entry 8 adds a barcode after the text.
        insert(editor, 8);
        enterContent(editor, "123456789012");
        List<Object> children = label.getChildren().getItems();
        assertEquals(2, children.size());
        assertEquals("Hello", ((TextControl) children.get(0)).getContent());
        BarcodeControl barcode = (BarcodeControl) children.get(1);
        assertEquals("123456789012", barcode.getContent());

        editor.findViewById(R.id.ed_img_edit_undo).performClick();
        idle();
        // The check only asks that the last element no longer holds the code, so the test passes
        // whether undo cleared the content or removed the barcode, since contentOfLast returns
        // null for a non-content element.
        assertNotEquals("123456789012", contentOfLast(label));
        editor.findViewById(R.id.ed_img_edit_redo).performClick();
        idle();
        assertEquals("123456789012", contentOfLast(label));

        editor.findViewById(R.id.ll_save).performClick();
        assertEquals(editor.getString(R.string.ylf_label_saved), ShadowToast.getTextOfLatestToast());
        // The shown name is how the saved list is searched below.
        String name = label.getInternationalShownName();

        // Saved: the label is listed, and its delete button removes it after confirming.
        main.findViewById(R.id.ll_ylf_main_locale).performClick();
        LocaleTemplateActivity saved = next(main, LocaleTemplateActivity.class);
        // The saved list loads in the background, so poll until the label appears.
        waitFor(() -> hasLabel(name));
        ListView list = saved.findViewById(R.id.lv_locale);
        View row = firstRow(list);
        row.findViewById(R.id.ll_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm button is found by its Integer tag 0.
        confirm.getWindow().getDecorView().findViewWithTag(0).performClick();
        waitFor(() -> !hasLabel(name));
        idle();

        // The emptied list shows its tip; a label saved later brings the list back.
        assertEquals(View.VISIBLE, saved.findViewById(R.id.layout_template_empty).getVisibility());
        EditorFilesTest.savedLabel(main, "Jar");
        waitFor(() -> hasLabel("Jar"));
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, saved.findViewById(R.id.layout_template_empty).getVisibility());
    }

    /**
     * Returns false while the local list is still null, that is, not yet loaded.
     */
    private static boolean hasLabel(String name) {
        List<LabelsManager.LabelInfo> labels = LabelsManager.sLocalLabels.getLabels();
        if (labels == null) return false;
        for (LabelsManager.LabelInfo info : labels) {
            if (name.equals(info.getShownLabelName())) return true;
        }
        return false;
    }

    /**
     * Null for an empty label or when the last element carries no content.
     */
    private static String contentOfLast(LabelControl label) {
        List<Object> children = label.getChildren().getItems();
        Object last = children.isEmpty() ? null : children.get(children.size() - 1);
        return last instanceof ContentControl ? ((ContentControl) last).getContent() : null;
    }

    /**
     * Taps an entry of the editor's insert bar.
     */
    static void insert(EditorActivity editor, int position) {
        RecyclerView bar = editor.findViewById(R.id.recycler_editor_params);
        // Scrolling and layout make sure a holder is bound for the position; without them the
        // lookup returns null and the tap throws.
        bar.scrollToPosition(position);
        layout(bar);
        bar.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Taps the content row of the property list and confirms the text in the input dialog.
     */
    static void enterContent(EditorActivity editor, String text) {
        ListView props = editor.findViewById(R.id.list_prop);
        layout(props);
        ListAdapter adapter = props.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); ++i) {
            // The loop keeps overwriting position, so the last ItemIosValueIcon row wins; finding
            // none fails the assertion.
            if (adapter.getItem(i) instanceof ItemIosValueIcon) position = i;
        }
        assertTrue(position >= 0);
        props.setSelection(position);
        layout(props);
        props.getChildAt(position - props.getFirstVisiblePosition()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_content_edit)).setText(text);
        // The negative button is the one that applies the typed text.
        dialog.findViewById(R.id.input_content_negative).performClick();
        idle();
    }

    static View firstRow(ListView list) {
        layout(list);
        View row = list.getChildAt(0);
        assertNotNull(row);
        // If child 0 has no delete view, child 1 is returned without a further check.
        return row.findViewById(R.id.ll_delete) != null ? row : list.getChildAt(1);
    }

    static void layout(View view) {
        // Both measure specs are EXACTLY, so the view and its children take this fixed screen
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    static void idle() {
        // Runs every main-looper task due within the next 100 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds, each idling the looper and sleeping 10 ms of real time so background
        // threads can progress; if the condition still fails, the final assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Starts the screen that the given one asked for, as the host would.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Reads and consumes the next intent the screen started; none at all fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the activity from that intent and runs it through its start-up lifecycle.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
