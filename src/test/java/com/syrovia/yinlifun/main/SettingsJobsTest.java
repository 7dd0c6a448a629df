/*
 * Opens Settings from the main screen started by MainActivityTest.startMain and walks its lists by
 * shown row name. It uses next and rows from ViewScreensTest to pick up started screens and read
 * list rows. The language test keeps the Settings and Language screens open and checks that
 * choosing a language rewrites their texts and the main screen's. The permission and about-us
 * tests check granted states, intents recorded on the application's shadow, and dialogs, rather
 * than real system effects.
 */
package com.syrovia.yinlifun.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syrovia.view.ViewScreensTest.next;
import static com.syrovia.view.ViewScreensTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzString;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.view.DzWebViewActivity;
import com.syrovia.view.PermissionActivity;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.yinlifun.base.MyListViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's Settings: change the language, see the app permissions, and
 * about us (privacy page, mail, dialing after the user confirms).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The Robolectric application. Its shadow grants permissions before a screen opens and records
     * the activities started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings, so mainText can read the main screen's texts after a setting has
     * changed them.
     */
    private MainActivity main;

    /** The chosen language is kept in preferences that outlive this test's application. */
    @After
    public void followSystemLanguageAgain() {
        DzApplication.setLanguage(DzApplication.Language.AUTO);
    }

    private MyListViewActivity openSettings() {
        main = MainActivityTest.startMain();
        // The settings button must start a MyListViewActivity. next is expected to return the
        // screen started by this click.
        main.findViewById(R.id.ll_ylf_main_setting).performClick();
        return next(MyListViewActivity.class);
    }

    private String mainText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Matches rows by the adapter's getShownName rather than by laid-out views. It clicks a fresh
     * view from getView, so it relies on that view carrying the row's click handling. A missing
     * name fails and lists the rows that were there.
     */
    private static void tap(DzListView list, String name) {
        ItemsAdapter adapter = (ItemsAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i).getShownName())) {
                // Draining the looper means any screen or dialog the click opens already exists
                // when tap returns.
                adapter.getView(i, null, list).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title_mainname)).getText().toString();
    }

    @Test
    public void choosingALanguageChangesTheTextsOfTheOpenScreens() {
        MyListViewActivity settings = openSettings();
        assertEquals("Settings", title(settings));
        assertEquals(List.of("Language", "Printers", "App permissions", "About us"), rows(settings.getListView()));

        // Choosing English, the language already shown, sets getLanguage to ENGLISH and leaves the
        // open screens' texts as they were.
        tap(settings.getListView(), "Language");
        MyListViewActivity languages = next(MyListViewActivity.class);
        assertEquals(List.of("Follow system", "简体中文(Simplified Chinese)", "English(English)"), rows(languages.getListView()));

        tap(languages.getListView(), "English(English)");
        assertEquals(DzApplication.Language.ENGLISH, DzApplication.getLanguage());
        assertEquals("Language", rows(settings.getListView()).get(0));
        assertEquals("Settings", mainText(R.id.btn_setting_text));

        // After Simplified Chinese is chosen, getActualLanguage must report it. The still open
        // Settings, Language and main screens must show the new texts without being restarted.
        // Each language row also renames itself in the chosen language.
        tap(languages.getListView(), "简体中文(Simplified Chinese)");
        assertEquals(DzApplication.Language.SIMPLIFIED_CHINESE, DzApplication.getActualLanguage());
        assertEquals("设置", title(settings));
        assertEquals(List.of("语言", "打印机", "应用权限", "关于我们"), rows(settings.getListView()));
        assertEquals("设置", mainText(R.id.btn_setting_text));
        assertEquals("扫码获取模板", mainText(R.id.btn_scan_text));
        assertEquals(List.of("跟随系统", "简体中文(简体中文)", "English(英语)"), rows(languages.getListView()));
    }

    @Test
    public void appPermissionsListShowsEachRequestedPermissionAndWhetherItIsGranted() throws Exception {
        // Only CAMERA is granted before the screen opens, so exactly one row should read Granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MyListViewActivity settings = openSettings();
        tap(settings.getListView(), "App permissions");
        PermissionActivity permissions = next(PermissionActivity.class);

        // The rows must match the manifest's requested permissions one for one, compared by count.
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        List<String> names = rows(permissions.getListView());
        assertEquals(requested.length, names.size());
        List<String> granted = new ArrayList<>();
        for (ItemBase item : ((ItemsAdapter) permissions.getListView().getAdapter()).getItemList()) {
            // itemValue is a string resource id. A row counts as granted when it resolves to
            // Granted in the test's English texts.
            if (item instanceof ItemCommonView && "Granted".equals(DzResource.getString(((ItemCommonView) item).itemValue))) {
                granted.add(item.getShownName());
            }
        }
        assertEquals(1, granted.size());
        // The name is upper-cased before looking for CAMERA, and the name itself serves as the
        // failure message.
        assertTrue(granted.get(0), granted.get(0).toUpperCase().contains("CAMERA"));
    }

    @Test
    public void aboutUsOpensThePrivacyPageAndDialsOnlyAfterTheUserConfirms() throws Exception {
        MyListViewActivity settings = openSettings();
        tap(settings.getListView(), "About us");
        AboutUsActivity about = next(AboutUsActivity.class);
        DzListView list = about.findViewById(R.id.list_about_us);

        tap(list, "Privacy policy");
        DzWebViewActivity page = next(DzWebViewActivity.class);
        assertEquals("Privacy policy", title(page));
        WebView web = page.findViewById(R.id.wv_agreement);
        assertEquals(DzString.AgreementPrivacyWebPageUrl, shadowOf(web).getLastLoadedUrl());
        try (InputStream in = page.getAssets().open(DzString.AgreementPrivacyWebPageUrl.substring("file:///android_asset/".length()))) {
            assertTrue(in.read() >= 0);
        }

        tap(list, "Website");
        // Website and Email only start intents, read back from the application's shadow:
        // ACTION_VIEW with an http URL, and ACTION_SENDTO with a mailto of the email resource.
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString(), DzString.isHttpURL(site.getDataString()));

        tap(list, "Email");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + about.getString(R.string.dzview_about_us_email), mail.getDataString());

        String number = about.getString(R.string.dzview_about_us_phone);
        tap(list, "Phone");
        Dialog sheet = ShadowDialog.getLatestDialog();
        findText(sheet.getWindow().getDecorView(), number).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the number on the sheet must still start nothing. Only picking the first entry
        // of dzview_dialog_call in the following prompt starts ACTION_DIAL with tel: and the
        // number.
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog prompt = ShadowDialog.getLatestDialog();
        findText(prompt.getWindow().getDecorView(), about.getResources().getStringArray(R.array.dzview_dialog_call)[0]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + number, dial.getDataString());
    }

    private static View findText(View root, String text) {
        View found = search(root, text);
        if (found == null) {
            throw new AssertionError("no text " + text);
        }
        return found;
    }

    /**
     * Searches depth first and returns the first TextView whose whole text equals text, or null.
     * findText turns a miss into a test failure.
     */
    private static View search(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = search(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
