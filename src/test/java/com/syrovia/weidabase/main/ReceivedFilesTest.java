/*
 * Each test passes a file name and bytes to DataJobTest.send, as another app's transfer would,
 * then looks for the result where the program stores it. A label built with LabelControl.save must
 * turn up by name among the local labels and reload with the same name. A font read from the
 * machine must appear whole in the font folder and load as a Typeface.
 */
package com.syrovia.weidabase.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.common.DzApplication;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.editor.label.manager.FilePathManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Labels and fonts that another app sends arrive where the program keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class ReceivedFilesTest {

    @Test
    public void sentLabelLandsAmongSavedLabels() throws Exception {
        File made = File.createTempFile("made", ".wdfx");
        LabelControl label = LabelControl.newLabel(null, new EnvironmentManager(true));
        label.setLabelName("Sent label");
        // save reports whether the file was written, so the bytes read below come from a completed
        // file.
        assertTrue(label.save(made.getPath(), false));
        byte[] bytes = Files.readAllBytes(made.toPath());

        DataJobTest.send("Sent label.wdfx", bytes);

        String saved = null;
        // The stored file name comes from the label list entry, so the match is on the label name
        // and the full path is built from sLocalPath.
        for (LabelsManager.LabelInfo info : LabelsManager.sLocalLabels.getLabels()) {
            if ("Sent label".equals(info.labelName)) saved = FilePathManager.sLocalPath + info.fileName;
        }
        // If no label was found, the failure message is the latest toast's text, which shows what
        // the receiving side reported.
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), saved);
        assertEquals("Sent label", LabelControl.load(saved, new EnvironmentManager(false)).getLabelName());
    }

    @Test
    public void sentFontIsImported() throws Exception {
        byte[] font = Files.readAllBytes(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath());
        // The name given to send becomes the file name in the font folder.
        DataJobTest.send("Sample Sans.ttf", font);
        File imported = new File(FilePathManager.sFontPath + "Sample Sans.ttf");
        assertTrue(imported.exists());
        assertEquals(font.length, imported.length());
        // Loading the copy as a Typeface checks more than its size.
        assertNotNull(android.graphics.Typeface.createFromFile(imported));
    }
}
