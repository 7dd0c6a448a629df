/*
 * Computes MD5 digests of UTF-8 text, rendered as upper-case hex or as Base32, and builds random
 * strings from a character set. One MessageDigest is created lazily and shared, every digest is
 * taken under the DzMD5 class lock, and a failed step yields null rather than an exception.
 */
package com.syrovia.common;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * 用于进行MD5编码、随机字符串生成的接口
 */
public abstract class DzMD5 {

    public static final DzLog Log = DzLog.getLog("DzCommon");

    // 用于进行MD5编码
    private static MessageDigest mMD5;

    /**
     * 进行UTF8的MD5编码
     *
     * @param s 待编码的字符串
     * @return 字符串s的MD5编码，在创建失败或其它异常情况下为null
     */
    public static byte[] calcMD5(String s) {
        synchronized (DzMD5.class) {
            if (mMD5 == null) {
                try {
                    mMD5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    Log.e("Create MD5 helper failed for " + e.toString());
                    return null;
                }

                if (mMD5 == null) {
                    Log.e("Create MD5 helper failed!");
                    return null;
                }
            }

            try {
                // digest() also resets the shared instance for the next call. A null s throws here
                // and is caught, which gives null.
                mMD5.update(s.getBytes("UTF-8"));
                return mMD5.digest();
            } catch (Throwable e) {
                Log.e("MD5 encoding failed for " + e.toString());
            }
        }
        return null;
    }

    /**
     * 获取字符串的MD5编码
     *
     * @param s 待编码的字符串
     * @return UTF8的MD5编码字符串，在编码失败或其它异常情况下为null
     */
    public static String getMD5(String s) {
        return getMD5Hex16(s);
    }

    /**
     * 获取字符串的MD5编码，Base32转换形式
     *
     * @param s 待编码的字符串
     * @return UTF8的MD5编码字符串，在编码失败或其它异常情况下为null
     */
    public static String getMD5Base32(String s) {
        byte[] md = calcMD5(s);
        if (md == null)
            return null;
        return DsBase32.encode(md);
    }


    private static final String DefaultRandomChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /***
     * 生成随机字符串
     * @param length 长度
     */
    public static String getRandomString(int length) {
        return getRandomString(null, length);
    }

    public static String getRandomString(String characters, int length) {
        if (TextUtils.isEmpty(characters)) {
            characters = DefaultRandomChars;
        }
        // A new Random is made for each call, and each of the length draws picks an index from 0
        // to characters.length()-1. With the 36-character default and length 6, the result is six
        // characters from A–Z and 0–9. A length of 0 or less gives an empty string.
        Random rd = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(rd.nextInt(characters.length())));
        }
        return sb.toString();
    }

    /**
     * 获取字符串的MD5编码，大写16进制形式
     *
     * @param s 待编码的字符串
     * @return UTF8的MD5编码字符串，在编码失败或其它异常情况下为null
     */
    public static String getMD5Hex16(String s) {
        byte[] md = calcMD5(s);
        if (md == null)
            return null;
        // The 16-byte digest is turned into text by DzArrays.toString with no separator and then
        // upper-cased.
        return DzArrays.toString(md, DzArrays.HexSeperator.None).toUpperCase();
    }
}
