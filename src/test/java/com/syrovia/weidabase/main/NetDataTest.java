/*
 * Serves a fixed JSON body from a local HttpServer on a free port, fills the network data screen's
 * name, address and map fields, and confirms, which hands the listener a path. That path is loaded
 * as a DzExcel of type NETDATA, and its first sheet is read by header name against the rows the
 * body's list supplies. The server is stopped in finally, whether or not an assertion fails.
 */
package com.syrovia.weidabase.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.syrovia.common.DzApplication;
import com.syrovia.excel.DzExcel;
import com.syrovia.view.DzActivity;
import com.syrovia.weidabase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A network data link is created, then its rows are read from the address it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DzApplication.class)
public class NetDataTest {
    /**
     * Receives the value passed to onOk; the test reads it as the path of the saved link.
     */
    private Object result;

    @Test
    public void linkIsCreatedAndItsRowsAreRead() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reports for the URL below.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The list holds a null, then Apple with a price, then Pear with no Price; the checks find
        // Apple's price in row 1 and Pear in row 2.
        byte[] body = "{\"data\":{\"list\":[null,{\"Name\":\"Apple\",\"Price\":\"3\"},{\"Name\":\"Pear\"}]}}".getBytes(StandardCharsets.UTF_8);
        http.createContext("/goods", ex -> {
            // The declared length matches the body exactly, and the exchange is closed once the
            // body is written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            NetDataSettingActivity.show(DzApplication.getContext(), null, new DzActivity.OnProgressListener() {
                @Override
                public void onOk(Activity activity, Object value) {
                    result = value;
                }
            });
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            NetDataSettingActivity screen = Robolectric.buildActivity(NetDataSettingActivity.class, next).setup().get();
            ((EditText) screen.findViewById(R.id.edit_net_data_name)).setText("Goods");
            ((EditText) screen.findViewById(R.id.edit_net_data_host)).setText("http://localhost:" + http.getAddress().getPort() + "/goods");
            ((EditText) screen.findViewById(R.id.edit_net_data_map)).setText("data,list");
            // With the map "data,list", the screen follows data and then list to reach the rows;
            // confirming calls onOk before returning, since result is checked next with no looper
            // idling.
            screen.onTitleOptionClick(null);

            assertNotNull(result);
            DzExcel excel = DzExcel.loadFile((String) result, false);
            assertEquals(DzExcel.Type.NETDATA, excel.fileType);
            DzExcel.DzSheet sheet = excel.getFirstSheet();
            // getText takes a column one past the header's index, hence the +1.
            int name = sheet.headers.indexOf("Name") + 1, price = sheet.headers.indexOf("Price") + 1;
            assertEquals("Pear", sheet.getText(2, name));
            assertEquals("3", sheet.getText(1, price));
            // Pear has no Price field, and the sheet reads it back as an empty string.
            assertEquals("", sheet.getText(2, price));
        } finally {
            http.stop(0);
        }
    }
}
