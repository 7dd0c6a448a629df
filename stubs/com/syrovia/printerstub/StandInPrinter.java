package com.syrovia.printerstub;

import com.syrovia.data.DataPackage;
import com.syrovia.data.PackageReader;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for a Bluetooth label printer (a device, not available here). It is not the printer's
 * firmware: it sits at the transport (the streams of an RFCOMM socket, e.g. Robolectric's
 * ShadowBluetoothSocket), reads the host's frames with the app's own PackageReader/DataPackage,
 * answers what DzPrinter asks at connect (printer info, cassette info), rebuilds each printed page
 * from the bitmap commands and answers the page end with success or with the failure a test set.
 * It declares RLE-C only (no RLE5/RLE6).
 */
public class StandInPrinter implements PackageReader.OnDataCallback {
    /**
     * A name that BluetoothUtils' serial rules accept (classic Bluetooth, 203 dpi).
     */
    public static final String NAME = "T1-125606789";
    public static final String ADDRESS = "00:11:22:33:44:55";

    public int dpi = 203;
    public int width = 384;
    public int softwareFlags = 0x80;
    public int darknessCount = 15;
    public int speedCount = 5;
    /**
     * Template ID of the label cassette, reported in the cassette info; null reports no cassette.
     */
    public String cassetteTemplateID = "BQ6013014853A";
    public int cassetteRibbonColor = 2;
    /**
     * What the next page end reports; OK prints the page.
     */
    public volatile IDzPrinter.PrintFailReason failure = IDzPrinter.PrintFailReason.OK;

    /**
     * Settings received (command code to last value), e.g. 0x43 darkness, 0x44 speed, 0x42 gap type.
     */
    public final int[] settings = new int[256];

    protected final List<Page> mPages = new ArrayList<>();
    protected InputStream mFromHost;
    protected OutputStream mToHost;
    protected Thread mThread;

    protected int mLineBytes;
    protected Page mPage;
    protected int mY;
    protected byte[] mLastLine;

    /**
     * A rebuilt page: one flag per dot, row by row.
     */
    public static class Page {
        public final int width, height;
        public final boolean[] dots;

        Page(int width, int height) {
            this.width = width;
            this.height = height;
            this.dots = new boolean[width * height];
        }

        public boolean isDark(int x, int y) {
            return x >= 0 && y >= 0 && x < width && y < height && dots[y * width + x];
        }

        public int darkCount() {
            int n = 0;
            for (boolean b : dots) if (b) ++n;
            return n;
        }
    }

    public StandInPrinter() {
        java.util.Arrays.fill(settings, -1);
    }

    /**
     * Starts serving: fromHost carries what the host writes, toHost what the host reads.
     */
    public void start(InputStream fromHost, OutputStream toHost) {
        mFromHost = fromHost;
        mToHost = toHost;
        mThread = new Thread(this::serve, "StandInPrinter");
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Drops the link, as when the printer is switched off.
     */
    public void disconnect() {
        try {
            mToHost.close();
        } catch (IOException ignored) {
        }
        try {
            mFromHost.close();
        } catch (IOException ignored) {
        }
    }

    public List<Page> getPages() {
        synchronized (mPages) {
            return new ArrayList<>(mPages);
        }
    }

    /**
     * Waits until count pages have been printed; false on timeout.
     */
    public boolean waitForPages(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mPages) {
            while (mPages.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                mPages.wait(left);
            }
        }
        return true;
    }

    protected void serve() {
        PackageReader reader = new PackageReader(DataPackage.HOST_TO_DEVICE_DATA_START, this);
        byte[] buf = new byte[1024];
        while (true) {
            int n;
            try {
                n = mFromHost.read(buf);
            } catch (IOException e) {
                // A pipe reports "broken" while the writing thread is between writes; a closed
                // pipe ends the loop.
                if (String.valueOf(e.getMessage()).contains("closed")) break;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    break;
                }
                continue;
            }
            if (n < 0) break;
            reader.feed(buf, 0, n);
        }
    }

    protected void reply(byte command, byte[] data) {
        try {
            mToHost.write(new DataPackage(command, data).toBytes(DataPackage.DEVICE_TO_HOST_DATA_START));
            mToHost.flush();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onReadCommand(String cmd) {
    }

    @Override
    public void onReadPackage(DataPackage pkg) {
        byte[] d = pkg.getData();
        switch (pkg.command & 0xFF) {
            case DzPrinter.CMD_GET_PRINTER_INFO:
                reply(pkg.command, printerInfo());
                break;

            case DzPrinter.CMD_GET_MANU_INFO:
                reply(pkg.command, cassetteInfo());
                break;

            case 0x42: case 0x43: case 0x44: case 0x47:
                settings[pkg.command & 0xFF] = d[0] & 0xFF;
                break;

            case 0x45:
                settings[0x45] = DataPackage.getEBV(d, 0);
                break;

            case 0x20: // job header: copies, separate-line flag
            case 0x25: // dot counts for the power limit
                break;

            case 0x27:
                mLineBytes = DataPackage.getEBV(d, 0);
                break;

            case 0x26:
                mPage = new Page(mLineBytes * 8, DataPackage.getEBV(d, 0));
                mY = 0;
                mLastLine = null;
                break;

            case 0x1B: // ESC J n
                if (d[0] == 0x4A) mY += d[1] & 0xFF;
                mLastLine = null;
                break;

            case 0x22:
                mY += DataPackage.getEBV(d, 0) + 1;
                mLastLine = null;
                break;

            case 0x21: { // EBV(repeat-1) EBV(first byte) bytes
                int repeat = DataPackage.getEBV(d, 0) + 1;
                int p = DataPackage.sizeEBV(d, 0);
                int start = DataPackage.getEBV(d, p);
                p += DataPackage.sizeEBV(d, p);
                byte[] line = line(start, d, p, d.length);
                for (int i = 0; i < repeat; i++) putLine(line);
                break;
            }

            case 0x2B: { // EBV(first byte) EBV(count) bytes
                int start = DataPackage.getEBV(d, 0);
                int p = DataPackage.sizeEBV(d, 0);
                p += DataPackage.sizeEBV(d, p);
                putLine(line(start, d, p, d.length));
                break;
            }

            case 0x29: { // RLE-C: byte <= 0xC0 literal, else (0xC0 | n) then the byte n times
                int p = DataPackage.sizeEBV(d, 0);
                byte[] line = new byte[mLineBytes];
                int x = 0;
                while (p < d.length && x < line.length) {
                    int b = d[p++] & 0xFF;
                    if (b > 0xC0) {
                        byte v = d[p++];
                        for (int i = 0; i < b - 0xC0 && x < line.length; i++) line[x++] = v;
                    } else {
                        line[x++] = (byte) b;
                    }
                }
                putLine(line);
                break;
            }

            case 0x2E: { // repeat the last line
                int repeat = DataPackage.getEBV(d, 0) + 1;
                for (int i = 0; i < repeat && mLastLine != null; i++) putLine(mLastLine);
                break;
            }

            case DzPrinter.CMD_PRINT_END:
                IDzPrinter.PrintFailReason result = failure;
                if (result == IDzPrinter.PrintFailReason.OK && mPage != null) {
                    synchronized (mPages) {
                        mPages.add(mPage);
                        mPages.notifyAll();
                    }
                }
                mPage = null;
                reply(DzPrinter.CMD_PRINT_END, new byte[]{(byte) result.ordinal()});
                break;
        }
    }

    protected byte[] line(int start, byte[] d, int from, int to) {
        byte[] line = new byte[mLineBytes];
        for (int i = from; i < to && start + i - from < line.length; i++) line[start + i - from] = d[i];
        return line;
    }

    protected void putLine(byte[] line) {
        mLastLine = line;
        if (mPage != null && mY < mPage.height) {
            for (int x = 0; x < mPage.width; x++) {
                if ((line[x >> 3] & (0x80 >> (x & 7))) != 0) mPage.dots[mY * mPage.width + x] = true;
            }
        }
        ++mY;
    }

    /**
     * Printer info as DzPrinter reads it: type, dpi, width, software flags, darkness and speed
     * levels, hardware and peripheral flags, then zero-terminated version strings.
     */
    protected byte[] printerInfo() {
        byte[] strings = "1.0\0001.0\000StandIn\000T1\000\000\000".getBytes(StandardCharsets.US_ASCII);
        byte[] bs = new byte[13 + strings.length];
        bs[0] = 1;
        bs[1] = (byte) (dpi >> 8);
        bs[2] = (byte) dpi;
        bs[3] = (byte) (width >> 8);
        bs[4] = (byte) width;
        bs[5] = (byte) (softwareFlags >> 8);
        bs[6] = (byte) softwareFlags;
        bs[7] = (byte) darknessCount;
        bs[8] = (byte) speedCount;
        System.arraycopy(strings, 0, bs, 13, strings.length);
        return bs;
    }

    /**
     * Cassette info in the layout PrinterManuInfo.parseData reads (after the command byte): one
     * 64-byte consumable block, big-endian numbers.
     */
    protected byte[] cassetteInfo() {
        byte[] bs = new byte[6 + (cassetteTemplateID == null ? 0 : 65)];
        bs[0] = 0x22;                       // version 1, type 2
        bs[1] = 'U';
        bs[2] = '9';                        // product code
        bs[5] = 0x12;                       // numbers are big-endian
        if (cassetteTemplateID != null) {
            int b = 6;
            bs[b] = 64;                     // block length
            bs[b + 6] = (byte) (cassetteRibbonColor & 0x1F);
            bs[b + 20] = 'U';
            bs[b + 21] = '9';
            byte[] id = cassetteTemplateID.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(id, 0, bs, b + 24, Math.min(id.length, 20));
            bs[b + 49] = (byte) 300;        // total pages (low byte; 300 = 0x012C)
            bs[b + 48] = 0x01;
            bs[b + 52] = 0x01;              // width 40.0 mm
            bs[b + 53] = (byte) 0x90;
            bs[b + 54] = 0x01;              // height 30.0 mm
            bs[b + 55] = 0x2C;
            bs[b + 56] = (3 << 3) | 2;      // gap 3 mm, type gap
        }
        return bs;
    }
}
