/*
 * Turns a byte stream arriving in arbitrary chunks into packet and text-command callbacks. feed
 * appends each chunk to mPending and calls parse from the front until it reports an incomplete
 * item, keeping the rest for the next feed. parse chooses the form by the first byte, and
 * getImplicitLength gives the data length of commands whose length follows from their own fields.
 */
package com.syrovia.data;

/**
 * 把收到的字节流解析成数据包（{@link DataPackage}）。
 * <p>以起始字节开头的是数据包；超级位图命令的长度由其字段决定（{@link #getImplicitLength}），其余命令带长度字段；
 * 以 ESC（0x1B）开头的是ESC命令；其它的字节按文本行（以回车或换行结束）作为命令字符串处理。
 * <p>数据不完整时保留下来，等后续数据到达后继续解析。
 */
public class PackageReader {
    /**
     * 解析结果的回调。
     */
    public interface OnDataCallback {
        void onReadPackage(DataPackage pkg);

        void onReadCommand(String cmd);
    }

    protected final byte mStart;
    protected final OnDataCallback mCallback;
    protected byte[] mPending = new byte[256];
    protected int mPendingLen;

    /**
     * @param start 数据包的起始字节，见 {@link DataPackage#HOST_TO_DEVICE_DATA_START}、{@link DataPackage#DEVICE_TO_HOST_DATA_START}
     */
    public PackageReader(byte start, OnDataCallback callback) {
        this.mStart = start;
        this.mCallback = callback;
    }

    /**
     * 超级位图命令在命令字节之后的长度，依据 buf[pos] 开始的字段计算；数据不足时返回 -1；不是超级位图命令时返回 -2。
     */
    public static int getImplicitLength(byte command, byte[] buf, int pos, int end) {
        switch (command) {
            case 0x2E: // 重复行：EBV(重复次数-1)
                if (pos >= end) return -1;
                return DataPackage.sizeEBV(buf, pos);
            case 0x2B: { // 打印行：EBV(起始字节) EBV(字节数) 数据
                if (pos >= end) return -1;
                int n1 = DataPackage.sizeEBV(buf, pos);
                // Both EBVs must be complete; e.g. 05 03 a b c gives n1 = 1, n2 = 1 and 3 data
                // bytes, so 5.
                if (pos + n1 >= end || pos + n1 + DataPackage.sizeEBV(buf, pos + n1) > end) return -1;
                int n2 = DataPackage.sizeEBV(buf, pos + n1);
                return n1 + n2 + DataPackage.getEBV(buf, pos + n1);
            }
            case 0x29: // RLE-C：EBV(字节数) 数据
            case 0x2C: // RLE5：EBV(编码个数) 数据
            case 0x2D:
            case 0x3C: // RLE6：EBV(编码个数) 数据
            case 0x3D: {
                if (pos >= end) return -1;
                int n = DataPackage.sizeEBV(buf, pos);
                if (pos + n > end) return -1;
                int v = DataPackage.getEBV(buf, pos);
                int bits = command == 0x29 ? 8 : (command == 0x2C || command == 0x2D) ? 5 : 6;
                // Length field plus packed bits rounded up to whole bytes: for 0x2C with count 10,
                // 1 + (50 + 7) / 8 = 8.
                return n + (v * bits + 7) / 8;
            }
        }
        return -2;
    }

    /**
     * 加入收到的数据并解析出其中完整的数据包。
     */
    public synchronized void feed(byte[] buf, int off, int len) {
        // Grows by doubling, or to the exact need when a chunk is larger than that.
        if (mPendingLen + len > mPending.length) {
            byte[] bs = new byte[Math.max(mPending.length * 2, mPendingLen + len)];
            System.arraycopy(mPending, 0, bs, 0, mPendingLen);
            mPending = bs;
        }
        System.arraycopy(buf, off, mPending, mPendingLen, len);
        mPendingLen += len;

        int pos = 0;
        while (pos < mPendingLen) {
            int used = parse(mPending, pos, mPendingLen);
            // parse returns 0 on an incomplete item; callbacks run while this reader's lock is
            // held.
            if (used <= 0) break;
            pos += used;
        }
        // Unparsed bytes move to the front to be completed by the next feed.
        System.arraycopy(mPending, pos, mPending, 0, mPendingLen - pos);
        mPendingLen -= pos;
    }

    /**
     * 解析一个数据包，返回用掉的字节数，数据不完整时返回0。
     */
    protected int parse(byte[] bs, int pos, int end) {
        byte b = bs[pos];
        if (b == mStart) {
            if (pos + 2 > end) return 0;
            byte cmd = bs[pos + 1];
            int dataPos = pos + 2;
            int len = getImplicitLength(cmd, bs, dataPos, end);
            if (len == -2) {
                // Commands without an implicit length carry an EBV length: with start 1E, 1E 10 02
                // aa bb gives 2 data bytes and consumes 5.
                if (dataPos >= end || dataPos + DataPackage.sizeEBV(bs, dataPos) > end) return 0;
                len = DataPackage.getEBV(bs, dataPos);
                dataPos += DataPackage.sizeEBV(bs, dataPos);
            }
            if (len < 0 || dataPos + len > end) return 0;
            byte[] data = new byte[len];
            System.arraycopy(bs, dataPos, data, 0, len);
            // For implicit-length commands the data still includes their EBV fields, unlike the
            // length-prefixed form.
            mCallback.onReadPackage(new DataPackage(cmd, data));
            return dataPos + len - pos;
        }
        if (b == 0x1B) {
            // ESC J n：走纸n行
            if (pos + 3 > end) return 0;
            // Always 3 bytes, ESC and two more, stored as command 0x1B with those two as data.
            mCallback.onReadPackage(new DataPackage(b, bs[pos + 1], bs[pos + 2]));
            return 3;
        }
        for (int i = pos; i < end; i++) {
            if (bs[i] == '\r' || bs[i] == '\n') {
                // The terminator is consumed; an empty line, such as the LF of CR LF, produces no
                // callback; text is decoded with the platform default charset.
                if (i > pos) mCallback.onReadCommand(new String(bs, pos, i - pos));
                return i - pos + 1;
            }
            if (bs[i] == mStart || bs[i] == 0x1B) {
                mCallback.onReadCommand(new String(bs, pos, i - pos));
                // The start byte or ESC is left for the next parse; it cannot be at pos here, so
                // at least one byte is consumed.
                return i - pos;
            }
        }
        return 0;
    }
}
