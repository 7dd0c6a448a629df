/*
 * Drives the editor's font, logo, border and image panels under Robolectric, with a local
 * CloudServer publishing the fonts, logos and borders those panels fetch. Each test publishes its
 * entries first, then calls openEditor, which fills the editor and label fields that the
 * assertions read. Panels are reached through insert-bar entries or property rows. Their rows and
 * cells are located with rowOf, clickRow and cell, which lay the view out on every call so the
 * adapters have bound views. Downloads are awaited with waitUntil, and stopServer shuts the server
 * down after each test.
 */
package com.syrovia.yinlifun.main;

import static com.syrovia.cloud.CloudTestSupport.png;
import static com.syrovia.cloud.CloudTestSupport.waitUntil;
import static com.syrovia.yinlifun.main.LabelJobTest.idle;
import static com.syrovia.yinlifun.main.LabelJobTest.insert;
import static com.syrovia.yinlifun.main.LabelJobTest.layout;
import static com.syrovia.yinlifun.main.LabelJobTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.android.yinlifun.R;
import com.syrovia.cloud.CloudTestSupport;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.editor.label.control.ImageControl;
import com.syrovia.editor.label.control.LabelControl;
import com.syrovia.editor.label.control.LogoControl;
import com.syrovia.editor.label.control.TextControl;
import com.syrovia.editor.label.view.LabelView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.yinlifun.cloud.BorderManager;
import com.syrovia.yinlifun.cloud.LogoManager;
import com.syrovia.yinlifun.view.ItemFontInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The editor's own panels: the font list, the logo grid, the border grid
 * and the image page, with the cloud stand-in serving fonts, logos and borders.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPanelsTest {
    /**
     * Set by openEditor; JUnit builds a fresh instance per test, so each test must call openEditor
     * before using it.
     */
    private EditorActivity editor;
    /**
     * Root control of the opened label; inserted elements appear in its children list, and the
     * tests take the newest one from the end.
     */
    private LabelControl label;

    /**
     * Opens the main screen, asks it to edit a label, then builds the EditorActivity it requested
     * through next and keeps that activity and its LabelControl.
     */
    private void openEditor() throws Exception {
        MainActivity main = MainActivityTest.startMain();
        EditorActivity.editLabel(main);
        editor = next(main, EditorActivity.class);
        label = ((LabelView) editor.findViewById(R.id.ylf_edit_labelview)).getLabelControl();
    }

    /**
     * Entries are published under this id so they are filed under the language the app reports as
     * actually in use.
     */
    private String lang() {
        return DzApplication.getActualLanguage().langID;
    }

    /**
     * Runs after every test, including the gallery test that never starts a server.
     */
    @After
    public void stopServer() {
        CloudServer.stop();
    }

    /** The font row of a text opens the font panel; a font is downloaded there and chosen. */
    @Test
    public void fontIsDownloadedAndChosenInTheFontPanel() throws Exception {
        CloudServer server = CloudTestSupport.startServer();
        server.publishFont(FontManager.sWebAPI, lang(), "TestSans", "Common", "ttf", "font bytes".getBytes(StandardCharsets.UTF_8), 0);
        openEditor();
        // Insert entry 0 adds a text element; it is the only child, so index 0 is that text.
        insert(editor, 0);
        TextControl text = (TextControl) label.getChildren().getItems().get(0);

        ListView props = editor.findViewById(R.id.list_prop);
        // Tapping the font property row of the selected text is what opens the font panel.
        clickRow(props, editor.getString(com.syrovia.weidabase.R.string.wd_font_name_prop_name));
        ListView fonts = editor.findViewById(R.id.lv_font_list);
        // The list fills in the background, so poll; rowOf returns null until the font is listed.
        waitUntil("the font panel lists TestSans", () -> rowOf(fonts, "TestSans") != null);
        assertTrue(fonts.isShown());
        // The value area of the row fetches the font; the font is chosen only by the later tap on
        // the row layout, once the wait below confirms the file is available.
        rowOf(fonts, "TestSans").findViewById(R.id.listitem_value).performClick();
        waitUntil("the font file", () -> FontManager.getFontStatus("TestSans").fontStatus == FontManager.FontStatus.IsAvailable);
        // rowOf lays the list out again and returns the view currently shown for that row, rather
        // than reusing the view from before the download.
        rowOf(fonts, "TestSans").findViewById(R.id.ll_font_layout).performClick();
        idle();
        assertEquals("TestSans", text.getFontName());
    }

    /** The logo entry of the insert bar adds a logo and a tap in the logo panel gives it that logo. */
    @Test
    public void logoFromTheLogoPanelIsInserted() throws Exception {
        CloudServer server = CloudTestSupport.startServer();
        server.publishLogo(LogoManager.sWebAPI, lang(), "Basic/Shapes", "Star", "png", png(), 0, 0);
        openEditor();
        // Insert entry 1 adds a logo element and shows the logo panel.
        insert(editor, 1);
        RecyclerView logos = editor.findViewById(R.id.rc_logo_list);
        // Waits until the list has loaded, the first logo's image file exists on disk and the grid
        // has bound cell 0; tapping sooner could meet an empty grid or a missing file.
        waitUntil("the logo panel", () -> LogoManager.getLogoInfos().items != null && !LogoManager.getLogoInfos().items.isEmpty()
                && DzFile.exists(LogoManager.getLogoFile(LogoManager.getLogoInfos().items.get(0))) && cell(logos, 0) != null);
        assertTrue(logos.isShown());
        cell(logos, 0).findViewById(R.id.img_logo).performClick();
        idle();
        List<Object> children = label.getChildren().getItems();
        // The logo just inserted is the last child.
        LogoControl logo = (LogoControl) children.get(children.size() - 1);
        assertNotNull(logo.getContent());
        assertNotNull(logo.getBitmap());
    }

    /** The logo panel follows a cloud list that has lost the group chosen in it. */
    @Test
    public void logoPanelFollowsAListWithFewerGroups() throws Exception {
        CloudServer server = CloudTestSupport.startServer();
        server.publishLogo(LogoManager.sWebAPI, lang(), "Basic/Shapes", "Star", "png", png(), 0, 0);
        // Star in Basic/Shapes and Cat in Basic/Animals give two group titles, so title cell 1
        // exists.
        server.publishLogo(LogoManager.sWebAPI, lang(), "Basic/Animals", "Cat", "png", png(), 1, 0);
        openEditor();
        insert(editor, 1);
        RecyclerView titles = editor.findViewById(R.id.rc_logo_title_view);
        waitUntil("two logo groups", () -> cell(titles, 1) != null);
        // Chooses the second group, Animals.
        cell(titles, 1).findViewById(R.id.ll_logo_title_view).performClick();
        idle();

        // Republishing Cat under Basic/Shapes leaves only one group, so the Animals group chosen
        // in the panel no longer exists.
        server.publishLogo(LogoManager.sWebAPI, lang(), "Basic/Shapes", "Cat", "png", png(), 1, 0);
        // Makes the manager ask the server for the new list now.
        LogoManager.checkLogoVersion();
        waitUntil("the new list", () -> LogoManager.getLogoInfos().items.stream().allMatch(i -> "Basic/Shapes".equals(i.groupName)));
        idle();
        // Both logos are now in the one remaining group, so a panel that followed the new list
        // shows 2 cells.
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.rc_logo_list)).getAdapter().getItemCount());
    }

    /** The border panel puts a border around the label and its cancel button removes it. */
    @Test
    public void borderIsSetAndRemovedFromTheBorderPanel() throws Exception {
        CloudServer server = CloudTestSupport.startServer();
        server.publishBorder(BorderManager.sWebAPI, lang(), "Basic/Frames", "Frame", "png", png(), 0, 0);
        openEditor();
        // Insert entry 2 shows the border panel.
        insert(editor, 2);
        RecyclerView borders = editor.findViewById(R.id.rc_border_list);
        waitUntil("the border panel", () -> BorderManager.getBorderInfos().items != null && !BorderManager.getBorderInfos().items.isEmpty()
                && DzFile.exists(BorderManager.getBorderFile(BorderManager.getBorderInfos().items.get(0))) && cell(borders, 0) != null);
        assertTrue(borders.isShown());
        cell(borders, 0).findViewById(R.id.border_image).performClick();
        idle();
        // The border is kept as a name appended to the label's file path; that combined path must
        // exist on disk.
        assertTrue(DzFile.exists(label.getFilePath() + label.getBorder()));
        View cancel = editor.findViewById(R.id.btn_cancel_border);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // An empty string means the label has no border.
        assertEquals("", label.getBorder());
    }

    /** The image page's "More" picks a photo from the gallery; the new image shows it. */
    @Test
    public void photoFromTheGalleryIsInserted() throws Exception {
        openEditor();
        // Granted before the tap, so the tap can start the picker intent that is read back below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Insert entry 6 adds an image element and shows the image page.
        insert(editor, 6);
        View more = editor.findViewById(R.id.image_view_more);
        assertTrue(more.isShown());
        more.performClick();
        // Robolectric records the start instead of launching anything; the recorded intent is
        // needed again to deliver the result.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // The gallery hands back a content Uri of a small PNG.
        Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // Lets the content resolver open this Uri and return the PNG bytes when the editor reads
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
        List<Object> children = label.getChildren().getItems();
        // Captured before the result arrives; this same element must then show the photo.
        ImageControl image = (ImageControl) children.get(children.size() - 1);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        idle();
        Bitmap shown = image.getBitmap();
        assertNotNull(shown);
        // A top-left pixel equal to a fresh decode of the same bytes shows the bitmap came from
        // the picked photo.
        assertEquals(BitmapFactory.decodeByteArray(png(), 0, png().length).getPixel(0, 0), shown.getPixel(0, 0));
    }

    /**
     * Finds the property row whose shown name matches, brings it on screen and taps it; only
     * ItemBase entries are compared, and no match fails the test.
     */
    private static void clickRow(ListView list, String name) {
        layout(list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            Object item = adapter.getItem(i);
            if (item instanceof ItemBase && name.equals(((ItemBase) item).getShownName())) {
                list.setSelection(i);
                layout(list);
                // The child index is relative to the first visible row: row 12 with row 9 first
                // visible is child 3.
                list.getChildAt(i - list.getFirstVisiblePosition()).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Same search as clickRow, but over ItemFontInfo entries, without tapping, and returning null
     * when there is no adapter or no such font yet, so waitUntil can poll it.
     */
    private static View rowOf(ListView list, String fontName) {
        layout(list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); ++i) {
            Object item = adapter.getItem(i);
            if (item instanceof ItemFontInfo && fontName.equals(((ItemFontInfo) item).getShownName())) {
                list.setSelection(i);
                layout(list);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /**
     * Returns the view bound at that adapter position, or null while no holder is bound, so
     * waitUntil can poll it.
     */
    private static View cell(RecyclerView grid, int position) {
        layout(grid);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
