/*
 * Collects framed packets into byte arrays that can each be written to the data channel in one
 * call. PackageBufferList keeps filling its last segment until a packet does not fit, then opens a
 * new one, so segments stay in push order, and it counts packets and bytes across all of them.
 */
package com.syrovia.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 一段连续的数据包缓冲，发送时整段写入数据通道。
 */
public class PackageBuffer {
    /**
     * 每段缓冲的缺省大小
     */
    public static final int DEFAULT_SIZE = 4096;

    protected byte[] mBuffer;
    protected int mBufLen;
    protected int mPackageCount;

    public PackageBuffer(int size) {
        mBuffer = new byte[size];
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getBufLen() {
        return mBufLen;
    }

    public int getPackageCount() {
        return mPackageCount;
    }

    /**
     * 追加一个数据包，空间不够时返回false。
     */
    public boolean append(byte[] bs, int len) {
        // Rejects a packet that does not fit whole, so a packet is never split across segments.
        if (mBufLen + len > mBuffer.length) return false;
        System.arraycopy(bs, 0, mBuffer, mBufLen, len);
        mBufLen += len;
        ++mPackageCount;
        return true;
    }

    /**
     * 依次保存的一组缓冲段。
     */
    public static class PackageBufferList {
        protected final List<PackageBuffer> mBuffers = new ArrayList<>();
        protected int mPackageCount;
        protected int mTotalLength;

        public void push(DataPackage pkg) {
            byte[] bs = pkg.toBytes();
            push(bs, bs.length);
        }

        public void push(byte[] bs, int len) {
            // Zero or negative lengths are ignored, so isEmpty turns false only once real bytes
            // are pushed.
            if (len <= 0) return;
            PackageBuffer last = mBuffers.isEmpty() ? null : mBuffers.get(mBuffers.size() - 1);
            if (last == null || !last.append(bs, len)) {
                // At least DEFAULT_SIZE, but a 5000-byte packet gets its own 5000-byte segment.
                last = new PackageBuffer(Math.max(DEFAULT_SIZE, len));
                last.append(bs, len);
                mBuffers.add(last);
            }
            ++mPackageCount;
            mTotalLength += len;
        }

        /**
         * 第一段缓冲，没有数据时为null。
         */
        public PackageBuffer head() {
            return mBuffers.isEmpty() ? null : mBuffers.get(0);
        }

        public List<PackageBuffer> buffers() {
            // The live list, not a copy.
            return mBuffers;
        }

        public int packageCount() {
            return mPackageCount;
        }

        public int totalLength() {
            return mTotalLength;
        }

        public boolean isEmpty() {
            return mTotalLength <= 0;
        }
    }
}
