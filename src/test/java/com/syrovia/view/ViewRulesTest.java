/*
 * Pins down rules of the view package under Robolectric: ItemsBuilder grouping, a DzListViewClient
 * receiving its list screen, IOSStepperView and IOSSegmentView state, ImageTextButton text,
 * StreamLayout line wrapping, ItemSeparateImageValue choices, OptionsPickerView wheel dragging,
 * and DzSplashActivity permission outcomes. The nested Row, Client, Tags and CameraSplash types
 * are minimal subclasses that record or fix what each test needs. findView returns the first view
 * of a given type in a tree, and drag sends a down, move and up touch sequence. stream and layOut
 * build a StreamLayout and measure it at a chosen width.
 */
package com.syrovia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.view.adapter.StreamAdapter;
import com.syrovia.view.ios.IOSSegmentView;
import com.syrovia.view.ios.IOSStepperView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemIosStepperValue;
import com.syrovia.view.menu.ItemListDivider;
import com.syrovia.view.menu.ItemListFooter;
import com.syrovia.view.menu.ItemListHeader;
import com.syrovia.view.menu.ItemListHinter;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemNameValue;
import com.syrovia.view.menu.ItemSeparateImageValue;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.view.menu.ItemsBuilder;
import com.syrovia.view.pickerView.builder.OptionsPickerBuilder;
import com.syrovia.view.pickerView.view.OptionsPickerView;
import com.syrovia.view.wheelView.view.WheelView;

import com.syrovia.common.DzApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rules of the view foundation that the screens rest on: list grouping, client hand-off and title
 * clicks, stepper and image-choice rows, and the splash permission outcome.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class ViewRulesTest {

    /**
     * A row whose only content is its name, which is written straight to itemName after the super
     * call.
     */
    static class Row extends ItemNameValue {
        Row(String name) {
            super(null, 0, null);
            itemName = name;
        }
    }

    @Test
    public void groupsDropEmptyHeadersKeepNamedOnesAsHintsAndSeparateTheirItems() {
        ItemsBuilder builder = new ItemsBuilder(ItemMode.Rectangle);
        builder.beginGroup("empty").endGroup();
        builder.beginGroup("kept", false).endGroup();
        ItemBase a = new Row("a"), b = new Row("b");
        builder.beginGroup("group").add(a).add(b).endGroup("hint");

        // Six items: the kept group's hinter, then for the last group a header, a, a divider, b
        // and the footer made from the hint. The unnamed empty group adds nothing.
        List<ItemBase> items = builder.getItems();
        assertEquals(6, items.size());
        assertTrue(items.get(0) instanceof ItemListHinter);
        assertEquals("kept", items.get(0).getShownName());
        assertTrue(items.get(1) instanceof ItemListHeader);
        assertSame(a, items.get(2));
        assertTrue(items.get(3) instanceof ItemListDivider);
        assertSame(b, items.get(4));
        assertTrue(items.get(5) instanceof ItemListFooter);
    }

    /** A list client that shows one stepper row and records the title option click. */
    static class Client extends DzListViewClient {
        /**
         * Each title option click appends the clicked view, so the test can count the clicks.
         */
        final List<View> optionClicks = new ArrayList<>();
        /**
         * Starts at value 1, and one step up reaches 2, which the test expects to be the row's
         * maximum.
         */
        ItemIosStepperValue copies = new ItemIosStepperValue(R.string.app_name, 1, 1, 2);

        Client() {
            // Constructed with null; the test expects mActivity and mListView to be set by the
            // list screen, not by this constructor.
            super(null);
        }

        @Override
        public void onPostCreate(DzActivity context, Bundle savedInstanceState) {
            // Runs once the list screen exists, so the title bar and the list are in place when
            // title, option text and adapter are set.
            mActivity.setTitle("Copies");
            mActivity.setOptionText("Done");
            mListView.setAdapter(new ItemsBuilder().add(copies).getAdapter());
        }

        @Override
        protected void onTitleOptionClick(View v) {
            optionClicks.add(v);
        }
    }

    @Test
    public void listScreenHandsItsListToTheClientAndForwardsTitleAndStepperChanges() {
        Client client = new Client();
        // The client is registered before the screen is built, so the screen created next hands
        // itself and its list to this client.
        DzActivity.setOnProgressListener(client);
        ActivityController<DzListViewActivity> controller = Robolectric.buildActivity(DzListViewActivity.class).setup();
        DzListViewActivity activity = controller.get();
        // Idling runs the posted start-up work before the title and the list are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, client.mActivity);
        assertSame(activity.getListView(), client.mListView);
        assertEquals("Copies", ((TextView) activity.findTitleViewById(R.id.title_mainname)).getText().toString());
        TextView done = (TextView) activity.findTitleViewById(R.id.title_opttext);
        assertEquals(View.VISIBLE, done.getVisibility());
        activity.findTitleViewById(R.id.title_option).performClick();
        assertEquals(1, client.optionClicks.size());

        // The stepper moves the value by one and stops at the row's maximum.
        ItemsAdapter adapter = (ItemsAdapter) activity.getListView().getAdapter();
        ViewGroup row = (ViewGroup) adapter.getView(0, null, activity.getListView());
        IOSStepperView stepper = findView(row, IOSStepperView.class);
        // Segment 1 is the increase button, and it moves copies from 1 to 2.
        stepper.getSegmentView(1).performClick();
        assertEquals(2, client.copies.getValue());
        // A new row is built because the earlier one was made before the change; at the maximum,
        // its next segment must be disabled.
        row = (ViewGroup) adapter.getView(0, null, activity.getListView());
        assertFalse(findView(row, IOSStepperView.class).isNextEnabled());

        // Back on the title bar leaves the screen.
        activity.findTitleViewById(R.id.title_main_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void segmentsSetVerticalInTheLayoutKeepTheSelectedSegmentWhenOthersComeAndGo() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        // The orientation comes from an attribute set, the way a layout file sets it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build();
        IOSSegmentView segments = new IOSSegmentView(activity, attrs);
        segments.setSegments(new CharSequence[]{"Fonts", "Logos"});
        segments.selectSegment(1);
        // Inserting Borders at 0 moves Logos from index 1 to 2, and removing index 0 moves it back
        // to 1. The selection must follow Logos each time, so segment 1 is selected at the end.
        segments.insertSegment(0, "Borders");
        assertEquals("Logos", segments.getSelectedContent());
        segments.removeSegment(0);
        assertEquals("Logos", segments.getSelectedContent());
        assertTrue(segments.getSegmentView(1).isSelected());
    }

    @Test
    public void imageTextButtonMadeInCodeTakesItsText() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        // Built with only a context and no attributes, to check that its text view still exists
        // and receives setText.
        ImageTextButton button = new ImageTextButton(activity);
        button.setText("Print");
        assertEquals("Print", ((TextView) button.findViewById(R.id.textView)).getText().toString());
    }

    /** Tags of 40 by 20 pixels, as many as count says. */
    static class Tags extends StreamAdapter {
        /**
         * Read on every getCount call, so changing it and calling notifyDataSetChanged changes the
         * number of tags.
         */
        int count;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call makes a new 40 by 20 pixel view, and the line arithmetic in the stream
            // tests rests on those sizes.
            TextView tag = new TextView(parent.getContext());
            tag.setWidth(40);
            tag.setHeight(20);
            return tag;
        }
    }

    private static StreamLayout stream(Tags tags) {
        StreamLayout stream = new StreamLayout(Robolectric.buildActivity(DzAboutUsActivity.class).setup().get());
        stream.setAdapter(tags);
        // Every stream starts out having seen one data change after setAdapter.
        tags.notifyDataSetChanged();
        return stream;
    }

    private static void layOut(StreamLayout stream, int width) {
        // The width is exact, while the height may grow up to 500, so the measured height reports
        // the lines actually used.
        stream.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        stream.layout(0, 0, stream.getMeasuredWidth(), stream.getMeasuredHeight());
    }

    @Test
    public void streamShowsEachItemOnceAfterRepeatedDataChanges() {
        Tags tags = new Tags();
        tags.count = 2;
        StreamLayout stream = stream(tags);
        // A second change must replace the children, not add two more.
        tags.notifyDataSetChanged();
        assertEquals(2, stream.getChildCount());
    }

    @Test
    public void streamRebuildsItsLinesWhenTheDataOrTheWidthChanges() {
        Tags tags = new Tags();
        tags.count = 2;
        StreamLayout stream = stream(tags);
        // At width 100, two 40-pixel tags take 80 pixels; with three tags the third would need
        // 120, so it opens a line below the first.
        layOut(stream, 100);
        tags.count = 3;
        tags.notifyDataSetChanged();
        layOut(stream, 100);
        // Two tags fill the line, so the third opens a second one; twice the width holds all three.
        View third = stream.getChildAt(2);
        assertEquals(40, third.getWidth());
        assertTrue(third.getTop() > 0);
        // At width 200 all three tags fit in 120 pixels, so the third moves back to the first line
        // at top 0.
        layOut(stream, 200);
        assertEquals(0, third.getTop());
    }

    @Test
    public void streamPutsAFirstTagAsWideAsTheContentOnTheFirstLine() {
        Tags tags = new Tags();
        tags.count = 1;
        StreamLayout stream = stream(tags);
        // A tag exactly as wide as the stream still fits on the first line, so the height is one
        // tag's 20 pixels.
        layOut(stream, 40);
        assertEquals(0, stream.getChildAt(0).getTop());
        assertEquals(20, stream.getMeasuredHeight());
    }

    @Test
    public void imageChoiceAddsAClickedOptionFirstAndRemovesASelectedOne() {
        final List<List<Integer>> clicks = new ArrayList<>();
        ItemSeparateImageValue item = new ItemSeparateImageValue(R.string.app_name,
                Arrays.asList(R.drawable.icon_prev, R.drawable.app_icon, R.drawable.icon_next), new ArrayList<>(Arrays.asList(0))) {
            @Override
            public void onClick(List<Integer> newValueIndexes) {
                clicks.add(newValueIndexes);
            }
        };
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        LinearLayout row = (LinearLayout) new ItemsAdapter(Arrays.asList((ItemBase) item)).getView(0, null, new LinearLayout(activity));
        // The images are expected in the row's last child, in option order.
        ViewGroup images = (ViewGroup) row.getChildAt(row.getChildCount() - 1);
        // Clicking option 2 gives [2, 0], so a clicked option goes first. Clicking option 0 then
        // gives an empty list, so 0 was removed from the unchanged [0] and the first result was
        // not kept as the selection.
        images.getChildAt(2).performClick();
        images.getChildAt(0).performClick();
        assertEquals(Arrays.asList(Arrays.asList(2, 0), Arrays.<Integer>asList()), clicks);
    }

    @Test
    public void optionPickerReturnsTheRowTheWheelWasDraggedTo() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        final List<Integer> chosen = new ArrayList<>();
        // The listener records only the first option index, and setSelectOptions(1) presets row 1.
        OptionsPickerView picker = new OptionsPickerBuilder(activity, (o1, o2, o3, v) -> chosen.add(o1))
                .setSelectOptions(1).setDecorView(DzView.getContentView(activity)).build();
        // One column of three entries; the second and third column lists are null.
        picker.setNPicker(Arrays.asList("yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy"), null, null);
        picker.show();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = DzView.getContentView(activity);
        // The picker's sheet is expected as the last child of the activity's content view.
        View sheet = content.getChildAt(content.getChildCount() - 1);
        WheelView wheel = findView(sheet, WheelView.class);

        // Dragging up by one row moves from the preset row 1 to row 2; a drag past the end stops there.
        float y = wheel.getHeight() / 2f, row = wheel.getHeight() / 5f;
        // The row height is taken as a fifth of the wheel's height. Moving up by one row goes from
        // the preset row 1 to row 2, the last of three rows.
        drag(wheel, y, y - row);
        // A further three-row drag would pass the end, so the wheel stays at row 2.
        drag(wheel, y, y - 3 * row);
        sheet.findViewById(R.id.tv_confirm).performClick();
        assertEquals(Arrays.asList(2), chosen);
        assertFalse(picker.isShowing());
    }

    private static void drag(View view, float fromY, float toY) {
        // Event times of 0, 10 and 20 ms at a fixed x; the up event at toY ends the drag where the
        // finger stopped.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    /**
     * Depth-first search in child order that returns the first view of the type, the root
     * included, or null.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A splash screen that needs the camera. */
    public static class CameraSplash extends DzSplashActivity {
        final List<String> outcomes = new ArrayList<>();

        public CameraSplash() {
            // CAMERA is passed in the first array and INTERNET in the second, and in the test only
            // the state of CAMERA decides the outcome.
            super(new String[]{Manifest.permission.CAMERA}, new String[]{Manifest.permission.INTERNET});
        }

        @Override
        protected void onSuccess(int requestCode) {
            outcomes.add("success");
        }

        @Override
        protected void onFailed(int requestCode) {
            outcomes.add("failed");
        }
    }

    @Test
    public void splashSucceedsOnlyWhenEveryRequiredPermissionIsGranted() {
        CameraSplash splash = Robolectric.buildActivity(CameraSplash.class).setup().get();
        // With INTERNET granted and CAMERA denied, the check asks for CAMERA, and the denied
        // result that follows reports failed.
        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(splash.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        splash.checkPermissions();
        // The request code comes from the last permission request, so the result answers that
        // request.
        int code = shadowOf(splash).getLastRequestedPermission().requestCode;
        splash.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        // Once CAMERA is granted, the next check reports success; outcomes then holds failed and
        // success, in that order.
        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        splash.checkPermissions();
        assertEquals(Arrays.asList("failed", "success"), splash.outcomes);
    }
}
