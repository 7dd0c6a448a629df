/*
 * Saves labels to files, records them as opened in order, and hosts CommonTemplateFragment in an
 * activity to check the list it shows. The fragment reads the recent labels from OpenedLabels and
 * leaves out the most recent one. Tapping a row calls the callback given to the constructor and
 * makes that label the most recent. A row's delete button asks through a MessageDialog before
 * removing the row. Rows are read only after names() measures and lays out the ListView, and
 * idle() runs posted main-looper work after each tap.
 */
package com.syrovia.weidabase.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.syrovia.cloud.GlobalManager;
import com.syrovia.cloud.label.OpenedLabels;
import com.syrovia.common.DzApplication;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.manager.EnvironmentManager;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Recently opened labels listed as common templates, one opened and one deleted, as a
 * screen hosting the fragment meets them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class CommonTemplateFragmentTest {
    /**
     * Counts calls of the callback handed to each fragment; only the first test checks it.
     */
    private int clicks;

    /** The screen that hosts the fragment. */
    public static class Host extends DzActivity {
    }

    @Test
    public void openedLabelsAreListedOpenedAndDeleted() {
        // Each name becomes a saved label file, and the file path is what OpenedLabels records.
        String jar = label("Jar"), box = label("Box"), tin = label("Tin");
        OpenedLabels.onLabelOpened(jar);
        OpenedLabels.onLabelOpened(box);
        // The labels are opened in the order Jar, Box, Tin, so Tin is the most recent.
        OpenedLabels.onLabelOpened(tin);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        CommonTemplateFragment fragment = new CommonTemplateFragment(host, GlobalManager.sGlobalManager, () -> clicks++);
        // commitNow creates the fragment's view at once, so requireView works on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.requireView().findViewById(R.id.list_labels);

        // The most recent label is the one shown elsewhere, so it is left out.
        assertEquals(List.of("Box", "Jar"), names(list));

        // Row 1 is Jar. After the tap Jar becomes the most recent and drops out of the list, and
        // Tin, no longer the most recent, comes first.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(1, clicks);
        assertEquals(jar, OpenedLabels.getRecentOpened());
        assertEquals(List.of("Tin", "Box"), names(list));

        // Row 1 is now Box. Deleting the last row, Tin, then hides the list and shows the empty
        // view with its tip.
        delete(fragment, list, 1);
        assertEquals(List.of("Tin"), names(list));
        delete(fragment, list, 0);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.empty_view).getVisibility());
        assertEquals(DzResource.getString(R.string.wd_label_no_found_common_template),
                ((TextView) fragment.requireView().findViewById(R.id.tip_content)).getText().toString());
    }

    /** A screen that keeps its fragments when re-created; a DzActivity restarts the app instead. */
    public static class KeepingHost extends FragmentActivity {
    }

    @Test
    public void theListComesBackWhenTheScreenIsRecreated() {
        OpenedLabels.onLabelOpened(label("Cup"));
        OpenedLabels.onLabelOpened(label("Pot"));
        ActivityController<KeepingHost> controller = Robolectric.buildActivity(KeepingHost.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                new CommonTemplateFragment(controller.get(), GlobalManager.sGlobalManager, () -> clicks++), "common").commitNow();

        controller.recreate();
        CommonTemplateFragment fragment = (CommonTemplateFragment) controller.get().getSupportFragmentManager().findFragmentByTag("common");
        // Pot was opened last and is left out, so Cup heads the rebuilt list.
        assertEquals("Cup", names(fragment.requireView().findViewById(R.id.list_labels)).get(0));
    }

    private static String label(String name) {
        LabelControl label = LabelControl.newLabel(null, new EnvironmentManager(true));
        label.setLabelName(name);
        label.setInternationalName(name);
        String path = LabelControl.newFileName();
        // A failed save fails the test here, instead of later as a missing row.
        assertTrue(label.save(path, false));
        return path;
    }

    /** Taps a row's delete button and confirms the question. */
    private static void delete(CommonTemplateFragment fragment, ListView list, int row) {
        // The delete tap opens the question as "MessageDialog" in the fragment's child fragment
        // manager. Idling shows the dialog before it is looked up.
        list.getChildAt(row).findViewById(R.id.common_label_delete).performClick();
        idle();
        DialogFragment ask = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("MessageDialog");
        // The right button confirms the deletion, and idling then lets the list refresh.
        ask.requireView().findViewById(R.id.tip_dialog_right_btn).performClick();
        idle();
    }

    private static List<String> names(ListView list) {
        // A ListView creates its child rows only once it has been measured and laid out, so it is
        // sized to 1080 by 1920 first. Only rows that fit on that area are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.common_label_name)).getText().toString());
        }
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
