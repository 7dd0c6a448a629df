/*
 * Byte helpers: counting set bits, and turning hex text with optional separators into a byte
 * array.
 */
package com.syrovia.common;

/**
 * 字节相关函数。
 */
public final class DzByte {

    private DzByte() {
    }

    /**
     * 字节中为 1 的位数。
     */
    public static int bitCount(byte b) {
        // Masking to 0..255 stops a negative byte from counting sign-extended bits: (byte) 0x80
        // gives 1, not 25.
        return Integer.bitCount(b & 0xFF);
    }

    /**
     * 16进制字符串（可带空格、冒号、短横线分隔）转为字节数组；null、空串或格式错误时返回 null。
     */
    public static byte[] toByteArray(String hex) {
        if (hex == null) return null;
        StringBuilder sb = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            // Spaces, colons and dashes are dropped wherever they appear, so "0A:1b-FF" and
            // "0a1bff" both give three bytes.
            if (c == ' ' || c == ':' || c == '-') continue;
            if (Character.digit(c, 16) < 0) return null;
            sb.append(c);
        }
        // An odd digit count such as "ABC", or no digits at all, is rejected rather than padded.
        if (sb.length() == 0 || (sb.length() & 1) != 0) return null;
        byte[] bs = new byte[sb.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) ((Character.digit(sb.charAt(i * 2), 16) << 4) | Character.digit(sb.charAt(i * 2 + 1), 16));
        }
        return bs;
    }
}
