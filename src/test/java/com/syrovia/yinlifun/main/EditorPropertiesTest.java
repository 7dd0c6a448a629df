/*
 * Edits a text element through the editor's property list and tool row under Robolectric, checking
 * the label model after each tap. Both tests open a blank label with newEditor, insert a text and
 * enter its content with the LabelJobTest helpers. Rows of the property list are found by their
 * shown names with row. Widgets inside a row are picked by class and order with find, which walks
 * the view tree depth first through collect. pinch and event build a two-finger gesture from raw
 * MotionEvents to drive the zoom.
 */
package com.syrovia.yinlifun.main;

import static com.syrovia.yinlifun.main.LabelJobTest.enterContent;
import static com.syrovia.yinlifun.main.LabelJobTest.idle;
import static com.syrovia.yinlifun.main.LabelJobTest.insert;
import static com.syrovia.yinlifun.main.LabelJobTest.layout;
import static com.syrovia.yinlifun.main.LabelJobTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzBitmap;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.view.ios.IOSSeparateImageView;
import com.syrovia.view.ios.IOSStepperView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.yinlifun.view.ScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A text's properties edited in the property list, and arranging an element with
 * the editor's tool row.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPropertiesTest {

    /**
     * Raises the font size and right-aligns, undoes both edits, then clears the content through
     * the input dialog.
     */
    @Test
    public void fontSizeAndAlignmentAreEditedAndUndone() {
        EditorActivity editor = newEditor();
        LabelControl label = ((LabelView) editor.findViewById(R.id.ylf_edit_labelview)).getLabelControl();
        insert(editor, 0);
        enterContent(editor, "Hello");
        TextControl text = (TextControl) label.getChildren().getItems().get(0);
        // Starting values, kept to check that the two undos restore them.
        float height = text.getFontHeight();
        BaseControl.HorizontalAlignment alignment = text.getHorizontalAlignment();
        // The alignment must not already be Right, or the later restore check would prove nothing.
        assertNotEquals(BaseControl.HorizontalAlignment.Right, alignment);

        // The stepper's "next" button takes the next listed size; the third image aligns right.
        IOSStepperView stepper = find(row(editor, R.string.DzLabelEditor_fontSize_prop_name), IOSStepperView.class);
        // Segment 1 of the stepper is its "next" button.
        stepper.getSegmentView(1).performClick();
        idle();
        assertTrue(text.getFontHeight() > height);
        IOSSeparateImageView images = find(row(editor, R.string.DzLabelEditor_horAlignment_prop_nameditor_label_font_style), IOSSeparateImageView.class);
        images.getChildAt(2).performClick();
        idle();
        assertEquals(BaseControl.HorizontalAlignment.Right, text.getHorizontalAlignment());

        // One undo per edit: the first reverts the alignment, the second the size, while the
        // earlier content stays.
        editor.findViewById(R.id.ed_img_edit_undo).performClick();
        editor.findViewById(R.id.ed_img_edit_undo).performClick();
        idle();
        assertEquals(alignment, text.getHorizontalAlignment());
        assertEquals(height, text.getFontHeight(), 0.001f);
        assertEquals("Hello", text.getContent());

        // An emptied content is not written as text: the element shows its hint and the list asks
        // for a content again.
        row(editor, R.string.wd_content_prop_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.input_content_clear).performClick();
        assertEquals("", ((EditText) dialog.findViewById(R.id.input_content_edit)).getText().toString());
        // In this dialog the negative button applies the text, as enterContent also relies on.
        dialog.findViewById(R.id.input_content_negative).performClick();
        idle();
        // With no content, the element shows its empty-content hint instead.
        assertTrue(text.isShownContentEmpty());
        assertEquals(text.getEmptyContent(), text.getShownContent());
        // The row's value is its second TextView, hence skip 1.
        assertEquals(editor.getString(R.string.ylf_click_to_enter_content),
                ((TextView) find(row(editor, R.string.wd_content_prop_name), TextView.class, 1)).getText().toString());
    }

    /**
     * Copies the text, then rotates, centres and removes the copy, renames the label and resets a
     * pinch zoom.
     */
    @Test
    public void toolRowCopiesRotatesCentresRemovesRenamesAndResetsZoom() {
        EditorActivity editor = newEditor();
        LabelControl label = ((LabelView) editor.findViewById(R.id.ylf_edit_labelview)).getLabelControl();
        insert(editor, 0);
        enterContent(editor, "Hello");
        TextControl original = (TextControl) label.getChildren().getItems().get(0);

        // The copy is appended and becomes the selection, so the following tool taps act on it
        // alone.
        editor.findViewById(R.id.ed_img_edit_copy).performClick();
        idle();
        List<Object> children = label.getChildren().getItems();
        assertEquals(2, children.size());
        TextControl copy = (TextControl) children.get(1);
        assertNotSame(original, copy);
        assertEquals("Hello", copy.getContent());
        assertEquals(copy, label.getSelectedItems().get(0));

        editor.findViewById(R.id.ed_img_edit_rotate).performClick();
        // Rotation affects only the selected copy; the original keeps Normal.
        assertEquals(DzBitmap.Direction.Right90, copy.getOrientation());
        assertEquals(DzBitmap.Direction.Normal, original.getOrientation());

        editor.findViewById(R.id.ed_img_edit_align).performClick();
        assertEquals(BaseControl.HorizontalAlignment.Center, copy.getHorizontalAlignment());
        assertEquals(BaseControl.VerticalAlignment.Center, copy.getVerticalAlignment());
        // Centring sets both alignments to Center and moves x to 1, within 0.01.
        assertEquals(1f, copy.getX(), 0.01f);

        // Removes the selected copy, leaving only the original.
        editor.findViewById(R.id.ed_img_edit_remove).performClick();
        idle();
        assertEquals(List.of(original), label.getChildren().getItems());

        // Rename through the title's edit option.
        editor.findViewById(R.id.title_option_2).performClick();
        idle();
        // The rename dialog is a DialogFragment tagged InputDialog; its views are reached through
        // its window's decor view.
        View input = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("InputDialog"))
                .getDialog().getWindow().getDecorView();
        ((EditText) input.findViewById(R.id.view_edittext)).setText("Jar");
        input.findViewById(R.id.tip_dialog_right_btn).performClick();
        idle();
        assertEquals("Jar", label.getLabelName());
        // The title shows the new name at its end, after a space.
        assertTrue(((TextView) editor.findViewById(R.id.title_opttext_2)).getText().toString().endsWith(" Jar"));

        // A pinch zooms the label area in; the restore button sets it back.
        ScaleImageView area = editor.findViewById(R.id.layout_ylf_main_labelView);
        // Gives the area a size before the gesture, so the touch points fall inside it.
        layout(area);
        pinch(area);
        assertTrue(area.getScaleX() > 1f);
        editor.findViewById(R.id.ed_img_edit_restore).performClick();
        // Restore sets the scale back to exactly 1.
        assertEquals(1f, area.getScaleX(), 0.001f);
    }

    /**
     * A blank label from the New label form (as the main screen's New opens it), with the form's
     * defaults.
     */
    private static EditorActivity newEditor() {
        MainActivity main = MainActivityTest.startMain();
        // Opens the New label form with no argument; its btn_search button creates the label and
        // starts the editor, which next checks and builds.
        CreateNewLabelActivity.show(main, null);
        CreateNewLabelActivity form = next(main, CreateNewLabelActivity.class);
        form.findViewById(R.id.btn_search).performClick();
        return next(form, EditorActivity.class);
    }

    /**
     * The row of the property list whose name is the given string, laid out.
     */
    private static View row(EditorActivity editor, int nameRes) {
        ListView props = editor.findViewById(R.id.list_prop);
        layout(props);
        ListAdapter adapter = props.getAdapter();
        String name = editor.getString(nameRes);
        for (int i = 0; i < adapter.getCount(); ++i) {
            Object item = adapter.getItem(i);
            if (item instanceof ItemBase && name.equals(((ItemBase) item).getShownName())) {
                // Brings the row on screen; the child index is taken relative to the first visible
                // row.
                props.setSelection(i);
                layout(props);
                return props.getChildAt(i - props.getFirstVisiblePosition());
            }
        }
        // No row with that name fails the test.
        throw new AssertionError("no row " + name);
    }

    private static <T extends View> T find(View root, Class<T> cls) {
        // The first view of that class, searching depth first.
        return find(root, cls, 0);
    }

    /**
     * The skip+1-th view of the given class under root, depth first.
     */
    private static <T extends View> T find(View root, Class<T> cls, int skip) {
        // The post-increment compares before counting: skip 0 returns the first match, skip 1 the
        // second.
        int seen = 0;
        List<View> order = new ArrayList<>();
        collect(root, order);
        for (View v : order) {
            if (cls.isInstance(v) && seen++ == skip) return cls.cast(v);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /**
     * A parent is added before its children, so the order is depth-first pre-order and root itself
     * can match.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Two fingers moving apart over the view.
     */
    private static void pinch(View view) {
        // One time serves as both down time and event time for every event in the gesture.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        // The fingers start 200 px apart and end 600 px apart on the same line, a threefold
        // spread.
        float[][] start = {{400, 900}, {600, 900}};
        float[][] end = {{200, 900}, {800, 900}};
        // The first finger goes down alone, with a plain single-pointer event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 900, 0));
        // Pointer index 1 is shifted into the action's index bits, so this event marks the second
        // finger as the one going down.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, start));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, props, end));
        // The second finger lifts at its end point while both pointers are still reported.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, end));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 900, 0));
    }

    /**
     * Builds one event with a pointer per entry of at; props must have at least at.length entries.
     */
    private static MotionEvent event(long t, int action, MotionEvent.PointerProperties[] props, float[][] at) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; ++i) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(t, t, action, at.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
