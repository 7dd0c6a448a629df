/*
 * Checks the byte-level framing helpers: EBV number encoding in DataPackage, stream parsing in
 * PackageReader and chunked storage in PackageBuffer.PackageBufferList. The reader case builds one
 * stream out of several frame kinds plus a text line ending in a newline. It feeds that stream one
 * byte at a time, so every frame has to be put back together across calls.
 */
package com.syrovia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The frame rules the printer link rests on: EBV values, frames and their parsing.
 */
public class DataPackageTest {

    /**
     * Encodes v into a scratch buffer with pushEBV and returns only the count of bytes it reports
     * writing; two bytes hold every value used here.
     */
    private static byte[] ebv(int v) {
        byte[] bs = new byte[2];
        int n = DataPackage.pushEBV(bs, 0, v);
        byte[] res = new byte[n];
        System.arraycopy(bs, 0, res, 0, n);
        return res;
    }

    @Test
    public void ebvUsesOneByteBelow0xC0AndTwoUpTo0x3FFF() {
        // 0xBF still fits in one byte, 0xC0 is the first value that needs two, and 0x3FFF fills
        // both.
        assertArrayEquals(new byte[]{(byte) 0xBF}, ebv(0xBF));
        // The two-byte form sets the top two bits on the high byte: 0xC0 | 0x00 = 0xC0, then the
        // low byte 0xC0; for 0x3FFF, 0xC0 | 0x3F = 0xFF, then 0xFF.
        assertArrayEquals(new byte[]{(byte) 0xC0, (byte) 0xC0}, ebv(0xC0));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, ebv(0x3FFF));
        // BitmapPackage's dot-count placeholder (0x4000 + n) always takes two bytes, so it can be
        // patched in place, and it reads back as n.
        byte[] placeholder = ebv(0x4000 + 5);
        // Only 14 bits fit in the two-byte form, so the 0x4000 bit is lost and 0x4005 reads back
        // as 5.
        assertEquals(2, placeholder.length);
        assertEquals(5, DataPackage.getEBV(placeholder, 0));
        assertEquals(0x1234, DataPackage.getEBV(ebv(0x1234), 0));
    }

    @Test
    public void readerSplitsAStreamBackIntoThePackages() {
        byte[] big = new byte[200];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        byte S = DataPackage.HOST_TO_DEVICE_DATA_START;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first four bytes of this frame go into the stream, and they must still parse as
        // command 0x43 with the single data byte 7.
        out.write(new DataPackage((byte) 0x43, (byte) 7).toBytes(), 0, 3 + 1);
        byte[] b = new DataPackage((byte) 0x21, big).toBytes();
        out.write(b, 0, b.length);
        // The line data comes back whole, as 2, 3, 1, 2, 3.
        out.write(new byte[]{S, 0x2B, 2, 3, 1, 2, 3}, 0, 7);        // line: start 2, 3 bytes
        out.write(new byte[]{S, 0x2E, (byte) 0xC1, 0x00}, 0, 4);    // repeat 0x100 + 1 times
        out.write(new byte[]{0x1B, 0x4A, 9}, 0, 3);                 // ESC J 9
        out.write(new byte[]{S, 0x29, 2, (byte) 0xC5, 0x11}, 0, 5); // RLE-C
        out.write("OK\n".getBytes(), 0, 3);
        byte[] stream = out.toByteArray();

        List<DataPackage> pkgs = new ArrayList<>();
        List<String> cmds = new ArrayList<>();
        PackageReader reader = new PackageReader(S, new PackageReader.OnDataCallback() {
            @Override
            public void onReadPackage(DataPackage pkg) {
                pkgs.add(pkg);
            }

            @Override
            public void onReadCommand(String cmd) {
                cmds.add(cmd);
            }
        });
        // Feeding one byte per call makes the reader carry every partly read frame over to the
        // next call.
        for (byte x : stream) reader.feed(new byte[]{x}, 0, 1);

        // Five frames begin with the start byte and one with ESC; the OK line is not counted as a
        // package.
        assertEquals(6, pkgs.size());
        assertEquals(0x43, pkgs.get(0).command);
        assertArrayEquals(new byte[]{7}, pkgs.get(0).getData());
        assertArrayEquals(big, pkgs.get(1).getData());
        assertArrayEquals(new byte[]{2, 3, 1, 2, 3}, pkgs.get(2).getData());
        // The repeat count C1 00 reads as (0x01 << 8) | 0x00 = 0x100.
        assertEquals(0x100, DataPackage.getEBV(pkgs.get(3).getData(), 0));
        // The ESC frame keeps J and its argument 9 as its data.
        assertArrayEquals(new byte[]{0x4A, 9}, pkgs.get(4).getData());
        assertArrayEquals(new byte[]{2, (byte) 0xC5, 0x11}, pkgs.get(5).getData());
        // The text line reaches onReadCommand without its newline.
        assertEquals("OK", cmds.get(0));
    }

    @Test
    public void bufferListKeepsPackagesInOrderAcrossChunks() {
        PackageBuffer.PackageBufferList list = new PackageBuffer.PackageBufferList();
        byte[] pkg = new byte[1000];
        // Ten 1000-byte packages, each with its first byte set to its index, 10000 bytes in all.
        for (int i = 0; i < 10; i++) {
            pkg[0] = (byte) i;
            list.push(pkg, pkg.length);
        }
        assertEquals(10, list.packageCount());
        assertEquals(10000, list.totalLength());
        int n = 0;
        for (PackageBuffer buffer : list.buffers()) {
            // Steps through every buffer in 1000-byte strides; the first bytes must read 0 to 9,
            // in the order pushed, across all buffers.
            for (int pos = 0; pos < buffer.getBufLen(); pos += 1000) assertEquals(n++, buffer.getBuffer()[pos]);
        }
        assertEquals(10, n);
    }
}
