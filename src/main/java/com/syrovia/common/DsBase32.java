/*
 * Encodes bytes as unpadded base-32 text in the digit alphabet, and parses such text back into a
 * non-negative int.
 */
package com.syrovia.common;

/**
 * Base32 编码，字符表为 "0123456789ABCDEFGHIJKLMNOPQRSTUV"（与 Java 的32进制数字相同）。
 */
public final class DsBase32 {

    private DsBase32() {
    }

    private static final char[] Digits = "0123456789ABCDEFGHIJKLMNOPQRSTUV".toCharArray();

    /**
     * 按每5位一个字符编码，最后不足5位时在低位补0，不加填充字符。16个字节得到26个字符。
     */
    public static String encode(byte[] data) {
        if (data == null) return null;
        // Capacity is the number of 5-bit groups rounded up; for 16 bytes, (128 + 4) / 5 = 26.
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            // Emits every full 5-bit group from the top of the pending bits. Older bits shift out
            // of the int but have already been emitted; only the low 'bits' bits are still
            // pending.
            while (bits >= 5) {
                bits -= 5;
                sb.append(Digits[(buffer >> bits) & 0x1F]);
            }
        }
        if (bits > 0) {
            // The 1 to 4 leftover bits are shifted up and padded with zeros. For example, the
            // single byte 0xFF gives "VS": 11111, then 111 followed by 00.
            sb.append(Digits[(buffer << (5 - bits)) & 0x1F]);
        }
        return sb.toString();
    }

    /**
     * 把32进制字符串（不区分大小写）转为整数，如 "A" 为 10，"10" 为 32。
     *
     * @return 空串、含有非法字符或超出 int 范围时返回 -1。
     */
    public static int toBase32Int(String s) {
        if (DzString.isEmpty(s)) return -1;
        long value = 0;
        for (int i = 0; i < s.length(); i++) {
            // Radix 32 accepts 0-9 and a-v in either case; any other character gives -1.
            int d = Character.digit(s.charAt(i), 32);
            if (d < 0) return -1;
            value = value * 32 + d;
            // The check runs after each digit while the value is held in a long, so overflow is
            // caught before it can wrap.
            if (value > Integer.MAX_VALUE) return -1;
        }
        return (int) value;
    }
}
