/*
 * Drives the scanner screen in Robolectric by handing its camera view an encoded image, then
 * follows where the decoded text goes. From the main screen's Scan, it goes to the editor or a
 * toast. From a barcode's content row, it goes back into the barcode. Each test grants the camera
 * permission, taps a scan entry and reaches the scanner through next, and seeImage must report a
 * decode before results are checked.
 */
package com.syrovia.yinlifun.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.huawei.hms.hmsscankit.RemoteView;
import com.syrovia.android.yinlifun.R;
import com.syrovia.basescanner.android.HuaWeiCaptureActivity;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.common.DzFile;
import com.syrovia.editor.label.control.BarcodeControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.scanner.android.CaptureActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Main Scan reads a saved template's code and opens that label in the editor. In
 * the editor, the scan icon of a barcode's content row starts the scanner, and the code the camera
 * sees becomes the barcode's content.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorScanTest {

    @Test
    public void scannedTemplateCodeOpensTheSavedLabel() throws Exception {
        // Granted first, so the scan tap starts the scanner activity that next expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = MainActivityTest.startMain();
        // A saved label's template code is its file name without the extension.
        String path = EditorFilesTest.savedLabel(main, "Jar");
        // The template URL carries the saved file's name without extension as templateID, plus an
        // app parameter.
        String code = "http://cloud.local/template?templateID=" + DzFile.fileNameWithoutExt(path) + "&app=1";

        main.findViewById(R.id.ll_ylf_main_scan).performClick();
        HuaWeiCaptureActivity scanner = LabelJobTest.next(main, HuaWeiCaptureActivity.class);
        // The scanner places its camera view as the first child of its container.
        RemoteView camera = (RemoteView) ((FrameLayout) scanner.findViewById(R.id.container)).getChildAt(0);
        // encode draws the code as a 300 by 300 image; seeImage returns true when the scanner
        // decodes it.
        assertTrue(camera.seeImage(CaptureActivityTest.encode(code, BarcodeFormat.QR_CODE, 300, 300)));
        // A successful read closes the scanner.
        assertTrue(scanner.isFinishing());
        // Runs the queued work that hands the result back and opens the editor.
        LabelJobTest.idle();

        EditorActivity editor = LabelJobTest.next(main, EditorActivity.class);
        LabelView labelView = editor.findViewById(R.id.ylf_edit_labelview);
        // The editor opened the very file that was saved.
        assertEquals(path, labelView.getFileName());
        TextControl text = (TextControl) labelView.getLabelControl().getChildren().getItems().get(0);
        assertEquals("Hello", text.getContent());
    }

    @Test
    public void scannedPlainTextLeavesALaterOpenedLabelInThePreview() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = MainActivityTest.startMain();
        main.findViewById(R.id.ll_ylf_main_scan).performClick();
        HuaWeiCaptureActivity scanner = LabelJobTest.next(main, HuaWeiCaptureActivity.class);
        RemoteView camera = (RemoteView) ((FrameLayout) scanner.findViewById(R.id.container)).getChildAt(0);
        // Plain text, not a template URL.
        assertTrue(camera.seeImage(CaptureActivityTest.encode("Hello", BarcodeFormat.QR_CODE, 300, 300)));
        LabelJobTest.idle();
        // Text that names no template is only shown as a toast.
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // A label opened later for another reason shows in the preview; the editor stays closed.
        OpenedLabels.onLabelOpened(EditorFilesTest.savedLabel(main, "Jar"));
        LabelJobTest.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Jar", ((TextView) main.findViewById(R.id.tv_ylf_label_name)).getText().toString());
    }

    @Test
    public void scannedCodeBecomesTheBarcodeContent() throws Exception {
        // The user has allowed the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = MainActivityTest.startMain();
        EditorActivity.editLabel(main);
        EditorActivity editor = LabelJobTest.next(main, EditorActivity.class);
        // Insert entry 8 adds a barcode, the only child.
        LabelJobTest.insert(editor, 8);

        ListView props = editor.findViewById(R.id.list_prop);
        LabelJobTest.layout(props);
        // The scan icon in the barcode's content row starts the scanner from the editor.
        props.findViewById(R.id.listitem_icon_scan).performClick();
        HuaWeiCaptureActivity scanner = LabelJobTest.next(editor, HuaWeiCaptureActivity.class);
        FrameLayout preview = scanner.findViewById(R.id.container);
        RemoteView camera = (RemoteView) preview.getChildAt(0);
        // A 13-digit EAN-13 code drawn at 400 by 160.
        assertTrue(camera.seeImage(CaptureActivityTest.encode("5901234123457", BarcodeFormat.EAN_13, 400, 160)));
        assertTrue(scanner.isFinishing());
        LabelJobTest.idle();

        LabelView labelView = editor.findViewById(R.id.ylf_edit_labelview);
        BarcodeControl barcode = (BarcodeControl) labelView.getLabelControl().getChildren().getItems().get(0);
        assertEquals("5901234123457", barcode.getContent());
        // Lays the list out again so the row shows the new value.
        LabelJobTest.layout(props);
        assertEquals("5901234123457", ((TextView) props.findViewById(R.id.listitem_value)).getText().toString());
    }
}
