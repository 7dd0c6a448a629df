/*
 * Builds a 60 by 40 label holding one element of each kind and checks two things. Saving and
 * reloading it must give back the same serialized text, element classes, bounds, name and width. A
 * LabelView that loads the saved file must also draw print output with dark dots inside every
 * element's bounds and none in an empty corner. Both tests call buildLabel first, because it
 * assigns the shared label field that add relies on and fills the elements list in the order the
 * children are added.
 */
package com.syrovia.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.syrovia.common.DzFile;
import com.syrovia.editor.label.control.BarcodeControl;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.DateControl;
import com.syrovia.editor.label.control.ImageControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.LineControl;
import com.syrovia.editor.label.control.LogoControl;
import com.syrovia.editor.label.control.QRCodeControl;
import com.syrovia.editor.label.control.RectangleControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.data.ImageInfo;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.view.LabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A label with every kind of element: saved to .wdfx and read back, and drawn for printing by a
 * LabelView that loaded the file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelFileTest {
    /**
     * Assigned by buildLabel, and add calls createControl on it, so add must never run before
     * buildLabel.
     */
    private LabelControl label;
    /**
     * Filled in the same order as addChild, so index i here is compared with loaded.getChild(i)
     * after the reload.
     */
    private final List<BaseControl> elements = new ArrayList<>();

    /**
     * The unchecked cast means a wrong T at the call site fails with a ClassCastException in the
     * caller's assignment. The assertNotNull uses the tag as its message, so an unknown tag fails
     * and names itself.
     */
    private <T extends BaseControl> T add(String tag, float x, float y, float w, float h) {
        @SuppressWarnings("unchecked")
        T control = (T) label.createControl(tag);
        assertNotNull(tag, control);
        control.setX(x);
        control.setY(y);
        control.setWidth(w);
        control.setHeight(h);
        label.addChild(control);
        elements.add(control);
        return control;
    }

    /**
     * Writes a 40 by 40 opaque black PNG at quality 100 to a temp file and returns its absolute
     * path for loadImage. The black fill makes the image and logo elements darken their area when
     * rendered.
     */
    private String blackPng() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        File file = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * The label must be created before any add call. Coordinates are in the label's own units,
     * which renderingDarkensEachElementOnly turns into printer dots through MM2Printer.
     */
    private void buildLabel() throws Exception {
        label = LabelControl.newLabel(null, new EnvironmentManager(true));
        label.setLabelWidth(60);
        label.setLabelHeight(40);
        label.setLabelName("All elements");
        TextControl text = add("Text", 2, 2, 25, 6);
        text.setContent("HELLO");
        text.setAutoHeight(false);
        DateControl date = add("Time", 2, 10, 25, 5);
        date.setAutoHeight(false);
        BarcodeControl barcode = add("Barcode", 30, 2, 28, 10);
        barcode.setContent("12345678");
        QRCodeControl qr = add("Qrcode", 32, 15, 12, 12);
        qr.setContent("HELLO");
        LineControl line = add("Line", 2, 18, 25, 1);
        RectangleControl rectangle = add("Rectangle", 2, 22, 10, 8);
        rectangle.setFilled(true);
        String png = blackPng();
        ImageControl image = add("Image", 14, 22, 8, 8);
        image.setColorMode(ImageControl.ColorMode.BlackWhite);
        ImageInfo info = image.loadImage(png);
        // The content is the label file name without its extension, followed by info.mSaveName,
        // the name loadImage returned for the stored picture.
        image.setContent(DzFile.fileNameWithoutExt(label.getFileName()) + info.mSaveName);
        LogoControl logo = add("Logo", 24, 22, 8, 8);
        info = logo.loadImage(png);
        logo.setContent(DzFile.fileNameWithoutExt(label.getFileName()) + info.mSaveName);
    }

    @Test
    public void savedLabelReadsBackEqual() throws Exception {
        buildLabel();
        assertTrue(label.save());
        // Captured after save, so it is the text of the label as it was written to the file.
        String saved = label.toString(false);

        LabelControl loaded = LabelControl.load(label.getFileName(), new EnvironmentManager(false));
        assertNotNull(loaded);
        // Comparing the whole serialized text covers properties that the per-element checks below
        // do not look at.
        assertEquals(saved, loaded.toString(false));
        assertEquals(elements.size(), loaded.getChildCount());
        for (int i = 0; i < elements.size(); i++) {
            BaseControl expected = elements.get(i), actual = (BaseControl) loaded.getChild(i);
            assertEquals(expected.getClass(), actual.getClass());
            // Each reloaded element must have the same class and the same bounds within its parent
            // as the one built, position by position.
            assertEquals(expected.getBoundParent(), actual.getBoundParent());
        }
        assertEquals("HELLO", ((TextControl) loaded.getChild(0)).getContent());
        assertEquals(60f, loaded.getLabelWidth(), 0.001f);
        // The name is read again through loadSimpleInfo, a second way of reading the saved file.
        assertEquals("All elements", LabelControl.loadSimpleInfo(label.getFileName()).labelName);
    }

    @Test
    public void renderingDarkensEachElementOnly() throws Exception {
        buildLabel();
        assertTrue(label.save());
        LabelView view = new LabelView(RuntimeEnvironment.getApplication());
        assertTrue(view.loadFile(label.getFileName()));
        // Renders page 0 in Print mode, the bitmap whose pixels are checked against element
        // bounds.
        Bitmap bitmap = view.getBitmap(BaseControl.DrawResult.Print, 0);
        assertNotNull(bitmap);
        EnvironmentManager env = view.getEnvironmentManager();
        for (BaseControl element : elements) {
            // getBoundRoot gives the element's rectangle in label units; MM2Printer maps it to
            // bitmap pixels. Each element must contain at least one dark pixel, and a failure
            // message names the element's class.
            assertTrue(element.getClass().getSimpleName(), darkPixels(bitmap, env.MM2Printer(element.getBoundRoot())) > 0);
        }
        // On the 60 by 40 label, x 46 to 59 and y 30 to 39 lie outside every element. For example,
        // the QR code ends at x 44 and y 27, the barcode at y 12 and the logo at x 32. So this
        // area must stay free of dark pixels.
        assertEquals(0, darkPixels(bitmap, env.MM2Printer(new RectF(46, 30, 59, 39))));
    }

    /**
     * The rectangle is clipped to the bitmap, and the int casts truncate its edges. A pixel counts
     * only if its alpha is above 128 and its r+g+b sum is below 384. Black (0,0,0) counts, while
     * gray (128,128,128) sums to exactly 384 and does not.
     */
    private static int darkPixels(Bitmap bitmap, RectF rect) {
        int count = 0;
        for (int y = Math.max(0, (int) rect.top); y < Math.min(bitmap.getHeight(), (int) rect.bottom); y++) {
            for (int x = Math.max(0, (int) rect.left); x < Math.min(bitmap.getWidth(), (int) rect.right); x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) > 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128) count++;
            }
        }
        return count;
    }
}
