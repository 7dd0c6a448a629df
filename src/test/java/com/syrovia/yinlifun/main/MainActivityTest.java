/*
 * Drives MainActivity under Robolectric. startMain builds it through setup, accepts the agreement
 * dialog when one is showing, and drains the main looper, so each caller starts from an idle main
 * screen. PrintScreensTest and SettingsJobsTest also use it as their entry point. One test here
 * saves a label, reports it as opened, and follows the preview's click into EditorActivity. The
 * other checks the two-step back press.
 */
package com.syrovia.yinlifun.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.view.DzResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen, started as the host starts it (behind the genuineness check): reopen the
 * last label from the preview, and quit with a double back press.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts the main screen and accepts the first-start agreement on it.
     */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The agreement may be absent or already dismissed. The positive button is clicked only
        // when a dialog is actually showing, so a start without the dialog goes straight on.
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        if (agreement != null && agreement.isShowing()) {
            agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs the main-thread work posted by setup and by the agreement click before the activity
        // is returned. Callers can then read its views directly.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void previewOfTheLastLabelReopensItInTheEditor() {
        MainActivity main = startMain();

        // A label saved and opened earlier.
        LabelView maker = new LabelView(main);
        LabelControl label = maker.getLabelControl();
        label.setLabelName("Jar");
        label.setInternationalName("Jar");
        String path = LabelControl.newFileName();
        assertTrue(maker.saveAsFile(path));
        // The assertions below expect the preview to be visible and named Jar once this path is
        // reported as opened and the looper has run. Without the idle, the posted update would not
        // yet have reached the views.
        OpenedLabels.onLabelOpened(path);
        shadowOf(Looper.getMainLooper()).idle();

        TextView name = main.findViewById(R.id.tv_ylf_label_name);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_shown_label_layout).getVisibility());
        assertEquals("Jar", name.getText().toString());

        // The click only records an Intent on the shadow. The editor is then built by hand from
        // that Intent, and its LabelView must report the same path that was saved above.
        name.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, next).setup().get();
        assertEquals(path, ((LabelView) editor.findViewById(R.id.ylf_edit_labelview)).getFileName());
    }

    @Test
    public void secondBackPressWithinTwoSecondsQuits() {
        MainActivity main = startMain();

        // The first press only shows the quit toast, built from the app name, and leaves the
        // activity running. The second press comes with no simulated time passed in between, so it
        // falls inside the window and finishes the screen.
        main.onBackPressed();
        assertEquals(DzResource.getString(R.string.dzview_back_quit_toast, DzResource.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
