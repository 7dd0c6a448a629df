/*
 * Drives the view library's screens under Robolectric. Each test hands a client or argument to a
 * screen's static show method. next() then takes the intent the application recorded and builds
 * that activity from it, so the screen sees what its client set up. rows() reads the row names
 * back from a list's ItemsAdapter, and items() builds such an adapter for the clients to install.
 * Before each test the first-start flag is cleared, and after each test the cloud server is
 * stopped; only the help test starts a server.
 */
package com.syrovia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrovia.cloud.CloudTestSupport;
import com.syrovia.cloudserver.CloudServer;
import com.syrovia.common.DzApplication;
import com.syrovia.view.ios.IOSStyleView;
import com.syrovia.view.menu.ItemBase;
import com.syrovia.view.menu.ItemCommonView;
import com.syrovia.view.menu.ItemMode;
import com.syrovia.view.menu.ItemsAdapter;
import com.syrovia.view.menu.ItemsBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The view library's own screens open and show what their clients give them, its main
 * screen asks for a second back press before quitting, and the help screen shows the page at
 * dz_help_url.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class ViewScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void agreementAccepted() {
        // Stores false under the isFirstStart preference key, taken from the resource string or
        // from the literal when the resource is missing. Screens built here therefore do not meet
        // the first-start state.
        DzApplication.sharedPreferencesUtil.saveData(DzResource.getStringWithDefaultValue(R.string.isFirstStart, "isFirstStart"), false);
    }

    @After
    public void stopServer() {
        // CloudServer.stop is static, so it runs after every test, including those that never
        // started a server.
        CloudServer.stop();
    }

    /** Starts the screen the app asked for last, as the host would. */
    public static <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so each call takes the next screen
        // in start order. A null intent fails on the following line with a NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent keeps its extras. Idling the main looper afterwards
        // runs any work the screen posted during setup.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The shown names of a list's rows. */
    public static List<String> rows(DzListView list) {
        List<String> names = new ArrayList<>();
        for (ItemBase item : ((ItemsAdapter) list.getAdapter()).getItemList()) {
            // Rows whose shown name is null are skipped, so only named rows are compared.
            if (item.getShownName() != null) {
                names.add(item.getShownName());
            }
        }
        return names;
    }

    private static ItemsAdapter items(String... names) {
        // Builds a single group in RoundedRectangle mode. Each row is given only its name and
        // true.
        ItemsBuilder builder = new ItemsBuilder(ItemMode.RoundedRectangle);
        builder.beginGroup();
        for (String name : names) {
            builder.add(new ItemCommonView(null, name, null, true));
        }
        builder.endGroup();
        return builder.getAdapter();
    }

    @Test
    public void listScreensShowTheirClientsItemsAndTheMainScreenQuitsOnASecondBack() {
        DzListViewActivity.show(app, new DzListViewClient(null) {
            @Override
            public void onPostCreate(DzActivity activity, Bundle savedInstanceState) {
                super.onPostCreate(activity, savedInstanceState);
                mActivity.setTitle("Printers");
                mListView.setAdapter(items("P1", "P2"));
            }
        });
        DzListViewActivity list = next(DzListViewActivity.class);
        assertEquals("Printers", ((TextView) list.findViewById(R.id.title_mainname)).getText().toString());
        assertEquals(List.of("P1", "P2"), rows(list.getListView()));

        DzGroupListActivity.show(app, new DzGroupListClient(null) {
            @Override
            public void onPostCreate(DzActivity activity, Bundle savedInstanceState) {
                super.onPostCreate(activity, savedInstanceState);
                mGroupView.setSegments(new CharSequence[]{"Fonts", "Logos"});
                mGroupView.selectSegment(0);
                mListView.setAdapter(items("Sans", "Serif"));
            }

            @Override
            protected void onGroupChanged(View groupView, int oldIndex, int newIndex, IOSStyleView.OnChangeType type) {
                // Segment 1 swaps in the one-row list, and any other index restores the two-row
                // list.
                mListView.setAdapter(newIndex == 1 ? items("Star") : items("Sans", "Serif"));
            }
        });
        DzGroupListActivity groups = next(DzGroupListActivity.class);
        assertEquals(List.of("Sans", "Serif"), rows(groups.getListView()));
        // Clicking segment 1 reaches onGroupChanged with newIndex 1. Idling lets any posted change
        // land before the rows are read.
        groups.getGroupView().getSegmentView(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Star"), rows(groups.getListView()));

        DzMainActivity home = Robolectric.buildActivity(DzMainActivity.class).setup().get();
        // The first back press leaves the main screen open, and the second one right after it
        // finishes the screen.
        home.performBack();
        assertFalse(home.isFinishing());
        home.performBack();
        assertTrue(home.isFinishing());
    }

    @Test
    public void helpScreenShowsTheHelpPageOfTheCloudInTheAppLanguage() throws Exception {
        CloudServer server = CloudTestSupport.startServer();
        // The page is published for language "en", which matches the query the help screen adds
        // under the default English locale of the test run.
        server.publishHelp("en", "<html><body>Loading tape</body></html>");

        DzHelpActivity.show(app, null);
        DzHelpActivity help = next(DzHelpActivity.class);
        assertEquals(app.getString(R.string.DzCommon_help), ((TextView) help.findViewById(R.id.title_mainname)).getText().toString());
        String url = shadowOf((WebView) help.findViewById(R.id.wv_agreement)).getLastLoadedUrl();
        // The loaded URL is dz_help_url followed by "?language=en". Opening that URL then reads
        // the published page back from the running server.
        assertEquals(app.getString(R.string.dz_help_url) + "?language=en", url);
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("<html><body>Loading tape</body></html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
