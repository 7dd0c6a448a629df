/*
 * Checks how ScanManger.onScanOK sorts a scanned string into a kind, read back through the
 * callback it is given. The template case first writes a label file and an index file listing it.
 * It then loads that index into the shared LabelsManager.sLocalLabels, waits for it and runs the
 * main looper, so the lookup by template ID can find the label before any scan. That scan must
 * report FILE_LABEL and leave the file as the most recently opened one.
 */
package com.syrovia.cloud.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.label.OpenedLabels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Job: a scanned code is routed: a saved template's code opens that label, an app address offers
 * the download, anything else is plain text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanMangerTest {

    /**
     * Returns the value that onScanOK hands to the callback, or -1 if the callback never runs. The
     * one-element array lets the lambda store a result that this method can read afterwards.
     */
    private int scanned(String text, boolean onlyText) {
        int[] fileId = {-1};
        ScanManger.sScanManger.onScanOK(RuntimeEnvironment.getApplication(), text, onlyText, id -> fileId[0] = id);
        return fileId[0];
    }

    @Test
    public void templateCodeOpensTheSavedLabel() throws Exception {
        // One saved label whose template ID is T-42, listed in the manager's own index file.
        File dir = Files.createTempDirectory("labels").toFile();
        // The label file must exist on disk, because its real modification time and length go into
        // the index entry.
        File label = new File(dir, "Box.wdfx");
        Files.write(label.toPath(), "label".getBytes());
        LabelsManager.LabelInfo info = new LabelsManager.LabelInfo();
        info.template = "T-42";
        info.fileName = "Box.wdfx";
        info.lastModified = label.lastModified();
        info.fileSize = label.length();
        LabelsManager.LabelInfos infos = new LabelsManager.LabelInfos();
        infos.fileVersion = LabelsManager.FileVersion;
        infos.items.add(info);
        // The index is written under the manager's own file name, in the text form that
        // LabelInfos.toString produces, so loadLabelInfos reads it back as one entry.
        Files.write(new File(dir, LabelsManager.fnLabels).toPath(), infos.toString().getBytes("UTF-8"));
        LabelsManager.sLocalLabels.loadLabelInfos(dir.getPath());
        LabelsManager.sLocalLabels.waitReady();
        // Runs whatever is queued on the main looper after loading, so nothing left over from the
        // load is still pending when the scan runs.
        shadowOf(Looper.getMainLooper()).idle();

        // The templateID query value T-42 matches the saved entry's template, so the scan counts
        // as a label and Box.wdfx is opened.
        assertEquals(ScanManger.FILE_LABEL, scanned("http://cloud.local/template?templateID=T-42&app=1", false));
        assertEquals(label.getPath(), new File(OpenedLabels.getRecentOpened()).getPath());

        // The data screens take every scan as text.
        assertEquals(ScanManger.FILE_TEXT, scanned("T-42", true));
    }

    @Test
    public void appAddressOffersTheDownloadAndOtherTextIsText() {
        // Only the address ending in .apk counts as an app; the same host with .html, and a bare
        // code with no saved template, both fall back to text.
        assertEquals(ScanManger.FILE_APP, scanned("http://app.example/android/label.apk", false));
        assertEquals(ScanManger.FILE_TEXT, scanned("http://app.example/android/label.html", false));
        assertEquals(ScanManger.FILE_TEXT, scanned("T-43", false));
    }
}
