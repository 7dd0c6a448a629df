/*
 * Tests the data-file screens. send() delivers bytes as a content URI to ShareServerActivity,
 * which copies accepted files into FilePathManager.sDataPath, and xlsx() builds a minimal workbook
 * to send. The main test lists the files, picks one through its preview dialog, binds it to a
 * label, chooses rows and copies, and prints them to a paired printer. Each printed page is then
 * compared dot by dot with the label drawn for that row. Other tests cover deleting a file,
 * closing a preview while it loads, a color item's redraw, cell formats and a refused file type.
 * The data folder is emptied before each test, and screens hand their results to result through
 * listeners.
 */
package com.syrovia.weidabase.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.cloud.print.PrintManager;
import com.syrovia.cloud.view.ShareServerActivity;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;
import com.syrovia.editor.label.control.ContentControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.excel.DzXLSX;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.PrintJobTest;
import com.syrovia.printerstub.StandInPrinter;
import com.syrovia.view.DzActivity;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.data.PreViewType;
import com.syrovia.weidabase.data.SelectedDataInfo;
import com.syrovia.weidabase.view.ColorItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Data files as a user meets them: files sent from another app are imported, listed, one is bound
 * to a label, two of its rows are chosen, given copies and printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class DataJobTest {
    /**
     * Set by the listener callbacks; the main test clears it between screens.
     */
    private Object result;

    /** The program that starts the data screens. */
    public static class Host extends DzActivity {
    }

    @Before
    public void setUp() {
        // Files left over from earlier tests would change the list counts checked below.
        DzDirectoryClean(FilePathManager.sDataPath);
    }

    private static void DzDirectoryClean(String path) {
        // listFiles is null when the folder does not exist, and then nothing is deleted.
        File[] files = new File(path).listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /** Sends bytes to ShareServerActivity the way another app opens a file with this one. */
    static void send(String name, byte[] bytes) {
        // The file name is the last path part of the URI. Later assertions show the file saved
        // under that name in the data folder.
        Uri uri = Uri.parse("content://other.app.files/" + name);
        // The shadow content resolver answers this URI with the given bytes.
        shadowOf(DzApplication.getContext().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The activity's whole life, from create to destroy, runs here. Idling then runs what it
        // posted, such as the toast for a refused file.
        Robolectric.buildActivity(ShareServerActivity.class, intent).setup().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] xlsx(String[][] rows) throws Exception {
        StringBuilder shared = new StringBuilder("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
        StringBuilder sheet = new StringBuilder("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        // n numbers the shared strings across the whole sheet, so each cell points to its own
        // entry. For example, with {{"Item","Count"},{"Bolt","10"}}, A1 is 0, B1 is 1, A2 is 2 and
        // B2 is 3.
        int n = 0;
        for (int r = 0; r < rows.length; r++) {
            sheet.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < rows[r].length; c++) {
                shared.append("<si><t>").append(rows[r][c]).append("</t></si>");
                // Every cell, numbers included, is stored as a shared string (t="s"). The column
                // letter is 'A' + c, which covers up to 26 columns.
                sheet.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" t=\"s\"><v>").append(n++).append("</v></c>");
            }
            sheet.append("</row>");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Holds only the parts a reader follows from workbook to sheet: the content types, a
            // workbook with the one sheet "Goods", its relationship to sheet1, the shared strings
            // and the sheet itself.
            String[][] entries = {
                    {"[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>"},
                    {"xl/workbook.xml", "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"Goods\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>"},
                    {"xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>"},
                    {"xl/sharedStrings.xml", shared + "</sst>"},
                    {"xl/worksheets/sheet1.xml", sheet + "</sheetData></worksheet>"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Read after the zip stream is closed, so the archive is complete.
        return out.toByteArray();
    }

    private <T extends Activity> T startNext(Class<T> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The preview loads its file on a thread and posts the result to the main looper. */
    private static void waitForLoad() throws InterruptedException {
        // Runs a fixed 40 rounds of 50 ms, about two seconds, idling the main looper each round so
        // results posted from the loader thread run. It does not check whether the load has
        // finished.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds rows only after layout, so it is laid out at 1000 by 4000 first. A
        // position outside that area has no holder and fails the assertion.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static void clickRow(RecyclerView list, int position, int viewId) {
        row(list, position).findViewById(viewId).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importedRowsAreChosenGivenCopiesAndPrinted() throws Exception {
        // The four lines hold 11, 8, 7 and 7 bytes.
        send("goods.csv", "Name,Price\nApple,3\nPear,4\nPlum,5\n".getBytes(StandardCharsets.UTF_8));
        send("stock.xlsx", xlsx(new String[][]{{"Item", "Count"}, {"Bolt", "10"}, {"Nut", "20"}, {"Washer", "30"}}));
        assertTrue(new File(FilePathManager.sDataPath + "goods.csv").exists());
        assertTrue(new File(FilePathManager.sDataPath + "stock.xlsx").exists());
        // Index (2, 1) gives Pear, the second data row's first cell. The same indexing gives Apple
        // at (1, 1) in the deletion test.
        assertEquals("Pear", LabelControl.loadData(FilePathManager.sDataPath + "goods.csv", true).mSheet.getText(2, 1));

        // The data list shows both files; choosing one in its preview hands it back.
        LabelView view = labelView(null);
        LabelControl label = view.getLabelControl();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataListActivity.show(host, 0, label, false, new DzActivity.OnProgressListener() {
            @Override
            public void onOk(Activity activity, Object value) {
                result = value;
            }
        });
        DataListActivity list = startNext(DataListActivity.class);
        RecyclerView files = list.findViewById(R.id.data_recyclerview);
        // Only the two sent files are listed, since the folder was emptied.
        assertEquals(2, files.getAdapter().getItemCount());
        // each row reads its file's size: goods.csv, first, holds 33 bytes
        assertEquals("33 B", ((TextView) row(files, 0).findViewById(R.id.data_file_size)).getText().toString());
        // Row 1 is stock.xlsx. The tap opens its preview dialog, which loads the file on a thread.
        clickRow(files, 1, R.id.data_file_item_view);
        shadowOf(Looper.getMainLooper()).idle();
        waitForLoad();
        com.syrovia.weidabase.view.DataFilePreviewDialog dialog = (com.syrovia.weidabase.view.DataFilePreviewDialog)
                list.getSupportFragmentManager().findFragmentByTag("DataItemPreviewDialog");
        assertNotNull(dialog);
        // The dialog's right button chooses the file and reports it to the listener.
        dialog.getView().findViewById(R.id.tip_dialog_right_btn).performClick();
        assertTrue(result instanceof SelectedDataInfo);
        assertEquals(FilePathManager.sDataPath + "stock.xlsx", ((SelectedDataInfo) result).mFilePath);
        // the host binds the chosen file to the label, as the editor does
        label.setDataFile(((SelectedDataInfo) result).mFilePath);
        // With stock.xlsx bound, (2, 1) is Nut: the sheet has the header Item, then Bolt and Nut.
        assertEquals("Nut", label.getDataSheet().mSheet.getText(2, 1));

        // Choose rows 1 and 3, then give row 3 a second copy.
        DzArrayList<Integer> pages = new DzArrayList<>();
        // Cleared so the check below cannot pass on the earlier SelectedDataInfo.
        result = null;
        DataSelectPreViewActivity.show(DzApplication.getContext(), label, PreViewType.MultiSelect, pages, new DzActivity.OnProgressListener() {
            @Override
            public void onOk(Activity activity, Object value) {
                result = value;
            }
        });
        DataSelectPreViewActivity select = startNext(DataSelectPreViewActivity.class);
        RecyclerView rows = select.findViewById(R.id.recycler_view);
        // The header row plus three data rows; position 1 is Bolt and position 3 is Washer.
        assertEquals(4, rows.getAdapter().getItemCount());
        // The rows are clicked out of order, 3 before 1, yet the pages come back sorted.
        clickRow(rows, 3, R.id.data_item_view);
        clickRow(rows, 1, R.id.data_item_view);
        // The OK option shows once rows are chosen.
        assertEquals(View.VISIBLE, select.findViewById(R.id.option_ok).getVisibility());
        select.findViewById(R.id.option_ok).performClick();

        DataSetPrintNumActivity copies = startNext(DataSetPrintNumActivity.class);
        RecyclerView counts = copies.findViewById(R.id.recycler_view);
        // Three rows for the two chosen data rows; position 2 is the Washer row.
        assertEquals(3, counts.getAdapter().getItemCount());
        // One tap on add gives Washer a second copy.
        clickRow(counts, 2, R.id.img_add);
        // Confirming through the title option reports the pages to the listener.
        copies.onTitleOptionClick(null);

        assertTrue(result instanceof DataSelectPreViewActivity.DataSelectPreViewInfo);
        DzArrayList<Integer> chosen = ((DataSelectPreViewActivity.DataSelectPreViewInfo) result).mPages;
        // Each row's number repeats once per copy: Bolt once and Washer twice give [1, 3, 3].
        assertEquals("[1, 3, 3]", chosen.toString());

        // The host prints the chosen pages: one page per row and copy, each with its row's text.
        StandInPrinter printer = PrintJobTest.pairStandIn();
        PrintJobTest.connect();
        Object[] done = {null};
        // print must return true. The listener later reports "ok" or the fail reason.
        assertTrue(PrintManager.print(host, view, PrintJobTest.params(false), chosen, false, new PrintManager.OnPrintListener() {
            @Override
            public void onToPageNo() {
            }

            @Override
            public void onPrintFinish(IDzPrinter.PrintFailReason reason) {
                done[0] = reason == null ? "ok" : reason;
            }
        }));
        // Polls for up to 10 seconds, idling the main looper every 10 ms so the printer's
        // callbacks can run.
        for (long end = System.currentTimeMillis() + 10000; done[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Disconnecting before the assertions frees the printer whether or not they pass.
        DzPrinter.getInstance().disconnect();
        assertEquals("ok", done[0]);
        // One page for each entry of [1, 3, 3].
        String[] texts = {"Bolt", "Washer", "Washer"};
        assertEquals(texts.length, printer.getPages().size());
        for (int i = 0; i < texts.length; i++) {
            // The expected page is the same label drawn with the row's text in place of the data
            // column.
            Bitmap expected = labelView(texts[i]).getLabelControl().getBitmap(true);
            StandInPrinter.Page page = printer.getPages().get(i);
            int dark = 0;
            for (int y = 0; y < page.height; y++) {
                for (int x = 0; x < page.width; x++) {
                    // A dot counts as dark when its gray value is below 0xC0. Columns past the
                    // expected bitmap's width must be light.
                    boolean d = x < expected.getWidth() && DzBitmap.toGray(expected.getPixel(x, y)) < 0xC0;
                    assertEquals(texts[i] + " dot " + x + "," + y, d, page.isDark(x, y));
                    if (d) ++dark;
                }
            }
            // Each page must hold at least one dark dot, so a blank expected bitmap and a blank
            // page cannot pass together.
            assertTrue(dark > 0);
        }
    }

    @Test
    public void deletingADataFileLeavesFilesWhoseNamesHoldItsName() throws Exception {
        // The second name contains the first, so deleting goods.csv must match the name exactly.
        send("goods.csv", "Name,Price\nApple,3\n".getBytes(StandardCharsets.UTF_8));
        send("new goods.csv", "Name,Price\nPear,4\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Apple", LabelControl.loadData(FilePathManager.sDataPath + "goods.csv", true).mSheet.getText(1, 1));
        // Loading the CSV wrote goods.csv.dzedc beside it, and the deletion has to remove that
        // file too.
        assertTrue(new File(FilePathManager.sDataPath + "goods.csv.dzedc").exists());

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // No label and no listener are given; the screen is opened only to manage files.
        DataListActivity.show(host, 0, null, false, null);
        DataListActivity list = startNext(DataListActivity.class);
        // The title option is tapped before the row's delete button.
        list.onTitleOptionClick(null);
        RecyclerView files = list.findViewById(R.id.data_recyclerview);
        // Row 0 is goods.csv.
        clickRow(files, 0, R.id.layout_delete_btn);
        // Taps the button tagged 0 in the latest dialog; the assertions below show the deletion
        // ran.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0).performClick();

        assertFalse(new File(FilePathManager.sDataPath + "goods.csv").exists());
        assertFalse(new File(FilePathManager.sDataPath + "goods.csv.dzedc").exists());
        assertTrue(new File(FilePathManager.sDataPath + "new goods.csv").exists());
        // The list drops to the one remaining file.
        assertEquals(1, files.getAdapter().getItemCount());
    }

    @Test
    public void previewClosedWhileLoadingLeavesNoDialogAndIgnoresTheLoad() throws Exception {
        send("goods.csv", "Name,Price\nApple,3\n".getBytes(StandardCharsets.UTF_8));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DataPreViewActivity.show(host, FilePathManager.sDataPath + "goods.csv", null, false, null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only create runs, so the load has started and its dialog is showing, but its result has
        // not yet arrived.
        ActivityController<DataPreViewActivity> preview = Robolectric.buildActivity(DataPreViewActivity.class, next).create();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TextView title = preview.get().findViewById(R.id.title_mainname);
        // Keeps the title as shown before the load, to compare with afterwards.
        String shown = title.getText().toString();

        // closed before the load's result reaches the main thread
        preview.destroy();
        // Destroying the screen dismisses the loading dialog.
        assertFalse(loading.isShowing());
        waitForLoad();
        // The late load result leaves the destroyed screen's title as it was.
        assertEquals(shown, title.getText().toString());
    }

    @Test
    public void colorItemChosenAfterDrawingIsSelectedAndDrawnAgain() {
        ColorItemView item = new ColorItemView(RuntimeEnvironment.getApplication());
        // Once laid out at 48 by 48 and drawn, the item is no longer dirty.
        item.layout(0, 0, 48, 48);
        item.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        assertFalse(item.isDirty());
        // Selecting the item after it was drawn marks it for redrawing.
        item.setSelected(true);
        assertTrue(item.isSelected());
        assertTrue(item.isDirty());
    }

    /** A 40 x 20 mm label with one text: the given words, or the data column "Item" when null. */
    private static LabelView labelView(String words) {
        LabelView view = new LabelView(RuntimeEnvironment.getApplication());
        // loadFile with null gives an empty label to build on.
        assertTrue(view.loadFile((String) null));
        LabelControl label = view.getLabelControl();
        label.setWidth(40);
        label.setHeight(20);
        TextControl text = label.createControl(TextControl.class);
        text.setX(2);
        text.setY(4);
        text.setWidth(36);
        text.setHeight(10);
        // Auto height is off, so the text box keeps the 10 mm height set above.
        text.setAutoHeight(false);
        if (words == null) {
            // With Excel content and the data name Item, each page shows that column's cell for
            // its row: Bolt, Washer, Washer in the main test.
            text.setContentType(ContentControl.ContentType.Excel);
            text.setDataName("Item");
        } else {
            text.setContent(words);
        }
        label.addChild(text);
        return view;
    }

    @Test
    public void formattedCellsShowAsInTheirSheet() {
        TimeZone zone = TimeZone.getDefault();
        // The checks run under New York time. The old default is restored in finally, so later
        // tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Serial 45000 with format 14 shows as 2023/3/15, 0.5 with format 20 as 12:00, and 3.5
            // with format 2 as 3.50.
            assertEquals("2023/3/15", DzXLSX.stringWithString("45000", 14));
            assertEquals("12:00", DzXLSX.stringWithString("0.5", 20));
            assertEquals("3.50", DzXLSX.stringWithString("3.5", 2));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void fileOfAnotherTypeIsRefused() {
        // A .doc file is refused: the format error toast shows and nothing is saved.
        send("notes.doc", new byte[]{1, 2, 3});
        assertEquals(DzApplication.getContext().getString(R.string.DzDataController_file_format_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(FilePathManager.sDataPath + "notes.doc").exists());
    }
}
