/*
 * Connects the app's DzPrinter through Robolectric's Bluetooth shadows to a StandInPrinter that
 * reads what the app writes to the RFCOMM socket and answers back. The tests then print generated
 * bitmaps and compare the pages StandInPrinter recorded, dot by dot. The static helpers are shared
 * with the other test classes and need this order: pairPrinter, then DzPrinterManager.init
 * (pairStandIn does both), then connect. Print outcomes arrive on callback and are queued in
 * results, which nextResult polls. tearDown disconnects the DzPrinter singleton so each test
 * starts disconnected.
 */
package com.syrovia.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.DzBitmap;
import com.syrovia.data.DzPrinterInfo;
import com.syrovia.data.PrinterManuInfo;
import com.syrovia.manager.DzPrinterManager;
import com.syrovia.printerstub.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Printing through the app's own printer classes to the stand-in printer behind Robolectric's
 * Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobTest {
    /**
     * Replaced for each test by setUp, so pages and settings never carry over between tests.
     */
    private StandInPrinter printer;
    /**
     * The capacity is 8, and add throws IllegalStateException once the queue is full. Each test
     * reads no more than two entries.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(8);
    /**
     * Start is dropped, so every queued entry is a final outcome. Each entry holds progress and
     * cookie, and on failure the cookie carries the PrintFailReason, as
     * outOfPaperIsReportedAndNothingPrinted asserts.
     */
    private final IDzPrinter.IActionCallback callback = (progress, cookie) -> {
        if (progress != IDzPrinter.GeneralProgress.Start) results.add(new Object[]{progress, cookie});
    };

    @Before
    public void setUp() throws Exception {
        printer = pairStandIn();
    }

    /**
     * Bluetooth on, the stand-in printer and a headset paired, the printer manager started.
     */
    public static StandInPrinter pairStandIn() throws Exception {
        // Pairing comes first so the bonded devices exist when the manager starts. The printer
        // directory is created under the files dir and passed with a trailing separator, and
        // lastPrinterIsReconnectedOnStart reuses that same path.
        StandInPrinter printer = pairPrinter();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "printer");
        dir.mkdirs();
        DzPrinterManager.init(RuntimeEnvironment.getApplication(), dir.getPath() + File.separator);
        return printer;
    }

    /**
     * Bluetooth on, the stand-in printer and a headset paired.
     */
    public static StandInPrinter pairPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The connect and scan permissions are granted so the Bluetooth calls the app makes are
        // not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(StandInPrinter.ADDRESS);
        shadowOf(device).setName(StandInPrinter.NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // A second bonded device whose name is not a printer name. connect expects one printer
        // listed, and the discovery test expects one found, so this device must be filtered out.
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(device, headset)));

        return attachPrinter(device);
    }

    /**
     * Puts a fresh stand-in printer behind the RFCOMM socket the device hands out.
     */
    static StandInPrinter attachPrinter(BluetoothDevice device) throws Exception {
        // StandInPrinter takes the shadow socket's output sink, which holds what the app writes,
        // and its input feeder, which is where its replies go.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
        StandInPrinter printer = new StandInPrinter();
        printer.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return printer;
    }

    @After
    public void tearDown() {
        // DzPrinter is a singleton, so without this a connection would carry into the next test.
        DzPrinter.getInstance().disconnect();
    }

    public static void connect() {
        List<DzPrinterInfo> printers = DzPrinterInfo.getAllPrinterInfos();
        // One entry, not two, because the headset's name does not pass the printer name rules.
        assertEquals(1, printers.size());
        assertEquals(StandInPrinter.NAME, printers.get(0).getShownName());
        assertTrue(DzPrinterManager.connect(printers.get(0), DzPrinterManager.DzConnectCause.Manual));
        // connect only reports that the request was accepted. Reaching Connected happens
        // asynchronously, so the helper waits up to 5 s for it.
        assertTrue(DzPrinter.getInstance().waitPrinterState(IDzPrinter.PrinterState.Connected, 5000));
    }

    /**
     * A label-like bitmap: white, a black frame, a bar and a block off centre (not symmetric).
     */
    private static Bitmap label() {
        // The frame is 3 pixels wide. The bar covers rows 20 to 29 and columns 10 to 149. The
        // block covers x 20 to 59 and y 50 to 99, dark where (x+y)%3 is not 0: (20,50) gives
        // 70%3=1, dark, while (21,51) gives 72%3=0, white. The bar makes it asymmetric: (10,25) is
        // dark but its mirror (189,25) is white.
        int w = 200, h = 120;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean dark = x < 3 || y < 3 || x >= w - 3 || y >= h - 3 || (y >= 20 && y < 30 && x >= 10 && x < 150) || (x >= 20 && x < 60 && y >= 50 && y < 100 && (x + y) % 3 != 0);
                pixels[y * w + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The print parameters as PrintSettingActivity builds them.
     */
    public static Bundle params(boolean mirror) {
        // These keys are what the print call reads from the bundle.
        // printsTwoCopiesThatMatchTheLabel checks that the printer stored the density, speed, gap
        // type and gap length values given here.
        Bundle param = new Bundle();
        param.putInt("PRINT_DENSITY", 3);
        param.putInt("PRINT_SPEED", 1);
        param.putBoolean("ANTI_COLOR", false);
        param.putBoolean("HOR_FLIP", mirror);
        param.putInt("PRINT_DIRECTION", 0);
        param.putInt("GAP_TYPE", 2);
        param.putInt("HORIZONTAL_OFFSET_01MM", 0);
        param.putInt("VERTICAL_OFFSET_01MM", 0);
        param.putInt("GAP_LENGTH_01MM", 300);
        return param;
    }

    /**
     * The page must be exactly the bitmap's size. When mirror is true, page column x is compared
     * with bitmap column width-1-x, so with width 200, x=0 reads column 199. A bitmap dot counts
     * as dark when its gray value is below 0xC0 (192).
     */
    public static void assertPageMatches(Bitmap label, StandInPrinter.Page page, boolean mirror) {
        assertEquals(label.getWidth(), page.width);
        assertEquals(label.getHeight(), page.height);
        for (int y = 0; y < page.height; y++) {
            for (int x = 0; x < page.width; x++) {
                int sx = mirror ? label.getWidth() - 1 - x : x;
                boolean dark = DzBitmap.toGray(label.getPixel(sx, y)) < 0xC0;
                assertEquals("dot " + x + "," + y, dark, page.isDark(x, y));
            }
        }
    }

    /**
     * Waits up to 10 s for the next final outcome; a null means no callback came.
     */
    private Object[] nextResult() throws InterruptedException {
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no print result", r);
        return r;
    }

    @Test
    public void printsTwoCopiesThatMatchTheLabel() throws Exception {
        connect();
        assertEquals(StandInPrinter.NAME, DzPrinterManager.getCurrPrinter().getShownName());
        // Checks the printer parameter that DzPrinter holds after connecting.
        assertEquals(15, DzPrinter.getInstance().getPrinterParam().darknessCount);

        Bitmap label = label();
        // Each copy is its own print call, and its Success is awaited before the next starts.
        for (int copy = 0; copy < 2; copy++) {
            assertTrue(DzPrinter.getInstance().print(label, params(false), callback));
            assertEquals(IDzPrinter.GeneralProgress.Success, nextResult()[0]);
        }

        List<StandInPrinter.Page> pages = printer.getPages();
        assertEquals(2, pages.size());
        for (StandInPrinter.Page page : pages) assertPageMatches(label, page, false);
        // The expected values 3, 1, 2 and 300 are the density, speed, gap type and gap length that
        // params(false) puts in the bundle.
        assertEquals(3, printer.settings[0x43]);
        assertEquals(1, printer.settings[0x44]);
        assertEquals(2, printer.settings[0x42]);
        assertEquals(300, printer.settings[0x45]);
    }

    @Test
    public void mirrorFlipsThePage() throws Exception {
        connect();
        Bitmap label = label();
        assertTrue(DzPrinter.getInstance().print(label, params(true), callback));
        assertEquals(IDzPrinter.GeneralProgress.Success, nextResult()[0]);
        assertPageMatches(label, printer.getPages().get(0), true);
    }

    @Test
    public void outOfPaperIsReportedAndNothingPrinted() throws Exception {
        connect();
        // Set after connect, so the connection itself succeeds and only the print fails.
        printer.failure = IDzPrinter.PrintFailReason.No_Paper;
        // print still returns true here, because the failure comes later through the callback.
        assertTrue(DzPrinter.getInstance().print(label(), params(false), callback));
        Object[] r = nextResult();
        assertEquals(IDzPrinter.GeneralProgress.Failed, r[0]);
        assertEquals(IDzPrinter.PrintFailReason.No_Paper, r[1]);
        assertTrue(printer.getPages().isEmpty());
        // After the failed job the printer must return to Connected rather than stay busy or
        // disconnect.
        assertTrue(DzPrinter.getInstance().waitPrinterState(IDzPrinter.PrinterState.Connected, 2000));
    }

    @Test
    public void printerDisconnectEndsTheConnection() throws Exception {
        connect();
        // StandInPrinter ends the link from its side. After that, print returns false at once
        // instead of reporting through the callback.
        printer.disconnect();
        assertTrue(DzPrinter.getInstance().waitPrinterState(IDzPrinter.PrinterState.Disconnected, 5000));
        assertTrue(DzPrinterManager.isCurrPrinterDisconnected());
        assertFalse(DzPrinter.getInstance().print(label(), params(false), callback));
    }

    @Test
    public void connectReportsTheCassette() throws Exception {
        BlockingQueue<Message> messages = new ArrayBlockingQueue<>(4);
        // The handler runs on the main looper, so messages only arrive while the test idles that
        // looper in the loop below.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because Android recycles the original
                // after handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        DzPrinterManager.piManuInfoChanged.registerReceiver(handler);
        try {
            connect();
            long end = System.currentTimeMillis() + 5000;
            while (messages.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Message msg = messages.poll();
            assertNotNull(msg);
            assertEquals(81, msg.what);
            PrinterManuInfo info = (PrinterManuInfo) msg.obj;
            assertEquals("U9", info.product);
            // These consumable values are the ones StandInPrinter reports for its cassette.
            assertEquals("BQ6013014853A", info.consumables.get(0).templateID);
            assertEquals(2, info.consumables.get(0).ribbonColor);
            assertEquals(40.0, info.consumables.get(0).pageWidth, 0.01);
        } finally {
            // piManuInfoChanged is static, so unregistering in finally keeps a failed test's
            // handler from receiving messages in later tests.
            DzPrinterManager.piManuInfoChanged.unregisterReceiver(handler);
        }
    }

    @Test
    public void searchListsThePairedPrinterOnly() throws Exception {
        BlockingQueue<Message> messages = new ArrayBlockingQueue<>(8);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        DzPrinterManager.discoveryListeners.add(handler);
        try {
            // Two devices are bonded; a single main looper idle delivers the results, and only the
            // printer-named one must be reported.
            assertTrue(PrinterManager.getInstance().startDiscovery(IDzPrinter.AddressType.DUAL));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, messages.size());
            Message msg = messages.poll();
            assertEquals(DzPrinterManager.MSG_PRINTER_FOUND, msg.what);
            assertEquals(StandInPrinter.NAME, ((com.syrovia.printer.discovery.PrinterAddress) msg.obj).deviceName);
        } finally {
            // Cancelling and removing the listener in finally keeps the static listener list and
            // discovery state clean for the next test.
            PrinterManager.getInstance().cancel(PrinterManager.CANCEL_DISCOVERY);
            DzPrinterManager.discoveryListeners.remove(handler);
        }
    }

    @Test
    public void lastPrinterIsReconnectedOnStart() throws Exception {
        // The first connect records the printer as the last one used; the disconnect then stands
        // for the app being closed.
        connect();
        DzPrinter.getInstance().disconnect();

        // The app starts again: the saved printer list is read and the printer is on again.
        Application app = RuntimeEnvironment.getApplication();
        // The device shadows are reset and a fresh StandInPrinter is attached to the same address,
        // so the reconnect talks to a new printer with no recorded pages.
        ShadowBluetoothDevice.reset();
        printer = attachPrinter(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInPrinter.ADDRESS));
        // init reads the printer directory that the first connect wrote, which is how
        // connectLastPrinter finds the address.
        DzPrinterManager.init(app, new File(app.getFilesDir(), "printer").getPath() + File.separator);
        assertTrue(DzPrinterManager.connectLastPrinter(null));
        assertTrue(DzPrinter.getInstance().waitPrinterState(IDzPrinter.PrinterState.Connected, 5000));
        assertEquals(StandInPrinter.ADDRESS, DzPrinterInfo.getLastPrinterInfo().mDeviceAddress);
    }
}
