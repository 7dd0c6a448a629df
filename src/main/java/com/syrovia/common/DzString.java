/*
 * Collects string helpers for emptiness, trimming, case, comparison, splitting and joining,
 * clamped substrings and zero-terminated UTF-8 bytes. It also checks email and URL text, encodes
 * URL paths and computes a SHA-256 hash. Most helpers return null, empty text or false for null
 * input instead of throwing. Case changes use Locale.ROOT so results don't vary with the device
 * language, and the ordering helpers put null before any string.
 */
package com.syrovia.common;

import android.text.Editable;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 字符串相关函数（空值安全）。
 */
public final class DzString {

    private DzString() {
    }

    /**
     * 用户协议、隐私政策页面，随程序发布在 assets 中。
     */
    public static final String AgreementUserWebPageUrl = "file:///android_asset/agreement_user.html";
    public static final String AgreementUserWebPageUrlEn = "file:///android_asset/agreement_user_en.html";
    public static final String AgreementPrivacyWebPageUrl = "file:///android_asset/agreement_privacy.html";
    public static final String AgreementUserRegisterWebPageUrl = "file:///android_asset/agreement_register.html";

    /**
     * 默认的分隔字符，用于 split(String)。
     */
    public static final String DefaultSeperators = ",;|\r\n";

    /**
     * 字符串过滤接口。
     */
    public interface IsNeeded {
        boolean isNeeded(String s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isTrimEmpty(String s) {
        // trim() removes only characters up to U+0020, so text made of non-breaking spaces does
        // not count as empty here.
        return s == null || s.trim().length() == 0;
    }

    public static String noNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * 去掉所有空白字符。
     */
    public static String noSpace(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Character.isWhitespace covers tabs and line breaks but not the non-breaking space.
            if (!Character.isWhitespace(c)) sb.append(c);
        }
        return sb.toString();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * 去掉尾部的字符 c。
     */
    public static String trimEnd(String s, char c) {
        if (s == null) return null;
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == c) end--;
        return s.substring(0, end);
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    /**
     * 首字母大写。
     */
    public static String toCapitalize(String s) {
        if (isEmpty(s)) return s;
        // Only the first UTF-16 unit is uppercased.
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /**
     * 用作 Map 键值的字符串：不区分大小写，null 视为 ""。
     */
    public static String toKey(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    public static String toString(int value) {
        return Integer.toString(value);
    }

    /**
     * 对象的字符串形式，null 得到 ""。
     */
    public static String toString(Object o) {
        return o == null ? "" : o.toString();
    }

    public static boolean equals(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equalsIgnoreCase(s2);
    }

    /**
     * 比较字符串，null 最小。
     */
    public static int compareTo(String s1, String s2) {
        if (s1 == null) return (s2 == null) ? 0 : -1;
        if (s2 == null) return 1;
        return s1.compareTo(s2);
    }

    public static int compareToIgnoreCase(String s1, String s2) {
        if (s1 == null) return (s2 == null) ? 0 : -1;
        if (s2 == null) return 1;
        return s1.compareToIgnoreCase(s2);
    }

    public static int enhanceCompareTo(String s1, String s2) {
        return enhanceCompareTo(s1, s2, true);
    }

    /**
     * 增强比较：字符串中的数字按数值比较（"A2" < "A10"），其余字符逐个比较。null 最小。
     * 数值相等而写法不同（如 "01" 与 "1"）时，最后按原始字符串比较。
     */
    public static int enhanceCompareTo(String s1, String s2, boolean ignoreCase) {
        if (s1 == null) return (s2 == null) ? 0 : -1;
        if (s2 == null) return 1;
        int i = 0, j = 0;
        int n1 = s1.length(), n2 = s2.length();
        while (i < n1 && j < n2) {
            char c1 = s1.charAt(i), c2 = s2.charAt(j);
            // Digit runs are compared as numbers only when both sides have a digit here; a digit
            // against a non-digit goes to the character branch.
            if (isDigit(c1) && isDigit(c2)) {
                int e1 = i, e2 = j;
                while (e1 < n1 && isDigit(s1.charAt(e1))) e1++;
                while (e2 < n2 && isDigit(s2.charAt(e2))) e2++;
                // 去掉前导 0 后先比较位数，再逐位比较
                int b1 = i, b2 = j;
                while (b1 < e1 - 1 && s1.charAt(b1) == '0') b1++;
                while (b2 < e2 - 1 && s2.charAt(b2) == '0') b2++;
                // Digits are compared as characters, so runs of any length never overflow. At
                // least one digit is kept, so 000 reads as 0. Example: x007 against x10 gives
                // lengths 1 and 2 and returns -1.
                int len1 = e1 - b1, len2 = e2 - b2;
                if (len1 != len2) return len1 < len2 ? -1 : 1;
                for (int k = 0; k < len1; k++) {
                    char d1 = s1.charAt(b1 + k), d2 = s2.charAt(b2 + k);
                    if (d1 != d2) return d1 < d2 ? -1 : 1;
                }
                i = e1;
                j = e2;
            } else {
                if (c1 != c2) {
                    if (ignoreCase) {
                        // Applies the same upper-then-lower case fold that
                        // String.compareToIgnoreCase uses.
                        c1 = Character.toLowerCase(Character.toUpperCase(c1));
                        c2 = Character.toLowerCase(Character.toUpperCase(c2));
                    }
                    if (c1 != c2) return c1 < c2 ? -1 : 1;
                }
                i++;
                j++;
            }
        }
        // When one side runs out first, the longer string is larger: abc against ab gives 1.
        if (i < n1) return 1;
        if (j < n2) return -1;
        // Reached only when both strings run out together. 007 against 7 ties on value, so
        // compareTo on the raw text decides and gives -1, since '0' < '7'. The result is
        // normalised to -1, 0 or 1.
        int ret = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        return ret < 0 ? -1 : ret > 0 ? 1 : 0;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean contains(String s, String sub) {
        return s != null && sub != null && s.contains(sub);
    }

    public static boolean containsIgnoreCase(String s, String sub) {
        return s != null && sub != null && s.toLowerCase(Locale.ROOT).contains(sub.toLowerCase(Locale.ROOT));
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        // regionMatches returns false when prefix is longer than s, so no length check is needed.
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static boolean matches(String s, String regex) {
        // Pattern.matches requires the whole string to match, not just a part of it.
        return s != null && regex != null && Pattern.matches(regex, s);
    }

    /**
     * 当 s 以 tail 结尾时去掉 tail，否则原样返回。
     */
    public static String removeTailIf(String s, String tail) {
        // An empty tail leaves s unchanged.
        if (s == null || isEmpty(tail) || !s.endsWith(tail)) return s;
        return s.substring(0, s.length() - tail.length());
    }

    /**
     * 空值安全、下标越界安全的 substring；null 得到 ""。
     */
    public static String substring(String s, int begin) {
        if (s == null) return "";
        return substring(s, begin, s.length());
    }

    public static String substring(String s, int begin, int end) {
        if (s == null) return "";
        // Out-of-range bounds are clamped: substring(abc, -2, 10) gives abc, and reversed bounds
        // give empty text.
        if (begin < 0) begin = 0;
        if (end > s.length()) end = s.length();
        if (begin >= end) return "";
        return s.substring(begin, end);
    }

    /**
     * 在 s 中从 fromIndex 开始查找 chars 中任意一个字符的位置，找不到返回 -1。
     */
    public static int indexAnyOf(String s, String chars) {
        return indexAnyOf(s, chars, 0);
    }

    public static int indexAnyOf(String s, String chars, int fromIndex) {
        if (s == null || isEmpty(chars)) return -1;
        // A negative fromIndex is treated as 0.
        for (int i = Math.max(fromIndex, 0); i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) return i;
        }
        return -1;
    }

    /**
     * 按默认的分隔字符（逗号、分号、竖线、换行）拆分字符串。
     */
    public static String[] split(String s) {
        return split(s, DefaultSeperators);
    }

    public static String[] split(String s, char seperator) {
        return split(s, String.valueOf(seperator));
    }

    /**
     * 按 seperators 中的任意一个字符拆分字符串。空的部分（包括末尾的空部分）都会保留，
     * 所以 "a,,b," 得到 {"a", "", "b", ""}；s 为 null 时返回 null，"" 得到 {""}。
     */
    public static String[] split(String s, String seperators) {
        if (s == null) return null;
        if (isEmpty(seperators)) return new String[]{s};
        List<String> list = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (seperators.indexOf(s.charAt(i)) >= 0) {
                list.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The part after the last separator is always added, which keeps trailing empty parts.
        list.add(s.substring(start));
        return list.toArray(new String[0]);
    }

    public static String join(String seperator, Iterable<?> items) {
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            // Null items become empty text but still get a separator, unlike in joinWithOutEmpty.
            if (!first) sb.append(noNull(seperator));
            sb.append(item == null ? "" : item.toString());
            first = false;
        }
        return sb.toString();
    }

    /**
     * 用 seperator 连接所有非空的字符串。
     */
    public static String joinWithOutEmpty(String seperator, String[] items) {
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (isEmpty(item)) continue;
            if (sb.length() > 0) sb.append(noNull(seperator));
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * 以 0 结尾的字节串（UTF-8）转换为字符串。
     */
    public static String createStringWithTailZero(byte[] bs) {
        return bs == null ? null : createStringWithTailZero(bs, 0, bs.length);
    }

    /**
     * 取 bs 中 [start, end) 的字节，遇到 0 结束。
     */
    public static String createStringWithTailZero(byte[] bs, int start, int end) {
        if (bs == null) return null;
        if (start < 0) start = 0;
        if (end > bs.length) end = bs.length;
        int i = start;
        while (i < end && bs[i] != 0) i++;
        // Covers a start at or past end, as well as a 0 byte at start. Example: {'a', 'b', 0, 'c'}
        // gives ab.
        if (i <= start) return "";
        return new String(bs, start, i - start, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static int charCount(CharSequence s) {
        // Counts code points, so a surrogate pair counts as one.
        return s == null ? 0 : Character.codePointCount(s, 0, s.length());
    }

    public static int codePointAt(CharSequence s, int index) {
        return Character.codePointAt(s, index);
    }

    /**
     * Requires at least one dot in the domain and a final label of two or more letters, so
     * user@host alone is rejected.
     */
    private static final Pattern EmailPattern = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isEmail(String s) {
        return s != null && EmailPattern.matcher(s.trim()).matches();
    }

    /**
     * 是否为 http 或 https 地址。
     */
    public static boolean isHttpURL(String s) {
        if (s == null) return false;
        String t = s.trim().toLowerCase(Locale.ROOT);
        return (t.startsWith("http://") && t.length() > 7) || (t.startsWith("https://") && t.length() > 8);
    }

    /**
     * 是否为合法的 URL（带协议和主机）。
     */
    public static boolean isValidURL(String s) {
        if (isTrimEmpty(s)) return false;
        try {
            java.net.URI uri = new java.net.URI(s.trim());
            // file URIs have no host, so the scheme alone is enough for them; every other scheme
            // also needs a host.
            return uri.getScheme() != null && (uri.getHost() != null || "file".equalsIgnoreCase(uri.getScheme()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * URL 路径编码（UTF-8），保留路径分隔符 '/'，空格编码为 %20。
     */
    public static String urlEncode(String s) {
        if (s == null) return "";
        try {
            // URLEncoder does form encoding, which turns spaces into + and a literal + into %2B.
            // Replacing + afterwards therefore changes only the spaces, and %2F is turned back
            // into '/' to keep the path segments.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%2F", "/");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * 单向哈希（密码等）：UTF-8 的 SHA-256，大写 16 进制。null 按 "" 计算。
     */
    public static String dothanHash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bs = md.digest(noNull(s).getBytes("UTF-8"));
            // The digest bytes go through DzArrays.toString with no separator and are then
            // uppercased; null is returned if hashing fails.
            return DzArrays.toString(bs, DzArrays.HexSeperator.None).toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 配置字符串的读取入口。不做任何解码，原样返回。
     */
    public static String simpleEncrypt(String s) {
        return s;
    }
}
