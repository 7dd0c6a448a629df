/*
 * Copies bundled assets to local files and lists root asset names that match a wildcard. The
 * one-argument copy builds a destination under the app's files folder and delegates to the Context
 * version. Failures give null or an empty list instead of throwing.
 */
package com.syrovia.common;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 读取程序的 assets：列出文件，复制为本地文件。
 */
public final class DzAssets {

    private DzAssets() {
    }

    /**
     * 把 assets 中的文件复制为 destFile（自动创建目录，覆盖已有文件）。
     *
     * @return 成功时返回 destFile，assets 中没有该文件或复制失败时返回 null。
     */
    public static String getClonedFile(Context context, String assetName, String destFile) {
        if (context == null || DzString.isEmpty(assetName) || DzString.isEmpty(destFile)) return null;
        try {
            // Any exception, including a missing asset, becomes null.
            InputStream in = context.getAssets().open(assetName);
            return DzFile.copy(in, destFile) ? destFile : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 把 assets 中的文件复制到程序私有目录的 assets 子目录中，返回本地文件的路径；失败时返回 null。
     */
    public static String getClonedFile(String assetName) {
        Context context = DzApplication.getContext();
        if (context == null || DzString.isEmpty(assetName)) return null;
        // An asset name with subfolders, such as "fonts/a.ttf", keeps them under the files
        // folder's assets directory.
        String destFile = new File(new File(context.getFilesDir(), "assets"), assetName).getPath();
        return getClonedFile(context, assetName, destFile);
    }

    /**
     * assets 根目录中名字与通配符（'*'、'?'，不区分大小写）匹配的文件名。
     */
    public static ArrayList<String> getFiles(String wildcard) {
        ArrayList<String> result = new ArrayList<>();
        Context context = DzApplication.getContext();
        if (context == null) return result;
        try {
            // Only the root is listed; subfolders are not searched, and a null wildcard keeps
            // every name.
            String[] names = context.getAssets().list("");
            if (names == null) return result;
            for (String name : names) {
                if (wildcard == null || matches(name, wildcard)) result.add(name);
            }
        } catch (Throwable e) {
            // no assets
        }
        return result;
    }

    private static boolean matches(String name, String wildcard) {
        StringBuilder sb = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            // Every other character is quoted so regex symbols match literally; "*.JSON" matches
            // "ribbons.json" but not "ribbonsxjson".
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        // matches() requires the whole name to fit the pattern, and the pattern is compiled on
        // every call.
        return java.util.regex.Pattern.compile(sb.toString(), java.util.regex.Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }
}
