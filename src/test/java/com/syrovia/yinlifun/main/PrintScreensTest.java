/*
 * Runs whole print flows through the screens against a StandInPrinter paired by PrintJobTest and,
 * for the cassette case, a CloudServer started by CloudTestSupport. Each test pairs the printer,
 * starts the main screen with MainActivityTest.startMain, and drives taps, dialogs and list rows.
 * It uses the LabelJobTest helpers (insert, enterContent, idle, layout, next, waitFor) and the row
 * and find helpers here. The printer instance, the server and the printer-news receivers are
 * shared static state, so tearDown disconnects, stops and unregisters them after every test.
 */
package com.syrovia.yinlifun.main;

import static com.syrovia.yinlifun.main.LabelJobTest.enterContent;
import static com.syrovia.yinlifun.main.LabelJobTest.idle;
import static com.syrovia.yinlifun.main.LabelJobTest.insert;
import static com.syrovia.yinlifun.main.LabelJobTest.layout;
import static com.syrovia.yinlifun.main.LabelJobTest.next;
import static com.syrovia.yinlifun.main.LabelJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.CloudTestSupport;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrintJobTest;
import com.syrovia.printerstub.StandInPrinter;
import com.syrovia.view.DzResource;
import com.syrovia.view.PrinterListDialog;
import com.syrovia.view.ios.IOSSeparateView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Printing through the screens: print a label from the editor through the print settings
 * screen on the stand-in printer (and see it fail out of paper), choose and connect the printer from
 * the main screen's printer bar, and open the label of the printer's cassette.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintScreensTest {

    @After
    public void tearDown() {
        // DzPrinter.getInstance is one shared instance, so a connection left open here would carry
        // over into the next test.
        DzPrinter.getInstance().disconnect();
        CloudServer.stop();
        // The screens of one test stay registered for printer news; the next test starts its own.
        DzPrinterManager.piManuInfoChanged.unregisterAllReceiver();
        DzPrinterManager.piCurrChanged.unregisterAllReceiver();
    }

    @Test
    public void editorLabelPrintsTwoMirroredCopies() throws Exception {
        // pairStandIn returns the printer object whose failure field and recorded pages this test
        // sets and reads later.
        StandInPrinter printer = PrintJobTest.pairStandIn();
        MainActivityTest.startMain();
        PrintJobTest.connect();

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // Two elements are inserted and given content, so the label is not blank. The darkCount
        // check at the end relies on that.
        insert(editor, 0);
        enterContent(editor, "Hello");
        insert(editor, 8);
        enterContent(editor, "123456789012");
        LabelView labelView = editor.findViewById(R.id.ylf_edit_labelview);

        editor.findViewById(R.id.ll_print).performClick();
        // The print button leads to PrintSettingActivity. Its settings are found by the shown row
        // name through row, not by position, so reordering the list does not break the test.
        PrintSettingActivity settings = next(editor, PrintSettingActivity.class);
        ListView list = settings.findViewById(R.id.lv_listview);

        // Copies: tap the shown count and enter 2.
        row(list, R.string.dzp_print_printCopies).findViewById(com.syrovia.view.R.id.tv_message).performClick();
        idle();
        // Tapping the count opens an input dialog fragment tagged InputDialog. Typing 2 and
        // pressing its right button confirms it, and the idle lets the list take the new count.
        DialogFragment input = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("InputDialog");
        ((EditText) input.requireView().findViewById(com.syrovia.view.R.id.view_edittext)).setText("2");
        input.requireView().findViewById(com.syrovia.view.R.id.tip_dialog_right_btn).performClick();
        idle();
        // Mirror: the second choice of its row.
        IOSSeparateView mirror = find(row(list, R.string.ylf_hor_flip_prop_name), IOSSeparateView.class);
        // The IOSSeparateView sits somewhere inside the row, so find walks the row's view tree.
        // Child 1 is its second segment.
        mirror.getChildAt(1).performClick();
        idle();

        // Out of paper: the failure is shown, nothing is printed and the screen stays for another try.
        printer.failure = IDzPrinter.PrintFailReason.No_Paper;
        settings.findViewById(R.id.btn_search).performClick();
        // The result comes back off the click, so waitFor polls until the toast text appears
        // instead of reading it right away.
        waitFor(() -> "Printing failed: out of paper".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(printer.getPages().isEmpty());
        assertFalse(settings.isFinishing());
        printer.failure = IDzPrinter.PrintFailReason.OK;

        // The expected image comes from the editor's own label. It is taken with getBitmap(true)
        // and checked with assertPageMatches(..., true), using the same flag on both sides.
        Bitmap expected = labelView.getLabelControl().getBitmap(true);
        settings.findViewById(R.id.btn_search).performClick();
        // The settings screen finishing marks a successful print. Two copies must then give
        // exactly two recorded pages, each with a nonzero darkCount and each matching the expected
        // bitmap.
        waitFor(settings::isFinishing);
        assertEquals(2, printer.getPages().size());
        for (StandInPrinter.Page page : printer.getPages()) {
            assertTrue(page.darkCount() > 0);
            PrintJobTest.assertPageMatches(expected, page, true);
        }
    }

    @Test
    public void printerBarListsThePairedPrinterAndConnectsIt() throws Exception {
        PrintJobTest.pairStandIn();
        // A new user: no printer was connected before (the app's folders outlive one test).
        new File(FilePathManager.sHistoryPath, DzPrinterManager.fnPrinterInfos).delete();
        MainActivity main = MainActivityTest.startMain();
        TextView bar = main.findViewById(R.id.astv_tip_connect_printer);
        assertEquals(DzResource.getString(R.string.ylf_click_to_connect_printer), bar.getText().toString());

        // Tap the printer bar: the list searches and shows the paired printer; tap its row.
        main.findViewById(R.id.rl_printer_layout).performClick();
        idle();
        // The printer list is a PrinterListDialog fragment tagged PrinterListFragment. Its
        // ListView creates row views only when laid out, so layout runs before the rows are
        // counted.
        PrinterListDialog dialog = (PrinterListDialog) main.getSupportFragmentManager().findFragmentByTag("PrinterListFragment");
        ListView list = dialog.requireView().findViewById(R.id.lv_listview);
        // Exactly one row must exist, the paired printer. performItemClick on it goes through the
        // list's item click handling, as a tap would.
        layout(list);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals(StandInPrinter.NAME, ((TextView) row.findViewById(R.id.listitem_printer_name)).getText().toString());
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));

        // Connecting happens in the background. waitPrinterState blocks for up to 5000 ms until
        // the state is Connected, and then the bar text is polled until it shows
        // StandInPrinter.NAME.
        assertTrue(DzPrinter.getInstance().waitPrinterState(IDzPrinter.PrinterState.Connected, 5000));
        waitFor(() -> StandInPrinter.NAME.contentEquals(bar.getText()));
    }

    @Test
    public void cassetteTemplateIsOfferedAndOpensInTheEditor() throws Exception {
        // The cloud holds the template of the stand-in printer's cassette.
        CloudServer server = CloudTestSupport.startServer();
        // The template is built as a label with a single TextControl holding Jam. The editor check
        // at the end counts on exactly that one child.
        LabelView maker = new LabelView(RuntimeEnvironment.getApplication());
        LabelControl template = maker.getLabelControl();
        template.setLabelName("Cassette");
        template.setInternationalName("Cassette");
        TextControl text = template.createControl(TextControl.class);
        text.setContent("Jam");
        template.addChild(text);
        File file = File.createTempFile("cassette", ".wdfx");
        assertTrue(maker.saveAsFile(file.getPath()));
        // The saved .wdfx file is read back as UTF-8 text and published under the given code and
        // the name Cassette. The name is what the main screen's preview is later expected to show.
        server.publishTemplate(null, "BQ6013014853A", "Cassette", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        PrintJobTest.pairStandIn();
        // As Android does, the system names the main screen as the top of the running task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        MainActivity main = MainActivityTest.startMain();
        PrintJobTest.connect();

        // The printer reports its cassette: the template is downloaded and offered; take it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(com.syrovia.wdcloud.R.id.tv_download) != null);
        ShadowDialog.getLatestDialog().findViewById(com.syrovia.wdcloud.R.id.tv_download).performClick();
        TextView name = main.findViewById(R.id.tv_ylf_label_name);
        // Taking the offer is expected to put the template's name on the main screen's label
        // preview. Because this happens asynchronously, the text is polled.
        waitFor(() -> "Cassette".contentEquals(name.getText()));

        // New -> "from the cassette": the editor opens a copy of the template.
        main.findViewById(R.id.tv_ylf_main_new).performClick();
        idle();
        // The new-label chooser is a fragment tagged NewLabelFragment. Child 1 of its
        // linear_item_border container is the second choice.
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NewLabelFragment");
        ((ViewGroup) chooser.requireView().findViewById(R.id.linear_item_border)).getChildAt(1).performClick();
        idle();
        EditorActivity editor = next(main, EditorActivity.class);
        // Exactly one child, a TextControl with content Jam, shows that the editor opened the
        // published template rather than a blank label.
        List<Object> children = ((LabelView) editor.findViewById(R.id.ylf_edit_labelview)).getLabelControl().getChildren().getItems();
        assertEquals(1, children.size());
        assertEquals("Jam", ((TextControl) children.get(0)).getContent());
    }

    /**
     * The row of the settings list that shows the given name.
     */
    private static View row(ListView list, int nameId) {
        String name = DzResource.getString(nameId);
        // A ListView holds views only for rows on screen. So each index is selected and laid out
        // in turn, and the visible children are searched for a view_text equal to the resource
        // string. A name still missing after the last index fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            list.setSelection(i);
            layout(list);
            for (int c = 0; c < list.getChildCount(); ++c) {
                View row = list.getChildAt(c);
                TextView text = row.findViewById(com.syrovia.view.R.id.view_text);
                if (text != null && name.contentEquals(text.getText())) return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Searches depth first, the root included, and returns the first view in child order that is
     * an instance of cls. It returns null when none is.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
