/*
 * Models one command packet and converts between packet objects and bytes. A packet built from a
 * command and data is framed by toBytes(byte) as start byte, command, EBV length and data; one
 * wrapped through obtain keeps its framed bytes, which toBytes returns unchanged, and the
 * constructor only splits out command and data. The static EBV helpers encode and decode lengths
 * and are also used by PackageReader.
 */
package com.syrovia.data;

import com.syrovia.printer.DzPrinter;

/**
 * 一个命令数据包。
 * <p>普通数据包的格式为：起始字节、命令字节、数据长度（EBV）、数据。
 * <p>超级位图命令（见 {@link PackageReader#getImplicitLength}）的数据包由调用者直接构造（{@link #obtain}），
 * 其数据长度由命令自身的字段决定，没有单独的长度字段；ESC命令（如 1B 4A n）不带起始字节。
 * <p>EBV（可扩展的字节值）：小于0xC0的值占1个字节；否则占2个字节，第1个字节为 0xC0 | 高6位，第2个字节为低8位，
 * 最大值为0x3FFF，更大的值只保留低14位。
 */
public class DataPackage {
    /**
     * 主机发往设备的数据包起始字节
     */
    public static final byte HOST_TO_DEVICE_DATA_START = 0x1F;
    /**
     * 设备发往主机的数据包起始字节
     */
    public static final byte DEVICE_TO_HOST_DATA_START = 0x1E;
    /**
     * EBV能表示的最大值
     */
    public static final int MAX_EBV = 0x3FFF;

    /**
     * 命令字节
     */
    public final byte command;
    /**
     * 数据（不包括起始字节、命令字节与长度）
     */
    protected final byte[] mData;
    /**
     * 由 {@link #obtain} 得到的原始数据包，非null时 {@link #toBytes()} 直接返回它。
     */
    protected final byte[] mRaw;

    /**
     * 是否使用新的数据包格式（支持 ESC J 走纸及超级位图命令）。
     */
    public static boolean isNewPackageStart() {
        return !DzPrinter.getSupportOldPackage();
    }

    /**
     * 在 buf 的 pos 位置写入一个EBV，返回写入后的位置。
     */
    public static int pushEBV(byte[] buf, int pos, int v) {
        // E.g. 0xBF takes one byte; 0x1234 becomes 0xD2 0x34 (0xC0 | 0x12, then 0x34); 0x4000
        // becomes 0xC0 0x00 and reads back as 0; any negative v takes the two-byte form.
        if (v >= 0 && v < 0xC0) {
            buf[pos++] = (byte) v;
        } else {
            buf[pos++] = (byte) (0xC0 | ((v >>> 8) & 0x3F));
            buf[pos++] = (byte) v;
        }
        return pos;
    }

    /**
     * 读取 buf 中 pos 位置的EBV的值。
     */
    public static int getEBV(byte[] buf, int pos) {
        int b = buf[pos] & 0xFF;
        if (b < 0xC0) return b;
        // Inverse of pushEBV: 0xD2 0x34 gives (0x12 << 8) | 0x34 = 0x1234; the caller must make
        // sure the second byte exists.
        return ((b & 0x3F) << 8) | (buf[pos + 1] & 0xFF);
    }

    /**
     * 由 buf 中 pos 位置的第一个字节得到EBV所占的字节数。
     */
    public static int sizeEBV(byte[] buf, int pos) {
        return (buf[pos] & 0xFF) < 0xC0 ? 1 : 2;
    }

    /**
     * 数值 v 编码为EBV时所占的字节数。
     */
    public static int sizeEBV(int v) {
        return v >= 0 && v < 0xC0 ? 1 : 2;
    }

    /**
     * 用已经构造好的原始数据包（起始字节、命令……，或者ESC命令）得到数据包对象。
     */
    public static DataPackage obtain(byte[] raw) {
        return obtain(raw, raw.length);
    }

    public static DataPackage obtain(byte[] raw, int len) {
        // Copies the first len bytes, so later changes to raw do not reach the packet.
        byte[] bs = new byte[len];
        System.arraycopy(raw, 0, bs, 0, len);
        return new DataPackage(bs);
    }

    protected DataPackage(byte[] raw) {
        this.mRaw = raw;
        // A lone start byte does not count as framed: it becomes the command with empty data.
        boolean started = raw.length > 1 && (raw[0] == HOST_TO_DEVICE_DATA_START || raw[0] == DEVICE_TO_HOST_DATA_START);
        this.command = raw.length == 0 ? 0 : started ? raw[1] : raw[0];
        // Data skips start byte and command when framed, only the command when not (e.g. 1B 4A n
        // gives command 0x1B and data 4A n); empty raw gives command 0 and empty data.
        int from = raw.length == 0 ? 0 : started ? 2 : 1;
        this.mData = new byte[raw.length - from];
        System.arraycopy(raw, from, mData, 0, mData.length);
    }

    public DataPackage(byte cmd) {
        this(cmd, new byte[0]);
    }

    public DataPackage(byte cmd, byte b1) {
        this(cmd, new byte[]{b1});
    }

    public DataPackage(byte cmd, byte b1, byte b2) {
        this(cmd, new byte[]{b1, b2});
    }

    public DataPackage(byte cmd, byte b1, byte b2, byte b3) {
        this(cmd, new byte[]{b1, b2, b3});
    }

    public DataPackage(byte cmd, byte[] data) {
        this.command = cmd;
        // The array is kept as given, not copied; null becomes empty data.
        this.mData = data == null ? new byte[0] : data;
        this.mRaw = null;
    }

    /**
     * @param isEBV 为true时数据为 v 的EBV编码，否则为 v 的2个字节（高字节在前）。
     */
    public DataPackage(byte cmd, short v, boolean isEBV) {
        this(cmd, encodeShort(v, isEBV));
    }

    /**
     * 数据由 a[aFrom, aTo) 与 b[bFrom, bTo) 两段连接而成。
     */
    public DataPackage(byte cmd, byte[] a, int aFrom, int aTo, byte[] b, int bFrom, int bTo) {
        this(cmd, concat(a, aFrom, aTo, b, bFrom, bTo));
    }

    protected static byte[] encodeShort(short v, boolean isEBV) {
        if (isEBV) {
            byte[] bs = new byte[2];
            // Uses the unsigned 16-bit value, so -1 becomes 0xFFFF and is written as 0xFF 0xFF,
            // which reads back as 0x3FFF; a one-byte result is trimmed to length 1.
            int len = pushEBV(bs, 0, v & 0xFFFF);
            if (len == 2) return bs;
            return new byte[]{bs[0]};
        }
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    protected static byte[] concat(byte[] a, int aFrom, int aTo, byte[] b, int bFrom, int bTo) {
        byte[] bs = new byte[(aTo - aFrom) + (bTo - bFrom)];
        System.arraycopy(a, aFrom, bs, 0, aTo - aFrom);
        System.arraycopy(b, bFrom, bs, aTo - aFrom, bTo - bFrom);
        return bs;
    }

    public byte getCommand() {
        return command;
    }

    /**
     * 数据包的数据部分（不包括起始字节、命令字节及长度）。
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * 主机发往设备的完整数据包。
     */
    public byte[] toBytes() {
        // A copy, so callers may modify the result without changing the packet.
        if (mRaw != null) return mRaw.clone();
        return toBytes(HOST_TO_DEVICE_DATA_START);
    }

    /**
     * 以指定的起始字节生成完整的普通数据包。
     */
    public byte[] toBytes(byte start) {
        // Sized for the longest frame (start, command, two-byte EBV); when the EBV takes one byte
        // the array is trimmed, e.g. 3 data bytes give 1F cmd 03 d0 d1 d2, 6 bytes instead of 7.
        byte[] bs = new byte[4 + mData.length];
        bs[0] = start;
        bs[1] = command;
        int pos = pushEBV(bs, 2, mData.length);
        System.arraycopy(mData, 0, bs, pos, mData.length);
        if (pos + mData.length == bs.length) return bs;
        byte[] res = new byte[pos + mData.length];
        System.arraycopy(bs, 0, res, 0, res.length);
        return res;
    }

    /**
     * 应答报文：命令字节后接数据。
     */
    public byte[] toResponse() {
        // Command then data, with no start byte or length field, e.g. 2 data bytes give 3 bytes.
        byte[] bs = new byte[1 + mData.length];
        bs[0] = command;
        System.arraycopy(mData, 0, bs, 1, mData.length);
        return bs;
    }

    @Override
    public String toString() {
        return String.format("DataPackage [command=0x%02X, length=%d]", command & 0xFF, mData.length);
    }
}
