/*
 * Drives PrintManager.print with a LabelView that holds a 40 by 30 label containing one filled
 * rectangle. The test idles the main looper until onPrintFinish fires, then checks the pages
 * StandInPrinter recorded or the reported failure. Each test first pairs and connects through the
 * PrintJobTest helpers, and tearDown disconnects the DzPrinter singleton.
 */
package com.syrovia.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.syrovia.cloud.print.PrintManager;
import com.syrovia.common.DzArrayList;
import com.syrovia.common.DzBitmap;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.RectangleControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.printerstub.StandInPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The print job as the print settings screen starts it: PrintManager renders the label's page
 * once per copy and prints it on the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintManagerTest {
    /**
     * A one-element array so the anonymous listener can store the reason. A null after the job
     * means it finished without failure, as printsEachCopyOfTheLabelPage asserts.
     */
    private final IDzPrinter.PrintFailReason[] result = new IDzPrinter.PrintFailReason[1];
    /**
     * Set only by onPrintFinish; print's wait loop ends as soon as it becomes true.
     */
    private boolean finished;

    @After
    public void tearDown() {
        DzPrinter.getInstance().disconnect();
    }

    /**
     * loadFile(null) must succeed and give an empty label. The label is then sized 40 by 30 with a
     * filled 12 by 8 rectangle at (3,5), so the page has a known dark area.
     */
    private LabelView labelView() {
        LabelView view = new LabelView(RuntimeEnvironment.getApplication());
        assertTrue(view.loadFile((String) null));
        LabelControl label = view.getLabelControl();
        label.setWidth(40);
        label.setHeight(30);
        RectangleControl box = label.createControl(RectangleControl.class);
        box.setX(3);
        box.setY(5);
        box.setWidth(12);
        box.setHeight(8);
        box.setFilled(true);
        label.addChild(box);
        return view;
    }

    /**
     * pages holds the current page number once per copy, so copies=2 asks for the same page twice.
     * The loop idles the main looper for up to 10 s until the listener reports the end.
     */
    private void print(LabelView view, int copies) throws InterruptedException {
        DzArrayList<Integer> pages = new DzArrayList<>();
        for (int i = 0; i < copies; i++) pages.add(view.getLabelControl().getCurrPageNo());
        assertTrue(PrintManager.print(RuntimeEnvironment.getApplication(), view, PrintJobTest.params(false), pages, false, new PrintManager.OnPrintListener() {
            @Override
            public void onToPageNo() {
            }

            @Override
            public void onPrintFinish(IDzPrinter.PrintFailReason reason) {
                result[0] = reason;
                finished = true;
            }
        }));
        long end = System.currentTimeMillis() + 10000;
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("print did not finish", finished);
    }

    @Test
    public void printsEachCopyOfTheLabelPage() throws Exception {
        StandInPrinter printer = PrintJobTest.pairStandIn();
        PrintJobTest.connect();
        LabelView view = labelView();
        // Rendered before printing, so it serves as the reference for every printed page.
        Bitmap expected = view.getLabelControl().getBitmap(true);
        assertNotNull(expected);

        print(view, 2);

        assertNull(result[0]);
        assertEquals(2, printer.getPages().size());
        for (StandInPrinter.Page page : printer.getPages()) {
            // Only the height must match. Dots past the reference's width must be white, because d
            // is false there.
            assertEquals(expected.getHeight(), page.height);
            int dark = 0;
            for (int y = 0; y < page.height; y++) {
                for (int x = 0; x < page.width; x++) {
                    boolean d = x < expected.getWidth() && DzBitmap.toGray(expected.getPixel(x, y)) < 0xC0;
                    assertEquals("dot " + x + "," + y, d, page.isDark(x, y));
                    if (d) ++dark;
                }
            }
            // Requiring some dark dots stops an all-white page from passing.
            assertTrue(dark > 0);
        }
    }

    @Test
    public void outOfPaperEndsTheJobWithTheReason() throws Exception {
        StandInPrinter printer = PrintJobTest.pairStandIn();
        PrintJobTest.connect();
        // Set after connecting, so the connection succeeds and the first copy fails.
        printer.failure = IDzPrinter.PrintFailReason.No_Paper;

        print(labelView(), 2);

        assertEquals(IDzPrinter.PrintFailReason.No_Paper, result[0]);
        // No page is recorded, so the second copy was not printed after the first failed.
        assertTrue(printer.getPages().isEmpty());
        assertFalse(DzPrinter.getInstance().getPrinterState() == IDzPrinter.PrinterState.Printing);
    }
}
