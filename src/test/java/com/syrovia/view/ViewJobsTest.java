/*
 * Checks, under Robolectric with DzApplication as the application, behaviour that screens of the
 * view package rest on. It covers DzAboutUsActivity's title and list, dialog buttons including a
 * countdown auto-commit, MessageDialog and AlertListDialog, AutoScaleTextView sizing and centring,
 * popup stacking, and the first-start agreement. Most tests build an activity with setup and idle
 * the main looper after each click, so that posted work runs before the assertions. The before and
 * after hooks write the first-start preference, so each test starts with the agreement already
 * accepted unless it sets the flag itself. findText looks up a TextView by its exact text.
 */
package com.syrovia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syrovia.view.autoScaleTextView.AutoScaleTextView;
import com.syrovia.view.autoScaleTextView.TextLayout;
import com.syrovia.view.dialog.AlertListDialog;
import com.syrovia.view.dialog.MessageDialog;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemsAdapter;

import com.syrovia.common.DzApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The view foundation's jobs: a screen built on DzActivity opens with its title bar and its
 * ItemsAdapter list, and its dialogs answer their buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class ViewJobsTest {

    /**
     * The before hook, the after hook and the agreement test all go through this one key, so they
     * read and write the same preference.
     */
    private static String firstStartKey() {
        return DzResource.getStringWithDefaultValue(R.string.isFirstStart, "isFirstStart");
    }

    /** The user agreement was accepted on an earlier start, so no agreement dialog opens. */
    @Before
    public void agreementAccepted() {
        DzApplication.sharedPreferencesUtil.saveData(firstStartKey(), false);
    }

    /** The preferences object outlives the test application, so the first-start state is put back. */
    @After
    public void firstStartAgain() {
        DzApplication.sharedPreferencesUtil.saveData(firstStartKey(), true);
    }

    /**
     * The cast throws ClassCastException when v is not a TextView, so every call also checks the
     * kind of view that was found.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void aboutScreenOpensWithTitleBarAndListAndItsPhoneRowAsksBeforeDialing() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();

        assertEquals(activity.getString(R.string.DzCommon_about_us), text(activity.findTitleViewById(R.id.title_mainname)));
        DzListView list = activity.findViewById(R.id.list_about_us);
        // Idling lets the list lay out its rows, so that it has children to count.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildCount() > 0);
        ItemsAdapter adapter = (ItemsAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (ItemBase item : adapter.getItemList()) {
            names.add(item.getShownName());
        }
        assertTrue(adapter.getItem(1) instanceof com.syrovia.view.aboutUs.ItemAppInfoValue);
        assertTrue(names.contains(activity.getString(R.string.DzCommon_phone)));

        // The row shown for "phone" opens an action sheet; its first button leads to a call prompt.
        int phone = names.indexOf(activity.getString(R.string.DzCommon_phone));
        // A fresh row is built from the adapter rather than taken from the list, so the position
        // need not be on screen.
        View row = adapter.getView(phone, null, list);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action sheet opened by the click is now the most recently shown dialog.
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View number = findText(sheet.getWindow().getDecorView(), activity.getString(R.string.dzview_about_us_phone));
        number.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet must close before the call prompt takes over.
        assertFalse(sheet.isShowing());
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        // The identity check makes sure that the latest dialog is a new prompt and not the sheet
        // still reported as latest.
        assertTrue(prompt != sheet && prompt.isShowing());
        assertNotNull(findText(prompt.getWindow().getDecorView(), activity.getResources().getStringArray(R.array.dzview_dialog_call)[0]));
    }

    @Test
    public void alertDialogButtonsAnswerAndAutoCommitClicksAfterItsCountdown() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        final List<Integer> answers = new ArrayList<>();
        // One listener serves both buttons; its which argument records which button answered.
        DialogInterface.OnClickListener record = (d, which) -> answers.add(which);

        AlertDialog dialog = DzAlertDialog.showOKCancel(activity, R.string.app_name, "Download?", record, record);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer: the positive click must not also fire the negative listener.
        assertEquals(List.of(AlertDialog.BUTTON_POSITIVE), answers);
        assertFalse(dialog.isShowing());

        // The update prompt cancels itself after its countdown unless the user answers first.
        answers.clear();
        dialog = DzAlertDialog.showOKCancel(activity, R.string.app_name, "Download?", record, record);
        // Arms a count of 3 on the negative button, and its label then ends with the remaining
        // count in parentheses.
        DzAlertDialog.setAutoCommit(dialog, AlertDialog.BUTTON_NEGATIVE, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString().endsWith("(3)"));
        // After 2 seconds of simulated time the count has not run out, so nothing has been
        // answered yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(answers.isEmpty());
        // After 4 seconds in all, the 3-second count has run out and has fired the negative
        // listener exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(AlertDialog.BUTTON_NEGATIVE), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageDialogConfirmsOnTheRightButtonAndCancelsOnTheLeft() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        final List<String> answers = new ArrayList<>();
        MessageDialog.OnButtonClickListener listener = new MessageDialog.OnButtonClickListener() {
            @Override
            public void onConfirm() {
                answers.add("confirm");
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        };

        // The right button must call onConfirm and the left one onCancel, as the two halves of
        // this test check.
        MessageDialog dialog = new MessageDialog("Delete", "Delete the label?", "No", "Yes", listener);
        dialog.show(activity.getSupportFragmentManager(), "MessageDialog");
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getDialog().getWindow().getDecorView();
        assertNotNull(findText(root, "Delete the label?"));
        root.findViewById(R.id.tip_dialog_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("confirm"), answers);

        // A second dialog is shown for the left-button case, and answers still holds the earlier
        // confirm.
        dialog = new MessageDialog("Delete", "Delete the label?", "No", "Yes", listener);
        dialog.show(activity.getSupportFragmentManager(), "MessageDialog");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().getWindow().getDecorView().findViewById(R.id.tip_dialog_left_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("confirm", "cancel"), answers);
    }

    @Test
    public void alertListDialogOpenDuringRotationClosesOnTheRecreatedScreen() {
        // A plain host: a DzActivity restarts the whole app when it is restored.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The listener is null because the test only checks what survives recreation.
        new AlertListDialog("Print", List.of("One", "Two"), Color.BLACK, null)
                .show(controller.get().getSupportFragmentManager(), "AlertListDialog");
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys the activity and rebuilds it from saved state; the dialog fragment
        // must not come back under its tag.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("AlertListDialog"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoScaleTextShrinksToItsMinimumSizeAndNoFurther() {
        Paint paint = new Paint();
        // The paint starts at 40, and the test expects TextLayout to settle at 20 (the value also
        // passed as its third argument) within 0.01.
        paint.setTextSize(40);
        TextLayout layout = new TextLayout(paint, "Print", 20, 0, 0, true, 0, 1, 400, 10);
        assertEquals(20, layout.textSize, 0.01f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wrapContentAutoScaleTextIsCentredInTheWidthItGets() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        // The attribute set gives horAlignment_autoScale the value 1, as a layout file would, and
        // the test expects centred text from it.
        AutoScaleTextView view = new AutoScaleTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.horAlignment_autoScale, "1").build());
        view.setText("OK");
        // AT_MOST 1000 lets the view pick a narrower width from its content, while the height is
        // fixed at 60.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertTrue(view.getWidth() < 1000);

        // Drawing into a transparent bitmap leaves non-zero alpha only where the view paints.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int left = -1, right = -1;
        // Finds the leftmost and rightmost columns that hold paint. The margins may differ by at
        // most 2 pixels: for example, width 50 with paint in columns 10 to 38 gives margins of 10
        // and 11.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    if (left < 0) {
                        left = x;
                    }
                    right = x;
                }
            }
        }
        assertTrue(left >= 0);
        assertTrue(Math.abs(left - (bitmap.getWidth() - 1 - right)) <= 2);
    }

    @Test
    public void poppingBackToAPopupClosesTheOnesAboveItWithTheirAnimation() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        // Pushed in this order, lower sits beneath upper on the activity's popup stack.
        DzPopupViews.PopupView lower = popup(activity), upper = popup(activity);
        assertTrue(activity.pushPopupView(lower));
        assertTrue(activity.pushPopupView(upper));

        // Popping down to lower removes only the popups above it; lower stays on the stack.
        assertTrue(activity.getPopupViews().popUntilView(lower, false));
        // Removal waits for the close animation, so two seconds of looper time pass before isAdded
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(upper.isAdded());
        assertTrue(lower.isAdded());
        assertEquals(List.of(lower), activity.getPopupViews());
    }

    /**
     * Builds a root holding a back view and a content view, the three parts that a PopupView is
     * made from.
     */
    private static DzPopupViews.PopupView popup(DzActivity activity) {
        FrameLayout root = new FrameLayout(activity);
        View back = new View(activity), view = new View(activity);
        root.addView(back);
        root.addView(view);
        return new DzPopupViews.PopupView(root, back, view);
    }

    @Test
    public void firstStartAsksForTheAgreementWithItsLinksAndRemembersTheAnswer() {
        // Overrides the before hook for this test only; the after hook sets the flag back to true
        // anyway.
        DzApplication.sharedPreferencesUtil.saveData(firstStartKey(), true);
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        // The cast fails if the latest dialog is not an AlertDialog, which also checks what kind
        // of dialog the agreement is.
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());

        // The user agreement link opens its page.
        TextView message = agreement.findViewById(android.R.id.message);
        // The message must carry exactly two ClickableSpan links, and the first must start
        // DzWebViewActivity.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(message);
        // The started activity is read from the application's shadow, where the link's start is
        // recorded.
        assertEquals(DzWebViewActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agreement.isShowing());
        // false was saved, so the default true given to getData is not returned.
        assertEquals(false, DzApplication.sharedPreferencesUtil.getData(firstStartKey(), true));
        // A second screen must open no new dialog, so the latest dialog is still the accepted
        // agreement.
        Robolectric.buildActivity(DzAboutUsActivity.class).setup();
        assertSame(agreement, ShadowDialog.getLatestDialog());
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * argument exactly, or null. Unlike printTexts in the start program, it also searches hidden
     * views.
     */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
