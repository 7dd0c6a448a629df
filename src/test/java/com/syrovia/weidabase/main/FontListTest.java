/*
 * Starts a local cloud server with three published fonts in three groups, opens the font list
 * screen and waits until a cloud font appears. It then drives the import: the import button opens
 * a source dialog, that dialog's third button starts a chooser wrapping an ACTION_GET_CONTENT
 * request, and the test answers the chooser with a content URI whose stream Robolectric serves. It
 * checks the copied file in the font folder, waits for the group list to reach six entries, picks
 * the second group and expects only the imported font. shownFonts reads names from whatever
 * adapter the font list holds when it is called.
 */
package com.syrovia.weidabase.main;

import static com.syrovia.cloud.CloudTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.cloud.CloudTestSupport;
import com.syrovia.cloud.font.FontManager;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.common.DzApplication;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.view.DzListView;
import com.syrovia.view.DzResource;
import com.syrovia.weidabase.R;
import com.syrovia.weidabase.view.ItemFontInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The font list shows the cloud's fonts, and a .ttf picked through the import button joins
 * the list as a font of the user's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class FontListTest {

    @Test
    public void fontListShowsCloudFontsAndImportsATtf() throws Exception {
        // Each publish call takes the font API address, the current language ID, a font name, a
        // group name, a type, the file bytes and a trailing 0.
        CloudServer server = CloudTestSupport.startServer();
        server.publishFont(FontManager.sWebAPI, DzApplication.getActualLanguage().langID, "TestSans", "Common", "ttf",
                "font bytes".getBytes(StandardCharsets.UTF_8), 0);
        // The cloud also lists a font under the own-fonts group's name, ahead of another group.
        server.publishFont(FontManager.sWebAPI, DzApplication.getActualLanguage().langID, "CloudOwn",
                DzResource.getString(R.string.str_user_other_font), "ttf", "font bytes".getBytes(StandardCharsets.UTF_8), 0);
        // A third group, so the cloud offers more than one ordinary group besides the own-fonts
        // name.
        server.publishFont(FontManager.sWebAPI, DzApplication.getActualLanguage().langID, "SerifOne", "Serif", "ttf",
                "font bytes".getBytes(StandardCharsets.UTF_8), 0);

        // setup() runs the activity through create, start and resume, so the list exists before
        // polling begins.
        FontListActivity screen = Robolectric.buildActivity(FontListActivity.class).setup().get();
        DzListView list = screen.findViewById(R.id.rv_font_list);
        // The list is filled after setup returns, so the test polls for the cloud font rather than
        // asserting at once.
        waitUntil("the cloud font", () -> shownFonts(list).contains("TestSans"));

        // The picker hands back a copy of a font the machine has.
        byte[] font = Files.readAllBytes(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath());
        // The %20 becomes a space in the stored file name, as the check on "Imported Sans.ttf"
        // below expects.
        Uri picked = Uri.parse("content://picker.files/Imported%20Sans.ttf");
        // When the screen opens the picked URI, the content resolver answers with exactly the
        // bytes of font.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(font.clone()));
        screen.findViewById(R.id.btn_import_font).performClick();
        // Running queued main-looper tasks lets the dialog fragment commit; before that,
        // findFragmentByTag finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sources = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ImportFileFragment");
        LinearLayout buttons = sources.getDialog().findViewById(R.id.linear_item_border);
        // The third child of the dialog's button row is the one that starts the file picker, as
        // the intent check below confirms.
        buttons.getChildAt(2).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The started intent is a chooser; the actual request sits in its EXTRA_INTENT.
        Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Returning RESULT_OK with the picked URI as data runs the screen's result handling, which
        // copies the stream into the font folder.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Equal lengths show the whole stream was copied under the decoded name.
        assertEquals(font.length, new File(FilePathManager.sFontPath + "Imported Sans.ttf").length());
        RecyclerView groups = screen.findViewById(R.id.rv_font_group);
        waitUntil("the imported font's group", () -> {
            // RecyclerView binds holders only after measure and layout, so each poll lays it out
            // at 300 by 2000; this layout is also what lets findViewHolderForAdapterPosition find
            // position 1 below.
            groups.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            groups.layout(0, 0, 300, 2000);
            // 6 is the item count once the imported font's group has been added.
            return groups.getAdapter().getItemCount() == 6;
        });
        // After tapping position 1 only the imported font shows, and CloudOwn, which the cloud
        // listed under the own-fonts group's name, does not.
        groups.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(List.of("Imported Sans"), shownFonts(list));
        CloudServer.stop();
    }

    private static List<String> shownFonts(DzListView list) {
        List<String> names = new ArrayList<>();
        // A null adapter is allowed; the loop guard then returns an empty list.
        ListAdapter adapter = DzListView.getAdapter(list);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only ItemFontInfo rows count; other item kinds in the adapter are skipped.
            if (adapter.getItem(i) instanceof ItemFontInfo) {
                names.add(((ItemFontInfo) adapter.getItem(i)).getShownName());
            }
        }
        return names;
    }
}
