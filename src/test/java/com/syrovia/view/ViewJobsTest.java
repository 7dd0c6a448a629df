package com.syrovia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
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

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void aboutScreenOpensWithTitleBarAndListAndItsPhoneRowAsksBeforeDialing() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();

        assertEquals(activity.getString(R.string.DzCommon_about_us), text(activity.findTitleViewById(R.id.title_mainname)));
        DzListView list = activity.findViewById(R.id.list_about_us);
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
        View row = adapter.getView(phone, null, list);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View number = findText(sheet.getWindow().getDecorView(), activity.getString(R.string.dzview_about_us_phone));
        number.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != sheet && prompt.isShowing());
        assertNotNull(findText(prompt.getWindow().getDecorView(), activity.getResources().getStringArray(R.array.dzview_dialog_call)[0]));
    }

    @Test
    public void alertDialogButtonsAnswerAndAutoCommitClicksAfterItsCountdown() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        final List<Integer> answers = new ArrayList<>();
        DialogInterface.OnClickListener record = (d, which) -> answers.add(which);

        AlertDialog dialog = DzAlertDialog.showOKCancel(activity, R.string.app_name, "Download?", record, record);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AlertDialog.BUTTON_POSITIVE), answers);
        assertFalse(dialog.isShowing());

        // The update prompt cancels itself after its countdown unless the user answers first.
        answers.clear();
        dialog = DzAlertDialog.showOKCancel(activity, R.string.app_name, "Download?", record, record);
        DzAlertDialog.setAutoCommit(dialog, AlertDialog.BUTTON_NEGATIVE, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString().endsWith("(3)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(answers.isEmpty());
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

        MessageDialog dialog = new MessageDialog("Delete", "Delete the label?", "No", "Yes", listener);
        dialog.show(activity.getSupportFragmentManager(), "MessageDialog");
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getDialog().getWindow().getDecorView();
        assertNotNull(findText(root, "Delete the label?"));
        root.findViewById(R.id.tip_dialog_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("confirm"), answers);

        dialog = new MessageDialog("Delete", "Delete the label?", "No", "Yes", listener);
        dialog.show(activity.getSupportFragmentManager(), "MessageDialog");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().getWindow().getDecorView().findViewById(R.id.tip_dialog_left_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("confirm", "cancel"), answers);
    }

    @Test
    public void poppingBackToAPopupClosesTheOnesAboveItWithTheirAnimation() {
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        DzPopupViews.PopupView lower = popup(activity), upper = popup(activity);
        assertTrue(activity.pushPopupView(lower));
        assertTrue(activity.pushPopupView(upper));

        assertTrue(activity.getPopupViews().popUntilView(lower, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(upper.isAdded());
        assertTrue(lower.isAdded());
        assertEquals(List.of(lower), activity.getPopupViews());
    }

    private static DzPopupViews.PopupView popup(DzActivity activity) {
        FrameLayout root = new FrameLayout(activity);
        View back = new View(activity), view = new View(activity);
        root.addView(back);
        root.addView(view);
        return new DzPopupViews.PopupView(root, back, view);
    }

    @Test
    public void firstStartAsksForTheAgreementWithItsLinksAndRemembersTheAnswer() {
        DzApplication.sharedPreferencesUtil.saveData(firstStartKey(), true);
        DzAboutUsActivity activity = Robolectric.buildActivity(DzAboutUsActivity.class).setup().get();
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());

        // The user agreement link opens its page.
        TextView message = agreement.findViewById(android.R.id.message);
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(message);
        assertEquals(DzWebViewActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agreement.isShowing());
        assertEquals(false, DzApplication.sharedPreferencesUtil.getData(firstStartKey(), true));
        Robolectric.buildActivity(DzAboutUsActivity.class).setup();
        assertSame(agreement, ShadowDialog.getLatestDialog());
    }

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
