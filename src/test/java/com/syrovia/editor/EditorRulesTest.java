/*
 * Exercises the label editor model through a LabelControl with one TextControl child, which setUp
 * builds fresh for every test. The cases cover the undo engine attached as a property observer,
 * changes passed from children to observers of the label, and property defaults, overrides and XML
 * output. Excel column binding, image colour mode and halftoning, text layout drawing, and reading
 * XML that holds unknown tags are covered as well. Drawing cases use Robolectric's native
 * graphics, so real pixels can be compared.
 */
package com.syrovia.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.syrovia.editor.engine.DzChangeEngine;
import com.syrovia.editor.engine.DzUndoEngine;
import com.syrovia.editor.label.control.BaseControl;
import com.syrovia.editor.label.control.ContentControl;
import com.syrovia.editor.label.control.FontControl;
import com.syrovia.editor.label.control.ImageControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.LineControl;
import com.syrovia.editor.label.control.QRCodeControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.SelectionManager;
import com.syrovia.editor.label.utils.TextLayout;
import com.syrovia.excel.DataInfo;
import com.syrovia.excel.DzExcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EditorRulesTest {
    /**
     * Rebuilt before every test; text is its only child at the start.
     */
    private LabelControl label;
    private TextControl text;

    @Before
    public void setUp() {
        label = LabelControl.newLabel(null, new EnvironmentManager(true));
        text = (TextControl) label.createControl("Text");
        label.addChild(text);
    }

    @Test
    public void undoAndRedoPropertyAndChildChanges() {
        DzUndoEngine engine = new DzUndoEngine();
        // Observing the label lets the engine record changes of all its children as undo steps.
        label.registerPropertyChanged(engine);
        text.setContent("A");
        text.setContent("B");
        assertTrue(engine.canUndo());
        // One undo returns to the state before the last setContent, so A comes back.
        assertTrue(engine.applyUndo());
        assertEquals("A", text.getContent());
        assertTrue(engine.applyRedo());
        assertEquals("B", text.getContent());
        // After the redo, earlier steps are still there to undo.
        assertEquals(DzChangeEngine.UndoType.CanUndo, engine.getUndoType());

        // A traced gesture is one step; selection is not recorded.
        engine.startTrace(this);
        // The three moves between startTrace and endTrace form one step, so one undo brings x and
        // y back to 0 together.
        label.getSelectionManager().selectItem(text);
        text.setX(3);
        text.setX(5);
        text.setY(4);
        engine.endTrace(this);
        engine.applyUndo();
        assertEquals(0f, text.getX(), 0);
        assertEquals(0f, text.getY(), 0);
        // The selection made inside the trace is still there after undo, while the content from
        // before the trace is untouched.
        assertTrue(text.isSelected());
        assertEquals("B", text.getContent());

        // Adding a child is undone by removing it, and changes made while paused are not recorded.
        LineControl line = (LineControl) label.createControl("Line");
        // The next undo reverses this add, because setX(7) is made while tracing is paused and
        // leaves no step.
        label.addChild(line);
        engine.pauseTrace();
        line.setX(7);
        engine.resumeTrace();
        engine.applyUndo();
        // Undoing the add takes the line off the label and clears its parent, yet its x stays at
        // 7.
        assertEquals(1, label.getChildCount());
        assertNull(line.getParent());
        assertEquals(7f, line.getX(), 0);
    }

    @Test
    public void childChangesReachObserversOfTheLabel() {
        final List<Object> events = new ArrayList<>();
        label.registerPropertyChanged(new DzObserver.DzPropertyCollectionObserver() {
            @Override
            public void onPropertyChanged(DzProvider.DzPropertyChangedInfo info) {
                events.add(info.property);
            }

            @Override
            public void onCollectionChanged(DzProvider.DzCollectionChangedInfo info) {
                events.add(info.type);
            }
        });
        // Setting the same value again returns false and notifies no one.
        assertTrue(text.setContent("X"));
        assertFalse(text.setContent("X"));
        // Once removed, the child no longer reports to the label, so Y adds no event; the two
        // events are the content change and the delete.
        label.removeChild(text);
        text.setContent("Y");
        assertEquals(2, events.size());
        assertSame(TextControl.pContent, events.get(0));
        assertEquals(DzProvider.ChangedType.Delete, events.get(1));
    }

    @Test
    public void propertiesFollowTheirClass() {
        // An override gives the subclass its own default and shares storage with the base property.
        LineControl line = new LineControl(label.getEnvironmentManager());
        // LineControl's default width is 10, read even through the base property key.
        assertEquals(10f, line.getFloat(BaseControl.pWidth), 0);
        line.setFloat(LineControl.pWidth, 12);
        // A value written through the override key is read back through the base key, so both
        // share one value.
        assertEquals(12f, line.getFloat(BaseControl.pWidth), 0);
        // Removing the stored value brings back the 10 default.
        assertTrue(line.removeProperty(BaseControl.pWidth));
        assertEquals(10f, line.getWidthOuter(), 0);

        // Integers stored in enum properties read back as the constant; names match any alias.
        QRCodeControl qr = (QRCodeControl) label.createControl("Qrcode");
        // An int ordinal stored in an enum property reads back as the constant itself.
        qr.setCodeType(QRCodeControl.CodeType.values()[1].ordinal());
        assertSame(QRCodeControl.CodeType.values()[1], qr.getCodeType());
        // NAME counts as an alias of the label name property.
        assertTrue(LabelControl.pLabelName.equals("NAME"));

        // A same-named property of a subclass hides the base one, so "content" is written once.
        ImageControl image = (ImageControl) label.createControl("Image");
        // ImageControl's content and the base one share the name content, so it must appear once
        // in the XML.
        image.setContent("a.png");
        label.addChild(image);
        String xml = label.toString(false);
        // The first and last positions match only when the content tag appears a single time.
        assertEquals(xml.indexOf("<content>a.png</content>"), xml.lastIndexOf("<content>"));

        // Runtime state such as the selection is neither saved nor copied.
        label.getSelectionManager().selectItem(image);
        // Selecting the image adds no selectedType to the saved XML.
        assertFalse(label.toString(false).contains("selectedType"));
        // The clone keeps the content but starts unselected.
        ImageControl copy = (ImageControl) image.cloneControl();
        assertEquals(SelectionManager.SelectedType.None, copy.getSelectedType());
        assertEquals("a.png", copy.getContent());
    }

    @Test
    public void excelContentPicksTheColumnOfItsKind() {
        DzExcel.DzSheet sheet = new DzExcel.DzSheet();
        // Columns 1 and 2 map to index 0 and 1 of the header and flag arrays: Name holds only text
        // and Photo only images.
        sheet.colStart = 1;
        sheet.colEnd = 2;
        sheet.headers = new ArrayList<>(Arrays.asList("Name", "Photo"));
        sheet.colHasText = new boolean[]{true, false};
        sheet.colHasImage = new boolean[]{false, true};
        label.setDataSheet(new DataInfo("list.xlsx", null, sheet, "1", null));
        // Switching the text to Excel binds it to column 1, Name, the column with text; the image
        // below binds to Photo instead.
        assertTrue(text.setContentType(ContentControl.ContentType.Excel));
        assertEquals(1, text.getDataColumn());
        assertEquals("Name", text.getDataName());
        ImageControl image = (ImageControl) label.createControl("Image");
        label.addChild(image);
        assertTrue(image.setContentType(ContentControl.ContentType.Excel));
        assertEquals("Photo", image.getDataName());
    }

    @Test
    public void missingImagePreviewKeepsTheColourMode() {
        ImageControl image = (ImageControl) label.createControl("Image");
        image.setContent("missing.png");
        image.setColorMode(ImageControl.ColorMode.BlackWhite);
        label.addChild(image);
        // Rendering with the image file absent must leave the chosen colour mode as set.
        label.getBitmap(false);
        assertEquals(ImageControl.ColorMode.BlackWhite, image.getColorMode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void halftoneErrorSaturatesNearWhite() {
        // Gray 100 turns black and passes 7/16 of +100 on, which takes gray 240 past 255.
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(100, 100, 100));
        bitmap.setPixel(1, 0, Color.rgb(240, 240, 240));
        // Worked through: 7/16 of 100 is 43.75, and 240 + 43.75 = 283.75, which must be held at
        // the limit so pixel 1 still turns white.
        Bitmap result = ImageControl.toHalfTone(bitmap, -1, -1, 128, 1, true);
        assertEquals(Color.BLACK, result.getPixel(0, 0));
        assertEquals(Color.WHITE, result.getPixel(1, 0));
    }

    /**
     * Lays out HELLO in 20 px black text with every numeric layout argument at 0, top-aligned, and
     * draws it on a white 200x40 bitmap.
     */
    private static Bitmap drawWithoutWidth(BaseControl.HorizontalAlignment align) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(20);
        TextLayout layout = new TextLayout(paint, "HELLO", 0, 0, 0, FontControl.AutoReturnMode.None, align,
                BaseControl.VerticalAlignment.Top, 0, 0);
        Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        layout.draw(new Canvas(bitmap), paint);
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textWithoutWidthIsDrawn() {
        Bitmap blank = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // At least one pixel must differ from the blank bitmap, so the text really was drawn.
        assertFalse(drawWithoutWidth(BaseControl.HorizontalAlignment.Left).sameAs(blank));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stretchWithoutWidthDrawsTheTextUnscaled() {
        Bitmap left = drawWithoutWidth(BaseControl.HorizontalAlignment.Left);
        // LaShen alignment must give exactly the same pixels as left alignment here, so the text
        // is not stretched.
        assertTrue(drawWithoutWidth(BaseControl.HorizontalAlignment.LaShen).sameAs(left));
    }

    @Test
    public void readingKeepsUnknownTagsAndLineEnds() {
        String xml = "<LPAPI><name>Old</name><printDarkness>3</printDarkness><future>keep me</future><Page>"
                + "<Line><x1>1</x1><y1>2</y1><x2>11</x2><y2>2.5</y2><type>Dash</type></Line><Unknown/></Page></LPAPI>";
        LabelControl loaded = LabelControl.valueOf(xml, new EnvironmentManager(false));
        assertEquals("Old", loaded.getLabelName());
        assertEquals(3, loaded.getPrintDarkness());
        // The Unknown tag is skipped, leaving the line as the only child.
        assertEquals(1, loaded.getChildCount());
        LineControl line = (LineControl) loaded.getChild(0);
        assertEquals(LineControl.LineType.Dash, line.getLineType());
        // The width comes from the end points: from x 1 to x 11 is 10, while the 0.5 change in y
        // adds nothing.
        assertEquals(10f, line.getWidth(), 0.001f);
        String out = loaded.toString(false);
        // The unknown top-level tag survives a save, end points are written with three decimals,
        // and no width tag is added.
        assertTrue(out.contains("<future>keep me</future>"));
        assertTrue(out.contains("<x2>11.000</x2>"));
        assertFalse(out.contains("<width>"));
    }
}
