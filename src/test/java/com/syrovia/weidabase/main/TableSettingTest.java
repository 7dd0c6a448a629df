/*
 * Opens the table setting screen for columns of 10, 20 and 30 mm; the listener stores whatever the
 * screen returns in result. The first test clicks every ItemTextView row, steps the first column
 * once, checks that the size box shows the same 20.50 as the row, confirms, and expects 20.5
 * first, the other two equal and a total of 60. The second test types 0 into the first size box
 * and expects the 0.5 minimum, with the total still 60. firstRow builds the first stepper row
 * fresh from the adapter on each call.
 */
package com.syrovia.weidabase.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrovia.common.DzApplication;
import com.syrovia.view.DzActivity;
import com.syrovia.view.DzListView;
import com.syrovia.view.ios.IOSStepperView;
import com.syrovia.view.menu.ItemIosStepperValue;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.data.TableSettingInfo;
import com.syrovia.weidabase.view.ItemTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Column widths of a table: divided equally, then one widened while the table keeps its width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class TableSettingTest {
    /**
     * Set by the listener given to show when the screen is confirmed.
     */
    private Object result;

    @Test
    public void columnsAreDividedAndResizedWithinTheTable() {
        TableSettingActivity screen = openTenTwentyThirty();
        DzListView list = screen.findViewById(R.id.table_listview);

        ListAdapter adapter = list.getAdapter();
        // Clicking each ItemTextView with a null view runs its action directly, which turns 10, 20
        // and 30 into 20 each.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ItemTextView) ((ItemTextView) adapter.getItem(i)).onClick(null);
        }
        // One step raises the first column from 20 to 20.5, leaving 39.5 for the other two.
        IOSStepperView first = firstRow(list).findViewById(R.id.view_gap);
        first.next();

        // The size box opened from the row holds the size that the row shows.
        TextView shown = firstRow(list).findViewById(com.syrovia.view.R.id.tv_message);
        // Idling after the tap lets the input dialog fragment commit, so the tag lookup finds it.
        shown.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment input = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("InputDialog");
        String box = ((EditText) input.requireView().findViewById(com.syrovia.view.R.id.view_edittext)).getText().toString();
        // The box shows two decimals, so 20.5 appears as 20.50; the row's text begins with the
        // same digits.
        assertEquals("20.50", box);
        assertTrue(shown.getText().toString().startsWith(box));
        // Confirming hands a TableSettingInfo to the listener at once.
        screen.onTitleOptionClick(null);

        assertTrue(result instanceof TableSettingInfo);
        List<Float> values = ((TableSettingInfo) result).values;
        assertEquals(3, values.size());
        assertEquals(20.5f, values.get(0), 0.001f);
        // 60 minus 20.5 split evenly gives 19.75 for each of the other two.
        assertEquals(values.get(1), values.get(2), 0.001f);
        assertEquals(60f, values.get(0) + values.get(1) + values.get(2), 0.001f);
    }

    @Test
    public void aSizeTypedBelowTheMinimumKeepsTheTableWidth() {
        TableSettingActivity screen = openTenTwentyThirty();
        DzListView list = screen.findViewById(R.id.table_listview);

        // A zero typed into the first size box becomes the 0.5 minimum; the others give up only that.
        firstRow(list).findViewById(com.syrovia.view.R.id.tv_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment input = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("InputDialog");
        ((EditText) input.requireView().findViewById(com.syrovia.view.R.id.view_edittext)).setText("0");
        // The right button confirms the typed 0; the 9.5 the first column loses going from 10 to
        // 0.5 goes to the other two, so the total stays 60.
        input.requireView().findViewById(com.syrovia.view.R.id.tip_dialog_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onTitleOptionClick(null);

        List<Float> values = ((TableSettingInfo) result).values;
        assertEquals(0.5f, values.get(0), 0.001f);
        assertEquals(60f, values.get(0) + values.get(1) + values.get(2), 0.001f);
    }

    /** The screen for a table whose columns are 10, 20 and 30 mm wide; confirming stores the result. */
    private TableSettingActivity openTenTwentyThirty() {
        TableSettingActivity.show(DzApplication.getContext(), new ArrayList<>(Arrays.asList(10f, 20f, 30f)),
                R.string.wd_prop_table_divide_all_equally, false, new DzActivity.OnProgressListener() {
                    @Override
                    public void onOk(Activity activity, Object value) {
                        result = value;
                    }
                });
        // show only starts the activity; its intent is taken from the application's started
        // activities and built through create, start and resume.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TableSettingActivity screen = Robolectric.buildActivity(TableSettingActivity.class, next).setup().get();
        return screen;
    }

    private static View firstRow(DzListView list) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convert view inflates a new row on each call, so a later
            // firstRow shows current values rather than those from an earlier call.
            if (adapter.getItem(i) instanceof ItemIosStepperValue) return adapter.getView(i, null, list);
        }
        // Fails the test when the list has no stepper row.
        throw new AssertionError("no size row");
    }
}
