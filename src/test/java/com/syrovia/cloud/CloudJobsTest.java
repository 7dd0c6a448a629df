/*
 * Runs each cloud feature once through the app's own managers. These are the industry grid and its
 * templates, the font, logo and border downloads, the update offer and install, crash upload,
 * phone registration and login, and saved label files, all against a CloudServer started fresh
 * before each test. Each test publishes content to the server and starts the manager. It then
 * polls with waitUntil, which idles the main looper between checks, until the result shows in the
 * manager's state or on disk. The default uncaught-exception handler set for the class lets the
 * crash test see how many reports the server held when the crash was passed on.
 */
package com.syrovia.cloud;

import static com.syrovia.cloud.CloudTestSupport.png;
import static com.syrovia.cloud.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import com.syrovia.cloud.font.Font;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloud.label.LabelsManager;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.update.DzCheckUpdate;
import com.syrovia.cloud.user.UserManager;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.yinlifun.cloud.Border;
import com.syrovia.yinlifun.cloud.BorderManager;
import com.syrovia.yinlifun.cloud.Industry;
import com.syrovia.yinlifun.cloud.IndustryManager;
import com.syrovia.yinlifun.cloud.Logo;
import com.syrovia.yinlifun.cloud.LogoManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

/**
 * The cloud jobs, each through the app's own managers against the running cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * Static because the class-level handler reads it. setUp replaces it for each test, so the
     * handler always sees the current server.
     */
    private static CloudServer server;
    /**
     * The language ID under which content is published, so the managers find it when they fetch
     * lists for the app's language.
     */
    private String lang;
    /** How many crash reports the cloud held when the app passed a crash on; -1 before any. */
    private static volatile int reportsWhenPassedOn = -1;

    /** The handler before the app's (on a phone, the one that ends the process). */
    @BeforeClass
    public static void handlerBeforeTheApp() {
        // Runs when a crash reaches it, so it records the report count at that moment. The crash
        // test expects 1, which means the upload had finished before the crash was handed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reportsWhenPassedOn = server.crashReports().size());
    }

    @Before
    public void setUp() throws Exception {
        // A new server in a new temporary folder for each test, so content published by one test
        // never shows up in another.
        server = CloudTestSupport.startServer();
        lang = DzApplication.getActualLanguage().langID;
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    /** The main grid fills from /api/shop, and an industry's templates list. */
    @Test
    public void industryGridAndItsTemplates() throws Exception {
        // The shop entry and the template share the "food" key, which links the industry to its
        // template list.
        server.publishShop("inniFun", "Label", lang, "Food", "Jars", "food", png(), 0);
        // A minimal label document: format version, name, width, height and an empty page.
        String wdfx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><LPAPI><version>1.4</version><labelName>Jam</labelName>"
                + "<labelWidth>40</labelWidth><labelHeight>12</labelHeight><Page/></LPAPI>";
        String id = server.publishTemplate("food", "0A1B2C3D-0000-4000-8000-0000000000AA", "Jam", wdfx);

        // init loads in the background. The wait also requires the first item's file on disk,
        // because the list can arrive before the file is saved.
        IndustryManager.init();
        waitUntil("the industry grid", () -> {
            Industry.IndustryInfos infos = IndustryManager.getIndustryInfos();
            return infos.items != null && !infos.items.isEmpty()
                    && DzFile.exists(IndustryManager.getIndustryFile(infos.items.get(0)));
        });
        Industry.IndustryInfo food = IndustryManager.getIndustryInfos().items.get(0);
        assertEquals("Food", food.shopName);

        // The first industry's shopURL is what the template list is fetched from.
        LabelsManager.loadOnlineLabelInfos(food.shopURL);
        waitUntil("the industry's templates", () -> !LabelsManager.sOnlineLabels.getLabels().isEmpty()
                && DzFile.exists(LabelsManager.sOnlineLabels.getLabels().get(0).getFileName()));
        LabelsManager.LabelInfo label = LabelsManager.sOnlineLabels.getLabels().get(0);
        // Compared without regard to case, since the ID that publishTemplate returns and the
        // label's template field may differ in case.
        assertTrue(DzString.equalsIgnoreCase(id, label.template));
    }

    /** A font that the phone lacks downloads and becomes available. */
    @Test
    public void fontDownloads() throws Exception {
        server.publishFont(FontManager.sWebAPI, lang, "TestSans", "Common", "ttf", "font bytes".getBytes(StandardCharsets.UTF_8), 0);
        FontManager.init(RuntimeEnvironment.getApplication());
        waitUntil("the font list", () -> FontManager.getFontStatus("TestSans") != null);
        Font.FontInfo info = FontManager.getFontStatus("TestSans").fontInfo;
        // The download runs in the background, and the font counts as done only when its status
        // reaches IsAvailable.
        FontManager.downloadFont(info);
        waitUntil("the font file", () -> FontManager.getFontStatus(info).fontStatus == FontManager.FontStatus.IsAvailable);
        // Once downloaded, the local version field must match the version published on the server.
        assertEquals(info.fontVersion, info.fontVersionL);
    }

    /** A logo of the library downloads. */
    @Test
    public void logoDownloads() throws Exception {
        server.publishLogo(LogoManager.sWebAPI, lang, "Basic/Shapes", "Star", "png", png(), 0, 0);
        LogoManager.init();
        waitUntil("the logo file", () -> {
            Logo.LogoInfos infos = LogoManager.getLogoInfos();
            return infos.items != null && !infos.items.isEmpty() && DzFile.exists(LogoManager.getLogoFile(infos.items.get(0)));
        });
        // The saved file must load as an image, not merely exist.
        assertTrue(LogoManager.getLogoImage(LogoManager.getLogoInfos().items.get(0)) != null);
    }

    /** A border downloads once; a later check keeps the finished file. */
    @Test
    public void borderDownloadsOnce() throws Exception {
        server.publishBorder(BorderManager.sWebAPI, lang, "Basic/Frames", "Frame", "png", png(), 0, 0);
        BorderManager.init();
        waitUntil("the border file", () -> {
            Border.BorderInfos infos = BorderManager.getBorderInfos();
            return infos.items != null && !infos.items.isEmpty() && DzFile.exists(BorderManager.getBorderFile(infos.items.get(0)));
        });
        // Setting the modification time to a known value marks the file, so any re-download would
        // show up as a different time.
        java.io.File file = new java.io.File(BorderManager.getBorderFile(BorderManager.getBorderInfos().items.get(0)));
        file.setLastModified(1000);
        BorderManager.checkBorderVersion(false); // a check that downloads whatever is missing
        // About 20 rounds of looper idling and a 100 ms sleep give a background download several
        // seconds to happen. The lambda that always returns true makes each waitUntil call idle
        // the looper once and return.
        for (int i = 0; i < 20; i++) {
            waitUntil("the check", () -> true);
            Thread.sleep(100);
        }
        assertEquals(1000, file.lastModified());
    }

    /** The update check finds a newer version on the update page. */
    @Test
    public void updateCheckOffersNewerVersion() throws Exception {
        // Version 999 is above the app's own, so an offer is made, and the wait looks for the
        // "9.9.9" name in the dialog.
        server.publishUpdate("LabelPrinter", 999, "9.9.9", "Newer", new byte[]{1, 2, 3});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DzCheckUpdate().check(activity, "LabelPrinter", true);
        waitUntil("the update offer", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()).contains("9.9.9");
        });

        // Download it: the installer gets the package through the app's FileProvider.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric records activities started from the application context, where the installer
        // Intent is expected.
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        waitUntil("the installer", () -> app.peekNextStartedActivity() != null);
        // The package must come as a content URI, and reading it through the ContentResolver must
        // return exactly the published bytes.
        Uri apk = app.getNextStartedActivity().getData();
        assertEquals("content", apk.getScheme());
        assertArrayEquals(new byte[]{1, 2, 3}, RuntimeEnvironment.getApplication().getContentResolver().openInputStream(apk).readAllBytes());
    }

    /** A crash is reported to the cloud before it is passed on. */
    @Test
    public void crashUploads() throws Exception {
        // Initialising GlobalManager with an app activity is what puts the app's crash reporting
        // in place ahead of the class handler.
        GlobalManager.sGlobalManager.init(Robolectric.buildActivity(TestActivity.class).setup().get());
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        // The uncaught exception is dispatched on the dying thread before it ends, so once join
        // returns both handlers have run.
        thread.start();
        thread.join();
        assertEquals(1, reportsWhenPassedOn);
        assertTrue(server.crashReports().getJSONObject(0).getString("detailInfo").contains("crash for the report"));
    }

    /** Register with a phone number and its code, then log in. */
    @Test
    public void registerThenLogIn() throws Exception {
        String phone = "13800000001";
        UserManager.sUserManager.sendPhoneVerify(phone, "0");
        // The server keeps the code it sent, so the test can register with it as a user would.
        waitUntil("the code", () -> server.lastCodeSentTo(phone) != null);
        // The password is hashed the way the app sends it, and the same hash is used to log in.
        String pwd = DzString.dothanHash("secret");
        UserManager.sUserManager.registerByPhoneVerifyCode(phone, server.lastCodeSentTo(phone), pwd);
        // The server no longer holding a code for the number is taken as the sign that
        // registration used it.
        waitUntil("the account", () -> server.lastCodeSentTo(phone) == null);

        LoginManager.login(null, phone, pwd);
        waitUntil("the login", () -> LoginManager.getLoginResult().isSuccessLogin());
        assertEquals(phone, LoginManager.getLoginID());
    }

    /** A label file opened from another app lands among the saved labels. */
    @Test
    public void receivedLabelFileIsSaved() throws Exception {
        // The file sits outside the saved-labels folder, in the cache, with a .wdfx name and an
        // empty templateID.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "0A1B2C3D-0000-4000-8000-0000000000BB.wdfx");
        DzFile.saveString(file.getPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><LPAPI><version>1.4</version><templateID></templateID><labelName>Box</labelName>"
                + "<labelWidth>40</labelWidth><labelHeight>12</labelHeight><Page/></LPAPI>");
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.fromFile(file));
        // Only onCreate runs, so the copy into the saved labels must happen there.
        Robolectric.buildActivity(com.syrovia.cloud.view.ShareServerActivity.class, intent).create();
        assertTrue(DzFile.exists(com.syrovia.editor.label.manager.FilePathManager.sLocalPath + "0A1B2C3D-0000-4000-8000-0000000000BB.wdfx"));
        // The sender's own file stays.
        assertTrue(file.exists());
    }

    /** A saved label copied or deleted takes only its own files, not those of a label whose name begins with its name. */
    @Test
    public void savedLabelCopyAndDeleteKeepOtherLabels() throws Exception {
        // Box and Box2 share a prefix, and Box.1.png_dtmp is a side file of Box only.
        String dir = com.syrovia.editor.label.manager.FilePathManager.sLocalPath;
        for (String name : new String[]{"Box", "Box2"}) {
            DzFile.saveString(dir + name + ".wdfx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><LPAPI><version>1.4</version><labelName>" + name
                    + "</labelName><labelWidth>40</labelWidth><labelHeight>12</labelHeight><Page/></LPAPI>");
        }
        DzFile.saveString(dir + "Box.1.png_dtmp", "an image of the label");
        LabelsManager.sLocalLabels.loadLabelInfos(dir);
        // The copy must bring the side file along under the new name, Crate.1.png_dtmp, while the
        // label text stays as it was.
        assertTrue(LabelsManager.copyFile(dir + "Box.wdfx", dir + "Crate.wdfx", false));
        assertTrue(DzFile.loadString(dir + "Crate.wdfx").contains("<labelName>Box</labelName>") && DzFile.exists(dir + "Crate.1.png_dtmp"));
        // Deleting Box must remove only Box's files and leave Box2, whose name begins with "Box".
        LabelsManager.deleteLabel(LabelsManager.sLocalLabels, dir + "Box.wdfx", null);
        assertTrue(!DzFile.exists(dir + "Box.wdfx") && DzFile.exists(dir + "Box2.wdfx"));
    }

    /**
     * A concrete activity of the app's CmActivity type that Robolectric can build for
     * GlobalManager.init.
     */
    public static class TestActivity extends com.syrovia.view.CmActivity {
    }
}
