/*
 * Creates uppercase random UUID strings and pulls the first UUID-shaped text out of a file name.
 */
package com.syrovia.common;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UUID 生成和检查。
 */
public final class DzUUID {

    private DzUUID() {
    }

    private static final Pattern UUIDPattern = Pattern.compile(
            "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

    /**
     * 新的随机 UUID，大写，如 "3F2504E0-4F89-11D3-9A0C-0305E82C3301"。
     */
    public static String NewUUID() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }

    /**
     * 取字符串（路径时只看文件名）中的第一个 UUID（如 "xxx/3F2504E0-....wdfx" 中的 UUID），转为大写；没有时返回 null。
     */
    public static String getValidUUID(String s) {
        if (s == null) return null;
        // Only text after the last '/' or '\\' is searched; with neither, the index is -1 + 1 = 0
        // and the whole string is used, so a UUID in a directory name is ignored.
        Matcher m = UUIDPattern.matcher(s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1));
        return m.find() ? m.group().toUpperCase(Locale.ROOT) : null;
    }
}
