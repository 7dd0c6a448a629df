/*
 * Starts a fresh cloud server on the login URL with a temporary data folder, seeds it from the
 * app's assets, opens the logo list through its show method and captures the chosen logo through
 * the listener. A polling loop advances the main looper until the manager's logo infos and the
 * list agree and the first logo's file exists locally. The test then compares that file's size
 * with the server's copy. Finally it taps the first logo row and checks that the listener receives
 * the logo named Circle.
 */
package com.syrovia.weidabase.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrovia.cloud.login.LoginManager;
import com.syrovia.cloud.logo.Logo;
import com.syrovia.cloud.logo.LogoManager;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.common.DzApplication;
import com.syrovia.common.DzFile;
import com.syrovia.view.DzActivity;
import com.syrovia.weidabase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The logo list fetches the library from the cloud, seeded as the start command seeds it, downloads
 * a logo and hands the tapped one back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class LogoListTest {
    /**
     * Set by the listener passed to show; null until a logo is tapped.
     */
    private Object result;

    @Test
    public void logoListDownloadsAndChoosesALogo() throws Exception {
        // Stops any running server before a new one is started on the same URL.
        CloudServer.stop();
        CloudServer server = CloudServer.start(LoginManager.sCloudURL, Files.createTempDirectory("logos").toFile());
        // The seeded library is what getLogoInfos later returns; the test publishes no logos of
        // its own.
        server.seedFromAppAssets(new File("src/main/assets"));

        // show only starts an activity; the test builds that activity itself from the captured
        // intent.
        LogoListActivity.show(DzApplication.getContext(), true, new DzActivity.OnProgressListener() {
            @Override
            public void onOk(Activity activity, Object value) {
                result = value;
            }
        });
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LogoListActivity screen = Robolectric.buildActivity(LogoListActivity.class, next).setup().get();
        RecyclerView list = screen.findViewById(R.id.lv_logo_list);

        Logo.LogoInfo circle = null;
        // Polls for at most 20 seconds, advancing the looper 150 ms per round and sleeping 30 ms
        // between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Logo.LogoInfos infos = LogoManager.getLogoInfos();
            // The adapter holds one item more than the infos, so with 3 logos the loop waits for 4
            // items before trusting the list.
            if (infos != null && infos.items != null && !infos.items.isEmpty() && list.getAdapter().getItemCount() == 1 + infos.items.size()) {
                circle = infos.items.get(0);
                // Measure and layout run each round so the rows are bound; the loop breaks only
                // once the first logo's file exists.
                list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1000, 2000);
                if (DzFile.exists(LogoManager.getLogoFile(circle))) break;
            }
            Thread.sleep(30);
        }
        // circle stays null if the infos never filled, so both an empty library and a missing file
        // fail here.
        if (circle == null || !DzFile.exists(LogoManager.getLogoFile(circle))) fail("the logo did not download");
        // The server keeps the file at files/ plus downloadURL under its data folder; equal
        // lengths show the download finished.
        assertEquals(new File(server.getDataDir(), "files/" + circle.downloadURL).length(), new File(LogoManager.getLogoFile(circle)).length());

        // Position 1 is the first logo, after the extra item at 0; the click goes to the title
        // view inside that row.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_logo_title_view).performClick();
        assertTrue(result instanceof Logo.LogoInfo);
        assertEquals("Circle", ((Logo.LogoInfo) result).logoName);
        CloudServer.stop();
    }
}
